/*
 * Reads the signing certificate of the running app's own package when constructed and keeps its
 * bytes as single-line Base64. A missing package or an empty signature list raises GDCException,
 * so a constructed instance always holds a certificate.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

/**
 * The certificate sent with provisioning and login requests (payload "certificate"): the
 * signing certificate of this app's package, DER bytes in Base64 without line breaks.
 */
public class GDCertificate {

    public static class GDCException extends Exception {
        public GDCException(String msg) {
            super(msg);
        }
    }

    private final String mCertificate;

    public GDCertificate(Context context) throws GDCException {
        Signature[] signatures;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            signatures = pkgInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure becomes GDCException, so callers handle one exception type for
            // every construction failure.
            throw new GDCException("package not found: " + context.getPackageName());
        }
        if (signatures == null || signatures.length == 0) {
            throw new GDCException("no signing certificate");
        }
        // Only the first signature is used; any further signers are ignored.
        mCertificate = Base64.encodeToString(signatures[0].toByteArray(), Base64.NO_WRAP);
    }

    public String getCertificate() {
        return mCertificate;
    }
}
