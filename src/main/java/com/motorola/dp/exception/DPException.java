package com.motorola.dp.exception;

/**
 * Device provisioning errors; each name is the exact "error" string of the cloud's reply.
 */
public class DPException extends Exception {

    public enum Error {
        OK,
        DM_INVALID_CREDENTIALS,
        DM_SERVER_ERROR
    }
}
