/*
 * Holds shared string constants for web-service requests and responses, grouped into two nested
 * interfaces whose fields are implicitly public, static and final. The only link between the
 * groups is the request-id key, which the request side takes from the response side.
 */
package com.motorola.ccc.cce;

public class WSConstants {
    /**
     * The private constructor stops the outer class from being instantiated from outside, so only
     * its nested constants are used.
     */
    private WSConstants() {
    }

    public interface Request {
        String APPEND_DEVICE_ID = "appendDeviceId";
        String APPEND_REQUEST_FORMAT = "appendReqFormat";
        String BASE_URL = "baseUrl";
        String CHUNK_SEPARATOR = "chunkSeparator";
        String CUSTOM_OAUTH = "customOAuth";
        String FORMAT = "requestFormat";
        String FORMAT_APPLICATION_JSON = "application/json";
        String FORMAT_JSON = "json";
        String HTTP_HEADER = "httpHeader";
        String HTTP_METHOD = "httpMethod";
        String IS_SECURE = "isSecure";
        String METHOD_GET = "get";
        String METHOD_POST = "post";
        String METHOD_PUT = "put";
        String OAUTH_APPID = "appId";
        String OAUTH_APPSECRET = "appSecret";
        String OAUTH_SIGN_WITH_SECRET = "signPayloadWithAppSecret";
        String OAUTH_TOKEN = "token";
        String PAYLOAD = "payload";
        String PAYLOAD_DATA = "data";
        String PAYLOAD_TYPE = "type";
        String PAYLOAD_TYPE_FILE = "file";
        String QUERY_APPID = "appid";
        String QUERY_PARAMS = "queryParams";
        String QUERY_USERID = "userid";
        String REQUEST = "request";
        /**
         * Aliasing Response.REQUEST_ID keeps both sides on the same "wsReqId" string, so changing
         * it in one place changes both.
         */
        String REQUEST_ID = Response.REQUEST_ID;
        String RETRIES = "retries";
        String SERVER_URL = "serverUrl";
        String URL_SEGMENTS = "urlSegments";
        String USE_OAUTH = "useOAuth";
    }

    public interface Response {
        String ERROR = "error";
        String ERROR_TEXT = "errorText";
        String PAYLOAD = "payload";
        String REQUEST_ID = "wsReqId";
        String RESPONSE = "response";
        String STATUS_CODE = "statusCode";
        /**
         * The numeric HTTP success code is the only non-string constant here.
         */
        int STATUS_OK = 200;
    }
}
