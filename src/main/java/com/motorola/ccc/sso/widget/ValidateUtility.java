/*
 * Static validators that check form input and append localized error messages to a caller-supplied
 * StringBuilder, one message per line. Each validator checks for emptiness first, and runs its
 * length or format checks only while the buffer is still empty. Once any error is recorded, later
 * validators can add only their empty-field message. Limits come from Utils.Validation, and
 * messages with {0} and {1} placeholders are filled by plain string replacement.
 */
package com.motorola.ccc.sso.widget;

import android.content.res.Resources;
import android.text.TextUtils;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.Utils;

import java.util.regex.Pattern;

public class ValidateUtility {
    /** minimum password length */
    public static int MIN_PASSWORD_LENGTH = Utils.Validation.MIN_PASSWORD_LENGTH;

    /**
     * @param errorMsg buffer that gets a newline appended if it already has content
     */
    public static void addCrIfNecessary(StringBuilder errorMsg) {
        // The first message gets no leading newline, and each later one starts on its own line.
        if (errorMsg.length() > 0) {
            errorMsg.append('\n');
        }
    }

    public static void validateEmpty(String value, int resId, StringBuilder errorMsg,
            Resources res) {
        if (TextUtils.isEmpty(value)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(resId));
        }
    }

    public static void validateName(String name, StringBuilder errorMsg, Resources res) {
        if (TextUtils.isEmpty(name)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(R.string.error_empty_name));
        } else if (errorMsg.length() <= 0) {
            int MIN_LENGTH = Utils.Validation.MIN_NAME_LENGTH;
            int MAX_LENGTH = Utils.Validation.MAX_NAME_LENGTH;
            if (name.length() < MIN_LENGTH) {
                addCrIfNecessary(errorMsg);
                // {0} receives the localized field label and {1} the numeric limit.
                errorMsg.append(res
                        .getString(R.string.must_be_at_least)
                        .replace("{0}", res.getString(R.string.name))
                        .replace("{1}", Integer.toString(MIN_LENGTH)));

            } else if (name.length() > MAX_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.must_not_be_more_than)
                        .replace("{0}", res.getString(R.string.name))
                        .replace("{1}", Integer.toString(MAX_LENGTH)));
            }
        }
    }

    public static void validateEmail(String email, StringBuilder errorMsg, Resources res) {
        if (TextUtils.isEmpty(email)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(R.string.error_empty_email));
        } else if (errorMsg.length() <= 0) {
            int MIN_LENGTH = Utils.Validation.MIN_EMAIL_LENGTH;
            int MAX_LENGTH = Utils.Validation.MAX_EMAIL_LENGTH;
            if (email.length() < MIN_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.must_be_at_least)
                        .replace("{0}", res.getString(R.string.email))
                        .replace("{1}", Integer.toString(MIN_LENGTH)));

            } else if (email.length() > MAX_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.must_not_be_more_than)
                        .replace("{0}", res.getString(R.string.email))
                        .replace("{1}", Integer.toString(MAX_LENGTH)));

            } else if (!Pattern.matches("^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,6}$", email)) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.error_bad_format_email));
            }
        }
    }

    public static void validateFourDigitCode(String fourDigitCode, StringBuilder errorMsg, Resources res) {
        if (TextUtils.isEmpty(fourDigitCode)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(R.string.error_empty_code));
        } else if (errorMsg.length() <= 0) {
            int CODE_LENGTH = 4;
            // Length is checked first; both placeholders receive 4.
            if ( fourDigitCode.length() != CODE_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.error_bad_format_code)
                        .replace("{0}", Integer.toString(CODE_LENGTH))
                        .replace("{1}", Integer.toString(CODE_LENGTH)));

            } else if (!Pattern.matches("^[0-9]*", fourDigitCode)) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.error_bad_format_code)
                        .replace("{0}", Integer.toString(CODE_LENGTH))
                        .replace("{1}", Integer.toString(CODE_LENGTH)));

            }
        }
    }

    /**
     * @param password1 one password value to validate
     * @param password2 second password value to validate
     * @param errorMsg Buffer of error messages to fill
     * @param res resources that need to be applied to messages
     */
    public static void validateCreatePassword(String password1, String password2,
            StringBuilder errorMsg, Resources res) {
        // Both emptiness checks run independently, so two blank fields produce two lines.
        if (TextUtils.isEmpty(password1)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(R.string.error_empty_password));
        }

        if (TextUtils.isEmpty(password2)) {
            addCrIfNecessary(errorMsg);
            errorMsg.append(res.getString(R.string.error_empty_confirm_password));
        }

        // An empty or null password has already added a message here, so equals below is only
        // reached with a non-null password1. Only the first failing rule is reported, in this
        // order: mismatch, too short, too long, whitespace.
        if (errorMsg.length() <= 0) {
            if (!password1.equals(password2)) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res.getString(R.string.error_mismatch_passwords));
            } else if (password1.length() < MIN_PASSWORD_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.must_be_at_least)
                        .replace("{0}", res.getString(R.string.password))
                        .replace("{1}", Integer.toString(MIN_PASSWORD_LENGTH)));

            } else if (password1.length() > Utils.Validation.MAX_PASSWORD_LENGTH) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res
                        .getString(R.string.must_not_be_more_than)
                        .replace("{0}", res.getString(R.string.password))
                        .replace("{1}", Integer.toString(Utils.Validation.MAX_PASSWORD_LENGTH)));
            } else if (!Pattern.matches("^[^\\s]*$", password1)) {
                addCrIfNecessary(errorMsg);
                errorMsg.append(res.getString(R.string.error_bad_format_password));
            }
        }
    }
}
