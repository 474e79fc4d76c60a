/*
 * A checked error for a bad length; ErrorTranslator maps it to IllegalLengthError.
 */
package com.motorola.blur.service.blur;

public class BlurIllegalLengthException extends Exception {
    public BlurIllegalLengthException(String message) {
        super(message);
    }
}
