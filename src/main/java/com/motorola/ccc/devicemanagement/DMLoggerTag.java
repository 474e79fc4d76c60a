package com.motorola.ccc.devicemanagement;

/**
 * Shared prefix for log tags, e.g. "3CDM.DAdmn" in DeviceAdmin.
 */
public class DMLoggerTag {
    public static final String TAG = "3CDM"; // TAG is the initial part of Logger Tag
}
