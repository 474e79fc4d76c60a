package com.motorola.blur.service.blur.ws;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The web engine's environment: hooks the engine calls on its http client.
 */
public interface IWsENV {

    public interface Services {
        /** Runs after every client build and before every request. */
        void doAnyHttpClientConfig(DefaultHttpClient client);
    }

    Services getServices();
}
