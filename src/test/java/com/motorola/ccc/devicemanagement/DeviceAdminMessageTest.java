/*
 * Round-trips DeviceAdminMessage through a Parcel, once as an Intent extra and once straight
 * through its CREATOR, and compares the fields read back. The second case checks that an empty OTA
 * byte array does not shift the fields written after it.
 */
package com.motorola.ccc.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Parcel and Intent classes on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminMessageTest {

    @Test
    public void messageKeepsItsCommandThroughAParcel() {
        DeviceAdminMessage msg = new DeviceAdminMessage();
        // The type is a bitmask; two flags are combined to check that the whole value survives.
        msg.setType(DeviceAdminMessage.MESSAGE_TYPE_LOCK_DEVICE | DeviceAdminMessage.MESSAGE_TYPE_SYNC_SETTINGS);
        msg.setPin("1234");
        msg.setBytes("{\"update-settings\":[]}".getBytes());
        msg.setMotherMessage(DeviceAdminMessage.MotherMessages.values()[1]);
        msg.setButtonText("OK");

        Parcel p = Parcel.obtain();
        new Intent().putExtra("message", msg).writeToParcel(p, 0);
        // Reading has to start from the beginning; without the rewind it would begin at the end of
        // what was written.
        p.setDataPosition(0);
        Intent in = Intent.CREATOR.createFromParcel(p);
        // Setting the extras class loader lets the unparcelled extra be rebuilt as
        // DeviceAdminMessage.
        in.setExtrasClassLoader(DeviceAdminMessage.class.getClassLoader());
        DeviceAdminMessage back = in.getParcelableExtra("message");

        assertEquals(msg.getType(), back.getType());
        assertEquals("1234", back.getPin());
        assertArrayEquals(msg.getBytes(), back.getBytes());
        assertEquals(msg.getMotherMessage(), back.getMotherMessage());
        assertEquals("OK", back.getButtonText());
    }

    @Test
    public void emptyUpdateInformationLeavesTheFieldsAfterItIntact() {
        DeviceAdminMessage msg = new DeviceAdminMessage();
        // An empty array, as opposed to one with content, tests that the reader keeps its offset
        // for html, action and button text.
        msg.setAdditionalOTAInformation(new byte[0]);
        msg.setHtml(true);
        msg.setAction("open");
        msg.setButtonText("OK");

        Parcel p = Parcel.obtain();
        msg.writeToParcel(p, 0);
        p.setDataPosition(0);
        // Read through CREATOR directly, with no Intent around it.
        DeviceAdminMessage back = DeviceAdminMessage.CREATOR.createFromParcel(p);

        assertTrue(back.isHtml());
        assertEquals("open", back.getAction());
        assertEquals("OK", back.getButtonText());
    }
}
