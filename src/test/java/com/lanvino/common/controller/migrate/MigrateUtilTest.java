/*
 * Round-trips MigrateUtil response objects through a Parcel and checks that every field reads
 * back. DiscoverResponse travels inside a Bundle, and two GetSettingsResponse records are written
 * back to back into one parcel. The marshalled helper writes a Bundle and rewinds the parcel so
 * that reading starts at offset zero.
 */
package com.lanvino.common.controller.migrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The migration replies cross between apps in a Bundle; every field must survive the Parcel. */
@RunWith(RobolectricTestRunner.class)
public class MigrateUtilTest {

    private static Parcel marshalled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Without the rewind, reading would start after the written data.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void discoverResponseKeepsEveryField() {
        MigrateUtil.DiscoverResponse sent = new MigrateUtil.DiscoverResponse();
        // The session key is only compared with itself, so its value plays no part in the test.
        sent.sessionKey = MigrateUtil.generateSessionKey("com.example");
        sent.appRevision = "5.1";
        sent.settingsVersion = 7;
        sent.accountsVersion = 3;
        Bundle bundle = new Bundle();
        bundle.putParcelable("discover", sent);
        // An int is written after the parcelable; reading back 42 shows that DiscoverResponse
        // consumed exactly the bytes it wrote.
        bundle.putInt("after", 42);

        Bundle read = Bundle.CREATOR.createFromParcel(marshalled(bundle));
        // The class loader must be set before getParcelable, so the Bundle can find the
        // DiscoverResponse class while unmarshalling it.
        read.setClassLoader(MigrateUtil.DiscoverResponse.class.getClassLoader());
        MigrateUtil.DiscoverResponse got = read.getParcelable("discover");

        assertEquals(sent.sessionKey, got.sessionKey);
        assertEquals("5.1", got.appRevision);
        assertEquals(7, got.settingsVersion);
        assertEquals(3, got.accountsVersion);
        assertEquals(42, read.getInt("after"));
    }

    @Test
    public void settingsResponseKeepsArraysAndNull() {
        MigrateUtil.GetSettingsResponse sent = new MigrateUtil.GetSettingsResponse();
        sent.setting = "DialPlan";
        sent.type = "array";
        sent.value = new String[] {"a", "b"};
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The second record nulls setting and value but keeps type "array". Reading it back checks
        // that nulls survive and that the first record ends exactly where the second begins.
        sent.setting = null;
        sent.value = null;
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // CREATOR reads the records in the order they were written from the shared parcel.
        MigrateUtil.GetSettingsResponse first = MigrateUtil.GetSettingsResponse.CREATOR.createFromParcel(parcel);
        MigrateUtil.GetSettingsResponse second = MigrateUtil.GetSettingsResponse.CREATOR.createFromParcel(parcel);
        assertEquals("DialPlan", first.setting);
        assertArrayEquals(new String[] {"a", "b"}, first.value);
        assertNull(second.setting);
        assertEquals("array", second.type);
        assertNull(second.value);
    }
}
