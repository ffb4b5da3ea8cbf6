/*
 * Generates the random identifiers for a migration session and defines the two Parcelable payloads
 * the remote service returns inside reply bundles. Each payload writes its fields in a fixed
 * order, and its Parcel constructor reads them back in that same order, so both sides must agree
 * on the layout.
 */
package com.lanvino.common.controller.migrate;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

public class MigrateUtil {

    /**
     * 130 random bits printed in base 32 give at most 26 characters (130 / 5 = 26); leading zero
     * digits are dropped, so the key can be shorter.
     */
    static String generateSessionKey(String inPackageName) {
        SecureRandom secureRandom = new SecureRandom();
        return new BigInteger(130, secureRandom).toString(32);
    }

    /**
     * A random UUID with its four hyphens removed, so always 32 hex characters.
     */
    static String generateSessionId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static class DiscoverResponse implements Parcelable {

        public String sessionKey;
        public String appRevision;
        public int settingsVersion;
        public int accountsVersion;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sessionKey);
            dest.writeString(appRevision);
            dest.writeInt(settingsVersion);
            dest.writeInt(accountsVersion);
        }

        public DiscoverResponse() {
        }

        /**
         * Reads in writeToParcel's order, two strings and then two ints; a change to one side must
         * be mirrored in the other.
         */
        protected DiscoverResponse(Parcel in) {
            sessionKey = in.readString();
            appRevision = in.readString();
            settingsVersion = in.readInt();
            accountsVersion = in.readInt();
        }

        public static final Parcelable.Creator<DiscoverResponse> CREATOR = new Parcelable.Creator<DiscoverResponse>() {
            @Override
            public DiscoverResponse createFromParcel(Parcel source) {
                return new DiscoverResponse(source);
            }

            @Override
            public DiscoverResponse[] newArray(int size) {
                return new DiscoverResponse[size];
            }
        };
    }

    public static class GetSettingsResponse implements Parcelable {

        public String setting;
        public String type;
        /**
         * The value as string parts for SettingValue.deserialize; MigrateImport skips entries
         * whose type is null.
         */
        public String[] value;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(setting);
            dest.writeString(type);
            dest.writeStringArray(value);
        }

        public GetSettingsResponse() {
        }

        /**
         * createStringArray mirrors writeStringArray, so a null array written by the sender is
         * read back as null.
         */
        protected GetSettingsResponse(Parcel in) {
            setting = in.readString();
            type = in.readString();
            value = in.createStringArray();
        }

        public static final Parcelable.Creator<GetSettingsResponse> CREATOR = new Parcelable.Creator<GetSettingsResponse>() {
            @Override
            public GetSettingsResponse createFromParcel(Parcel source) {
                return new GetSettingsResponse(source);
            }

            @Override
            public GetSettingsResponse[] newArray(int size) {
                return new GetSettingsResponse[size];
            }
        };
    }
}
