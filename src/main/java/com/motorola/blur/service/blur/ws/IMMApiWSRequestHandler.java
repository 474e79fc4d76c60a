package com.motorola.blur.service.blur.ws;

/**
 * Something that performs MMApi web requests and reports their responses.
 */
public interface IMMApiWSRequestHandler {

    public interface WSRequestNotifyType {
        /** Returns whether the response was delivered. */
        boolean notifyOfResponse(MMApiWSResponse response);
    }

    MMApiWSResponse doRequest(MMApiWSRequest request, WSRequestNotifyType notifyType);
}
