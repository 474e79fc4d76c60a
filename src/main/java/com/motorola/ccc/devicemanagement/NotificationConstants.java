/*
 * Fixed, distinct notification IDs for the setup, add-admin and add-account notifications.
 */
package com.motorola.ccc.devicemanagement;

public class NotificationConstants {
   public static final int SETUP_NOTIFICATION_ID = 101;
   public static final int ADD_ADMIN_NOTIFICATION_ID = 102;
   public static final int ADD_ACCOUNT_NOTIFICATION_ID = 103;
}
