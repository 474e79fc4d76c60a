package com.motorola.blur.service.optimized.io;

import java.io.IOException;

/**
 * Holds the error of an item list whose declared length does not match its data.
 */
public class ItemListInputStream {

    public static class IllegalLengthException extends IOException {
        public IllegalLengthException(String message) {
            super(message);
        }
    }
}
