/*
 * Holds the result of one web-service call (HTTP status, raw body, message format and any
 * exception) and derives from it an error code, message, error text and blocking timeout when
 * asked. Each getter computes its value once through the matching underscore method and caches it
 * in a field, so a value already read stays fixed. For a 403 the body is parsed as JSON or as a
 * protocol-buffer ErrorResponse, depending on mMessageFormat, to get the error and its free text.
 * The blocking timeout is then taken from a "[delay=N]" tag in that text. _writeToParcel and
 * _readFromParcel must keep the same field order.
 */
package com.motorola.blur.service.blur.ws;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MMApiWSResponse {
	private static final String LOG_TAG = "MMApiWSResponse";
    public static final String KEY_RESPONSE_DATA =          "com.motorola.blur.service.ws.key.responsedata";
	protected int mStatusCode;
	protected byte[]				mData                   = null;
	protected Exception             mException               = null;
	protected ErrorTranslator.ErrorCodes               mError                  = null;
	protected String                mErrorMsg                = null;
	protected String                mErrorText              = null;
	/**
	 * Null means not yet computed; getBlockingTimeout fills it on first use.
	 */
	protected Long                  mBlockingTimeout        = null;
    /**
     * Starts false, and setError clears it for any code other than None.
     */
    protected boolean               mIsOk;
    protected String                mIntentCategory;
    protected int                   mOffset = 0;
    protected String                mReqKey = null;
    protected MMApiWSRequest.MessageFormat mMessageFormat  = MMApiWSRequest.MessageFormat.JSON;
    protected int                   mAppError;

    protected MMApiWSResponse () {
        mStatusCode = 0;
        mData = null;
    }

    protected MMApiWSResponse (int statusCode, byte[] data) {
        mStatusCode = statusCode;
        mData = data;
        mIsOk = false;
    }

    public boolean isOk() {
        return mIsOk;
    }

	/**
	 * Parcel write
	 *
	 * @param out
	 * @param flags
	 */
	protected void _writeToParcel(Parcel out, int flags) {
		// The status goes first, then the body in the same length-prefixed form the request uses,
		// with 0 for no body.
		out.writeInt(mStatusCode);
		if (mData != null && mData.length > 0) {
			out.writeInt(mData.length);
			out.writeByteArray(mData);
		} else {
			out.writeInt(0);
		}

		// Goes through the caching getters, so writing a parcel also resolves and stores the error
		// and message on this object.
		out.writeInt(getError().toValue());
		out.writeString(getErrorMsg());
		out.writeInt(mOffset);
		out.writeString(mReqKey);
        out.writeString(mIntentCategory);
        out.writeInt(mAppError);
	}

	/**
	 * parcel read
	 *
	 * @param in
	 */
	protected void _readFromParcel(Parcel in) {
		mStatusCode = in.readInt();
		int dataLen = in.readInt();

		if (0 != dataLen) {
			mData = new byte[dataLen];
			in.readByteArray(mData);
		} else {
			mData = null;
		}
		// The exception, error text and blocking timeout are not carried; the text and timeout are
		// worked out again from the body when asked.
		mException = null;
		mError = ErrorTranslator.ErrorCodes.fromValue(in.readInt());
		mErrorMsg = in.readString();
		mOffset = in.readInt();
		mReqKey = in.readString();
        mIntentCategory = in.readString();
        mAppError = in.readInt();
	}

	protected ErrorTranslator.ErrorCodes _getError() {
		// Any status other than 0 or 200 is mapped from the status itself; only with 0 or 200 does
		// an exception decide, and otherwise the result is None. Example: a 404 with an exception
		// gives the 404 mapping.
		return (mStatusCode != 0 && mStatusCode != 200) ?
			ErrorTranslator.toErrorCode(mStatusCode) :
			(mException != null ? ErrorTranslator.toErrorCode(mException) : ErrorTranslator.ErrorCodes.None);
	}

	protected String _getErrorMsg() {
		// Chosen by status: 403 parses the service's error field from the body, 500 and 502 return
		// the body as text, and 400 returns mAppError as a number. 400, 500 or 502 with no body,
		// and every other status, fall back to the exception text or the error code's string.
		return 403 == mStatusCode ?
			_parseErrorFromGlobalService() :
			500 == mStatusCode && mData != null ?
    			new String(mData) :
			400 == mStatusCode && mData != null ?
    			String.valueOf(mAppError) :
			502 == mStatusCode && mData != null ?
    		    new String(mData) :
			(mException != null ?
				mException.toString() :
				getError().toString());
	}

	/**
	 * Runs the parse for its side effect of storing mErrorText; for any other status the text
	 * stays empty.
	 */
	private String _getErrorText() {
        if (403 == mStatusCode) {
			_parseErrorFromGlobalService();
        }
		return null != mErrorText ? mErrorText : "";
	}

    /**
     * Example, with limits of 10 and 600 seconds: "busy [delay=30]" gives 30, [delay=5] gives 10,
     * [delay=9999] gives 600, and [delay=0] or no tag gives -1. A number too large for a long
     * throws NumberFormatException and gives the maximum.
     */
    private long _getBlockingTimeout()
    {
		String errorText = this.getErrorText();
		long delay    = -1;
		// The limits arrive in milliseconds and are turned into seconds, so the delay is compared
		// and returned in seconds.
		long maxDelay = (MMApiBlockService.getMaxBlockingTimeoutMillis() / 1000);
		long minDelay = (MMApiBlockService.getMinBlockingTimeoutMillis() / 1000);

        if (!TextUtils.isEmpty(errorText)) {
            try {
				Pattern p = Pattern.compile("\\[delay=([0-9]+)\\]"); // '[delay=([0-9]+)]'
				Matcher m = p.matcher(errorText); // get a matcher object
				
				if (m.find()) {
					// get delay timeout
					delay = Long.parseLong(m.group(1));

					if (delay <= 0) {
						delay = -1;
					} else if (delay > maxDelay) {
						delay = maxDelay;
					} else if (delay < minDelay) {
						delay = minDelay;
					}
				}
            } catch (NumberFormatException ex) {
                delay = maxDelay;
            }
        }

		return delay;
    }

	/**
	 * Returns the error field, or null when the body is missing, unparsable or in neither format,
	 * and as a side effect sets mErrorText. In JSON a missing "error" key throws before
	 * "error_text" is read, so the text stays unset; a missing "error_text" alone gives "".
	 */
	protected String _parseErrorFromGlobalService() {

        String ret = null;

        if (mData != null) {
            if (mMessageFormat == MMApiWSRequest.MessageFormat.JSON) {
                JSONObject rdata;
                try {
                    String respData = new String(mData);
                    rdata = new JSONObject(respData);
                    ret = rdata.getString("error");
                    mErrorText = rdata.optString("error_text");
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "_parseErrorFromMMService(): got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
                }
            } else if (mMessageFormat == MMApiWSRequest.MessageFormat.GPB) {
                try {
                    CloudsvcProtocol.ErrorResponse errorResp = CloudsvcProtocol.ErrorResponse.parseFrom(mData);
                    CloudsvcProtocol.Error error = errorResp.getError();
                    ret = error.toString();

                    if (errorResp.hasErrorText()) {
                        mErrorText = errorResp.getErrorText();
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "_parseErrorFromMMService(): got GPB exception trying to parse error for data: " + mData + " ex: " + ex);
                }
            }
        }

        return ret;
	}

    public void setMessageFormat(MMApiWSRequest.MessageFormat theFormat) {
        this.mMessageFormat = theFormat;
    }

    public MMApiWSRequest.MessageFormat getMessageFormat(MMApiWSRequest.MessageFormat theFormat) {
        return this.mMessageFormat;
    }

    /** verifies if the hash for the current content is the same as the one in the response header **/
    public boolean checkBodyHash(String payloadHash){

        // A missing or empty expected hash counts as a match, as do no body and an unavailable
        // SHA-1. Otherwise the body is hashed exactly as MMApiWSRequest.signBody does and compared
        // with the given value.
        boolean ret = true;

        if(payloadHash != null && payloadHash.length() > 0 && mData!=null) {

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(mData);
                byte[] bytes = messageDigest.digest();
                String hash = SRPUtil.tob64(bytes);
                if(!hash.equals(payloadHash)) {
                    Log.e(LOG_TAG, "body hash doesn't match!!!");
                    ret = false;
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "", e);
            }
        }

        return ret;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

	/**
	 * A non-null exception clears the cached code and message so the getters derive them again;
	 * null leaves them as they are.
	 */
	public void setException(Exception ex) {
		mException = ex;
		if (mException != null) {
			mError = null;
			mErrorMsg = null;
		}
	}

	public void setError(ErrorTranslator.ErrorCodes error) {
		mError = error;
		if (mError != ErrorTranslator.ErrorCodes.None) {
			mIsOk = false;
		}
	}

	/**
	 * Goes through setError, so resolving any code other than None also marks the response not OK.
	 */
	public ErrorTranslator.ErrorCodes getError() {
		if (mError == null) {
			setError(_getError());
		}
		return mError;
	}

	public String getErrorMsg() {
		if (mErrorMsg == null) {
			mErrorMsg = _getErrorMsg();
		}
		return mErrorMsg != null ? mErrorMsg : "";
	}

	public String getErrorText() {
		if (mErrorText == null) {
			mErrorText = _getErrorText();
		}
		return mErrorText != null ? mErrorText : "";
	}

	/**
	 * Only positive values are kept; zero or less leaves the timeout to be parsed from the error
	 * text later.
	 */
	protected void setBlockingTimeout(long blockingTimeout) {
        // blocking timeout explicitly set
        if (blockingTimeout > 0) {
            mBlockingTimeout = blockingTimeout;
        }
    }

	/**
	 * Parsed at most once; -1 means no usable delay tag was found.
	 */
	public long getBlockingTimeout() {
        if (mBlockingTimeout == null) {
            mBlockingTimeout = _getBlockingTimeout();
        }
		return mBlockingTimeout != null ? mBlockingTimeout : -1;
	}

    public int getAppError () {
        return mAppError;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }

	public void setReqKey(String reqKey) {
		this.mReqKey = reqKey;
	}

	public byte[] getRawMsgData () {
		return mData;
	}

	public String getMessage () {
		// Returns the body as text, decoded with the platform default charset, only for JSON; GPB
		// bodies give null and must be read through getRawMsgData.
		return mMessageFormat == MMApiWSRequest.MessageFormat.JSON && mData != null ? new String(mData) : null;
	}

	public String getReqKey() {
		return mReqKey;
	}

	public abstract String getAction();

    public String getIntentCategory() {
        return mIntentCategory;
    }
}
