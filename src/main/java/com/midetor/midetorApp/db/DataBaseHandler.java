/*
 * Stores a user's login entries and per-day coin records in one SQLite file in the app's database
 * directory, plus a user table and an item table reached through a separately opened handle.
 * createDatabase copies a database file packaged in the assets into place when no file exists yet.
 * The methods that use openDatabase need that file to exist already, because they open its path
 * read-write without asking SQLite to create it. The Login_table and Coins_table methods instead
 * use the helper's own handle from getWritableDatabase, and many of them close it before
 * returning. deleteLastEntry and deleteLastEntryFromLogin take an id that the caller gets from
 * maxID or maxIDLogin for the same name.
 */
package com.midetor.midetorApp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.midetor.midetorApp.ui.view.kotlin.model.DatabaseModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * As an SQLiteOpenHelper, getWritableDatabase opens DATABASE_NAME and runs onCreate on a brand-new
 * file, or onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this value makes the helper call onUpgrade, which drops Login_table and Coins_table
     * and recreates them empty, so their rows are lost.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * The same name is used for the file in the database directory and for the asset that
     * copyDataBase reads.
     */
    private static final String DATABASE_NAME = "MydataBase.sqlite";
    /**
     * Ends with a slash, so DATABASE_PATH + DATABASE_NAME gives the full file path used by
     * checkDataBase, copyDataBase and openDatabase.
     */
    public final String DATABASE_PATH;
    DatabaseModel databaseModel;
    private String TABLE_NAME = "daysTable";
    private String TABLE_NAME_item = "itemTable";
    /**
     * Handle opened by openDatabase, apart from the helper's own handle; each openDatabase call
     * replaces it, and closeDataBase closes it.
     */
    private SQLiteDatabase myDataBase;
    private Context context;

    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }

    /**
     * Call this before any method that uses openDatabase; when the file already exists it only
     * logs and leaves the file as it is.
     */
    public void createDatabase() throws IOException {
        boolean dbExist = checkDataBase();

        if (dbExist) {
            Log.v("DB Exists", "db exists");
        }

        if (!dbExist) {//if the database does not exist, copy it from the assets.
            //by calling this method an empty database will be created into the default system path
            // of your application so we are gonna be able to overwrite that database with our database.

            getWritableDatabase();

            try {
                close();
                copyDataBase();
            } catch (IOException e) {
                // An IOException from the copy reaches the caller as an unchecked Error, not as
                // the IOException the method declares.
                throw new Error("Error copying database");
            }
        }
    }

    //Copy the database from assets
    private void copyDataBase() throws IOException {
        String outFileName = DATABASE_PATH + DATABASE_NAME;

        // FileOutputStream truncates any existing file, so the asset replaces the whole file,
        // including the tables onCreate just made.
        OutputStream myOutput = new FileOutputStream(outFileName);
        InputStream myInput = context.getAssets().open(DATABASE_NAME);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; for example, a 2500-byte asset is
        // written as 1024, 1024 and 452 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myInput.close();
        // Flushing before close makes sure buffered bytes reach the file before the stream is
        // released.
        myOutput.flush();
        myOutput.close();
    }

    //Check that the database file exists in DATABASE_PATH
    private boolean checkDataBase() {
        // Only tests whether the file exists; a file that exists but is empty or damaged still
        // counts as present, and no copy happens.
        boolean checkDB = false;
        try {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            File dbfile = new File(myPath);
            checkDB = dbfile.exists();
        } catch (SQLiteException e) {

        }
        return checkDB;
    }

    public void openDatabase() throws IOException {
        String myPath = DATABASE_PATH + DATABASE_NAME;
        // Without the create flag, SQLiteDatabase.openDatabase throws an SQLiteException if the
        // file is missing, and that exception is not an IOException.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Closes both the directly opened handle and the helper's handle, since the two are
     * independent.
     */
    public synchronized void closeDataBase() throws SQLException {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    /**
     * Writes one row into daysTable, a table that onCreate does not define, so its columns come
     * from the copied asset. insert returns -1 on failure, and that value is not passed back.
     */
    public void insert(String username, String days, String password, String phone, String address, String imagePath) {

        // Create a new map of values, where column names are the keys
        try {
            openDatabase();
            ContentValues insertvalues = new ContentValues();
            insertvalues.put("username", username);
            insertvalues.put("days", days);
            insertvalues.put("password", password);
            insertvalues.put("phone", phone);
            insertvalues.put("address", address);

            insertvalues.put("imagePath", imagePath);

            myDataBase.insert(TABLE_NAME, null, insertvalues);

            myDataBase.close();
            // Asks SQLite to free whatever memory it can after the handle has been closed.
            SQLiteDatabase.releaseMemory();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same open, insert and close sequence as insert, for itemTable; loginId links the item to a
     * login row.
     */
    public void insertItem(int loginId, String title, String quality, String URL) {

        // Create a new map of values, where column names are the keys
        try {
            openDatabase();
            ContentValues insertvalues = new ContentValues();
            insertvalues.put("item_title", title);
            insertvalues.put("item_quality", quality);
            insertvalues.put("item_URL", URL);
            insertvalues.put("loginId", loginId);

            myDataBase.insert(TABLE_NAME_item, null, insertvalues);

            myDataBase.close();
            SQLiteDatabase.releaseMemory();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one daysTable row matches both email and password, and false when
     * none match or openDatabase throws an IOException.
     */
    public boolean getLoginData(String email, String password) {
        boolean getLogin = false;
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " where email = ? AND password = ?";

        try {
            openDatabase();
            // String.valueOf with a null String gives the text "null", so a null email or password
            // is bound as that literal text and not as SQL NULL.
            Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{String.valueOf(email), String.valueOf(password)});
            if (cursor.getCount() > 0) {
                getLogin = true;
            } else {
                getLogin = false;
            }
            cursor.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return getLogin;
    }

    /**
     * Returns the new row id, or -1 if the insert failed; the helper handle is closed afterwards,
     * so the next call opens it again.
     */
    public long insertLoginDetail(String userName, String date, int coins) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", userName);
        values.put("date", date);
        values.put("coins", coins);
        long id = db.insert("Login_table", null, values);
        System.out.println("New Instered id" + id);
        System.out.println("New Instered TABLE_NAME_LoginloginLogin_table");
        db.close();
        return id;
    }

    /**
     * One Coins_table row per day entry; tot_coins is stored in the total_increment column and
     * clickFlag in flag, which getFlag reads back.
     */
    public long insertCoinDetail(String userName, String date, int tot_coins, String notifyDate, String days, String clickFlag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", userName);
        values.put("date", date);
        values.put("days", days);
        values.put("total_increment", tot_coins);
        values.put("notify_date", notifyDate);
        values.put("flag", clickFlag);
        long id = db.insert("Coins_table", null, values);
        System.out.println("New Instered id" + id);
        System.out.println("New Instered TABLE_NAME_LoginloginCoins_table");
        db.close();
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row, so a larger id
        // always belongs to a later insert.
        String CREATE_Login_TABLE = "CREATE TABLE IF NOT EXISTS Login_table(id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT,date TEXT,coins INTEGER)";

        String CREATE_Coins_TABLE = "CREATE TABLE IF NOT EXISTS Coins_table(id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT,date TEXT,days TEXT,total_increment INTEGER,notify_date TEXT,flag TEXT)";

        db.execSQL(CREATE_Login_TABLE);
        db.execSQL(CREATE_Coins_TABLE);
    }

    /**
     * Deletes every Coins_table row for the name; deleteAll runs the same statement.
     */
    public void deleteCoins(String userName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM Coins_table where name=?";
        db.execSQL(sql, new Object[]{String.valueOf(userName)});
        db.close();
    }

    public void deleteAll(String userName) {
        SQLiteDatabase db = this.getWritableDatabase();

        System.out.println("Null String ::" + userName);

        db.execSQL("DELETE from Coins_table where name=?", new Object[]{String.valueOf(userName)});

        db.close();
    }

    /**
     * The log line shows a MAX(id) query, but the statement that runs deletes only the row whose
     * id and name both match the arguments, usually an id taken from maxID.
     */
    public void deleteLastEntry(String userName, int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        System.out.println("Null String ::DELETE from Coins_table WHERE id = (SELECT MAX(id) FROM Coins_table) AND name='" + userName + "'");

        db.execSQL("DELETE from Coins_table WHERE id = ? AND name=?", new Object[]{String.valueOf(id), String.valueOf(userName)});

        db.close();
    }

    /**
     * Login_table counterpart of deleteLastEntry; the id normally comes from maxIDLogin, and the
     * log text still names Coins_table.
     */
    public void deleteLastEntryFromLogin(String userName, int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        System.out.println("Null String ::DELETE from Coins_table WHERE id = (SELECT MAX(id) FROM Coins_table) AND name='" + userName + "'");

        db.execSQL("DELETE from Login_table WHERE id = ? AND name=?", new Object[]{String.valueOf(id), String.valueOf(userName)});

        db.close();
    }

    /**
     * Removes every Coins_table row for this name whose days text equals day exactly.
     */
    public void deleteEntryByDay(String userName, String day) {
        SQLiteDatabase db = this.getWritableDatabase();

        System.out.println("Null String ::DELETE from Coins_table WHERE days = '" + day + "' AND name='" + userName + "'");

        db.execSQL("DELETE from Coins_table WHERE days = ? AND name=?", new Object[]{String.valueOf(day), String.valueOf(userName)});

        db.close();
    }

    /**
     * Keeps the id of the last row the cursor yields, or 0 when there is none. The query has no
     * ORDER BY, so the result follows SQLite's row order; ids returned as 3, 7, 9 give 9.
     */
    public int maxID(String username) {
        this.getWritableDatabase();

        int getId = 0;
        // newNam is used only to build the log text.
        String newNam = "" + username;
        System.out.println("Null String ::SELECT id FROM Coins_table WHERE days = '" + newNam + "'");

        Cursor curGetLine = queryData("SELECT id from Coins_table WHERE name =?", String.valueOf(username));
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        getId = curGetLine.getInt(0);
                        System.out.println("Last Id Database" + getId);

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return getId;
    }

    /**
     * Same as maxID but over Login_table; the result feeds deleteLastEntryFromLogin.
     */
    public int maxIDLogin(String username) {
        this.getWritableDatabase();

        int getId = 0;
        String newNam = "" + username;
        System.out.println("Null String ::SELECT id FROM Login_table WHERE days = '" + newNam + "'");

        Cursor curGetLine = queryData("SELECT id from Login_table WHERE name =?", String.valueOf(username));
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        getId = curGetLine.getInt(0);
                        System.out.println("Last Id Database login" + getId);

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return getId;
    }

    /**
     * Does not touch daysTable or itemTable, which come only from the copied asset.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Drop tables if they exist
        db.execSQL("DROP TABLE IF EXISTS Login_table");
        db.execSQL("DROP TABLE IF EXISTS Coins_table");

        // Create tables again
        onCreate(db);
    }

    /**
     * Runs caller-built SQL with no bound arguments; the caller owns the returned cursor and must
     * close it.
     */
    public Cursor getData(String query) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(query, null);
    }

    /**
     * Does the same as getData; the separate name only tells the two call sites apart.
     */
    public Cursor getNotification(String query) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(query, null);
    }

    /**
     * Shared by the single-value lookups below; the args fill the ? placeholders in order.
     */
    private Cursor queryData(String sql, String... args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(sql, args);
    }

    /**
     * number is used as a LIKE pattern, so a caller can pass % or _ wildcards; without them it
     * matches the name exactly, ignoring ASCII case. date is compared as text, newest first when
     * the stored format sorts that way.
     */
    public ArrayList<DatabaseModel> getAllNotes(String number) {
        ArrayList<DatabaseModel> notes = new ArrayList<DatabaseModel>();
        String selectQuery = "SELECT  * FROM Login_table WHERE name LIKE ? ORDER BY date DESC";
        System.out.print("get data" + selectQuery);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(number)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DatabaseModel databaseModel1 = new DatabaseModel(context);
                databaseModel1.setDate(cursor.getString(cursor.getColumnIndex("date")));
                databaseModel1.setUserName(cursor.getString(cursor.getColumnIndex("name")));
                // The same date column fills both setDate and setDateTime.
                databaseModel1.setDateTime(cursor.getString(cursor.getColumnIndex("date")));

                notes.add(databaseModel1);
                System.out.println("NotificationDetailidnamedatedate");
            } while (cursor.moveToNext());
        }

        // Closes the helper's handle after the rows have been copied into model objects.
        db.close();
        return notes;
    }

    /**
     * Returns the stored name when a Login_table row has it, otherwise null. The getCoinsAll call
     * only prints that user's coin rows, and its result is not used.
     */
    public String getUserName(String UserName) {
        String userName = null;
        Cursor curGetLine = queryData("SELECT name from Login_table WHERE name =?", String.valueOf(UserName));
        getCoinsAll(UserName);
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        userName = curGetLine.getString(0);
                        System.out.println("userName" + userName);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return userName;
    }

    /**
     * Prints every coin row for the name and returns the name from the last row, or null when
     * there are none.
     */
    public String getCoinsAll(String UserName) {
        String userName = null;
        Cursor curGetLine = queryData("SELECT name,date,days,total_increment,notify_date from Coins_table WHERE name =?", String.valueOf(UserName));
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        userName = curGetLine.getString(0);
                        String date = curGetLine.getString(1);
                        String days = curGetLine.getString(2);
                        int tot_coins = curGetLine.getInt(3);
                        String notifyDate = curGetLine.getString(4);
                        System.out.println("Coins Detail::" + userName + ": " + date + ": " + days + ": " + tot_coins + ": " + notifyDate);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return userName;
    }

    /**
     * Returns coins from the last matching Login_table row, or 0 when the name has no row.
     */
    public int getCoins(String UserName) {
        int coins = 0;
        Cursor curGetLine = queryData("SELECT coins from Login_table WHERE name =?", String.valueOf(UserName));
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        coins = curGetLine.getInt(0);
                        System.out.println("coins database" + coins);

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return coins;
    }

    /**
     * Reads the first row whose days text is '1'. moveToFirst on an empty cursor leaves nothing to
     * read, which is why the count is checked before getString, and null is returned in that case.
     */
    public String getCheckDate(String UserName) {
        String date = null;
        Cursor curGetLine = queryData("SELECT date from Coins_table WHERE name =? AND days ='1'", String.valueOf(UserName));
        if (curGetLine != null) {
            curGetLine.moveToFirst();
            if (curGetLine.getCount() != 0) {
                if (curGetLine.getCount() > 0) {
                    System.out.println("Date database 0: " + curGetLine.getCount());
                    date = curGetLine.getString(0);
                }
            }
            System.out.println("Date database 3: " + date);
        }

        return date;

    }

    /**
     * Reads flag from the first row for this name and day. A missing row or a NULL flag both give
     * "0", so a caller cannot tell the two cases apart.
     */
    public String getFlag(String UserName, String days) {
        String newflag = null;
        Cursor curGetLine = queryData("SELECT flag from Coins_table WHERE name =? AND days =?", String.valueOf(UserName), String.valueOf(days));
        if (curGetLine != null) {
            curGetLine.moveToFirst();
            if (curGetLine.getCount() != 0) {
                if (curGetLine.getCount() > 0) {
                    System.out.println("Flag database 0: " + curGetLine.getCount());
                    newflag = curGetLine.getString(0);
                }
            }
            System.out.println("Flag database 3: " + newflag);
        }
        if (newflag == null) {
            newflag = "0";
        }
        return newflag;

    }

    /**
     * Returns notify_date from the last row the cursor yields for the name, or null when there are
     * none.
     */
    public String getNotifyDate(String UserName) {
        String notify_date = null;
        Cursor curGetLine = queryData("SELECT notify_date from Coins_table WHERE name =?", String.valueOf(UserName));
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        notify_date = curGetLine.getString(0);
                        System.out.println("coins notify_date" + notify_date);
                    } catch (Exception ee) {

                        ee.printStackTrace();
                    }
                }
            }
        }
        return notify_date;
    }

    /**
     * Builds one DatabaseModel per Coins_table row, carrying only its days value; the list is
     * empty when the name has no rows.
     */
    public ArrayList<DatabaseModel> getDays(String UserName) {
        DatabaseModel databaseModel1 = new DatabaseModel(context);
        Cursor curGetLine = queryData("SELECT days from Coins_table WHERE name =?", String.valueOf(UserName));
        ArrayList<DatabaseModel> array = new ArrayList<DatabaseModel>();
        if (curGetLine != null && curGetLine.getCount() != 0) {
            if (curGetLine.getCount() > 0) {
                while (curGetLine.moveToNext()) {
                    try {
                        String days = curGetLine.getString(0);
                        databaseModel1 = new DatabaseModel(context);
                        databaseModel1.setDay(days);
                        array.add(databaseModel1);
                        System.out.println("Days=> DB " + array.size());
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        System.out.println("Exception DB " + ee);
                    }
                }
            }
        }
        return array;
    }

    /**
     * Runs any caller-built statement; execSQL throws SQLException on failure, so the method
     * either returns true or throws.
     */
    public boolean updatedata(String sql) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        return true;
    }

    /**
     * Updates every Login_table row with this name. Any exception is caught and printed, so the
     * caller gets no sign of failure.
     */
    public void update_Login(String uName, String date, String time, int coins) {

        try {

            openDatabase();
            ContentValues values = new ContentValues();
            values.put("name", uName);
            values.put("date", date);
            values.put("time", time);
            values.put("coins", coins);

            // Setting name to uName again keeps the row matched by the same where clause.
            myDataBase.update("Login_table", values, "name=?", new String[]{String.valueOf(uName)});
            System.out.println("Values ::" + values);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * rowId is an int joined straight into the where clause, so it can hold only digits and a
     * sign.
     */
    public void update_byID(int rowId, String ItemTitle, String ItemQuality, String item_URL) {

        try {

            openDatabase();
            ContentValues values = new ContentValues();
            values.put("item_title", ItemTitle);
            values.put("item_quality", ItemQuality);
            values.put("item_URL", item_URL);

            myDataBase.update(TABLE_NAME_item, values, "item_id=" + rowId, null);

        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public void deleteListItem(DataBaseHandler db, String oneMonthBeforeDate) {
        SQLiteDatabase sqlite = db.getWritableDatabase();
        // This works on the handler passed in, not on this instance. date is compared as
        // text, so the cutoff string must use the same format as the stored values for <= to
        // select older rows.
        sqlite.delete("Login_table", "date <=?", new String[]{String.valueOf(oneMonthBeforeDate)});
        // This closes the helper handle of the passed handler; its next getWritableDatabase call
        // opens a new one.
        sqlite.close();
        SQLiteDatabase.releaseMemory();
        Log.d("itemDelet", "" + oneMonthBeforeDate);
    }

}
