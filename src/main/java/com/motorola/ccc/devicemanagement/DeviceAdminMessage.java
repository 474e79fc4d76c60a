/*
 * Carries one device-management message between components as an Android Parcelable: a type code,
 * display text, timing, priority, optional raw byte payloads and status flags. Senders fill it
 * through the setters, and writeToParcel flattens it into a Parcel. The receiving side rebuilds it
 * through CREATOR, which calls the private Parcel constructor. That constructor reads the fields
 * back in exactly the order writeToParcel wrote them, so the two methods must always change
 * together. Enum fields travel as their constant names and booleans as single bytes.
 */
package com.motorola.ccc.devicemanagement;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceAdminMessage implements Parcelable {
  // Message Types
  public static final int MESSAGE_TYPE_NOTIFY             =    1 << 0;
  public static final int MESSAGE_TYPE_RESET_PASSWORD     =    1 << 1;
  public static final int MESSAGE_TYPE_OTA_UPDATE         =    1 << 2;
  public static final int MESSAGE_TYPE_LOCK_DEVICE        =    1 << 4;
  public static final int MESSAGE_TYPE_WIPE_DEVICE        =    1 << 3;
  public static final int MESSAGE_TYPE_MOTHER_MESSAGE     =    1 << 5;  //mother status messages

  public static final int MESSAGE_TYPE_NAG                =    1 << 6;  // super nag
  public static final int MESSAGE_TYPE_EMAIL_VERIFY       =    1 << 7;  //Verify Email
  public static final int MESSAGE_TYPE_SYNC_SETTINGS      =    1 << 8;  //A setting has been added/modified; the device should sync it.
  public static final int MESSAGE_TYPE_LOST_DEVICE        =    1 << 9;  //Command to lock down device
  public static final int MESSAGE_TYPE_RING_DEVICE        =    1 << 10; //Command to sound alarm on device
  public static final int MESSAGE_TYPE_MULTIPLE_LOCATE    =    1 << 11; //MultipleLocate Message

  // Mother Messages
  public static enum MotherMessages {
    NONE,
    // gmsk login states
    NEED_UPGRADE_NONE_FOUND,    // not associated with any moto id
    ACCOUNT_DISABLED,
    PASSWORD_MISMATCH,        // after a password change
    ACCOUNT_DELETED,
    WRONG_DEVICE,             // trying to register this device with more than one MotoId on the device.
    EVERYTHING_IS_PEACHY      // user is logged in and registered
  }

  /**
   * Also sent by name and restored with valueOf, so constant names are part of the parcel format.
   */
  public enum Priority {NONE, LOW, MEDIUM, HIGH}

  private int mType;            // type of message
  private String mProvider;
  private String mSummary;      // Plain Text Title
  private String mBody;         // Plain Text Message body. Can be used as in HTML
  private String mUrl;          // Url to invoke
  /**
   * Defaults to NONE so that a message whose priority was never set can still be written, because
   * writeToParcel calls toString on it.
   */
  private Priority mPriority = Priority.NONE;
  private long mPostedTime;     // when messaged was posted
  private long mGoodUntil;      // how long should this message be alive
  private String mIcon;
  private String mResetPasswordServiceName;

  /**
   * Invariant: null or non-empty. setBytes ignores null and empty arrays, and the Parcel
   * constructor allocates only for a positive length. An empty array would write a 0 prefix
   * followed by writeByteArray's own output, which a reader that skips on 0 would leave unread.
   */
  private byte[] mData = null; // raw data (parsed based on type of msg)

  private MotherMessages mMotherMessage = MotherMessages.NONE;

  private boolean mNag;
  private String mPin;

  private String mEmailVerifyStatusCode;
  private String mEmailVerifyAppId;
  private String mEmailVerifyEmail;
  private byte[] mAddOnOTAInfo;
  private boolean isHtml;
  private String action;
  private String buttonText;

  public String getButtonText() {
    return buttonText;
  }

  public void setButtonText(String buttonText) {
    this.buttonText = buttonText;
  }

  public DeviceAdminMessage() {
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  public int describeContents() {
      return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(mType);
    out.writeString(mProvider);
    out.writeString(mSummary);
    out.writeString(mBody);
    out.writeString(mUrl);
    // A null priority, or a null mother message below, throws NullPointerException here; null
    // strings are fine because writeString accepts null.
    out.writeString(mPriority.toString());
    out.writeLong(mPostedTime);
    out.writeLong(mGoodUntil);
    out.writeString(mResetPasswordServiceName);
    out.writeString(mIcon);
    // The extra length prefix lets the reader size the array before readByteArray, which needs a
    // destination of matching length; 0 means there is no payload.
    if (mData != null) {
      out.writeInt(mData.length);
      out.writeByteArray(mData);
    } else {
      out.writeInt(0);
    }
    out.writeString(mMotherMessage.toString());
    out.writeByte((byte)(mNag ? 1 : 0));
    out.writeString(mPin);
    out.writeString(mEmailVerifyStatusCode);
    out.writeString(mEmailVerifyAppId);
    out.writeString(mEmailVerifyEmail);
    // Unlike setBytes, the OTA setter accepts empty arrays, so this check writes both null and
    // empty as a 0 prefix and the reader leaves the field null.
    if (mAddOnOTAInfo != null && mAddOnOTAInfo.length > 0) {
      out.writeInt(mAddOnOTAInfo.length);
      out.writeByteArray(mAddOnOTAInfo);
    } else {
      out.writeInt(0);
    }
    // Booleans go out as 1 or 0; the reader counts only 1 as true.
    out.writeByte((byte) (isHtml ? 1 : 0));
    out.writeString(action);
    out.writeString(buttonText);
  }

  /**
   * Parcel uses this to rebuild messages; newArray supplies typed arrays of messages.
   */
  public static final Parcelable.Creator<DeviceAdminMessage> CREATOR = new Parcelable.Creator<DeviceAdminMessage>() {
    public DeviceAdminMessage createFromParcel(Parcel in) {
      return new DeviceAdminMessage(in);
    }

    public DeviceAdminMessage[] newArray(int size) {
      return new DeviceAdminMessage[size];
    }
  };
  /**
   * Mirrors writeToParcel step by step. For example, a 3-byte mData was written as 3 followed by
   * the array, so dataLen is 3 and a 3-byte buffer is filled; a length of 0 leaves the field null.
   */
  private DeviceAdminMessage(Parcel in) {
    mType = in.readInt();
    mProvider = in.readString();
    mSummary = in.readString();
    mBody = in.readString();
    mUrl = in.readString();
    mPriority = Priority.valueOf(in.readString());
    mPostedTime = in.readLong();
    mGoodUntil= in.readLong();
    mResetPasswordServiceName = in.readString();
    mIcon = in.readString();
    int dataLen = in.readInt();
    if (dataLen > 0){
      mData = new byte[dataLen];
      in.readByteArray(mData);
  	}
    mMotherMessage = MotherMessages.valueOf(in.readString());
    mNag = (in.readByte()==1);
    mPin = in.readString();
    mEmailVerifyStatusCode = in.readString();
    mEmailVerifyAppId = in.readString();
    mEmailVerifyEmail = in.readString();
    // dataLen is reused for the second payload's length prefix.
    dataLen = in.readInt();
    if (dataLen > 0){
      mAddOnOTAInfo = new byte[dataLen];
      in.readByteArray(mAddOnOTAInfo);
    }
    isHtml = (in.readByte() == 1);
    action = in.readString();
    buttonText = in.readString();
  }

  public void setType(int type) {
    mType = type;
  }

  public int getType() {
    return mType;
  }

  public void setProvider(String prov) {
    mProvider = prov;
  }

  public String getProvider() {
    return mProvider;
  }

  public void setSummary(String sum) {
    mSummary = sum;
  }

  public String getSummary() {
    return mSummary;
  }

  public void setBody(String body) {
    mBody = body;
  }

  public String getBody() {
    return mBody;
  }

  public void setUrl(String url) {
    mUrl = url;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setPriority(Priority pri) {
    mPriority = pri;
  }

  public Priority getPriority() {
    return mPriority;
  }

  public void setIcon(String icon) {
    mIcon = icon;
  }

  public String getIcon() {
    return mIcon;
  }

  public void setPostedTime(long time) {
    mPostedTime = time;
  }

  public long getPostedTime() {
    return mPostedTime;
  }

  public void setGoodUntil(long good) {
    mGoodUntil = good;
  }

  public long getGoodUntil() {
    return mGoodUntil;
  }

  public void setResetPasswordServiceName(String name) {
    mResetPasswordServiceName = name;
  }

  public String getResetPasswordServiceName() {
    return mResetPasswordServiceName;
  }

  /**
   * Null or empty input leaves the previous payload in place, so this setter cannot clear mData;
   * the array is kept as given, not copied.
   */
  public void setBytes(byte[] b) {
    if (b != null && b.length > 0) {
      mData = b;
    }
  }

  public byte[] getBytes() {
    return mData;
  }

  /**
   * Stores the array as given, including an empty one; writeToParcel sends an empty array as
   * absent, so it arrives as null.
   */
  public void setAdditionalOTAInformation(byte[] addonInfo) {
    mAddOnOTAInfo = addonInfo;
  }

  public byte[] getAdditionalOTAInformation() {
    return mAddOnOTAInfo;
  }

  public void setMotherMessage(MotherMessages msg) {
    mMotherMessage = msg;
  }

  public MotherMessages getMotherMessage() {
    return mMotherMessage;
  }

  public void setNag(boolean nag) {
    mNag = nag;

  }

  public boolean getNag() {
   return mNag;
  }

  public void setPin(String pin) {
    mPin=pin;
  }

  public String getPin() {
    return mPin;
  }

  public boolean isHtml() {
    return isHtml;
  }

  public void setHtml(boolean isHtml) {
    this.isHtml = isHtml;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }
}
