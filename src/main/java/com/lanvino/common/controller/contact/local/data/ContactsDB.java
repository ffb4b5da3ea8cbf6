/*
 * Keeps extra data for phone contacts in a local SQLite database with three tables keyed by
 * contact id: softphone numbers, extension records (number, domain and account id), and favourite
 * flags. One shared instance is created lazily through get() and opens the file through
 * SQLiteOpenHelper, which calls onCreate or onUpgrade on first access. Most read methods open a
 * cursor, map rows into lists or single values, log and swallow exceptions, and close the cursor
 * in finally, so a failure yields an empty list, null or false. Write methods report success from
 * row ids or affected-row counts. migrationReadContacts packs every row into a ContactDbParcel,
 * and migrationWriteContacts merges such a parcel into a database, skipping entries that already
 * exist.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database which stores additional data for each phone contact.
 * 
 * It contains 3 tables:
 * - Softphones
 * - Extensions
 * - Favourites
 * 
 * Each of these stores data for user (row identifier: "contact_id").
 */
public class ContactsDB extends SQLiteOpenHelper{

    /**
     * The version is handed to SQLiteOpenHelper, and raising it makes the helper run onUpgrade on
     * databases created with a lower number.
     */
    private static final String DB_NAME  = "Contacts.db";
    private static final int DB_VERSION = 2;

    /**
     * The create statements below spell out these table names literally, so renaming a constant
     * here also needs the matching SQL string changed.
     */
    private static final String TABLE_NAME_SOFTPHONES = "Softphones";
    private static final String TABLE_NAME_EXTENSIONS = "Extensions";
    private static final String TABLE_NAME_FAVOURITES = "Favourites";

    /**
     * Column keys shared by every query; "_id" and "contact_id" also appear as literals in the
     * create statements and must stay in step with these constants.
     */
    private static final String KEY_ROW_ID = "_id";
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_SOFTPHONE_NUMBER = "softphone_number";
    private static final String KEY_EXTENSION_NUMBER = "extension_number";
    private static final String KEY_EXTENSION_DOMAIN = "extension_domain";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_FAVORITE_ENTRY = "favourite";

    /**
     * There is no uniqueness constraint, so one contact can hold several rows, even repeated
     * copies of the same number; getAllSoftphonesForUser filters the repeats when reading.
     */
    private static final String DB_CREATE_TABLE_SOFTPHONES =
        "create table Softphones (_id integer primary key autoincrement,"
        + "contact_id integer not null,"
        + KEY_SOFTPHONE_NUMBER + " text);";

    /**
     * The schema allows many rows per contact, but insertExtension keeps one per contact by
     * updating instead of inserting when the contact already has a non-empty number.
     */
    private static final String DB_CREATE_TABLE_EXTENSIONS =
        "create table Extensions (_id integer primary key autoincrement,"
        + "contact_id integer not null,"
        + KEY_EXTENSION_NUMBER + " text,"
        + KEY_EXTENSION_DOMAIN + " text,"
        + KEY_ACCOUNT_ID + " text);";

    /**
     * The favourite column holds 1 or 0 as written by insertFavourite; getAllFavourites only
     * selects rows equal to 1.
     */
    private static final String DB_CREATE_TABLE_FAVOURITES =
        "create table Favourites (_id integer primary key autoincrement,"
        + "contact_id integer not null,"
        + KEY_FAVORITE_ENTRY + " integer);";

    /**
     * Single shared helper, filled on the first call to get().
     */
    private static ContactsDB sInstance = null;

    /**
     * The first call builds the helper from Utils.getContext(); every later call returns that same
     * object, so all callers share one underlying database connection.
     */
    public static ContactsDB get() {
        if( sInstance == null ) {
            sInstance = new ContactsDB(Utils.getContext());
        }
        return sInstance;
    }

    /**
     * Private so instances only come from get(); the database file is not opened here but on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    private ContactsDB(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database file does not exist yet, creating all three tables in one
        // go.
        Log.d("ContactsDB", "Creating database " + db.getPath());
        db.execSQL(DB_CREATE_TABLE_SOFTPHONES);
        db.execSQL(DB_CREATE_TABLE_EXTENSIONS);
        db.execSQL(DB_CREATE_TABLE_FAVOURITES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs when the stored version is lower than DB_VERSION.
        Log.d("ContactsDB", "Upgrading database " + db.getPath() + " from version:" + oldVersion + " to version:" + newVersion);

        // Only the Favourites table is created here; Softphones and Extensions, and the rows in
        // them, are left as they are.
        db.execSQL(DB_CREATE_TABLE_FAVOURITES);
    }

// Softphones

    /**
     * Creates contact entry for user in Softphone table.
     * @return id of new row
     */
    public int insertSoftphone(int contactId, String softphoneNumber) {
        // No check for an existing identical row is made, so calling this twice stores the number
        // twice. The returned id is the insert() result cast to int, which is -1 when the insert
        // fails.
        ContentValues cv = new ContentValues();
        cv.put(KEY_CONTACT_ID, contactId);
        cv.put(KEY_SOFTPHONE_NUMBER, softphoneNumber);

        SQLiteDatabase dbWrite = getWritableDatabase();
        return (int) dbWrite.insert(TABLE_NAME_SOFTPHONES, null, cv);
    }

    /**
     * Returns the ids of every contact whose softphone number equals the given text exactly, in
     * ascending contact-id order, or an empty list on error. A contact appears once per matching
     * row, so repeated numbers yield repeated ids. String.valueOf turns a null address into the
     * text "null" rather than matching SQL NULL.
     */
    public ArrayList<Integer> getUserIdForSoftphone(String sipAddress) {
        String[] columns = new String[] { KEY_CONTACT_ID };
        String where = String.format( "%s = ?", KEY_SOFTPHONE_NUMBER );
        String[] whereArgs = new String[] { String.valueOf( sipAddress ) };

        ArrayList<Integer> resultIds = new ArrayList<Integer>();
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_SOFTPHONES, columns, where, whereArgs, null, null, KEY_CONTACT_ID );

            // moveToFirst both checks for an empty result and positions on the first row, which is
            // read before the loop advances through the rest.
            if (res != null && res.moveToFirst()) {
                int dbContactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                resultIds.add( res.getInt(dbContactIdIndex) );

                while (res.moveToNext()) {
                    resultIds.add( res.getInt(dbContactIdIndex) );
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }
        return resultIds;
    }

    /**
     * Reads every softphone row without filter or order and wraps each as a contact/number pair;
     * migrationWriteContacts uses this list as its snapshot for duplicate checks.
     */
    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphones() {
        String[] columns = new String[] { KEY_ROW_ID, KEY_CONTACT_ID, KEY_SOFTPHONE_NUMBER };

        Cursor res = null;
        ArrayList<ContactDataPhoneNumberPair> softphones = new ArrayList<ContactDataPhoneNumberPair>();

        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_SOFTPHONES, columns, null, null, null, null, null );

            if (res != null) {
                int dbRowIdIndex = res.getColumnIndex( ContactsDB.KEY_ROW_ID );
                int dbContactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                int dbSoftphonesIndex = res.getColumnIndex( ContactsDB.KEY_SOFTPHONE_NUMBER );

                while (res.moveToNext()) {
                    // Only the contact id comes from the row; the other two arguments are fixed
                    // values.
                    ContactData contactData = new ContactData(res.getInt(dbContactIdIndex), -1, null);
                    // The number's id is the row id negated, e.g. row 7 becomes -7; the type, the
                    // -999 argument and the remaining arguments are constants.
                    PhoneNumber phone = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, -999, res.getString(dbSoftphonesIndex), false, null, (long)0 - res.getLong( dbRowIdIndex )  );
                    ContactDataPhoneNumberPair pair = new ContactDataPhoneNumberPair(contactData, phone);
                    softphones.add(pair);
                }
            }
        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }
        return softphones;
    }

    /**
     * Returns one pair per distinct non-null number of the given contact. Because rows are ordered
     * by number, equal numbers are adjacent and comparing each one with the last added number is
     * enough to drop repeats.
     */
    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphonesForUser(int contactId) {
        String[] columns = new String[] { KEY_ROW_ID, KEY_CONTACT_ID, KEY_SOFTPHONE_NUMBER };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        Cursor res = null;
        ArrayList<ContactDataPhoneNumberPair> softphones = new ArrayList<ContactDataPhoneNumberPair>();

        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_SOFTPHONES, columns, where, whereArgs, null, null,
                    KEY_SOFTPHONE_NUMBER // numbers are sorted so that same numbers follow each other
                    );

            if (res != null) {
                int dbRowIdIndex = res.getColumnIndex( ContactsDB.KEY_ROW_ID );
                int dbContactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                int dbSoftphonesIndex = res.getColumnIndex( ContactsDB.KEY_SOFTPHONE_NUMBER );
                // alreadyAddedNumber starts as the empty string, so a stored empty number is
                // skipped just like a repeat.
                String lastNumber = "";
                String alreadyAddedNumber="";

                while (res.moveToNext()) {
                    // skip duplicated numbers of the same contact
                    lastNumber = res.getString(dbSoftphonesIndex);
                    // Example: numbers "a", "a", "b" give pairs for "a" and "b" only. Null
                    // numbers, which SQLite sorts first, are skipped by the null check.
                    if(lastNumber!=null && !lastNumber.equals(alreadyAddedNumber)) {
                        ContactData contactData = new ContactData(res.getInt(dbContactIdIndex), -1, null);
                        PhoneNumber phone = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, -999, lastNumber, false, null, (long) 0 - res.getLong(dbRowIdIndex));
                        ContactDataPhoneNumberPair pair = new ContactDataPhoneNumberPair(contactData, phone);
                        softphones.add(pair);
                        alreadyAddedNumber = lastNumber;
                    }
                }
            }
        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }
        return softphones;
    }

    /**
     * Removes every softphone row of the contact; true means at least one row was deleted.
     */
    public boolean deleteAllSoftphonesForUser(int contactId) {
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_NAME_SOFTPHONES, where , whereArgs) > 0;
    }

    /**
     *
     * @return sorted with comma separated Ids of user that have softphones attached e.g. ex. "111,133,1441"
     */
    public String getUserIdsWithSoftphones() {
        // Builds the id list in two passes, softphones first and then extensions. The result is
        // ascending within each pass but not across both: softphone contacts 5 and 9 with
        // extension contacts 3 and 9 give "5,9,3".
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Integer> userIdsArray = new ArrayList<Integer>();
        StringBuilder userIds = new StringBuilder();
        Cursor res = null;
        String[] columns = new String[] { KEY_CONTACT_ID };
        // -1 serves as "no previous id", which relies on contact ids never being -1.
        int uid_tmp = -1;
        int uid;
        try {
            res = db.query( TABLE_NAME_SOFTPHONES, columns, null, null, null, null, KEY_CONTACT_ID );

            if (res != null) {
                int dbContactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );

                while (res.moveToNext()) {
                    uid = res.getInt(dbContactIdIndex);
                    // Ordering by contact id makes repeats adjacent, so comparing with the
                    // previous id alone removes them.
                    if(uid!=uid_tmp) {
                        userIds.append(uid).append(",");
                        // Remembered so the extension pass can leave out contacts already listed.
                        userIdsArray.add(uid);
                    }
                    uid_tmp = uid;
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }

        columns = new String[] { KEY_CONTACT_ID };
        // Reset so the first extension row is never mistaken for a repeat of the last softphone
        // id.
        uid_tmp=-1;
        try {
            res = db.query( TABLE_NAME_EXTENSIONS, columns, null, null, null, null, KEY_CONTACT_ID );

            if (res != null) {
                int dbContactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );

                while (res.moveToNext()) {
                    uid = res.getInt(dbContactIdIndex);
                    if(uid!=uid_tmp) {
                        // A linear list search per distinct extension contact; only contacts
                        // without softphones are appended here.
                        if(!userIdsArray.contains(uid))
                            userIds.append(uid).append(",");
                    }
                    uid_tmp = uid;
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }
        // Drops the trailing comma; an empty builder yields an empty string.
        return userIds.length()>0 ? userIds.substring( 0, userIds.length()-1 ) : "";
    }


// Extensions

    /**
     * Returns collection of UC Extensions for given account (contact's accounts). Following format is used <i>number</i>@<i>domain</i>.
     * @param accId Account id.
     * @param domain Related domain of Account.
     */
    public synchronized ArrayList<String> getExtensions(String accId, String domain) {
        // Rows must match both the account id and the domain. The domain argument, not the stored
        // column, is appended to each number, so "101" with domain d gives "101@d", and a null
        // number becomes "null@d" through string concatenation.
        ArrayList<String> extensions = new ArrayList<String>();
        String[] columns = new String[] { KEY_EXTENSION_NUMBER };
        String where = String.format( "%s = ? AND %s = ?", KEY_ACCOUNT_ID, KEY_EXTENSION_DOMAIN );
        String[] args = new String[] { accId, domain };

        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, columns, where, args, null, null, null );

            if (res != null) {
                int dbExtensionIndex = res.getColumnIndex( ContactsDB.KEY_EXTENSION_NUMBER );

                while (res.moveToNext()) {
                    String number = res.getString( dbExtensionIndex );
                    String extension = number + "@" + domain;
                    extensions.add( extension );
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception", e );
        } finally {
            if (res != null)
                res.close();
        }

        return extensions;
    }

    /**
     * Get all existing extensions data.
     *
     * @return Collection with all extensions data retrieved from the DB.
     */
    public synchronized ArrayList<Extension> getAllExtensionsData() {
        // The null projection returns all columns, so the row id is available and updateExtension
        // can later match a row by its id.
        ArrayList<Extension> extensions = new ArrayList<Extension>();
        Cursor res = null;

        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, null, null, null, null, null, null );

            if (res != null) {
                int idIndex = res.getColumnIndex( ContactsDB.KEY_ROW_ID );
                int contactIdIndex = res.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                int accountIdIndex = res.getColumnIndex( ContactsDB.KEY_ACCOUNT_ID );
                int extensionIndex = res.getColumnIndex( ContactsDB.KEY_EXTENSION_NUMBER );
                int domainIndex = res.getColumnIndex( ContactsDB.KEY_EXTENSION_DOMAIN );

                while (res.moveToNext()) {
                    Extension extension = new Extension( res.getInt( idIndex ),
                            res.getInt( contactIdIndex ), res.getString( accountIdIndex ),
                            res.getString( extensionIndex ), res.getString( domainIndex ) );
                    extensions.add( extension );
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception", e );
        } finally {
            if (res != null)
                res.close();
        }

        return extensions;
    }

    /**
     * Replaces the account id of all extensions that have the old account id.
     */
    public int replaceExtensionsAccId(String oldAccId, String newAccId) {
        // Either id being null or empty skips the update and returns 0; otherwise the count of
        // rows whose account id was switched is returned.
        int extUpdate = 0;

        if( TextUtils.isEmpty( oldAccId ) == false && TextUtils.isEmpty( newAccId ) == false ) {
            ContentValues cv = new ContentValues();
            cv.put( ContactsDB.KEY_ACCOUNT_ID, newAccId );
            String where = ContactsDB.KEY_ACCOUNT_ID + " = ?";
            String[] whereArgs = { oldAccId };
            SQLiteDatabase dbWrite = getWritableDatabase();
            extUpdate = dbWrite.update( ContactsDB.TABLE_NAME_EXTENSIONS, cv, where, whereArgs );
        }

        return extUpdate;
    }

    /**
     * Updates extension entry in db. Method assumes that entry is already in DB.
     */
    public boolean updateExtension( Extension extension ) {

        // Any non-positive id or null/empty string makes the update return false without touching
        // the database.
        if( extension.hasEmptyField()==false ) {
            ContentValues cv = new ContentValues();
            cv.put( KEY_CONTACT_ID, extension.contactId );
            cv.put( KEY_ACCOUNT_ID, extension.accId );
            cv.put( KEY_EXTENSION_NUMBER, extension.number );
            cv.put( KEY_EXTENSION_DOMAIN, extension.domain );

            // The row is located by its primary key, so changing contactId here moves the
            // extension to another contact rather than creating a row.
            String where = String.format( "%s = ?", KEY_ROW_ID );
            String[] whereArgs = new String[] { String.valueOf( extension.id ) };
            SQLiteDatabase db = getWritableDatabase();

            return db.update( TABLE_NAME_EXTENSIONS, cv, where, whereArgs ) > 0;
        }
        else {
            return false;
        }
    }

    /**
     * Queries extensions db that have 'unknownAcc' key and counts them.
     * @param domain domain of the extensions.
     * @return true if there are extensions saved with unknownAcc key.
     */
    public boolean hasExtensionsWithUnknownAcc(String domain) {
        // Counts Extensions rows whose account id is the literal "unknownAcc" within the given
        // domain; errors and empty results return false.
        Cursor c = null;
        boolean ret = false;

        try {
        SQLiteDatabase db = getReadableDatabase();

        String where = String.format("SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = ?", ContactsDB.TABLE_NAME_EXTENSIONS, KEY_ACCOUNT_ID, KEY_EXTENSION_DOMAIN);
            String args[] = new String[] { "unknownAcc", domain };
            c = db.rawQuery(where, args);
            if (c != null && c.moveToFirst()) {
                int count = c.getInt(0);
                ret = (count > 0);
            }
        } catch (Exception e) {
        Log.fail( "ContactsDB", "DB exception", e );

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
}

    /**
     * Inserts or updates extension details for a user.
     * There can only be one extension for a user.
     *
     * @param contactId
     * Id of user (contact).
     *
     * @param number
     * Extension number.
     *
     * @param domain
     * Domain related with extension number - domain of contact's account.
     *
     * @param accId
     * Account id of contact.
     */
    public boolean insertExtension(int contactId, String number, String domain, String accId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put( ContactsDB.KEY_CONTACT_ID, contactId );
        cv.put( ContactsDB.KEY_EXTENSION_NUMBER, number );
        cv.put( ContactsDB.KEY_EXTENSION_DOMAIN, domain );
        cv.put( ContactsDB.KEY_ACCOUNT_ID, accId );

        int newRowId;
        // The existing number decides between insert and update; if the contact has no row, or its
        // stored number is null or empty, a new row is inserted.
        String prevExtenion = getExtensionForUser( contactId );

        if( TextUtils.isEmpty( prevExtenion )){
            // insert() returns the new row id, or -1 on failure, so a failed insert makes the
            // method return false.
            newRowId = (int) db.insert( ContactsDB.TABLE_NAME_EXTENSIONS, null, cv );
        } else {
            String where = String.format("%s = ?", ContactsDB.KEY_CONTACT_ID );
            String[] whereArgs = new String[] { String.valueOf( contactId ) };
            // update() returns a count of changed rows rather than a row id, and it rewrites every
            // row of the contact, so success still shows as a value above zero.
            newRowId = db.update( ContactsDB.TABLE_NAME_EXTENSIONS, cv, where , whereArgs );
        }

        return newRowId > 0;
    }

    /**
     * Gets extension domain for a user of given contact id.
     * @return Extension domain for given contact and null otherwise.
     */
    public String getDomainForUser(int contactId) {
        // Only the first matching row is read and the query has no ORDER BY; null comes back when
        // the contact has no row or an error occurs.
        String[] columns = new String[] { KEY_EXTENSION_DOMAIN };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        String domain = null;
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, columns, where, whereArgs, null, null, null );

            if (res != null && res.moveToFirst()) {
                int index = res.getColumnIndex( KEY_EXTENSION_DOMAIN );
                domain = res.getString( index );
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }

        return domain;
    }

    /**
     * Returns extension for a user.
     * @return Extension (number only). To get full extension please use getExtensionWithDomainForUser(int contactId).
     */
    public String getExtensionForUser(int contactId) {
        // Reads the number of the first matching row; insertExtension relies on a null or empty
        // result meaning "no extension yet".
        String[] columns = new String[] { KEY_EXTENSION_NUMBER };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        String extension = null;
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, columns, where, whereArgs, null, null, null );

            if (res != null && res.moveToFirst()) {
                int index = res.getColumnIndex( KEY_EXTENSION_NUMBER );
                extension = res.getString( index );
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }

        return extension;
    }

    /**
     * Gets full extension (number and domain) for a user of given contact id.
     * @return Full extension (number and domain) for given contact and null otherwise.
     */
    public String getExtensionWithDomainForUser(int contactId) {
        String[] columns = new String[] { KEY_EXTENSION_NUMBER, KEY_EXTENSION_DOMAIN };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        String extension = null;
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, columns, where, whereArgs, null, null, null );

            if (res != null && res.moveToFirst()) {
                int numberIndex = res.getColumnIndex( KEY_EXTENSION_NUMBER );
                int domainIndex = res.getColumnIndex( KEY_EXTENSION_DOMAIN );
                // String.format renders a null number or domain as "null", e.g. number 101 with a
                // null domain gives "101@null".
                extension = String.format("%s@%s", res.getString( numberIndex ), res.getString( domainIndex ) );
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }

        return extension;
    }

    /**
     * Gets account id for the extension.
     * @return Account id for the provided user.
     */
    public String getAccountForUser(int contactId) {
        // Returns the account id of the first matching extension row, or null; the local variable
        // named domain carries the account id.
        String[] columns = new String[] { KEY_ACCOUNT_ID };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        String domain = null;
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_EXTENSIONS, columns, where, whereArgs, null, null, null );

            if (res != null && res.moveToFirst()) {
                int index = res.getColumnIndex( KEY_ACCOUNT_ID );
                domain = res.getString( index );
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception",  e);
        } finally {
            if (res != null)
                res.close();
        }

        return domain;
    }

    /**
     * Deletes extension for a user.
     */
    public boolean deleteExtension( int contactId ) {
        // Removes every extension row of the contact; true means at least one row was deleted.
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        SQLiteDatabase db = getWritableDatabase();
        return db.delete( TABLE_NAME_EXTENSIONS, where , whereArgs) > 0;
    }

//Favourites

    /**
     * Gets all entries of user ids which have a favourite status.
     */
    public synchronized ArrayList<Integer> getAllFavourites() {
        // Returns each contact id that has at least one row flagged 1, ascending and once per
        // contact even if it has several such rows.
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        String[] columns = new String[] { KEY_CONTACT_ID };
        String where = String.format( "%s = ?", KEY_FAVORITE_ENTRY );
        String[] args = new String[] { String.valueOf( 1 ) };

        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_FAVOURITES, columns, where, args, null, null, KEY_CONTACT_ID );

            if ( res != null ) {
                int dbContactIdIndex = res.getColumnIndex( KEY_CONTACT_ID );
                int contactId;
                // -1 starts the comparison so the first id is always added; adjacent repeats are
                // skipped because of the ORDER BY.
                int contactIdTmp = -1;

                while (res.moveToNext()) {
                    contactId = res.getInt( dbContactIdIndex );
                    if (contactIdTmp != contactId) {
                        userIds.add( contactId );
                    }
                    contactIdTmp = contactId;
                }
            }

        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception", e );
        } finally {
            if (res != null)
                res.close();
        }

        return userIds;
    }

    /**
     * Creates user's contact entry in Favourites table.
     * @return TRUE if insertion succeded and FALSE otherwise.
     */
    public boolean insertFavourite(int contactId, boolean favoriteEntry) {
        // Always inserts a new row and never updates an existing one, so a contact can collect
        // several favourite rows with different values. True when the returned row id is above
        // zero.
        ContentValues cv = new ContentValues();
        cv.put( ContactsDB.KEY_CONTACT_ID, contactId );
        cv.put( ContactsDB.KEY_FAVORITE_ENTRY, (favoriteEntry ? 1 : 0) );

        SQLiteDatabase dbWrite = getWritableDatabase();
        int id = (int) dbWrite.insert( ContactsDB.TABLE_NAME_FAVOURITES, null, cv );
        return id > 0;
    }

    /**
     * Checks if user has favourite status.
     * @return TRUE if user is favourite, otherwise FALSE.
     */
    public boolean getFavouriteForUser(int contactId) {
        // Only the first row the query returns is read, and the query has no ORDER BY; no row or
        // an error gives false, and any stored value other than 1 also counts as false.
        String[] columns = new String[] { KEY_FAVORITE_ENTRY };
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        boolean favourite = false;
        Cursor res = null;
        try {
            SQLiteDatabase dbRead = getReadableDatabase();
            res = dbRead.query( TABLE_NAME_FAVOURITES, columns, where, whereArgs, null, null, null );
            if (res != null && res.moveToFirst()) {
                int index = res.getColumnIndex( KEY_FAVORITE_ENTRY );
                favourite = (res.getInt( index ) == 1);
            }
        } catch( Exception e ) {
            Log.fail( "ContactsDB", "DB exception", e);
        } finally {
            if (res != null)
                res.close();
        }

        return favourite;
    }

    /**
     * Deletes favourite entry for user id.
     * @return TRUE if entry was successfully deleted and FALSE otherwise.
     */
    public boolean deleteFavouriteForUser( int contactId ){
        // Removes all favourite rows of the contact, whatever their value.
        String where = String.format( "%s = ?", KEY_CONTACT_ID );
        String[] whereArgs = new String[] { String.valueOf( contactId ) };

        SQLiteDatabase db = getWritableDatabase();
        return db.delete( TABLE_NAME_FAVOURITES, where , whereArgs) > 0;
    }

    /**
     * 1) reads all entries from database 2) converts data and stores in single object.
     *
     * @return object with all read data
     */
    ContactDbMigrationHelper.ContactDbParcel migrationReadContacts() {
        // Reads the three tables in turn into one parcel. Unlike the other readers there is no
        // try/catch, so a database error propagates to the caller, and each cursor is closed only
        // after its table has been fully read.
        Log.d( "ContactsDB", "migrationReadContacts - start!" );
        long start = System.currentTimeMillis();

        SQLiteDatabase db = getReadableDatabase();
        ContactDbMigrationHelper.ContactDbParcel dbParcel = new ContactDbMigrationHelper.ContactDbParcel();

        ContactDbMigrationHelper.SoftphoneParcel softphoneParcel;
        // A null projection fetches all columns; the column index lookups below run again for each
        // row.
        Cursor c = db.query( TABLE_NAME_SOFTPHONES, null, null, null, null, null, null );
        if( c != null && c.moveToFirst() ) {
            int contactIdIdx = -1;
            int softphoneIdx = -1;
            do {
                softphoneParcel = new ContactDbMigrationHelper.SoftphoneParcel();
                dbParcel.softphoneParcels.add( softphoneParcel );

                contactIdIdx = c.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                softphoneIdx = c.getColumnIndex( ContactsDB.KEY_SOFTPHONE_NUMBER );

                softphoneParcel.contactId = c.getInt( contactIdIdx );
                softphoneParcel.softphone = c.getString( softphoneIdx );

            } while( c.moveToNext() );
        }
        // Closing here, before the next query opens, keeps only one cursor open at a time.
        if( c != null && c.isClosed() == false ) {
            c.close();
            c = null;
        }

        ContactDbMigrationHelper.ExtensionParcel extensionParcel;
        Cursor c2 = db.query( TABLE_NAME_EXTENSIONS, null, null, null, null, null, null );
        if( c2 != null && c2.moveToFirst() ) {
            int contactIdIdx = -1;
            int extensionNumberIdx = -1;
            int extensionDomainIdx = -1;
            int accIdIdx = -1;
            do {
                extensionParcel = new ContactDbMigrationHelper.ExtensionParcel();
                dbParcel.extensionParcels.add( extensionParcel );

                contactIdIdx = c2.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                extensionNumberIdx = c2.getColumnIndex( ContactsDB.KEY_EXTENSION_NUMBER );
                extensionDomainIdx = c2.getColumnIndex( ContactsDB.KEY_EXTENSION_DOMAIN );
                accIdIdx = c2.getColumnIndex( ContactsDB.KEY_ACCOUNT_ID );

                extensionParcel.contactId = c2.getInt( contactIdIdx );
                extensionParcel.extensionNumber = c2.getString( extensionNumberIdx );
                extensionParcel.extensionDomain = c2.getString( extensionDomainIdx );
                extensionParcel.accountId = c2.getString( accIdIdx );

            } while( c2.moveToNext() );
        }
        if( c2 != null && c2.isClosed() == false ) {
            c2.close();
            c2 = null;
        }

        ContactDbMigrationHelper.FavouritesParcel favouritesParcel;
        Cursor c3 = db.query( TABLE_NAME_FAVOURITES, null, null, null, null, null, null );
        if( c3 != null && c3.moveToFirst() ) {
            int contactIdIdx = -1;
            int favouriteIdx = -1;
            do {
                favouritesParcel = new ContactDbMigrationHelper.FavouritesParcel();
                dbParcel.favouritesParcels.add( favouritesParcel );

                contactIdIdx = c3.getColumnIndex( ContactsDB.KEY_CONTACT_ID );
                favouriteIdx = c3.getColumnIndex( ContactsDB.KEY_FAVORITE_ENTRY );

                favouritesParcel.contactId = c3.getInt( contactIdIdx );
                favouritesParcel.favourite = c3.getInt( favouriteIdx );

            } while( c3.moveToNext() );
        }
        if( c3 != null && c3.isClosed() == false ) {
            c3.close();
            c3 = null;
        }

        long time = System.currentTimeMillis() - start;
        Log.d( "ContactsDB", "migrationReadContacts - end! time(ms): " + time );

        return dbParcel;
    }

    /**
     * 1) takes converted data from provided object
     * --
     * 2) check (if such data already exists and insert if needed
     *
     * @param dbParcel - object with all contactsDB data to write to new db
     */
    void migrationWriteContacts(ContactDbMigrationHelper.ContactDbParcel dbParcel)
    {
        // A null parcel or any null list aborts the whole merge before anything is written.
        if( dbParcel == null || dbParcel.softphoneParcels == null || dbParcel.extensionParcels == null || dbParcel.favouritesParcels == null ) {
            Log.w( "ContactsDB", "migrationWriteContacts - invalid params, abort migration" );
            return;
        }

        Log.d( "ContactsDB", "migrationWriteContacts - start! softphones:" + dbParcel.softphoneParcels.size() + " extensions:" + dbParcel.extensionParcels.size() );
        long start = System.currentTimeMillis();

        // Rows are inserted one by one with no enclosing transaction, so an exception partway
        // through leaves the rows written so far in place.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv;
        boolean found;

        //softphones
        ArrayList<ContactDataPhoneNumberPair> dbCurrent = getAllSoftphones();

        for( ContactDbMigrationHelper.SoftphoneParcel softphone : dbParcel.softphoneParcels ) {

            found = false;
            for( ContactDataPhoneNumberPair pair : dbCurrent ) {
                // A softphone counts as existing only when both the contact id and the number
                // match; the same number under another contact is inserted.
                if( pair.contactData.getId() == softphone.contactId &&
                        TextUtils.equals( pair.phoneNumber.getNumber(), softphone.softphone ) ) {
                    found = true;
                    break;
                }
            }

            if( found == false ) {
                cv = new ContentValues();
                cv.put( ContactsDB.KEY_CONTACT_ID, softphone.contactId );
                cv.put( ContactsDB.KEY_SOFTPHONE_NUMBER, softphone.softphone );

                db.insert( ContactsDB.TABLE_NAME_SOFTPHONES, null, cv );
            } else {
                Log.d( "ContactsDB", "migrationWriteContacts - softphone " + softphone.softphone + " already exists" );
            }
        }

        //extensions
        ArrayList<Extension> dbCurrentExt = getAllExtensionsData();

        for( ContactDbMigrationHelper.ExtensionParcel ext : dbParcel.extensionParcels ) {

            found = false;
            for( Extension extensionTmp : dbCurrentExt ) {
                // All four fields must match for the entry to be skipped; TextUtils.equals treats
                // two nulls as equal.
                if( extensionTmp.contactId == ext.contactId &&
                        TextUtils.equals( extensionTmp.number, ext.extensionNumber ) &&
                        TextUtils.equals( extensionTmp.domain, ext.extensionDomain ) &&
                        TextUtils.equals( extensionTmp.accId, ext.accountId ) ) {
                    found = true;
                    break;
                }
            }

            if( found == false ) {
                cv = new ContentValues();
                cv.put( ContactsDB.KEY_CONTACT_ID, ext.contactId );
                cv.put( ContactsDB.KEY_EXTENSION_NUMBER, ext.extensionNumber );
                cv.put( ContactsDB.KEY_EXTENSION_DOMAIN, ext.extensionDomain );
                cv.put( ContactsDB.KEY_ACCOUNT_ID, ext.accountId );

                db.insert( ContactsDB.TABLE_NAME_EXTENSIONS, null, cv );
            } else {
                Log.d( "ContactsDB", "migrationWriteContacts - extension " + ext.extensionNumber+"@"+ext.extensionDomain + " already exists" );
            }
        }

        //favourites
        ArrayList<Integer> dbCurrentFavs = getAllFavourites();

        HashMap<Integer, Integer> dbCurrentFavsEx = new HashMap<Integer, Integer>();
        for( Integer contactId : dbCurrentFavs ) {
            dbCurrentFavsEx.put( contactId, getFavouriteForUser( contactId ) == true ? 1 : 0 );
        }

        for( ContactDbMigrationHelper.FavouritesParcel fav : dbParcel.favouritesParcels ) {

            Integer currentFav = dbCurrentFavsEx.get( fav.contactId );
            // Example: with current map {4:1}, parcel entries (4,1) are skipped while (4,0) and
            // (6,0) each insert a new row. Existing rows are never updated or removed here.
            if( currentFav == null || currentFav != fav.favourite ) {

                cv = new ContentValues();
                cv.put( ContactsDB.KEY_CONTACT_ID, fav.contactId );
                cv.put( ContactsDB.KEY_FAVORITE_ENTRY, fav.favourite);

                db.insert( ContactsDB.TABLE_NAME_FAVOURITES, null, cv );
            } else {
                Log.d( "ContactsDB", "migrationWriteContacts - favourite " + fav.contactId + " is already a favourite" );
            }
        }

        long time = System.currentTimeMillis() - start;
        Log.d( "ContactsDB", "migrationWriteContacts - end! time(ms)" + time );
    }

    /**
     * In-memory copy of one Extensions row. As a non-static inner class, each instance is tied to
     * a ContactsDB, and its constructor is only reachable from this package.
     */
    public class Extension {

        public int id;
        public int contactId;
        public String accId;
        public String number;
        public String domain;

        /**
         * Plain field copy with no validation; hasEmptyField is the check updateExtension applies
         * before writing.
         */
        Extension( int id, int contactId, String accId, String number, String domain ) {
            this.id = id;
            this.contactId = contactId;
            this.accId = accId;
            this.number = number;
            this.domain = domain;
        }

        boolean hasEmptyField(){
            // True when either id is zero or negative or any text field is null or empty, e.g. an
            // extension read with row id 3 but a null domain fails the check.
            return id <= 0 || contactId <= 0 || TextUtils.isEmpty( accId ) || TextUtils.isEmpty( number ) || TextUtils.isEmpty( domain );
        }

        @Override
        public String toString(){
            // The row id is left out of this text, so two rows with equal fields print the same.
            return "cid: "+contactId+" accId:"+accId+" number:"+number+" domain:"+domain;
        }
    }
}
