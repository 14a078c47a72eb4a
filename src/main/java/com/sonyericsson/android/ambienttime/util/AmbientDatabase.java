package com.sonyericsson.android.ambienttime.util;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.android.ambienttime.fundation.AmbientParameter;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;

import java.util.ArrayList;

/**
 * Database class to hold settings and object information
 */

public class AmbientDatabase {
    
    /** Table name information */
    private static final String TABLE_NAME_INFORMATION = "information";
    /** Table name application_data */
    private static final String TABLE_NAME_APP_DATA = "applicationdata";
    /** Table name colorSet */
    private static final String TABLE_NAME_COLOR_SET = "colorset";
    /** Table name objects_data */
    private static final String TABLE_NAME_OBJECTS = "objectsdata";
    
    /** Database name */
    private static final String AMBIENT_DB_NAME = "SemcAmbientTime.db";

    /** information table: column: Versions */
    private static final String COLUMN_NAME_VERSION = "version";
    /** information table: column: Priority version */
    private static final String COLUMN_NAME_MAJOR_REVISION = "major_revision";
    /** information table: column: Fast version */
    private static final String COLUMN_NAME_MINOR_REVISION = "minor_revision";
    
    /** application_data table: column: Drawing mode */
    private static final String COLUMN_NAME_DRAW_MODE = "draw_mode";
    /** application_data table: column: Common property */
    private static final String COLUMN_NAME_ATTTRIBUTE = "attribute";
    
    /** COLOR_SET table: column: Color set  */
    private static final String COLUMN_NAME_COLOR = "color";
    
    /** objects_data table: column: Resource id */
    private static final String COLUMN_NAME_BITMAPID = "bitmap_id";

    /** objects_data table: column: Object physics size (W) */
    private static final String COLUMN_NAME_PHYCICAL_SIZE_WIDTH = "phycicalsize_w";
    /** objects_data table: column: Object physics size (H) */
    private static final String COLUMN_NAME_PHYCICAL_SIZE_HEIGHT = "phycicalsize_h";
    /** objects_data table: column: Object logical size (W)*/
    private static final String COLUMN_NAME_LOCICAL_SIZE_WIDTH = "locicalsize_w";
    /** objects_data table: column: Object logical size (H) */
    private static final String COLUMN_NAME_LOCICAL_SIZE_HEIGHT = "locicalsize_h";
    /** objects_data table: column: Object central coordinate (X) */
    private static final String COLUMN_NAME_CENTER_X = "center_x";
    /** objects_data table: column: Object central coordinate (Y) */
    private static final String COLUMN_NAME_CENTER_Y = "center_y";
    /** objects_data table: column: Object central coordinate (Z) */
    private static final String COLUMN_NAME_CENTER_Z = "center_z";
    /** objects_data table: column: Object transparency level */
    private static final String COLUMN_NAME_ALPHA = "alpha";
    /** objects_data table: column: Object rotation ratio */
    private static final String COLUMN_NAME_ROUND = "round";
    /** objects_data table: column: Object draw magnification */
    private static final String COLUMN_NAME_DRAW_MAGNI = "draw_magni";
    /** obcects_data table: column: Object attribute properties for figure */
    private static final String COLUMN_NAME_OBJECT_ATTRIBUTE = "attribute";

    /** Database Context */
    private Context _context;
    /** Database Helper class */
    private DatabaseHelper _dbHelper;

    /**
     * Constructor. Database init
     * @param con - application context object
     * @throws Exception If an error occurs
     */
    public AmbientDatabase(Context con) throws Exception {
        _context = con;
        initializeDB();
    }

    /**
     * Databse initialize
     * @throws Exception If an error occurs
     */
    protected void initializeDB() throws Exception {
        _dbHelper = new DatabaseHelper(_context);

        // Tables are created and seeded only when opening fails and creation succeeds; an existing
        // database is used as it stands.
        if (_dbHelper.openDB(AMBIENT_DB_NAME, 0) == false) {
            if (_dbHelper.createDB(AMBIENT_DB_NAME, 0) == false) {
                             
                // On creation failure, partial tables are dropped and the helper is closed before
                // throwing, so the constructor fails.
                dropAllTable();
                destroy();
                throw new Exception();
            } else {
                // Tables must exist before the seed row is inserted.
                createTables();
                initializeData();
            }
        }
    }
    
    /**
     * Terminates the database.
     */
    public void destroy() {
        // Safe to call twice; after this, any read or write method dereferences the null helper
        // and throws NullPointerException.
        if (_dbHelper != null) {
            _dbHelper.close();
            _dbHelper = null;
        }
    }
    
    /**
     * Create a database table
     */
    private void createTables() {
        createInformationTable();
        createApplicationDataTable();
        createColorSetTable();
        createObjectsDataTable();
    }

    /**
     * All table is erased. Used on creation error
     */
    private void dropAllTable() {
        if (_dbHelper != null) {
            _dbHelper.dropTable(TABLE_NAME_INFORMATION);
            _dbHelper.dropTable(TABLE_NAME_APP_DATA);
            _dbHelper.dropTable(TABLE_NAME_COLOR_SET);
            _dbHelper.dropTable(TABLE_NAME_OBJECTS);
        }
    }

    /**
     * Creating a information table
     */
    private void createInformationTable() {
        
        // Column names here must match the constants used by the read and write methods, or those
        // queries fail.
        _dbHelper.createTable(TABLE_NAME_INFORMATION, "create table " + TABLE_NAME_INFORMATION + "("
                + COLUMN_NAME_VERSION + " " + "integer default 0," 
                + COLUMN_NAME_MAJOR_REVISION + " " + "integer default 0," 
                + COLUMN_NAME_MINOR_REVISION + " " + "integer default 0" + ");");
    }

    /**
     * Creating a application_data table
     */
    private void createApplicationDataTable() {
        _dbHelper.createTable(TABLE_NAME_APP_DATA, "create table " + TABLE_NAME_APP_DATA + "("
                + COLUMN_NAME_DRAW_MODE + " " + "integer default 1," 
                + COLUMN_NAME_ATTTRIBUTE + " " + "string default null" + ");");
    }
    
    /**
     * Creating a color set table
     */
    private void createColorSetTable() {     

        _dbHelper.createTable(TABLE_NAME_COLOR_SET, "create table " + TABLE_NAME_COLOR_SET + "("
                + COLUMN_NAME_COLOR + " " + "integer default 0" + ");");

    }
    
    /**
     * Creating a objects_data table
     */
    private void createObjectsDataTable() {
        // Sizes, centers, alpha and magnification are doubles; bitmap id, color and round are
        // integers.
        _dbHelper.createTable(TABLE_NAME_OBJECTS, "create table " + TABLE_NAME_OBJECTS + "("
                + COLUMN_NAME_BITMAPID + " " + "integer default 0," 
                + COLUMN_NAME_PHYCICAL_SIZE_WIDTH + " " + "double default 0,"
                + COLUMN_NAME_PHYCICAL_SIZE_HEIGHT + " " + "double default 0," 
                + COLUMN_NAME_LOCICAL_SIZE_WIDTH + " " + "double default 0," 
                + COLUMN_NAME_LOCICAL_SIZE_HEIGHT + " " + "double default 0," 
                + COLUMN_NAME_CENTER_X + " " + "double default 0," 
                + COLUMN_NAME_CENTER_Y + " " + "double default 0,"
                + COLUMN_NAME_CENTER_Z + " " + "double default 0," 
                + COLUMN_NAME_COLOR + " " + "integer default 0,"                 
                + COLUMN_NAME_ALPHA + " " + "double default 0," 
                + COLUMN_NAME_ROUND + " " + "integer default 0,"
                + COLUMN_NAME_DRAW_MAGNI + " " + "double default 0," 
                + COLUMN_NAME_OBJECT_ATTRIBUTE + " " + "string default null" + ");");
    }

    /**
     * Database initial value setting
     */
    private void initializeData() {
        PairArray<String, Object> pa = new PairArray<String, Object>();
        pa.add(COLUMN_NAME_VERSION, 1);
        pa.add(COLUMN_NAME_MAJOR_REVISION, 0);
        pa.add(COLUMN_NAME_MINOR_REVISION, 0);

        // Seeds the single information row with version 1 and revisions 0 and 0.
        _dbHelper.insert(TABLE_NAME_INFORMATION, pa);
    }

    /**
     * Hold the color of set
     * @param colorset - the color of set 
     */
    public boolean writeColorSetData(ArrayList<Integer> colorset) {
        boolean ret = true;
        // Old rows are deleted first, so the table ends up holding only the given list; an empty
        // list leaves it empty.
        _dbHelper.delete(TABLE_NAME_COLOR_SET, null);
        
        int count = colorset.size();
        
        PairArray<String, Object> insertData = new PairArray<String, Object>();
        // The same PairArray is reused, so removeAll after each insert keeps each row to one color
        // column; on a failed insert the loop stops and earlier rows remain.
        for (int i = 0; i < count; i++) {
            insertData.add(COLUMN_NAME_COLOR, colorset.get(i));
            if (_dbHelper.insert(TABLE_NAME_COLOR_SET, insertData) == false) {
                ret = false;
                break;
            }
            insertData.removeAll();
        }
        return ret;
    }
    
    /**
     * Save application data
     * @param drawmode - draw mode 
     * @param attributes - Application property
     */
    public boolean writeApplicationData(int drawmode, String attributes) {
        boolean ret = true;
        
        // Delete then insert keeps this table at one row at most.
        _dbHelper.delete(TABLE_NAME_APP_DATA, null);
        
        PairArray<String, Object> insertData = new PairArray<String, Object>();
        insertData.add(COLUMN_NAME_DRAW_MODE, drawmode);
        insertData.add(COLUMN_NAME_ATTTRIBUTE, attributes);
        if (_dbHelper.insert(TABLE_NAME_APP_DATA, insertData) == false) {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Hold a object information
     * @param params - ObjectParameters.PairArray
     */
    public boolean writeObjectParameters(PairArray<Integer, ObjectParameter> params) {
        boolean ret = true;
        
        _dbHelper.delete(TABLE_NAME_OBJECTS, null);
        
        int count = params.size();
        for (int i = 0; i < count; i++) {
            Pair<Integer, ObjectParameter> pair = params.get(i);
            // Each value is cast to AmbientParameter; any other ObjectParameter type throws
            // ClassCastException after the old rows are already deleted.
            AmbientParameter ap = (AmbientParameter) pair._object;
            PairArray<String, Object> insertData = new PairArray<String, Object>();
            insertData.add(COLUMN_NAME_BITMAPID, ap._bitmapResId);
            insertData.add(COLUMN_NAME_PHYCICAL_SIZE_WIDTH, ap._pycicalSize.x);
            insertData.add(COLUMN_NAME_PHYCICAL_SIZE_HEIGHT, ap._pycicalSize.y);
            insertData.add(COLUMN_NAME_LOCICAL_SIZE_WIDTH, ap._locicalSize.x);
            insertData.add(COLUMN_NAME_LOCICAL_SIZE_HEIGHT, ap._locicalSize.y);
            insertData.add(COLUMN_NAME_CENTER_X, ap._cx);
            insertData.add(COLUMN_NAME_CENTER_Y, ap._cy);
            insertData.add(COLUMN_NAME_CENTER_Z, ap._cz);
            insertData.add(COLUMN_NAME_ALPHA, ap._alpha);
            insertData.add(COLUMN_NAME_ROUND, ap._rounds);
            insertData.add(COLUMN_NAME_DRAW_MAGNI, ap._drawMagni);

            
            // The color is stored as a signed 32-bit integer, e.g. opaque black 0xFF000000 is
            // stored as -16777216.
            insertData.add(COLUMN_NAME_COLOR, (0xFFFFFFFF & ap._color));
            String atribseri = ap._attribute.serialize();
            // A null serialization leaves the column out, so the column default null applies.
            if (atribseri != null) {
                insertData.add(COLUMN_NAME_ATTTRIBUTE, atribseri);
            }

            if (_dbHelper.insert(TABLE_NAME_OBJECTS, insertData) == false) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Get a set color
     * @param colorset - A deposite for color  
     * @return Was it able to read?
     */
    public boolean readColorSetData(ArrayList<Integer> colorset) {
        String[] COLUMNS = {
                COLUMN_NAME_COLOR
        };

        // default to return value of false
        boolean ret = false;

        if (colorset == null) {
            // client didn't provide and array to receive data, return.
            return ret;
        }

        // read color set data from DB
        Cursor cursor = _dbHelper.read(TABLE_NAME_COLOR_SET, COLUMNS, null);

        // A null cursor or an empty table returns false and leaves the list untouched; rows are
        // appended to whatever the list already holds.
        if (cursor != null && (cursor.getCount()) > 0) {
            try {
                // The cursor is closed in finally even if reading a column throws.
                cursor.moveToFirst();
                do {
                    colorset.add(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COLOR)));
                } while (cursor.moveToNext());

                ret = true;
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return ret;
    }
    
    /**
     * Get a application properties
     * @param attribute - A deposite for aplication properties
     * @return Was it able to read?
     */
    public boolean readApplicationAttribute(PairArray<Integer, Object> attribute) {
        String[] COLUMNS = {
                COLUMN_NAME_DRAW_MODE, COLUMN_NAME_ATTTRIBUTE
        };

        // default to return value of false
        boolean ret = false;

        if (attribute == null) {
            // client didn't provide and array to receive data, return.
            return ret;
        }

        // read application data from DB
        Cursor cursor = _dbHelper.read(TABLE_NAME_APP_DATA, COLUMNS, null);

        if (cursor != null && (cursor.getCount()) > 0) {
            try {
                cursor.moveToFirst();
                // Only the first row is read; the draw mode is stored under key 805306369 before
                // the attribute string is parsed.
                attribute.add(805306369, 
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_DRAW_MODE)));
                
                // The result is whatever perseSet returns, so it can be false even though the draw
                // mode was already added.
                ret = attribute.perseSet(cursor.getString(
                        cursor.getColumnIndex(COLUMN_NAME_ATTTRIBUTE)));

            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return ret;
    }
    
    /**
     * Get a object information
     * @param objectparametes - A deposite for an object parameter
     * @return Was it able to read?
     */
    public boolean readObjectsData(PairArray<Integer, ObjectParameter> objectparametes) {
        String[] COLUMNS = {
                COLUMN_NAME_BITMAPID, 
                COLUMN_NAME_PHYCICAL_SIZE_WIDTH, 
                COLUMN_NAME_PHYCICAL_SIZE_HEIGHT, 
                COLUMN_NAME_LOCICAL_SIZE_WIDTH, 
                COLUMN_NAME_LOCICAL_SIZE_HEIGHT,
                COLUMN_NAME_CENTER_X,
                COLUMN_NAME_CENTER_Y, 
                COLUMN_NAME_CENTER_Z, 
                COLUMN_NAME_ALPHA, 
                COLUMN_NAME_ROUND, 
                COLUMN_NAME_DRAW_MAGNI, 
                COLUMN_NAME_ATTTRIBUTE, 
                COLUMN_NAME_COLOR
        };

        // default to return value of false
        boolean ret = false;

        if (objectparametes == null) {
            // client didn't provide and array to receive data, return.
            return ret;
        }

        // read object data from DB
        Cursor cursor = _dbHelper.read(TABLE_NAME_OBJECTS, COLUMNS, null);

        if (cursor != null && (cursor.getCount()) > 0) {
            try {

                cursor.moveToFirst();
                // Row ids start at 1 and grow only for rows that load, so a skipped row leaves no
                // gap.
                int rowid = 1;
                do {
                    AmbientParameter ap = null;
                    try {
                        int bitmapid = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_BITMAPID));
                        // If this constructor throws, ap stays null and there is nothing to
                        // destroy.
                        ap = new AmbientParameter(_context.getResources(), bitmapid, true);
                        // Sizes are read back as float, so stored double values lose precision;
                        // centers and alpha are read as double.
                        ap._pycicalSize.x = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_PHYCICAL_SIZE_WIDTH));
                        ap._pycicalSize.y = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_PHYCICAL_SIZE_HEIGHT));
                        ap._locicalSize.x = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_LOCICAL_SIZE_WIDTH));
                        ap._locicalSize.y = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_LOCICAL_SIZE_HEIGHT));
                        ap._cx = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_CENTER_X));
                        ap._cy = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_CENTER_Y));
                        ap._cz = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_CENTER_Z));
                        ap._alpha = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_ALPHA));
                        ap._rounds = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ROUND));
                        ap._drawMagni = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_DRAW_MAGNI));
                        ap.changeColor((0xFFFFFFFF & cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COLOR))));
                        String attrib = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ATTTRIBUTE));
                        ap._attribute.perseSet(attrib);                      
                        objectparametes.add(rowid, ap);
                        rowid++;
                    } catch (Exception ex) {
                        if (ap != null) {
                            ap.destroy();
                        }
                    }
                } while (cursor.moveToNext());
                
                // True when the output holds any entries, including entries it held before this
                // call.
                ret = objectparametes.size() == 0 ? false : true;
                
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return ret;
    }
}
