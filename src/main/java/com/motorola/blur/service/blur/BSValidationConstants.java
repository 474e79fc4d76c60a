/*
 * Shared validation limits and marker strings for account and device fields: minimum and maximum
 * length bounds, fixed text values for unavailable or invalid identifiers, and regular-expression
 * pattern strings.
 */
package com.motorola.blur.service.blur;

public final class BSValidationConstants {
    /**
     * MAX_ values without a MIN_ partner, such as MAX_USERNAME and MAX_PASSWORD, are separate from
     * the MIN_/MAX_ LENGTH pairs. MAX_PASSWORD (50) and MAX_PASSWORD_LENGTH (20) are two distinct
     * limits.
     */
    public static final int MAX_USERNAME = 80;

    public static final int MAX_PROVIDER_SERVERNAME = 80;

    public static final int MIN_NAME_LENGTH = 1;

    public static final int MAX_NAME_LENGTH = 100;

    public static final int MAX_PASSWORD = 50;

    public static final int MIN_PASSWORD_LENGTH = 4;

    public static final int MAX_PASSWORD_LENGTH = 20;

    public static final int MIN_IMEI_LENGTH = 14;

    public static final int MAX_IMEI_LENGTH = 50;

    public static final int MIN_IMSI_LENGTH = 13;

    public static final int MAX_IMSI_LENGTH = 16;

    public static final int MIN_PHONE_LENGTH = 7;

    public static final int MAX_PHONE_LENGTH = 50;

    public static final int MIN_MEID_LENGTH = 14;

    public static final int MAX_MEID_LENGTH = 50;

    public static final int MIN_EMAIL_LENGTH = 6;

    public static final int MAX_EMAIL_LENGTH = 128;

    public static final int MAX_ACCOUNT_NAME = 80;

    /**
     * Each of these marker strings equals its own constant name, so the stored text shows which
     * condition produced it.
     */
    public static final String INVALID_IMSI = "INVALID_IMSI";

    public static final String INVALID_IMEI = "INVALID_IMEI";

    public static final String INVALID_PHONE_NUMBER = "INVALID_PHONE_NUMBER";

    public static final String INVALID_SERIAL_NUMBER = "INVALID_SERIAL_NUMBER";

    public static final String INVALID_MEID = "INVALID_MEID";

    public static final String IMEI_NOT_AVAILABLE = "IMEI_NOT_AVAILABLE";

    public static final String IMSI_NOT_AVAILABLE = "IMSI_NOT_AVAILABLE";

    public static final String SERIAL_NUMBER_NOT_AVAILABLE = "SERIAL_NUMBER_NOT_AVAILABLE";

    public static final String NO_SERIAL_NUMBER = "NO_SERIAL_NUMBER";

    public static final String SIM_NOT_AVAILABLE = "SIM_NOT_AVAILABLE";

    public static final String NO_IMEI = "NO_IMEI";

    public static final String NO_IMSI = "NO_IMSI";

    public static final String MNC_NOT_AVAILABLE = "MNC_NOT_AVAILABLE";

    public static final String MCC_NOT_AVAILABLE = "MCC_NOT_AVAILABLE";

    public static final String PHONE_NUMBER_NOT_AVAILABLE = "PHONE_NUMBER_NOT_AVAILABLE";

    public static final String NO_PHONE_NUMBER = "NO_PHONE_NUMBER";

    public static final String MEID_NOT_AVAILABLE = "MEID_NOT_AVAILABLE";

    public static final String NO_MEID = "NO_MEID";

    public static final String GID_NOT_AVAILABLE = "GID_NOT_AVAILABLE";

    public static final String BARCODE_NOT_AVAILABLE = "BARCODE_NOT_AVAILABLE";

    /**
     * These four constants all share the value "NOT_AVAILABLE". A stored value equal to it cannot
     * tell which of the four fields was missing.
     */
    public static final String BUILD_ID_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String MODEM_ID_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String BOARD_PLATFORM_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String BUILD_FINGERPRINT_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String EMAIL_PATTERN =
            "^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,6}$";

    /**
     * There is a '^' but no '$', and '*' allows an empty match. With String.matches the whole
     * input must consist of digits, '+', '-' and spaces, so "+1 555-0100" passes and "555x" fails.
     * With Matcher.find, every input matches.
     */
    public static final String PHONE_PATTERN =
            "^[\\+0-9\\- ]*";

    /**
     * With String.matches, "" and "12345" pass and "12a" fails. With find, the zero-length match
     * at the start succeeds for any input.
     */
    public static final String ALL_NUMERIC_PATTERN =
            "^[0-9]*";

    /**
     * The hex variant accepts upper- and lower-case letters a to f, so "0aF9" passes a full match.
     */
    public static final String ALL_HEX_NUMERIC_PATTERN =
            "^[0-9a-fA-F]*";

    /**
     * This rejects any whitespace anywhere but accepts the empty string. Length has to be checked
     * separately against the password bounds.
     */
    public static final String PASSWORD_PATTERN =
            "^[^\\s]*$";

}
