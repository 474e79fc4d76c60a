/*
 * Wraps one Parcelable so it can cross a binder call; writeToParcel and CREATOR must stay
 * symmetric, writing and reading that single object.
 */
package com.motorola.blur.service.blur;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a web service response across IWSRequestCallback.
 */
public class WSResponseParcel implements Parcelable {
    private final Parcelable mResponse;

    public WSResponseParcel(Parcelable response) {
        mResponse = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the object's class name before its data, so the reading side can
        // rebuild the concrete type.
        dest.writeParcelable(mResponse, flags);
    }

    public static final Parcelable.Creator<WSResponseParcel> CREATOR = new Parcelable.Creator<WSResponseParcel>() {
        @Override
        public WSResponseParcel createFromParcel(Parcel in) {
            // This class's loader resolves the wrapped object's class, so it must be able to load
            // the response type.
            return new WSResponseParcel(in.readParcelable(WSResponseParcel.class.getClassLoader()));
        }

        @Override
        public WSResponseParcel[] newArray(int size) {
            return new WSResponseParcel[size];
        }
    };
}
