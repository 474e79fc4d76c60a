/*
 * Gives the shared personalization web-service types the settings of the bootstrap ack call. The
 * nested Request passes its bootstrap id, secret and app id to PersonalizationWS.Request and
 * supplies the path and retry count through overrides. Response hands the JSON reply string to
 * PersonalizationWS.Response unchanged.
 */
package com.motorola.blur.service.blur.personalization;

/**
 * The personalization bootstrap's ack call: POST v1/dp/bootstrap/ack/<deviceId>/<bootstrapId>?appid=…
 * with the bootstrap secret, sent through the web-service proxy.
 */
public class AcknowledgeWS {
    private static final String BASE_URL = "v1/dp/bootstrap/ack";
    /**
     * The base request reads this through getRetryCount().
     */
    private static final int RETRY_COUNT = 3;

    public static class Request extends PersonalizationWS.Request {
        public Request(String bootstrapId, String secret, String ccAppId) {
            super(bootstrapId, secret, ccAppId);
        }

        @Override
        protected String getBaseUrl() {
            return BASE_URL;
        }

        @Override
        protected int getRetryCount() {
            return RETRY_COUNT;
        }
    }

    public static class Response extends PersonalizationWS.Response {
        public Response(String wsResponseJson) {
            super(wsResponseJson);
        }
    }
}
