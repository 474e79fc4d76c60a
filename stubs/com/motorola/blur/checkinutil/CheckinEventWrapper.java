// Stand-in for the Motorola check-in class com.motorola.blur.checkinutil.CheckinEventWrapper: logs each published event and keeps it in a list that tests read.
package com.motorola.blur.checkinutil;

import android.content.ContentResolver;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CheckinEventWrapper {
    private static final List<CheckinEventWrapper> sPublished = new ArrayList<CheckinEventWrapper>();

    private final String mTag;
    private final String mEvent;
    private final String mVersion;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEventWrapper(String tag, String event, String version) {
        mTag = tag;
        mEvent = event;
        mVersion = version;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    public void publish(ContentResolver resolver) {
        Log.i(mTag, toString());
        synchronized (sPublished) {
            sPublished.add(this);
        }
    }

    /**
     * @return the events published so far, oldest first
     */
    public static List<CheckinEventWrapper> getPublished() {
        synchronized (sPublished) {
            return new ArrayList<CheckinEventWrapper>(sPublished);
        }
    }

    public static void clearPublished() {
        synchronized (sPublished) {
            sPublished.clear();
        }
    }

    public String getTag() {
        return mTag;
    }

    public String getEvent() {
        return mEvent;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getValue(String key) {
        return mValues.get(key);
    }

    @Override
    public String toString() {
        return mTag + "/" + mEvent + " v" + mVersion + " " + mValues;
    }
}
