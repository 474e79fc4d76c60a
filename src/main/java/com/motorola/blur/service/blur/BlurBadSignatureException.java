/*
 * A checked error for a failed signature check; ErrorTranslator maps it to ProtocolError.
 */
package com.motorola.blur.service.blur;

public class BlurBadSignatureException extends Exception {
    public BlurBadSignatureException(String message) {
        super(message);
    }
}
