/*
 * Groups static helpers for the account code: argument and thread checks that throw on failure,
 * form checks that return a status with a localized message, wrappers over one private preferences
 * file, conversion of provider sets to and from comma-separated text, and pass-through calls to
 * account operations. PermanentBoolean stores one boolean under a key through Prefs, and
 * Validation reads its messages from string resources through the given Context.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ccc.cce.R;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {
	private Utils() {
	}

	public static class LogTag {
		public static final boolean DEBUG = false;
		public static final String MOTO_ACCOUNT = "MotAcct";
		public static final String USER_AUTH = "UserAuth";
	}

	/**
	 * The Arg variants throw IllegalArgumentException for bad caller input; the others throw a
	 * plain RuntimeException.
	 */
	public static class Assert {
		private Assert() {
		}

		public static void assertArgNotNull(Object arg, String exceptionMsg) {
			if (arg == null) {
				throw new IllegalArgumentException(exceptionMsg);
			}
		}

		public static void assertArgNotEmpty(String arg, String exceptionMsg) {
			if (TextUtils.isEmpty(arg)) {
				throw new IllegalArgumentException(exceptionMsg);
			}
		}

		/**
		 * Zero passes; only negative values throw.
		 */
		public static void assertPositive(long value, String exceptionMsg) {
			if (value < 0) {
				throw new RuntimeException(exceptionMsg);
			}
		}

		public static void assertNotNull(Object value, String exceptionMsg) {
			if (value == null) {
				throw new RuntimeException(exceptionMsg);
			}
		}

		public static void assertNotEmpty(String value, String exceptionMsg) {
			if (TextUtils.isEmpty(value)) {
				throw new RuntimeException(exceptionMsg);
			}
		}

		/**
		 * Compares the current thread's Looper with the main one; a thread without a Looper gets
		 * null, so it counts as not the main thread.
		 */
		public static void assertNotMainThread() {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new RuntimeException("this method can not be called from the main thread");
			}
		}

		public static void assertMainThread() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("this method must be called from the main thread");
			}
		}

		public static void assertHasAppContext(Context context) {
			if (context.getApplicationContext() == null) {
				throw new RuntimeException("application context is null");
			}
		}
	}

	public static class Validation {
		public enum Status {
			Ok, Empty, TooShort, TooLong, WrongFormat
		}

		/**
		 * error holds the localized message shown to the user and is null when status is Ok.
		 */
		public static class Result {
			public Status status;
			public String error;

			public Result(Status s, String e) {
				status = s;
				error = e;
			}
		}

		public final static int MIN_NAME_LENGTH = 1;
		public final static int MAX_NAME_LENGTH = 100;

		public final static int MIN_EMAIL_LENGTH = 6;
		public final static int MAX_EMAIL_LENGTH = 128;

		public final static int MIN_PASSWORD_LENGTH = 6;
		public final static int MAX_PASSWORD_LENGTH = 20;

		// no whitespace allowed
		private static final String PASSWORD_PATTERN = "^[^\\s]*$";

		private Validation() {
		}

		/**
		 * Checks run in order and the first failure wins; a 101-character name gets TooLong with
		 * the maximum-length hint formatted with 100.
		 */
		public static Result validateName(String name, Context c) {
			if (TextUtils.isEmpty(name)) {
				return new Result(Status.Empty, getString(c, R.string.motoid_inline_error_empty_name));
			} else if (name.length() < MIN_NAME_LENGTH) {
				return new Result(Status.TooShort, getString(c, R.string.motoid_inline_error_empty_name));
			} else if (name.length() > MAX_NAME_LENGTH) {
				return new Result(Status.TooLong, getString(c, R.string.motoid_max_characters_hint,
						MAX_NAME_LENGTH));
			} else {
				return new Result(Status.Ok, null);
			}
		}

		public static Result validateEmail(String email, Context c) {
			if (TextUtils.isEmpty(email)) {
				return new Result(Status.Empty, getString(c, R.string.motoid_inline_error_empty_email));
			} else if (email.length() < MIN_EMAIL_LENGTH) {
				return new Result(Status.TooShort, getString(c,
						R.string.motoid_inline_error_bad_email_format));
			} else if (email.length() > MAX_EMAIL_LENGTH) {
				return new Result(Status.TooLong, getString(c,
						R.string.motoid_inline_error_bad_email_format));
			} else if (!Format.isEmail(email)) {
				return new Result(Status.WrongFormat, getString(c,
						R.string.motoid_inline_error_bad_email_format));
			} else {
				return new Result(Status.Ok, null);
			}
		}

		/**
		 * "12345" is TooShort, while "abc defg" with 8 characters passes the length checks and
		 * then fails the pattern, which accepts only strings without any whitespace character.
		 */
		public static Result validatePassword(String password, Context c) {
			if (TextUtils.isEmpty(password)) {
				return new Result(Status.Empty, getString(c, R.string.motoid_inline_error_empty_password));
			} else if (password.length() < MIN_PASSWORD_LENGTH) {
				return new Result(Status.TooShort, getString(c, R.string.motoid_min_characters_hint,
						MIN_PASSWORD_LENGTH));
			} else if (password.length() > MAX_PASSWORD_LENGTH) {
				return new Result(Status.TooLong, getString(c, R.string.motoid_max_characters_hint,
						MAX_PASSWORD_LENGTH));
			} else if (!Pattern.matches(PASSWORD_PATTERN, password)) {
				return new Result(Status.WrongFormat, getString(c,
						R.string.motoid_inline_error_bad_password_format));
			} else {
				return new Result(Status.Ok, null);
			}
		}

		private static String getString(Context c, int resId) {
			return c.getString(resId);
		}

		/**
		 * Passes formatArgs to Context.getString, which fills them into the resource's format
		 * string.
		 */
		protected static String getString(Context c, int resId, Object... formatArgs) {
			return c.getString(resId, formatArgs);
		}
	}

	/**
	 * get returns the default until set is called; reset removes the key so isInitialized reports
	 * false again.
	 */
	static class PermanentBoolean {
		private Context mContext;
		private String mKey;
		private boolean mDefaultValue;

		protected PermanentBoolean(Context context, String key, boolean defaultValue) {
			mContext = context;
			mKey = key;
			mDefaultValue = defaultValue;
		}

		protected void set(boolean value) {
			Prefs.setValue(mContext, mKey, value);
		}

		protected boolean get() {
			return Prefs.getValue(mContext, mKey, mDefaultValue);
		}

		protected void reset() {
			Prefs.removeValue(mContext, mKey);
		}

		protected boolean isInitialized() {
			return Prefs.hasValue(mContext, mKey);
		}
	}

	public static class Format {

		private Format() {
		}

		/**
		 * matches() requires the whole string to fit the pattern; null or empty input gives false
		 * before the pattern is used.
		 */
		public static boolean isEmail(String string) {
			return !TextUtils.isEmpty(string)
					&& Patterns.EMAIL_ADDRESS.matcher(string).matches();
		}

		public static boolean isPhoneNumber(String str) {
			return !TextUtils.isEmpty(str)
					&& Patterns.PHONE.matcher(str).matches();
		}
	}

	/**
	 * Each method works on one private preferences file and turns a null Context into a no-op, a
	 * false result or the given default.
	 */
	static class Prefs {
		private static final String PREFS_NAME = "moto_account";

		private Prefs() {
		}

		protected static boolean hasValue(Context context, String key) {
			return context != null && getPrefs(context).contains(key);
		}

		protected static String getValue(Context context, String key, String defaultValue) {
			if (context != null) {
				try {
					// getString throws ClassCastException when the key holds another type, such as
					// a boolean; that is caught and the default is returned.
					return getPrefs(context).getString(key, defaultValue);
				} catch (ClassCastException e) {
					// not String
				}
			}
			return defaultValue;
		}

		protected static void setValue(Context context, String key, String value) {
			if (context != null) {
				// apply() updates the in-memory values at once and writes to disk in the
				// background, so a later read in this process already sees the new value.
				getPrefs(context).edit().putString(key, value).apply();
			}
		}

		protected static boolean getValue(Context context, String key, boolean defaultValue) {
			if (context != null) {
				try {
					return getPrefs(context).getBoolean(key, defaultValue);
				} catch (ClassCastException e) {
					// not Boolean
				}
			}
			return defaultValue;
		}

		protected static void setValue(Context context, String key, boolean value) {
			if (context != null) {
				getPrefs(context).edit().putBoolean(key, value).apply();
			}
		}

		protected static int getValue(Context context, String key, int defaultValue) {
			if (context != null) {
				try {
					return getPrefs(context).getInt(key, defaultValue);
				} catch (ClassCastException e) {
					// not Integer
				}
			}
			return defaultValue;
		}

		protected static void setValue(Context context, String key, int value) {
			if (context != null) {
				getPrefs(context).edit().putInt(key, value).apply();
			}
		}

		protected static void removeValue(Context context, String key) {
			if (context != null) {
				getPrefs(context).edit().remove(key).apply();
			}
		}

		protected static void clearAll(Context context) {
			if (context != null) {
				getPrefs(context).edit().clear().apply();
			}
		}

		/**
		 * Returns null for a null Context; changes made through the editor take effect only once
		 * the caller commits or applies it.
		 */
		protected static SharedPreferences.Editor getEditor(Context context) {
			return context != null ? getPrefs(context).edit() : null;
		}

		private static SharedPreferences getPrefs(Context context) {
			return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
					: null;
		}
	}

	public static class Convert {
		private Convert() {
		}

		/**
		 * Joins the providers' string forms with commas; a null or empty set gives "".
		 */
		public static String providersToString(Set<MotoAccount.Provider> providers) {
			return providers != null && !providers.isEmpty() ? TextUtils.join(",", providers) : "";
		}

		/**
		 * Always returns a new modifiable set, empty for null or empty input. Each item is trimmed
		 * and parsed; items for which fromString returns null are dropped and repeats collapse, so
		 * a known name listed twice yields one entry. String.split drops trailing empty items, so
		 * "x," yields only "x".
		 */
		public static Set<MotoAccount.Provider> providersToSet(String providers) {
			Set<MotoAccount.Provider> result = new HashSet<MotoAccount.Provider>();
			if (!TextUtils.isEmpty(providers)) {
				String[] array = providers.split(",");
				if (array != null && array.length > 0) {
					for (String item : array) {
						MotoAccount.Provider provider = MotoAccount.Provider.fromString(item.trim());
						if (provider != null) {
							result.add(provider);
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Each method forwards straight to the matching manager or account method with no checks of
	 * its own.
	 */
	public static class AccountBackDoor {
		private AccountBackDoor() {
		}

		public static boolean createAccount(MotoAccountManager am, MotoAccount.AccountData data) {
			return am.createAccount(data);
		}

		public static boolean removeAccount(MotoAccountManager am) {
			return am.removeAccount();
		}

		public static void setUserName(MotoAccount account, String name)
				throws AccountNotFoundException {
			account.setUserName(name);
		}

		public static void setMotoAuthToken(MotoAccount account, String accessToken)
				throws AccountNotFoundException {
			account.setCachedMotoAuthToken(accessToken);
		}

		public static void setVerified(MotoAccount account, boolean verified)
				throws AccountNotFoundException {
			account.setVerified(verified);
		}
	}
}
