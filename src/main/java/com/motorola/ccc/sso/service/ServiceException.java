/*
 * Checked exception that carries an ErrorTranslator error code and appends that code's log string
 * in parentheses to its message. WSResponseParser throws it from its payload checks and catches it
 * to copy the code into its result.
 */
package com.motorola.ccc.sso.service;

import com.motorola.blur.service.blur.ErrorTranslator;

class ServiceException extends Exception {
    private ErrorTranslator.ErrorCodes error;

    public ServiceException(ErrorTranslator.ErrorCodes error) {
        super("service error (" + error.toLogString() + ")");
        this.error = error;
    }

    public ServiceException(String message, ErrorTranslator.ErrorCodes error) {
        super(message + " (" + error.toLogString() + ")");
        this.error = error;
    }

    public ErrorTranslator.ErrorCodes getError() {
        return this.error != null ? this.error : ErrorTranslator.ErrorCodes.UnknownError;
    }

    /**
     * Prints the simple class name instead of the package-qualified name that Throwable's default
     * toString uses.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getMessage();
    }
}
