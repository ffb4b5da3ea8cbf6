/*
 * Carries call log rows between databases as Parcelable objects, and provides static entry points
 * that read all rows from, or write rows to, the process-wide CallLogDBHelper obtained through the
 * base controller. CallLogParcel holds every column of one table row, and writeToParcel and the
 * Parcel constructor must keep the same field order, because Parcel data has no field names.
 */
package com.lanvino.common.controller.commlog.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.controller.Controllers;

import java.util.ArrayList;

public class CallLogDbMigrationHelper
{

	/**
	 * One call log row, used to transfer logs between versions of databases.
	 */

	public static  class CallLogParcel implements Parcelable { 
        /**
         * Some field names differ from the column names, for example callStatus holds callstat and
         * remoteAccHost holds remote_host.
         */
        long contactID;
        String name;
        String number;
        String numberType;
        int duration;
        long dtime;
        int action;
        int transfer;
        int callStatus;
        int newLog;
        String account;
        String recordingFile;
        String forwardedTo;
        String accDomain;
        String accUsername;
        String remoteAccHost;
        String user;
        String remoteName;
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the reads in CallLogParcel(Parcel); a new field has to go
            // at the same position in both.
            dest.writeLong(contactID);
            dest.writeString(name);
            dest.writeString(number);
            dest.writeString(numberType);
            dest.writeInt(duration);
            dest.writeLong(dtime);
            dest.writeInt(action);
            dest.writeInt(transfer);
            dest.writeInt(callStatus);
            dest.writeInt(newLog);
            dest.writeString(account);
            dest.writeString(recordingFile);
            dest.writeString(forwardedTo);
            dest.writeString(accDomain);
            dest.writeString(accUsername);
            dest.writeString(remoteAccHost);
            dest.writeString(user);
            dest.writeString(remoteName);
            
        }
        
        /**
         * Required by the Parcelable contract for unparceling; each parcel is rebuilt by the
         * Parcel constructor below.
         */
        public static final Creator<CallLogParcel> CREATOR = new Creator<CallLogDbMigrationHelper.CallLogParcel>(){
            @Override
            public CallLogParcel createFromParcel(Parcel source)
            {
                return new CallLogParcel(source);
            }

            @Override
            public CallLogParcel[] newArray(int size)
            {
                return new CallLogParcel[size];
            }};   
            
         protected CallLogParcel(Parcel in) {
             contactID = in.readLong();
             name = in.readString();
             number= in.readString();
             numberType = in.readString();
             duration = in.readInt();
             dtime = in.readLong();
             action = in.readInt();
             transfer = in.readInt();
             callStatus = in.readInt();
             newLog = in.readInt();
             account = in.readString();
             recordingFile = in.readString();
             forwardedTo = in.readString();
             accDomain = in.readString();
             accUsername = in.readString();
             remoteAccHost = in.readString();
             user = in.readString();
             remoteName = in.readString();
         }
         /**
          * Used by migrationReadLogs, which then assigns the fields directly from the cursor.
          */
         public CallLogParcel() {
        
         }
    };

	public static ArrayList<CallLogParcel> migrateCallLogRead() {
		// If no helper exists yet, getInstance creates it with the base controller, and opening
		// the database may run its create or upgrade steps.
		return CallLogDBHelper.getInstance(Controllers.get().base).migrationReadLogs();
	}

	public static void migrateCallLogWrite(ArrayList<CallLogParcel> calllogDump) {		
		// Only parcels that match the current provisioned user are written; null input is logged
		// and ignored.
		CallLogDBHelper.getInstance(Controllers.get().base).migrationWriteLogs(calllogDump); 
	}
}
