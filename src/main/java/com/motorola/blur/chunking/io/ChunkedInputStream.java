package com.motorola.blur.chunking.io;

import java.io.IOException;

/**
 * Holds the error of a chunked body whose signature does not match.
 */
public class ChunkedInputStream {

    public static class BadSignatureException extends IOException {
        public BadSignatureException(String message) {
            super(message);
        }
    }
}
