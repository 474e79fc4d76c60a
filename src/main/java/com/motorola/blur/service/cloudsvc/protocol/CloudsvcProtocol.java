/*
 * Parses the error reply by hand: parseFrom walks tag/value pairs with readVarint, keeps the last
 * field 1 and field 2 it meets, and skips every other field by its wire type. Malformed input
 * throws IOException, and empty input yields an UNKNOWN error with no text.
 */
package com.motorola.blur.service.cloudsvc.protocol;

import com.motorola.blur.service.blur.MMApiError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The cloud's binary (protobuf wire format) error reply: field 1 = error (varint, numbered as the
 * MMApiError.ErrorType constants in order), field 2 = error_text (UTF-8). Other fields are skipped.
 */
public final class CloudsvcProtocol {

    private CloudsvcProtocol() {
    }

    public static final class Error {
        private final MMApiError.ErrorType mType;

        private Error(long number) {
            MMApiError.ErrorType[] types = MMApiError.ErrorType.values();
            // Field 1 is taken as an ordinal: 0 maps to the first constant, and a negative or
            // too-large number falls back to UNKNOWN.
            mType = (number >= 0 && number < types.length) ? types[(int) number] : MMApiError.ErrorType.UNKNOWN;
        }

        /** The MMApiError name. */
        @Override
        public String toString() {
            return mType.name();
        }
    }

    public static final class ErrorResponse {
        /**
         * Default when the reply has no field 1.
         */
        private Error mError = new Error(MMApiError.ErrorType.UNKNOWN.ordinal());
        private String mErrorText;
        private final byte[] mData;
        private int mPos;

        private ErrorResponse(byte[] data) {
            mData = data;
        }

        public static ErrorResponse parseFrom(byte[] data) throws IOException {
            ErrorResponse resp = new ErrorResponse(data);
            while (resp.mPos < data.length) {
                long tag = resp.readVarint();
                // The low three bits are the wire type and the rest the field number: tag byte
                // 0x12 is field 2, wire type 2.
                int field = (int) (tag >>> 3);
                int wireType = (int) (tag & 7);
                if (wireType == 0) {
                    long value = resp.readVarint();
                    if (field == 1) {
                        resp.mError = new Error(value);
                    }
                } else if (wireType == 2) {
                    int len = (int) resp.readVarint();
                    // Rejects a length that the int cast made negative or that runs past the end,
                    // before the text is read.
                    if (len < 0 || len > data.length - resp.mPos) {
                        throw new IOException("truncated field " + field);
                    }
                    if (field == 2) {
                        resp.mErrorText = new String(data, resp.mPos, len, StandardCharsets.UTF_8);
                    }
                    resp.mPos += len;
                } else if (wireType == 1 || wireType == 5) {
                    // Fixed 64-bit and 32-bit values are skipped by size; the check after the jump
                    // catches a value cut short.
                    resp.mPos += (wireType == 1) ? 8 : 4;
                    if (resp.mPos > data.length) {
                        throw new IOException("truncated field " + field);
                    }
                } else {
                    // Group wire types 3 and 4 and the values 6 and 7 are refused.
                    throw new IOException("bad wire type " + wireType);
                }
            }
            return resp;
        }

        private long readVarint() throws IOException {
            long value = 0;
            // Seven bits per byte, lowest group first, at most ten bytes: bytes 0x96 0x01 give
            // 0x16 + (1 << 7) = 150.
            for (int shift = 0; shift < 64; shift += 7) {
                if (mPos >= mData.length) {
                    throw new IOException("truncated varint");
                }
                byte b = mData[mPos++];
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("bad varint");
        }

        public Error getError() {
            return mError;
        }

        public boolean hasErrorText() {
            return mErrorText != null;
        }

        public String getErrorText() {
            return mErrorText;
        }
    }
}
