/*
 * Parses a dot-separated version string of exactly eight fields and keeps only the carrier and
 * country fields. A null string or any other field count is rejected with an IOException.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/**
 * A parsed blur version string:
 * Blur_Version.&lt;major&gt;.&lt;minor&gt;.&lt;revision&gt;.&lt;hwType&gt;.&lt;carrier&gt;.&lt;language&gt;.&lt;country&gt;,
 * e.g. Blur_Version.1.0.8.MB200.Carrier.en.US.
 */
public class Version {
    private static final int FIELD_COUNT = 8;

    private final String mCarrier;
    private final String mGeography;

    private Version(String carrier, String geography) {
        mCarrier = carrier;
        mGeography = geography;
    }

    public static Version fromString(String version) throws IOException {
        if (version == null) {
            throw new IOException("no version");
        }
        // split takes a regex, so the dot is escaped; trailing empty fields are dropped, so a
        // string ending in a dot after seven fields counts as seven and is rejected.
        String[] fields = version.split("\\.");
        if (fields.length != FIELD_COUNT) {
            throw new IOException("bad version: " + version);
        }
        // Index 5 is the carrier and 7 the country: Blur_Version.1.0.8.MB200.Carrier.en.US gives
        // Carrier and US, and the language is dropped.
        return new Version(fields[5], fields[7]);
    }

    public String getCarrier() {
        return mCarrier;
    }

    /** The country field. */
    public String getGeography() {
        return mGeography;
    }
}
