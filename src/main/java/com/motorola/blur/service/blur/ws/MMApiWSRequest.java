/*
 * Holds the state of one web-service call: the raw body bytes, the auth and session-token choice,
 * the HTTP method, the message format, extra headers, retry counters and any error. Subclasses
 * supply the root path, the response factory and the id. A caller builds the address with getUrl
 * or getMMApiRootUrl, takes the body through getEntity, hashes it with signBody, and between
 * attempts asks shouldRetry and calls upRetryCount. _writeToParcel and _readFromParcel must handle
 * the same fields in the same order, because a Parcel carries no field names; only the body,
 * error, message, retry counters, response level, offset, request key and auth flag travel.
 */
package com.motorola.blur.service.blur.ws;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.ccc.sso.accounts.MotoAccount;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 *
 * This should encapsulate all the needed information to do a HttpRequest and
 * interpret the response, as well as signing the request
 *
 */
public abstract class MMApiWSRequest {
    /**
     * HTTP method of the call; it stays NONE until a subclass sets mHttpRequestType.
     */
    public static enum HttpRequestType { POST, PUT, GET, DELETE, NONE };
    // default response level is ALL
    public static enum ResponseLevel { CHUNK, ITEM, ALL };
    protected static final String DEFAULT_QUERY_STRING = "?k=android&f=pb&of=0";

    public static final String ACTION =
            "com.motorola.blur.service.mmapiws.request";
    public static final String ACTION_AIDL =
            "com.motorola.blur.service.mmapiws.request.aidl";
    public static final String KEY_REQUEST_DATA =	    "com.motorola.blur.service.ws.key.requestdata";
	/**
	 * Request body; null and an empty array are treated alike by hasData, getBodySize, signBody
	 * and the parcel code.
	 */
	protected byte[]				mData                   = null;

	/**
	 * Failure raised during the call; when present it outranks mError in both _getError and
	 * _getErrorMsg.
	 */
	protected Exception             mException               = null;

    protected ErrorTranslator.ErrorCodes               mError                  = null;
    protected String                                    mErrorMsg                = null;

    /**
     * Attempts made so far and the retries allowed, as bytes (range -128 to 127); a negative
     * mMaxRetries means retry without limit, as shouldRetry shows.
     */
    protected byte                                      mRetryCount             = 0;
    protected byte                                      mMaxRetries             = 0;
    /**
     * Set only through retryAfterReLogin and not written to the parcel.
     */
    private boolean                                     mRetryAfterReLogin      = false;
    protected ResponseLevel mResponseLevel          = ResponseLevel.ALL; // default value
    protected int                                       mOffset                 = 0;
    protected String                                    mReqKey                 = null;
    protected boolean                                   mUseAuth                = true;
    protected boolean                                   mUseOAuth               = true;
    /**
     * Session token; setToken keeps mTokenType and mTokenProvider null whenever this is empty, so
     * the use*Session checks then return false.
     */
    protected String mSessionToken          = null;
    public static enum TokenType {DEVICE, USER, SIGNATURE}
    protected TokenType mTokenType                      = null;
    protected MotoAccount.Provider mTokenProvider       = null;
    protected boolean                                   mSkipUserSessionValidation = false;
    protected boolean                                   mSignPayloadWithAppSecret = false;
    protected boolean                                   mRequireProvisionedDevice = true;
    public static enum MessageFormat {JSON, GPB};

    protected HttpRequestType                           mHttpRequestType= HttpRequestType.NONE;
    protected MessageFormat                             mMessageFormat = MessageFormat.JSON;
    protected String mAppId                 = null;
    protected String mAppSecret             = null;
    /**
     * Extra headers, starting empty; getHeaders hands out this same list.
     */
    protected List<Header> mHeaders                   = new ArrayList<Header>(0);
    protected String mChunkSeparator        = null;

    /**
     * Path that getUrl appends to the server base address and that toString shows.
     */
    abstract protected String getRootUrl();
    /**
     * Wraps the HTTP status and body of this request's reply in a matching response object.
     */
    public abstract MMApiWSResponse createResponse(int statusCode, byte[] data);
    public abstract String id();

	/**
	 * Parcel write
	 *
	 * @param out
	 * @param flags
	 */
    protected void _writeToParcel(Parcel out, int flags)
    {
        // The length goes first so the reader can size its array; an empty body is written as a
        // lone 0, which _readFromParcel turns back into null.
        if (mData != null && mData.length > 0) {
        	out.writeInt(mData.length);
        	out.writeByteArray(mData);
        } else {
        	out.writeInt(0);
        }

    	// The resolved code is written: an exception becomes its code and a missing error becomes
    	// None, so the reader never gets a null code.
    	out.writeInt(_getError().toValue());
    	out.writeString(_getErrorMsg());
    	out.writeByte(mRetryCount);
    	out.writeByte(mMaxRetries);
    	// The enum travels by name and comes back through valueOf, so renaming a ResponseLevel
    	// constant breaks reading parcels written under the old name.
    	out.writeString(mResponseLevel.toString());
    	out.writeInt(mOffset);
    	out.writeString(mReqKey);
    	// The boolean is written as one byte, 1 for true and 0 for false.
    	out.writeByte((byte) (mUseAuth ? 1 : 0));
    }

	/**
	 * parcel read
	 *
	 * @param in
	 */
	protected void _readFromParcel(Parcel in) {

		// Reads in exactly the order _writeToParcel writes.
		int dataLen = in.readInt();

		if (0 != dataLen) {
			mData = new byte[dataLen];
			in.readByteArray(mData);
		} else {
			mData = null;
		}
		// The exception itself is not sent; its code and text have already arrived as mError and
		// mErrorMsg.
		mException = null;
		mError = ErrorTranslator.ErrorCodes.fromValue(in.readInt());
		mErrorMsg = in.readString();
		mRetryCount = in.readByte();
		mMaxRetries = in.readByte();
		mResponseLevel = ResponseLevel.valueOf(in.readString());
		mOffset = in.readInt();
		mReqKey = in.readString();
		mUseAuth = (1 == in.readByte());
	}

    /**
     * An exception wins over a stored code, and with neither the result is None rather than null.
     */
    protected ErrorTranslator.ErrorCodes _getError() {
    	return mException != null ? ErrorTranslator.toErrorCode(mException)
    			: mError != null ? mError : ErrorTranslator.ErrorCodes.None;
    }

    protected String _getErrorMsg() {
    	// This can be null when there is neither an exception nor a stored message.
    	return (mException != null) ? mException.toString() : mErrorMsg;
    }

    public String toString() {
    	return "MMApiWSRequest(" + getRootUrl() + ")";
    }

    public ResponseLevel getResponseLevel() {
        return mResponseLevel;
    }

    public HttpRequestType getHttpRequestType() {
        return mHttpRequestType;
    }

    public MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    public String getToken () {
        return this.mSessionToken;
    }

    /**
     * Example: setToken("", USER, p) leaves type and provider null, so useUserSession and
     * useDeviceSession both return false.
     */
    public void setToken (String token, TokenType type, MotoAccount.Provider provider) {
        this.mSessionToken = token;
        if (TextUtils.isEmpty(this.mSessionToken)) {
            this.mTokenType = null;
            this.mTokenProvider = null;
        } else {
            this.mTokenType = type;
            this.mTokenProvider  = provider;
        }
    }

    public TokenType getTokenType() {
        return this.mTokenType;
    }

    public MotoAccount.Provider getTokenProvider() {
        return this.mTokenProvider;
    }

    public boolean useDeviceSession () {
        return (this.mTokenType == TokenType.DEVICE);
    }

    public boolean useUserSession () {
        return (this.mTokenType == TokenType.USER);
    }

    public boolean skipUserSessionValidation () {
        return mSkipUserSessionValidation;
    }

    /**
     * Return the url of the mmapi root resource
     *
     * @return the root resource url
     */
    protected String getMMApiRootUrl () {
        // The base class returns null; subclasses that call getMMApiRootUrl(String, String)
        // override this.
        return null;
    }

    /**
     * Return the raw entity data
     *
     * @return byte[]
     */
    public byte[] getData () {
        return mData;
    }

    /**
     * Return the resource path that needs to be appended after device Id
     *
     * @return resource url fragment
     */
    protected String getResource () {
        // Null means no resource segment is appended.
        return null;
    }

    /**
     * Return the http entity body
     *
     * @return the entity body
     */
    public HttpEntity getEntity () {
        // Sends the body as an octet-stream entity whatever mMessageFormat is.
        ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
        reqEntity.setContentType("application/octet-stream");
        return reqEntity;
    }

    /**
     * This generates the full url for this request given all the available params
     *
     * @return
     */
    public String getUrl (String  serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
        // Example: base "B", root "/r", device "d1" and app id "a b" give B/r/d1?appid=a%20b. The
        // /d1 segment is left out when provisioning is not required or the device id is empty.
        StringBuilder url = new StringBuilder(serverBaseUrl);
        url.append(getRootUrl());
        if (requireProvisionedDevice() && !TextUtils.isEmpty(deviceId)) {
            url.append("/").append(deviceId);
        }
        url.append("?appid=").append(Uri.encode(appId));
        Log.d("MMApiWSRequest", "getUrl() returning" + url.toString());
        return url.toString();
    }

    /**
     * Generate the full url for this request given the server base url and device id
     *
     * @return a url string
     */
    public String getMMApiRootUrl (String serverBaseUrl, String deviceId) {
        // Unlike getUrl, this adds no query string. A null device id drops both the root path and
        // the id, leaving only the base plus any resource.
        StringBuilder url = new StringBuilder(serverBaseUrl);
        if (null != deviceId) {
            url.append(getMMApiRootUrl()).append ("/").append(deviceId);
        }
        String resource = getResource();
        if (null != resource) {
            url.append("/").append(resource);
        }
        return url.toString();
    }

    public int getBodySize() {
        return mData != null ? mData.length : 0;
    }

    /**
     * Returns the base64 SHA-1 digest of the body from SRPUtil.tob64, or "" when there is no body
     * or SHA-1 is unavailable; MMApiWSResponse.checkBodyHash compares against the same form.
     */
    public String signBody() {
        String ret = "";

        if(mData != null && mData.length > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(mData);
                byte[] bytes = messageDigest.digest();
                ret = SRPUtil.tob64(bytes);
            } catch (NoSuchAlgorithmException e) {
                Log.e("MMApiWSRequest", "", e);
            }
        }
        return ret;
    }

    public boolean hasData(){
    	return mData != null && mData.length > 0;
    }

    public String getAction() {
        return MMApiWSRequest.ACTION;
    }


    /**
     * Caches the resolved code in mError on the first call, so an exception stored afterwards no
     * longer changes the result.
     */
    public ErrorTranslator.ErrorCodes getError() {
    	if (mError == null) {
    		mError = _getError();
    	}

    	return mError;
    }
    /**
     * Uses the same caching as getError, and can still return null when there is neither an
     * exception nor a message.
     */
    public String getErrorMsg() {
    	if (mErrorMsg == null) {
    		mErrorMsg = _getErrorMsg();
    	}
    	return mErrorMsg;
    }

    /**
     * Returns the live list, so callers can add to it directly, just as addHeader does.
     */
    public List<Header> getHeaders() {
        return this.mHeaders;
    }

    public void addHeader(Header header) {
        this.mHeaders.add(header);
    }

    public String getChunkSeparator() {
        return this.mChunkSeparator;
    }

    public void setChunkSeparator(String chunkSeparator) {
        this.mChunkSeparator = chunkSeparator;
    }

    /**
     * Example: a max of 3 allows a retry while the count is 0, 1 or 2, a max of 0 never retries,
     * and any negative max always retries.
     */
    public boolean shouldRetry() {
    	return (mMaxRetries < 0) || (mRetryCount < mMaxRetries);
    }

    public void upRetryCount() {
    	++mRetryCount;
    }

    public void retryAfterReLogin() {
    	mRetryAfterReLogin = true;
    }

    public boolean retryingAfterReLogin() {
    	return mRetryAfterReLogin;
    }

    public boolean isSecure() {
    	return false;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public void setReqKey(String reqKey) {
        mReqKey = reqKey;
    }

    public String getReqKey() {
        return mReqKey;
    }

    public boolean useOAuth() {
        return mUseOAuth;
    }

    public boolean useAuth() {
        return mUseAuth;
    }

    public boolean requireProvisionedDevice() {
        return mRequireProvisionedDevice;
    }

    public boolean canUseMasterCloud() {
        return false;
    }

    /**
     * Places no size cap unless a subclass overrides it.
     */
    public int maxReadSizeLimit () {
        return Integer.MAX_VALUE;
    }

    /**
     * Counts retries after an OAuth signature was rejected; it is kept apart from mRetryCount and
     * is not written to the parcel.
     */
    protected int mOAuthSigInvalidRetryCount = 0;

    public void upOAuthSigInvalidRetryCount() {
        mOAuthSigInvalidRetryCount++;
    }

    public int getOAuthSigInvalidRetryCount() {
        return mOAuthSigInvalidRetryCount;
    }

    public boolean getSignPayloadWithAppSecret(){
        return mSignPayloadWithAppSecret;
    }
 }
