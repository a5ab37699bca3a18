/*
 * Opens and versions the SQLite file holding the transaction_list table through SQLiteOpenHelper,
 * keeping one writable handle in a static field shared by all helper instances. The first
 * constructor call opens that handle, which makes SQLiteOpenHelper run onCreate or onUpgrade. Both
 * lead to upgradeToVersion9, which creates the table when the stored version is below 9. close
 * releases the shared handle for every instance, after which the next constructor reopens it,
 * while checkDataBase, createDataBase and openDataBase work on the fixed path DB_PATH plus DB_NAME
 * rather than through the helper.
 */
package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TransactionStorageSQLHelper extends SQLiteOpenHelper {
    public static final String TRANSACTION_LIST = "transaction_list";
    private static String DB_PATH = "/data/wellevo/databases/";
    private static String DB_NAME = "transaction_storage.db";
    /**
     * Static, so every helper in the process returns and closes the same handle; it is null until
     * the first constructor runs and again after close.
     */
    protected static SQLiteDatabase dataBase;
    private final Context context;
    
    public TransactionStorageSQLHelper(Context context) {
        // Version 34 is compared with the stored schema version; raising it makes SQLiteOpenHelper
        // call onUpgrade with the old number on the next open.
        super(context, DB_NAME, null, 34 /* database schema version */);
        this.context = context;
        
        // Opens only when no shared handle exists, so later helpers reuse the first one and
        // onCreate or onUpgrade run only on such an open.
        if (dataBase == null){
            dataBase = this.getWritableDatabase();
        }
    }
    
    /**
     * Проверка существует ли база
     * @return true если существует
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDb = null;
        try{
            // An open failure is logged and reported as false; an opened file is closed at once,
            // since only its existence matters.
            checkDb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException e){
            Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
        }
        
        if(checkDb != null){
            checkDb.close();
        }
        
        return checkDb != null ? true : false;
    }

    /**
     * Обновление БД до версии 9
     * @param oldVersion старая версия БД
     * @param db обновляемая БД
     */
    private void upgradeToVersion9(int oldVersion, final SQLiteDatabase db) {
        // Databases already at version 9 or later skip this step, so an upgrade from, say, 20 to
        // 34 only logs. A new database, arriving with oldVersion 0 from onCreate, gets the table.
        if (oldVersion < 9){
            String sqlCreateMonetizationList = "CREATE TABLE " + TRANSACTION_LIST + " ( " 
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " payment_method INTEGER, "
                    + " meta_info TEXT, "
                    + " transaction_id TEXT, "
                    + " money_charged INTEGER, "
                    + " monetization_server_informed INTEGER, "
                    + " application_server_informed INTEGER, "
                    + "product_name TEXT, "
                    + "android_application_informed_about_money_charged INTEGER, "
                    + "android_application_informed_about_confirmation INTEGER, "
                    + " event_date TEXT)";
            Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + sqlCreateMonetizationList);
            db.execSQL(sqlCreateMonetizationList);
        }
    }    

    /**
     * Close database global variable
     */
    @Override
    public void close(){
        // Closing the static handle affects every helper instance; nulling it lets the next
        // constructor open a fresh handle instead of reusing a closed one.
        if(dataBase != null){
            dataBase.close();
            dataBase = null;
        }
        
        super.close();
    }
    
    /**
     * Создание БД
     */
    public void createDataBase() {
        boolean dbExist = checkDataBase();

        if (!dbExist) {
            try {
                // Errors are logged and leave the shared handle as it was.
                dataBase = context.openOrCreateDatabase(DB_PATH + DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception e) {
                Log.e("MONETIZATION", "TransactionStorageSQLHelper, Error create database " + e.toString());
            }
        }
    }
    
    /**
     * Получение БД
     * @return БД
     */
    SQLiteDatabase getDatabase(){
        // May return null after close until a new helper is constructed.
        return dataBase;
    }
    
    /**
     * Создание БД
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing oldVersion 0 runs every upgrade step, so new installs and upgrades share one
        // path to the current schema.
        onUpgrade(db, 0, 34);
    }

    /**
     * Обновление БД
     * @param db БД, которую обновляем
     * @param oldVersion старая версия
     * @param newVersion новая версия
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);

        upgradeToVersion9(oldVersion, db);
    }

    /**
     * Открытие БД
     * @throws SQLException в случае ошибки
     */
    public void openDataBase(){
        // Replaces the shared handle with a read-write one on the fixed path; an open failure is
        // not caught here and reaches the caller.
        dataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
