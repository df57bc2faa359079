/*
 * Keeps one firmware update package as a serialized blob in a single-table SQLite database. init
 * must run once with a Context before getInstance is used, because getInstance returns null until
 * then. add wipes the table and inserts the new package, and getUpdateEntity deserializes the row
 * with the lowest id. The public methods get their connection from openDatabase and give it back
 * through closeDatabase, which share a counter, so one connection stays open while any caller
 * still holds it.
 */
package com.quatelix.ota.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.util.RsSerializer;

import java.util.concurrent.atomic.AtomicInteger;

public class RsFwUpdatePackageDB {

    private static final String ID = "id";
    private static final String DATA = "record";

    public static final String TABLE_NAME = "RS_FW_UP_DB_CACHE";
    /**
     * Paired by index with TABLE_COLUMN_TYPES: entry i of each array forms one column definition
     * in the CREATE TABLE statement, so both arrays must keep the same length and order.
     */
    public static final String[] TABLE_COLUMN_NAMES = {
            ID,
            DATA,
    };
    public static final String[] TABLE_COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",
            "BLOB",
    };

    private static RsFwUpdatePackageDB INSTANCE = null;

    private SQLiteDatabase mDatabase;

    /**
     * Counts outstanding openDatabase calls that have not yet been matched by closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private RsSQLiteOpenHelper helper = null;

    private RsFwUpdatePackageDB(Context context) {
        helper = new RsSQLiteOpenHelper(context);
    }

    public static RsFwUpdatePackageDB getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RsFwUpdatePackageDB(context);
        }
    }

    /**
     * Returns the new row id, or 0 for a null entity; SQLiteDatabase.insert returns -1 when the
     * insert fails.
     */
    public synchronized long add(RsFwUpdatePackage entity) {
        if (entity == null) {
            return 0;
        }

        // Clearing first leaves the new package as the only row written by add; clear opens and
        // closes on its own, so the counter goes 0→1→0 and the open below starts a new connection.
        clear();

        SQLiteDatabase db = openDatabase();
        
        // 添加或更新
        ContentValues values = set2ContentValues(entity);
        // The id column is left out of the values, so SQLite assigns the INTEGER PRIMARY KEY
        // itself.
        long id = db.insert(TABLE_NAME, null, values);
        
        closeDatabase();
        
        return id;
    }
    
    public synchronized void clear(){
        SQLiteDatabase db = openDatabase();
        db.delete(TABLE_NAME, null, null);
        closeDatabase();
    }
    
    /**
     * Any exception here, including a failed deserialization, makes the method return null, the
     * same result as an empty table.
     */
    public RsFwUpdatePackage getUpdateEntity(){
       
        RsFwUpdatePackage rec = null;
        try{
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, ID);
            int count = cursor.getCount();
            if(count==0){
                cursor.close();
                closeDatabase();
                return null;
            }
            cursor.moveToFirst();
            // With null columns the query returns every column in table order (id, record), so
            // index 1 is the serialized blob.
            rec = (RsFwUpdatePackage) RsSerializer.toObject(cursor.getBlob(1));
            cursor.close();
            closeDatabase();
        }catch(Exception e){
            rec=null;
        }
        
        return rec;
    }
    
    private ContentValues set2ContentValues(RsFwUpdatePackage entity) {
        ContentValues v = new ContentValues();
        byte[] data = RsSerializer.toByteArray(entity);
        v.put(DATA, data);
        return v;
    }

    /**
     * For example, a first caller moves the counter 0→1 and opens the database, and a nested
     * caller moves it 1→2 and gets the same instance; only the close that brings it back to 0
     * releases it.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = helper.getWritableDatabase();
        }
        return mDatabase;
    }

    private synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    private class RsSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "RS_FW_UP_DB";

        public RsSQLiteOpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = getTableCreateString(TABLE_NAME, TABLE_COLUMN_NAMES,
                    TABLE_COLUMN_TYPES);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * For this table it builds "CREATE TABLE RS_FW_UP_DB_CACHE(id INTEGER PRIMARY KEY,record
         * BLOB);"; deleteCharAt drops the comma after the last column.
         */
        public String getTableCreateString(String tablename, String[] cols, String[] types) {
            StringBuffer sql = new StringBuffer();
            sql.append("CREATE TABLE ").append(tablename).append("(");
            int len = cols.length;
            for (int i = 0; i < len; i++) {
                sql.append(cols[i]).append(" ").append(types[i]).append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(");");
            return sql.toString();
        }
    }
};
