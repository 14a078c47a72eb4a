package com.sonyericsson.android.ambienttime.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Helper class of database.
 *
 */
public class DatabaseHelper {
    /**
     * Wraps at most one open database. Every operation returns false or null when none is open,
     * and exceptions are caught rather than thrown.
     */
    private static final String CLASS_NAME = "DatabaseHelper";

    /** Create database as readable and writable.*/
    public static final int CREATE_MODE_PRIVATE = Context.MODE_PRIVATE;

    /** Open of database as readable and writable.*/
    public static final int OPEN_MODE_READWIRTE = SQLiteDatabase.OPEN_READWRITE;
    /** Open of database as readonly.*/
    public static final int OPEN_MODE_READONLY = SQLiteDatabase.OPEN_READONLY;

    private static final String DROP_TABLE_QUERY = "drop table ";
    /** Database object.*/
    private SQLiteDatabase _db = null;
    /** Context.*/
    Context _context = null;

    /**
     * Constructor
     * @param con Context
     */
    public DatabaseHelper(Context con) {
        _context = con;
    }

    /**
     * Open database
     * @param filepath File path of database
     * @param mode Open mode READWRITE or READONLY.
     * @return Result of operation. TRUE:Succeeded to open database
     *                              FALSE:Failed to open database.
     */
    public boolean openDB(String filepath, int mode) {
        boolean ret = false;
        try {
            // The name resolves inside the app's database directory. The mode is passed as open
            // flags without a create flag, so a missing file raises SQLiteException, which yields
            // false with no trace.
            File fl = _context.getDatabasePath(filepath);
            if (fl != null) {
                _db = SQLiteDatabase.openDatabase(fl.getAbsolutePath(), null, mode);
                ret = true;
            }
        } catch (SQLiteException slex) {

        } catch (Exception eex) {
            Common.traceException(CLASS_NAME, eex);
        }
        return ret;
    }

    /**
     * Create database.
     * @param filepath File path of database
     * @param mode Create mode CREATE_MODE_PRIVATE.
     * @return Result of operation. TRUE:Succeeded to create database
     *                              FALSE:Failed to create database.
     */
    public boolean createDB(String filepath, int mode) {
        boolean ret = false;
        try {
            // Opens an existing file or creates it. The held database field is overwritten, so
            // call close() first if one is already open.
            _db = _context.openOrCreateDatabase(filepath, mode, null);
            ret = true;
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
        return ret;
    }

    /**
     * Create table.
     *
     * @param tablename Name of table
     * @param query Table Schema
     * @return True if table was created normally.
     */
    public boolean createTable(String tablename, String query) {
        boolean ret = false;
        do {
            if (_db == null) {
                break;
            }
            try {
                // isExistsTable returns true when the table is not found, so the schema query runs
                // only then. The result is true whenever no exception occurs, including when
                // nothing was run.
                boolean isExits = isExistsTable(tablename);
                if (isExits == true) {
                    _db.execSQL(query);
                }
                ret = true;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }
        } while (false);
        return ret;
    }

    /**
     * Drop table.
     * @param tablenam Table name
     * @return True if table was dropped normally.
     */
    public boolean dropTable(String tablenam) {
        boolean ret = false;
        do {
            if (_db == null) {
                break;
            }
            try {
                // The name is appended to the SQL text as is, so it must be a bare table name.
                String query = DROP_TABLE_QUERY + tablenam;
                _db.execSQL(query);
                ret = true;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }
        } while (false);
        return ret;
    }

    /**
     * Check table
     * @param tableName Table name
     * @return False if the table was found, otherwise true.
     */
    private boolean isExistsTable(String tableName) {
        // Returns true both when the table is not found and when no database is open.
        boolean ret = true;
        do {
            if (_db == null) {
                break;
            }
            Cursor cursor = null;
            try {
                cursor = _db.rawQuery("select tbl_name from 'sqlite_master'", null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String nam = cursor.getString(0);
                        if (nam.equals(tableName) == true) {
                            ret = false;
                            break;
                        }
                    } while (cursor.moveToNext() == true);
                }
                break;
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            break;
        } while (false);
        return ret;
    }

    /**
     * Close database connection.
     */
    public void close() {
        // Repeat calls do nothing. Afterwards every operation returns false or null until a
        // database is opened again.
        if (_db != null) {
            _db.close();
            _db = null;
        }
    }

    /**
     * Insert data.
     * @param tableNam Table name
     * @param arr Data
     * @return True if data was inserted.
     */
    public boolean insert(String tableNam, PairArray<String, Object> arr) {
        boolean ret = false;
        do {
            if (_db == null) {
                break;
            }
            try {
                // A null array or null value throws inside the try and yields false. Values of
                // unsupported types are left out of the row.
                int size = arr.size();
                ContentValues values = new ContentValues();
                for (int i = 0; i < size; i++) {
                    Pair<String, Object> pair = arr.get(i);
                    addDataClass(values, pair._key, pair._object);
                }
                // insert gives -1 for a row that was not inserted, such as one breaking a
                // constraint.
                ret = _db.insert(tableNam, null, values) != -1;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }

        } while (false);
        return ret;
    }

    /**
     * Update data.
     * @param tablenam Table name
     * @param where Condition statement.
     * @param arr Data
     * @return True if updating data was sucseeded.
     */
    public boolean update(String tablenam, String where, PairArray<String, Object> arr) {
        boolean ret = false;
        do {
            if (_db == null) {
                break;
            }
            try {
                int size = arr.size();
                ContentValues values = new ContentValues();
                for (int i = 0; i < size; i++) {
                    Pair<String, Object> pair = arr.get(i);
                    addDataClass(values, pair._key, pair._object);
                }
                // No selection arguments are passed, so the condition must hold its values inline.
                // A null condition updates every row.
                _db.update(tablenam, values, where, null);
                ret = true;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }

        } while (false);
        return ret;
    }

    /**
     * Delete data.
     * @param tablenam Table name
     * @param where Conditon statement.
     * @return True if deleting data was succeeded.
     */
    public boolean delete(String tablenam, String where) {
        boolean ret = false;
        do {
            if (_db == null) {
                break;
            }
            try {
                // As with update, the condition must hold its values inline, and a null condition
                // deletes every row.
                _db.delete(tablenam, where, null);
                ret = true;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }

        } while (false);
        return ret;
    }

    /**
     * Read data
     * @param tableName Table name
     * @param fields Fields name.
     * @param where Condition statement.
     * @return Read data.
     */
    public Cursor read(String tableName, String[] fields, String where) {
        Cursor cursor = null;
        do {
            if (_db == null) {
                break;
            }

            isExistsTable(tableName);
            try {
                // Returns null when no database is open or the query fails. Otherwise the caller
                // owns the cursor and must close it.
                cursor = _db.query(tableName, fields, where, null, null, null, null);
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }
         } while (false);
        return cursor;
    }

    /**
     * Add data class.
     * @param values Value class
     * @param key Key
     * @param data Data class
     */
    private static void addDataClass(ContentValues values, String key, Object data) {

        // Types are matched by exact class, so Byte, byte[] and any other type are skipped
        // without error. A null value throws NullPointerException.
        do {
            if (data.getClass().equals(Boolean.class)) {
                values.put(key, Boolean.class.cast(data));
                break;
            }
            if (data.getClass().equals(Integer.class)) {
                values.put(key, Integer.class.cast(data));
                break;
            }
            if (data.getClass().equals(Float.class)) {
                values.put(key, Float.class.cast(data));
                break;
            }
            if (data.getClass().equals(Long.class)) {
                values.put(key, Long.class.cast(data));
                break;
            }
            if (data.getClass().equals(Double.class)) {
                values.put(key, Double.class.cast(data));
                break;
            }
            if (data.getClass().equals(Short.class)) {
                values.put(key, Short.class.cast(data));
                break;
            }
            if (data.getClass().equals(String.class)) {
                values.put(key, String.class.cast(data));
                break;
            }
        } while (false);
    }
}
