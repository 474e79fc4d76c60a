/*
 * A checked OAuth error that keeps its cause; ErrorTranslator maps it to InvalidTokenError.
 */
package com.motorola.blur.service.blur;

public class BlurOAuthException extends Exception {
    public BlurOAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
