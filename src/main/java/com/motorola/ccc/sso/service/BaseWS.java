/*
 * Shared base for the web-service request and response types in this package. Requests start
 * invalid, and each subclass constructor calls setValid(true) only after its arguments pass and
 * its setup finishes. Responses keep the request that created them, so results can be matched to
 * their inputs.
 */
package com.motorola.ccc.sso.service;

import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;

class BaseWS {
    private BaseWS() {
    }

    static abstract class Request extends MMApiWSRequest {
        /**
         * Defaults to false, so a subclass constructor that returns early leaves the request
         * invalid.
         */
        private boolean mValid = false;

        abstract protected String logTag();

        public void setValid(boolean valid) {
            mValid = valid;
        }

        public boolean isValid() {
            return mValid;
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public String id() {
            return "";
        }
    }

    static abstract class Response extends MMApiWSResponse {
        private Request mRequest;

        abstract protected String logTag();

        protected Response(int statusCode, byte[] data, Request request) {
            super(statusCode, data);
            mRequest = request;
        }

        @Override
        public String getAction() {
            return "";
        }

        public Request getRequest() {
            return mRequest;
        }
    }
}
