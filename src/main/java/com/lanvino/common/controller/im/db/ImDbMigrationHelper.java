/*
 * Moves IM history between app installs by packing per-user IM databases into Parcelable trees.
 * Each database becomes one ImDbParcel holding session parcels, each with message parcels, plus
 * metadata name/value pairs. migrateImRead finds every "IM{user}.db" file and asks the matching
 * ImDatabaseHelper to read it. migrateImWrite picks one parcel based on the source app and the
 * last provisioned username and writes it through ImDatabaseHelper. A version string at the front
 * of each ImDbParcel is stored in the static sImportedDbVersion when read, and ImParcel uses it to
 * decide whether a remote address follows, so a database parcel must be unmarshalled before its
 * messages.
 */
package com.lanvino.common.controller.im.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ImDbMigrationHelper {
    private static final String LOG_TAG = ImDbMigrationHelper.class.getSimpleName();

    private static final String DB_VERSION_PREFIX = "DB_VERSION:";

    /**
     * Shared between unmarshalling steps: each ImDbParcel constructor sets it and every later
     * ImParcel constructor reads it. It starts at 0 and keeps the last value set.
     */
    private static int sImportedDbVersion = 0;

    public static ArrayList<ImDbParcel> migrateImRead(Context context) {
        ArrayList<ImDbParcel> parcels = new ArrayList<ImDbParcel>();

        ArrayList<String> mUsers = getListOfImUsers(context);
        for (String user : mUsers) {

            // A user part equal to "%s" is opened as the null user, and the parcel then carries
            // null as its user.
            if(TextUtils.equals(user, "%s")) {
                user = null;
            }

            ImDatabaseHelper imDb = ImDatabaseHelper.getInstance(Controllers.get().base, user);
            ImDbParcel parcel = imDb.migrationReadImSessions();
            parcel.user = user;
            parcels.add(parcel);
        }

        return parcels;

    }

    public static boolean migrateImWrite(ArrayList<ImDbParcel> importData, IMigrateCtrlActions.EMigrateApp importApp) {
        Log.d(LOG_TAG, "migrateImWrite - importApp:" + importApp.getPackageName());
        
        boolean ret = false;
        // With no finished provisioning request the target username is null.
        ProvisioningCtrl.ProvRequest r = Controllers.get().provisioning.getLastFinishedProvRequest();
        String username = r != null ? r.username : null;
        if (importApp == IMigrateCtrlActions.EMigrateApp.Bria || importApp == IMigrateCtrlActions.EMigrateApp.BriaTablet) {
            // Only the database of the unnamed user is migrated, under the provisioned username.
            for (ImDbParcel parcel : importData) {
                if (!TextUtils.equals(parcel.user, "%s")
                        && !TextUtils.isEmpty(parcel.user)) {
                    continue;
                }
                parcel.user = username;
                ImDatabaseHelper imDb = ImDatabaseHelper.getInstance(Controllers.get().base, parcel.user);
                ret = imDb.migrationWriteImDb(parcel);
                break;
            }
        } else if (importApp == IMigrateCtrlActions.EMigrateApp.BriaStretto || importApp == IMigrateCtrlActions.EMigrateApp.BriaStrettoTablet) {
            for (ImDbParcel parcel : importData) {
                if (TextUtils.equals(parcel.user, username)) {
                    ImDatabaseHelper imDb = ImDatabaseHelper.getInstance(Controllers.get().base, parcel.user);
                    ret = imDb.migrationWriteImDb(parcel);
                    break;
                }
            }
        }

        // Stays false when no parcel qualifies; each branch breaks after one write, so only the
        // first qualifying parcel is written.
        return ret;
    }

    /**
     * Parses the number after the prefix, e.g. "DB_VERSION:5" gives 5. Null or unprefixed text
     * gives 4, and a non-numeric suffix makes Integer.parseInt throw NumberFormatException.
     */
    public static int getDbVersionString(String s) {
        if (s == null || !s.startsWith(DB_VERSION_PREFIX)) {
            // Before version was added
            return 4;
        } else {
            return Integer.parseInt(s.substring(DB_VERSION_PREFIX.length()));
        }
    }

    /**
     * Inverse of the parser above: 5 gives "DB_VERSION:5".
     */
    public static String getDbVersionString(int v) {
        return DB_VERSION_PREFIX + v;
    }

    private static ArrayList<String> getListOfImUsers(Context context) {
        ArrayList<String> users = new ArrayList<String>();

        // The databases directory sits beside the files directory, inside the app's data
        // directory.
        File databasesDir = new File(context.getFilesDir().getParentFile(), "databases");
        String[] imDbs = databasesDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("IM{") && filename.endsWith("}.db");
            }
        });

        if (imDbs == null) {
            return users;
        }

        for (String dbName : imDbs) {
            // Takes the text between the first "{" and the last "}", e.g. "IM{u1}.db" gives "u1"
            // and "IM{}.db" gives an empty string.
            String username = dbName.substring(dbName.indexOf("{") + 1, dbName.lastIndexOf("}"));
            users.add(username);
        }
        return users;
    }

    public static class ImDbParcel implements Parcelable {
        String user;
        // db version stored in prepending the parcel upon marshaling
        String dbVersion;
        ArrayList<ImSessionParcel> sessionParcels = new ArrayList<ImSessionParcel>();
        ArrayList<ImMetadataParcel> metaParcels = new ArrayList<ImMetadataParcel>();

        public static final Parcelable.Creator<ImDbParcel> CREATOR = new Parcelable.Creator<ImDbParcel>() {
            @Override
            public ImDbParcel createFromParcel(Parcel parcel) {
                return new ImDbParcel(parcel);
            }

            @Override
            public ImDbParcel[] newArray(int i) {
                return new ImDbParcel[i];
            }
        };

        public ImDbParcel() {}

        protected ImDbParcel(Parcel in) {
            // Remembered so that a parcel without a version header can be reread from its start.
            final int initPos = in.dataPosition();
            dbVersion = in.readString();

            if (TextUtils.isEmpty(dbVersion) || !dbVersion.startsWith(DB_VERSION_PREFIX)) {
                // Revert to initial position
                in.setDataPosition(initPos);
                // Without a prefixed header the first string was really the user, so the position
                // is rewound and version 4 is assumed. A header such as "DB_VERSION:5" is kept
                // instead, and the next string is read as the user.
                dbVersion = getDbVersionString(4);
            }

            sImportedDbVersion = getDbVersionString(dbVersion);
            user = in.readString();

            // The lists must be read in the order writeToParcel writes them: sessions, then
            // metadata.
            in.readTypedList(sessionParcels, ImSessionParcel.CREATOR);
            in.readTypedList(metaParcels, ImMetadataParcel.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // dbVersion goes first so the reading constructor can detect the header before the
            // user.
            parcel.writeString(dbVersion);
            parcel.writeString(user);
            parcel.writeTypedList(sessionParcels);
            parcel.writeTypedList(metaParcels);
        }
    }

    public static class ImSessionParcel implements Parcelable {
        String extId;

        int type;
        String imAddress;
        String accountId;
        long modTime;
        String displayName;

        int contactId;
        String gcParticipants;
        boolean deleted;
        ArrayList<ImParcel> messages = new ArrayList<ImParcel>();

        public static final Parcelable.Creator<ImSessionParcel> CREATOR = new Parcelable.Creator<ImSessionParcel>() {
            @Override
            public ImSessionParcel createFromParcel(Parcel parcel) {
                return new ImSessionParcel(parcel);
            }

            @Override
            public ImSessionParcel[] newArray(int i) {
                return new ImSessionParcel[i];
            }
        };

        public ImSessionParcel() {}

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * without the other shifts every later value.
         */
        protected ImSessionParcel(Parcel in) {
            extId = in.readString();

            type = in.readInt();
            imAddress = in.readString();
            accountId = in.readString();
            modTime = in.readLong();
            displayName = in.readString();

            contactId = in.readInt();
            gcParticipants = in.readString();
            // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
            // as true.
            this.deleted = in.readByte() != 0;

            in.readTypedList(this.messages, ImParcel.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(extId);
            parcel.writeInt(type);

            parcel.writeString(imAddress);
            parcel.writeString(accountId);
            parcel.writeLong(modTime);
            parcel.writeString(displayName);

            parcel.writeInt(contactId);
            parcel.writeString(gcParticipants);
            parcel.writeByte(deleted ? (byte) 1 : (byte) 0);

            parcel.writeTypedList(messages);
        }
    }

    public static class ImParcel implements Parcelable {
        long time;
        long modTime;
        String extId;
        String message;
        String serverId;
        String xmppServerId;
        String syncRev;
        String xmppThreadId;
        boolean read;
        boolean pending;
        boolean delivery;
        boolean deleted;

        int type;
        int error;

        String remoteAddr;

        public static final Parcelable.Creator<ImParcel> CREATOR = new Parcelable.Creator<ImParcel>() {
            @Override
            public ImParcel createFromParcel(Parcel parcel) {
                return new ImParcel(parcel);
            }

            @Override
            public ImParcel[] newArray(int i) {
                return new ImParcel[i];
            }
        };

        public ImParcel() {}

        protected ImParcel(Parcel in) {
            time = in.readLong();
            modTime = in.readLong();
            // message comes before extId both here and in writeToParcel, unlike the field
            // declaration order.
            message = in.readString();
            extId = in.readString();
            serverId = in.readString();
            xmppServerId = in.readString();
            xmppThreadId = in.readString();
            syncRev = in.readString();

            this.read = in.readByte() != 0;
            this.pending = in.readByte() != 0;
            this.delivery = in.readByte() != 0;
            this.deleted = in.readByte() != 0;

            type = in.readInt();
            error = in.readInt();

            // Below version 5 no remote address is present, so reading one there would consume
            // bytes of the next message; the field stays null instead.
            if (sImportedDbVersion >= 5) {
                remoteAddr = in.readString();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(time);
            parcel.writeLong(modTime);
            parcel.writeString(message);
            parcel.writeString(extId);

            parcel.writeString(serverId);
            parcel.writeString(xmppServerId);
            parcel.writeString(xmppThreadId);
            parcel.writeString(syncRev);

            parcel.writeByte(read ? (byte) 1 : (byte) 0);
            parcel.writeByte(pending ? (byte) 1 : (byte) 0);
            parcel.writeByte(delivery ? (byte) 1 : (byte) 0);
            parcel.writeByte(deleted ? (byte) 1 : (byte) 0);

            parcel.writeInt(type);
            parcel.writeInt(error);
            // The remote address is always written, so a reader needs a header version of 5 or
            // more to take it back.
            parcel.writeString(remoteAddr);
        }
    }

    public static class ImMetadataParcel implements Parcelable {
        String name;
        String value;

        public static final Parcelable.Creator<ImMetadataParcel> CREATOR = new Parcelable.Creator<ImMetadataParcel>() {
            @Override
            public ImMetadataParcel createFromParcel(Parcel parcel) {
                return new ImMetadataParcel(parcel);
            }

            @Override
            public ImMetadataParcel[] newArray(int i) {
                return new ImMetadataParcel[i];
            }
        };

        public ImMetadataParcel() {}

        protected ImMetadataParcel(Parcel in) {
            // Read in the same name-then-value order as writeToParcel.
            name = in.readString();
            value = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(value);
        }
    }
}
