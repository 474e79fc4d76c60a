// Stand-in for the notification app's (com.motorola.ccc.notification) contract class of its provider of received notifications.
package com.motorola.ccc.notification;

import android.net.Uri;

public final class NotificationsContent {
    public static final String AUTHORITY = "com.motorola.ccc.notification.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");

    private NotificationsContent() {
    }
}
