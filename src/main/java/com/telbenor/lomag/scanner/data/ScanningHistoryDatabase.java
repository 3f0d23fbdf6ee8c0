/*
 * Keeps a local SQLite record of scanning sessions ("files"), the codes scanned into each, a table
 * of field definitions (current_type) and a link table that holds each code's value for each
 * field. A session is stored by writing its header and then its codes; reading rebuilds FileItem
 * objects and the ScanItem subclass that fits each code row. Codes with custom fields are written
 * through insertCode(long, ArrayList) and editCode, which add or rewrite link rows inside a
 * transaction, and readDataTypesForDocument groups those rows back per code. When the database is
 * first created and MainActivity.full_version is true, all four tables are copied from a content
 * provider with their row ids kept, so the cross-table ids still match. Many public methods close
 * the helper's shared database before returning, so a handle obtained earlier must not be reused
 * across such a call.
 */
package com.telbenor.lomag.scanner.data;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.telbenor.lomag.scanner.MainActivity;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Schema version 2 adds the current_type and codes_data_types tables; onCreate builds all four
 * tables and onUpgrade adds the two newer ones.
 */
public class ScanningHistoryDatabase extends SQLiteOpenHelper {

		
		private boolean firstRun = true;
		/**
		 * Needed only to reach the ContentResolver when data is copied from the provider during
		 * onCreate.
		 */
		private Context context;

	    /**
	     * Raising this sends existing installs through onUpgrade, which only handles the move from
	     * 1 to 2.
	     */
	    private static final int DATABASE_VERSION = 2;
	    /**
	     * Name of the database file on the device; changing it would open a new, empty database.
	     */
	    private static final String DATABASE_NAME = "Scanning history";
	    
	    /**
	     * Creation date is stored as epoch milliseconds taken from Date.getTime() and read back
	     * with new Date(long).
	     */
	    public static final String FILES_TABLE_NAME = "files";
	    private static final String FILE_ID = "file_id";
	    private static final String FILE_NAME = "file_name";
	    private static final String FILE_CREATION_DATE = "file_date";
	    
	    /**
	     * Count, price, currency and serial are optional; which of them are NULL decides the
	     * ScanItem subclass built in getCodeFromCursor. For codes with custom fields, the count
	     * column holds a running position instead.
	     */
	    public static final String CODES_TABLE_NAME = "codes";
	    private static final String CODE_ID = "code_id";
	    private static final String CODE_VALUE = "code_value";
	    private static final String CODE_COUNT = "code_count";
	    private static final String CODE_PRICE = "code_price";
	    private static final String CODE_CURRENCY = "code_currency";
	    private static final String CODE_SERIAL = "code_serial";
	    private static final String CODE_FILE_ID = "code_file_id";
	    
	    /**
	     * Field definitions. The type integer from DataType.getFieldType is stored in DATA_UNIT,
	     * and the displayed flag is 1 or 0. deleteDataType clears the flag instead of removing the
	     * row.
	     */
	    public static final String CURRENT_TYPE_TABLE_NAME = "current_type";
	    private static final String CURRENT_TYPE_ID = "current_type_id";
	    private static final String CURRENT_TYPE_POSITION = "current_type_position";
	    private static final String CURRENT_TYPE_DATA_ID = "current_type_data_id";
	    private static final String CURRENT_TYPE_IS_DISPLAYED = "current_type_is_displayed";
	    
	    /**
	     * These three columns belong to the current_type table.
	     */
	    private static final String DATA_NAME = "data_name";
	    private static final String DATA_UNIT = "data_unit";
	    private static final String DATA_VALUE = "data_value";
	    
	    /**
	     * One row for each pair of a code and a field, pointing at a codes row and a current_type
	     * row and holding the field value as text.
	     */
	    public static final String CODES_DATA_TYPES_TABLE_NAME = "codes_data_types";
	    private static final String CODES_DATA_TYPE_ID = "codes_data_type_id";
	    private static final String CODES_DATA_TYPE_CODE_ID = "codes_data_type_code_id";
	    private static final String CODES_DATA_TYPE_DATA_TYPE_ID = "codes_data_type_data_type_id";
	    private static final String CODES_DATA_TYPE_VALUE = "codes_data_type_value";
	    
	    private static final String UPDATE_DISPLAY_QUARY = "UPDATE " + CURRENT_TYPE_TABLE_NAME + " SET " + CURRENT_TYPE_IS_DISPLAYED  + " =1 WHERE ? IN (SELECT " + FILE_ID + " FROM " + FILES_TABLE_NAME + " INNER JOIN " + CODES_TABLE_NAME + " ON " + FILE_ID + " = " + CODE_FILE_ID + " INNER JOIN " + CODES_DATA_TYPES_TABLE_NAME + " ON " + CODE_ID + "=" + CODES_DATA_TYPE_CODE_ID + " WHERE " + CODES_DATA_TYPE_DATA_TYPE_ID + "=" + CURRENT_TYPE_ID + ")";         
	    
	    public static final String FREE_VER_PROVIDER_CONT_PATH = "content://com.telbenor.lomag.scanner.provider";
	    
	    /**
	     * Lists the field types used by one code of the given document, picked by the LIMIT 1
	     * subquery, in field-position order. Both placeholders take the same document id.
	     */
	    private static final String CUSTOM_DATA_TYPES_QUERY = "SELECT " + DATA_UNIT + " FROM " + CURRENT_TYPE_TABLE_NAME + 
	    		" INNER JOIN " + CODES_DATA_TYPES_TABLE_NAME + " ON " + CURRENT_TYPE_ID + " = " + CODES_DATA_TYPE_DATA_TYPE_ID + 
	    		" INNER JOIN " + CODES_TABLE_NAME + " ON " + CODES_DATA_TYPE_CODE_ID + " = " + CODE_ID + 
	    		" WHERE " + CODE_FILE_ID + " = ? AND " + CODE_ID + " IN (SELECT " + CODE_ID + " FROM " + CODES_TABLE_NAME + 
	    		" WHERE " + CODE_FILE_ID + " =? LIMIT 1)" +
	    		" ORDER BY " + CURRENT_TYPE_POSITION;
	    
	    /**
	     * Returns one row per field value of each code in a document. readDataTypesForDocument
	     * reads the nine columns by index, so their order here must not change. The INNER JOIN on
	     * current_type drops any code that has no link rows.
	     */
	    private static final String CUSTOM_DATA_RAW_QUERY = "SELECT " + CODES_DATA_TYPE_ID + "," + DATA_NAME + 
	    		"," + CODES_DATA_TYPE_VALUE + "," + CURRENT_TYPE_POSITION + "," + CURRENT_TYPE_IS_DISPLAYED + 
	    		"," + DATA_UNIT + "," + CODE_COUNT + "," + CODE_ID + ", " + CODES_DATA_TYPE_DATA_TYPE_ID +  
	    		" FROM (" + CODES_TABLE_NAME + " LEFT JOIN " + CODES_DATA_TYPES_TABLE_NAME + " ON " + CODE_ID  + 
	    		" = " + CODES_DATA_TYPE_CODE_ID + ") INNER JOIN " +  CURRENT_TYPE_TABLE_NAME + " ON " + CODES_DATA_TYPE_DATA_TYPE_ID + 
	    		" = " + CURRENT_TYPE_ID + " WHERE " + CODE_FILE_ID + " = ?" + 
	    		" ORDER BY " + CURRENT_TYPE_POSITION + "," + DATA_NAME;
	    
	    private static final String CUSTOM_DATA_TYPES_QUERY2 = "SELECT " + DATA_UNIT + " FROM " + CODES_TABLE_NAME + 
	    		" INNER JOIN " + CODES_DATA_TYPES_TABLE_NAME + " ON " + CODE_ID + " = " + CODES_DATA_TYPE_CODE_ID + 
	    		" INNER JOIN " + CURRENT_TYPE_TABLE_NAME + " ON " + CODES_DATA_TYPE_DATA_TYPE_ID + " = " +  
	    		CURRENT_TYPE_ID + " WHERE " + CODE_FILE_ID + " = ? ORDER BY " + CURRENT_TYPE_POSITION;
	    
	    private static final String CURRENT_TYPE_TABLE_NAME_CREATE =
	    		"CREATE TABLE " + CURRENT_TYPE_TABLE_NAME + " (" +
	    		CURRENT_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		CURRENT_TYPE_POSITION + " INTEGER, " + DATA_NAME+ " TEXT, " + DATA_UNIT + 
	    		" INTEGER, "+ DATA_VALUE + " TEXT, " +  CURRENT_TYPE_IS_DISPLAYED + " INTEGER" +
	    		");";
	    
	    /**
	     * Link rows reference both codes and current_type. SQLite checks these foreign keys only
	     * when foreign-key enforcement is switched on, so deleteCode removes the link rows itself.
	     */
	    private static final String CODES_DATA_TYPE_TABLE_NAME_CREATE =
	    		"CREATE TABLE " + CODES_DATA_TYPES_TABLE_NAME + " (" +
	    		CODES_DATA_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		CODES_DATA_TYPE_CODE_ID + " INTEGER, " +
	    		CODES_DATA_TYPE_DATA_TYPE_ID + " INTEGER, " +
	    		CODES_DATA_TYPE_VALUE + " TEXT, " +
	    		"FOREIGN KEY(" + CODES_DATA_TYPE_CODE_ID + ") REFERENCES " + CODES_TABLE_NAME + " (" + CODE_ID + ")," +
	    		" FOREIGN KEY(" + CODES_DATA_TYPE_DATA_TYPE_ID + ") REFERENCES " + CURRENT_TYPE_TABLE_NAME + " (" +
	    		CURRENT_TYPE_ID + ")" +
	    		");";
	    
	    /**
	     * Reads the count of one code, but only if that code belongs to the given file.
	     */
	    private static final String SCAN_ITEM_CODE_COUNT_QUERY = "SELECT " + CODE_COUNT + " FROM " + CODES_TABLE_NAME + " WHERE " + CODE_FILE_ID + "=? AND "+ CODE_ID + "=?;";
	    /**
	     * Takes the highest count among the file's codes; for custom-field codes this is the
	     * highest position, e.g. positions 0, 1 and 2 give 2. A file with no codes still yields
	     * one row, holding NULL.
	     */
	    private static final String SCAN_ITEM_COUNT_QUERY = "SELECT MAX(" + CODE_COUNT + ") FROM " + CODES_TABLE_NAME + " WHERE " + CODE_FILE_ID + "=?;";
	    
	    
	    private static final String FILES_TABLE_NAME_CREATE =
	            "CREATE TABLE " + FILES_TABLE_NAME + " (" +
	            FILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	            FILE_NAME+ " TEXT, " + FILE_CREATION_DATE + " INTEGER" + ");";

	    private static final String CODES_TABLE_NAME_CREATE =
	            "CREATE TABLE " + CODES_TABLE_NAME + " (" +
	            CODE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	            CODE_VALUE + " TEXT, " + CODE_COUNT+ " REAL, " +
	            CODE_PRICE+ " REAL, " + CODE_CURRENCY + " TEXT, " + CODE_SERIAL + " TEXT, " +
	            CODE_FILE_ID + " INTEGER, " + "FOREIGN KEY (" + CODE_FILE_ID + ") REFERENCES " +
	            FILES_TABLE_NAME + " (" + FILE_ID + ")" + ");";
	    
	    
	    /**
	     * Column indexes for code rows. They match the projection arrays in readFileItems,
	     * readFileCodeData and getCodesFromContentProvider, and must change together with them.
	     */
	    private static enum CodeFields {
	    	ID(0), BARCODE(1), COUNT(2), PRICE(3), CURRENCY(4), SERIAL(5), FILE_ID(6);
    		protected int value;
    		private CodeFields(int x) {
    			value = x;
    		}
	    }
	    
	    /**
	     * Column indexes for file rows in the order id, name, date, as used by every files
	     * projection in this class.
	     */
	    private static enum FileFields {
	    	ID(0), NAME(1), DATE(2);
    		protected int value;
    		private FileFields(int x) {
    			value = x;
    		}
	    }

	    /**
	     * SQLiteOpenHelper opens nothing here. The file is created or upgraded on the first
	     * getReadableDatabase or getWritableDatabase call.
	     */
	    public ScanningHistoryDatabase(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        this.context = context;
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {

	        // The tables are created in this order so that each table exists before any table
	        // whose foreign key refers to it.
	        db.execSQL(FILES_TABLE_NAME_CREATE);
	        db.execSQL(CODES_TABLE_NAME_CREATE);
	        db.execSQL(CURRENT_TYPE_TABLE_NAME_CREATE);
	        db.execSQL(CODES_DATA_TYPE_TABLE_NAME_CREATE);
	        
	        // The copy works on the db passed in. Calling getWritableDatabase during onCreate
	        // would fail as a recursive open.
	        if (MainActivity.full_version) {
	        	downloadDBFromContentProvider(db); //obtains historic data from free version 
	        }
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// Any other pair of versions does nothing; a move from 2 to 3, for example, would
	    	// leave the schema as it is.
	    	if ((oldVersion == 1) && (newVersion == 2)) {
	    		db.execSQL(CURRENT_TYPE_TABLE_NAME_CREATE);
	    		db.execSQL(CODES_DATA_TYPE_TABLE_NAME_CREATE);
	    	}
	    }

	    /*Inserts a file to the database*/
	    public long insertFile(FileItem file) {
	    	// The header is inserted first because each code needs the new file id. db.insert
	    	// returns -1 on failure, and then no codes are written.
	    	SQLiteDatabase db = getWritableDatabase();
	    	long id = insertFileHeader(file, db);
	    	if (id == -1) return id;
	    	for (ScanItem scan: file.getScanItems()) {
	    		// insertCode calls getWritableDatabase again, which gives back the helper's
	    		// already open database. The returned row id is written into each item the caller
	    		// holds.
	    		scan.setId(insertCode(scan, id)); //caution: this requires ScanItem to be a pointer, not a copy
	    	}
	    	return id;
	    }
	    
	    /*Writes current format definition to the database*/
	    public long insertCurrentDataType(DataType dataType) {
	    	// If the stored row with this id has the same name, position and type, its id is
	    	// returned unchanged. Otherwise the old row is hidden and a new row is inserted with a
	    	// new id. For example, renaming field 5 hides row 5 and returns the next free id,
	    	// while link rows keep pointing at 5.
	    	SQLiteDatabase db = getWritableDatabase();
	    	if (dataType.getId() != -1) {
	    		DataType oldDataType = readDataType(db, dataType.getId());
	    		if ((oldDataType != null) && (dataType.getFieldName().equals(oldDataType.getFieldName())) && 
	    				(dataType.getFieldPosition() == oldDataType.getFieldPosition()) &&
	    				(dataType.getFieldType() == oldDataType.getFieldType())) return dataType.getId();
	    		if (oldDataType != null) deleteDataType(db, dataType);
	    	}
	    	ContentValues cv = new ContentValues();
	    	cv.put(CURRENT_TYPE_POSITION, dataType.getFieldPosition());
	    	cv.put(DATA_UNIT, dataType.getFieldType());
	    	cv.put(DATA_NAME, dataType.getFieldName());
	    	cv.put(DATA_VALUE, dataType.getValue());
	    	cv.put(CURRENT_TYPE_IS_DISPLAYED, dataType.isDisplayed() ? 1 : 0);
	    	// insert returns the new current_type id, or -1 if the row could not be written.
	    	long insert = db.insert(CURRENT_TYPE_TABLE_NAME, null, cv);
	    	db.close();
	    	return insert;
	    }
	    
	    public ArrayList<DataType> readDataTypes() {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {CURRENT_TYPE_ID, CURRENT_TYPE_POSITION, DATA_NAME, DATA_UNIT, DATA_VALUE};
	    	String[] args = new String[] {"0"};
	    	// Only rows whose displayed flag is not 0 are returned, ordered by position. Hidden
	    	// definitions from deleteDataType are left out.
	    	Cursor cursor = db.query(CURRENT_TYPE_TABLE_NAME, columns, CURRENT_TYPE_IS_DISPLAYED + " <>?" , args, null, null, CURRENT_TYPE_POSITION);
	    	ArrayList<DataType> types = new ArrayList<DataType>();
	    	if ((cursor != null) && (cursor.moveToFirst())) {
	            do {
	    			types.add(getDataTypeFromCursor(cursor, db));
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    	db.close();	
	    	return types;
	    }
	    
	    public String readCurrentTypesFormat() {
	    	Log.i("LoMagScannerApp", "ScanningHistoryDatabase - readCurrentTypesFormat");
	    	SQLiteDatabase db = getReadableDatabase();
	    	StringBuffer sb = new StringBuffer();
	    	String[] columns = new String[] {DATA_UNIT};
	    	String[] args = new String[] {"0"};
	    	// Appends each visible type integer in position order with no separator; types 1, 3
	    	// and 2 give "132". Multi-digit types run together, so 12 and 3 also give "123".
	    	Cursor cursor = db.query(CURRENT_TYPE_TABLE_NAME, columns, CURRENT_TYPE_IS_DISPLAYED + " <>?" , args, null, null, CURRENT_TYPE_POSITION);
	    	if ((cursor != null) && (cursor.moveToFirst())) {
	            do {
	            	sb.append(cursor.getInt(0));
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    	db.close();	
	    	return sb.toString();
	    }
	    
	    /**
	     * Looks up a definition by id whatever its displayed flag. Returns null when no row has
	     * that id.
	     */
	    public DataType readDataType(long id) {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {CURRENT_TYPE_ID, CURRENT_TYPE_POSITION, DATA_NAME, DATA_UNIT, DATA_VALUE};
	    	String[] args = new String[] {"" + id};
	    	Cursor cursor = db.query(CURRENT_TYPE_TABLE_NAME, columns, CURRENT_TYPE_ID + " =?" , args, null, null, null);
	    	DataType type = null;
	    	if ((cursor != null) && (cursor.moveToFirst())) {
    			type = getDataTypeFromCursor(cursor, db);
	        }
	    	cursor.close();
	    	db.close();	
	    	return type;
	    }
	    
	    /**
	     * Uses the caller's open database and leaves it open, so insertCurrentDataType can go on
	     * to write with the same handle.
	     */
	    private DataType readDataType(SQLiteDatabase db, long id) {
	    	String[] columns = new String[] {CURRENT_TYPE_ID, CURRENT_TYPE_POSITION, DATA_NAME, DATA_UNIT, DATA_VALUE};
	    	String[] args = new String[] {"" + id};
	    	Cursor cursor = db.query(CURRENT_TYPE_TABLE_NAME, columns, CURRENT_TYPE_ID + "=?" , args, null, null, null);
	    	DataType dataType = null;
	    	if ((cursor != null) && (cursor.moveToFirst())) {
	            dataType = getDataTypeFromCursor(cursor, db);
	            cursor.close();
	        }
	    	return dataType;
	    }
	    
	    private long insertFileHeader(FileItem file, SQLiteDatabase db) {
	    	ContentValues cv = new ContentValues();
	    	cv.put(FILE_NAME, file.getName());
	    	// getCreationDate must not be null, because its millisecond value is stored directly.
	    	cv.put(FILE_CREATION_DATE, file.getCreationDate().getTime());
	    	return db.insert(FILES_TABLE_NAME, null, cv);
	    }
	    
	    /**
	     * Writes only the columns that the item's subclass carries; a barcode-only item stores
	     * just the value and file id. The columns left NULL are what getCodeFromCursor later uses
	     * to rebuild the same subclass.
	     */
	    public long insertCode(ScanItem scan, long fileId) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	ContentValues cv = new ContentValues();
	    	cv.put(CODE_VALUE, scan.getBarcode());
	    	// ScanItemPrice is tested first, so a price item always stores its count, price and
	    	// currency together.
	    	if (scan instanceof ScanItemPrice) {
		    	cv.put(CODE_COUNT, ((ScanItemPrice)scan).getCount());
		    	cv.put(CODE_PRICE, ((ScanItemPrice)scan).getPrice());
		    	cv.put(CODE_CURRENCY, ((ScanItemPrice)scan).getCurrency());
	    	}
	    	else if (scan instanceof ScanItemCount) {
	    		cv.put(CODE_COUNT, ((ScanItemCount)scan).getCount());
	    	}
	    	else if (scan instanceof ScanItemSerial) {
	    		cv.put(CODE_SERIAL, ((ScanItemSerial)scan).getSerialNumber());
	    	}
	    	cv.put(CODE_FILE_ID, fileId);
	    	return db.insert(CODES_TABLE_NAME, null, cv);
	    }
	    
	    /**
	     * Returns the file's codes in row order, built one per row by getCodeFromCursor. The list
	     * is empty when the file has none.
	     */
	    public ArrayList<ScanItem> readFileItems(long id) {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {CODE_ID, CODE_VALUE, CODE_COUNT, CODE_PRICE, CODE_CURRENCY, CODE_SERIAL, CODE_FILE_ID};
	    	String[] args = new String[] {"" + id};
	    	Cursor cursor = db.query(CODES_TABLE_NAME, columns, CODE_FILE_ID + "=?" , args, null, null, null);
	    	ArrayList<ScanItem> codes = new ArrayList<ScanItem>();
	    	if ((cursor != null) && (cursor.moveToFirst())) {
	            do {
	            	codes.add(getCodeFromCursor(cursor, db));
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    	db.close();	
	    	return codes;
	    }
	    
	    public List<FileItem> readAllFilesNames(){
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {FILE_ID, FILE_NAME, FILE_CREATION_DATE};
	    	ArrayList<FileItem> files = new ArrayList<FileItem>();
	    	// Returns headers only, newest creation date first; the items have no codes attached.
	    	Cursor cursor = db.query(FILES_TABLE_NAME, columns, null , null, null, null, FILE_CREATION_DATE + " DESC");
	    	if (cursor.moveToFirst()) {
	            do {
	            	FileItem file = getFileFromCursor(cursor, db);
	            	files.add(file);
	            } while (cursor.moveToNext());
	        }
		    cursor.close();
	    	db.close();
	    	return files;
	    }
	    
	    /**
	     * Returns the header only, or null when no row has this id. Since the id is the primary
	     * key, the list holds at most one item.
	     */
	    public FileItem readFileInfo(long id) {
	    	FileItem file = null;
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {FILE_ID, FILE_NAME, FILE_CREATION_DATE};
	    	ArrayList<FileItem> files = new ArrayList<FileItem>();
	    	String[] args = new String[] {"" + id};
	    	Cursor cursor = db.query(FILES_TABLE_NAME, columns, FILE_ID + "=?" , args, null, null, null);
	    	if (cursor.moveToFirst()) {
	            do {
	            	FileItem file1 = getFileFromCursor(cursor, db);
	            	files.add(file1);
	            } while (cursor.moveToNext());
	        }
		    cursor.close();
	    	db.close();
	    	if (!files.isEmpty()) file = files.get(0);
	    	return file;
	    }
	    
	    public FileItem readFile(long id) {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {FILE_ID, FILE_NAME, FILE_CREATION_DATE};
	    	ArrayList<FileItem> files = new ArrayList<FileItem>();
	    	String[] args = new String[] {"" + id};
	    	Cursor cursor = db.query(FILES_TABLE_NAME, columns, FILE_ID + "=?" , args, null, null, null);
	    	if (cursor.moveToFirst()) {
	            do {
	            	FileItem file = getFileFromCursor(cursor, db);
	            	files.add(file);
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    	// The header comes from readFileInfo and the codes and field map from
	    	// readFileCodeData. Each of these opens the database again and closes it before
	    	// returning.
	    	FileItem file = readFileInfo(id);
	    	if (file != null)  file = readFileCodeData(file);
	    	db.close();
	    	return file;
	    }
	    
		/**
		 * The maximum count is read as an int, and the result is 0 when the file has no rows. The
		 * database is left open.
		 */
		public int getCodeCountForFile(long file_id) {
	    	SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(SCAN_ITEM_COUNT_QUERY, new String[] {String.valueOf(file_id)});
	    	int count = 0;
		    if (cursor.moveToFirst()) {
		    	count = cursor.getInt(0); 
		    }
	    	cursor.close();
			return count;
		};
		
		public boolean doesCodeExists(String code, boolean isSerial) {
			SQLiteDatabase db = getReadableDatabase();
			return false; //TODO: implement
		}
	    
		/**
		 * Returns 0 when the code id is not in that file.
		 */
		public int getCodeCountForCode(long file_id, long codeId) {
	    	SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(SCAN_ITEM_CODE_COUNT_QUERY, new String[] {String.valueOf(file_id), String.valueOf(codeId)});
	    	int count = 0;
		    if (cursor.moveToFirst()) {
		    	count = cursor.getInt(0); 
		    }
	    	cursor.close();
			return count;		
		}
	
	    /**
	     * The FileItem passed in must already have its id set. The same object is filled with its
	     * codes and the per-code field map, and then returned.
	     */
	    public FileItem readFileCodeData(FileItem emptyFile) {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {CODE_ID, CODE_VALUE, CODE_COUNT, CODE_PRICE, CODE_CURRENCY, CODE_SERIAL, CODE_FILE_ID};
	    	String[] args = new String[] {"" + emptyFile.getId()};
	    	Cursor cursor = db.query(CODES_TABLE_NAME, columns, CODE_FILE_ID + "=?" , args, null, null, null);
	    	List<ScanItem> codes = new ArrayList<ScanItem>();
	    	if ((cursor != null) && (cursor.moveToFirst())) {
	            do {
	            	codes.add(getCodeFromCursor(cursor, db));
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    	// The field map is read through the same open handle before the handle is closed,
	    	// because readDataTypesForDocument does not open one itself.
	    	emptyFile.setMap(readDataTypesForDocument(emptyFile.getId(), db));
	    	db.close();
	    	emptyFile.setScanItems(codes);
	    	return emptyFile;
	    }
	    
	    public boolean deleteFileIfEmpty(long fileId) {
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] columns = new String[] {CODE_ID};
	    	String[] args = new String[] {"" + fileId};
	    	// The limit of "1" is enough, since only whether at least one code exists matters.
	    	Cursor cursor = db.query(CODES_TABLE_NAME, columns, CODE_FILE_ID + "=?" , args, null, null, null, "1");
	    	boolean empty = true;
	    	if (cursor != null) {
	    		if (cursor.moveToFirst()) empty = false;
	    		cursor.close();
	    	}
	    	// Returns true only when the file had no codes and deleteFile then removed its header.
	    	return empty ? deleteFile(fileId) : false;
	    }
	    
	    public boolean deleteFile(long fileId) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	String[] queryArgs = new String[] {""+fileId};
	    	// Code rows are removed before the header. The result counts rows from both tables, so
	    	// any removal gives true.
	    	int deletedNumber = db.delete(CODES_TABLE_NAME, CODE_FILE_ID + "=?", queryArgs);
	    	deletedNumber += db.delete(FILES_TABLE_NAME, FILE_ID + "=?", queryArgs);
	        db.close();
	        return (deletedNumber != 0);
	    }
	    
	    /**
	     * Soft delete: the flag is set to 0, so the row stays and link rows that point at this id
	     * still join. readDataTypes and readCurrentTypesFormat then skip it.
	     */
	    private boolean deleteDataType(SQLiteDatabase db, DataType dataType) {
	    	String[] queryArgs = new String[] {""+ dataType.getId()};
	    	ContentValues cv = new ContentValues();
	    	cv.put(CURRENT_TYPE_IS_DISPLAYED, 0);
	    	int updateNr = db.update(CURRENT_TYPE_TABLE_NAME, cv, CURRENT_TYPE_ID + "=?", queryArgs);
	    	return (updateNr != 0);
	    }
	    
	    public boolean deleteDataType(DataType dataType) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	boolean deleted = deleteDataType(db, dataType);
	        db.close();
	        return deleted;
	    }
	    
	    /**
	     * Expects columns in the order id, position, name, type, value, the projection used by
	     * readDataTypes and both readDataType methods.
	     */
	    private DataType getDataTypeFromCursor(Cursor cursor, SQLiteDatabase db) {
	    	long id = cursor.getLong(0);
	    	int position = cursor.getInt(1);
	    	String name = cursor.getString(2);
	    	int type = cursor.getInt(3);
	    	String value = cursor.getString(4);
	    	DataType dt = new DataType(name, type, position);
	    	dt.setId(id);
	    	dt.setValue(value);
			return dt;
	    }
	    
	    private ScanItem getCodeFromCursor(Cursor cursor, SQLiteDatabase db) {
	    	long id = cursor.getLong(CodeFields.ID.value);
	    	String barcode = cursor.getString(CodeFields.BARCODE.value);
	    	Double count = null;
	    	if (!cursor.isNull(CodeFields.COUNT.value)) count = cursor.getDouble(CodeFields.COUNT.value);
	    	Double price = null;
	    	if (!cursor.isNull(CodeFields.PRICE.value)) price = cursor.getDouble(CodeFields.PRICE.value);
	    	String currency = cursor.getString(CodeFields.CURRENCY.value);
	    	String serial = cursor.getString(CodeFields.SERIAL.value);
	    	long fileId = cursor.getLong(CodeFields.FILE_ID.value);
	    	ScanItem code;
	    	// Checks run in the order serial, price, count; a row with count 3.0 and NULL price
	    	// and serial becomes a ScanItemCount. The price branch unboxes count as well.
	    	if (serial != null) {
	    		code = new ScanItemSerial(id, fileId, barcode, serial);
	    	}
	    	else if (price != null) {
	    		code = new ScanItemPrice(id, fileId, barcode, count.doubleValue(), price.doubleValue(), currency);
	    	}
	    	else if (count != null) {
	    		code = new ScanItemCount(id, fileId, barcode, count.doubleValue());
	    	}
	    	else {
	    		code = new ScanItemBarcodeOnly(id, fileId, barcode);
	    	}
			return code;
	    }
	    
	    private FileItem getFileFromCursor(Cursor cursor, SQLiteDatabase db) {
	    	FileItem file = new FileItem();
	    	long id = cursor.getLong(FileFields.ID.value);
	    	file.setId(id);
	    	String name = cursor.getString(FileFields.NAME.value);
	    	file.setName(name);
	    	Date creationDate = new Date(cursor.getLong(FileFields.DATE.value));
	    	file.setCreationDate(creationDate);
	    	return file;
		}
	    
	    /**
	     * Sets the flag to 1 for each item's getDataTypeId, which is the current_type id carried
	     * by a link row. It uses the caller's handle so it can run inside setTypesForFile's
	     * transaction. A null list changes nothing.
	     */
	    public void updateSetDataTypesVisible(SQLiteDatabase db, ArrayList<DataType> array) {
    		ContentValues cv = new ContentValues();
    		cv.put(CURRENT_TYPE_IS_DISPLAYED, 1);
    		if (array != null) {
    			for (DataType dt : array) {
    				db.update(CURRENT_TYPE_TABLE_NAME, cv, CURRENT_TYPE_ID + "=?", 
    						new String[] {""+ dt.getDataTypeId()});
    			}
    		}
	    }
	    
	    public void setTypesForFile(long fileId, Context context) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	// Hiding every definition and then showing the document's ones happens in one
	    	// transaction, so the two updates are committed together.
	    	db.beginTransaction();
	    	HashMap<Long, ArrayList<DataType>> map = readDataTypesForDocument(fileId, db);
	    	// Only the list under the first key that the HashMap iterator returns is made visible.
	    	// Because the keys have no set order, this is one code's set of fields. The values
	    	// passed to setScanType are left as they stand.
	    	if ((map != null) && (!map.isEmpty())) {
	    		DefaultDataMemory ddm = new DefaultDataMemory(context);
	    		ddm.setScanType(4);
	    		ContentValues cv = new ContentValues();
	    		cv.put(CURRENT_TYPE_IS_DISPLAYED, 0);
	    		db.update(CURRENT_TYPE_TABLE_NAME, cv, null, null);
	    		if (!map.isEmpty()) {
		    		updateSetDataTypesVisible(db, map.get(map.keySet().iterator().next()));
	    		}
             }
	    	else {
	    		DefaultDataMemory ddm = new DefaultDataMemory(context);
	    		ddm.setScanType(0);
	    	}
    		db.setTransactionSuccessful();
    		db.endTransaction();
            db.close();
	    }
	    
	    public String readDataTypesFormatForDocument(long docId) {
	    	Log.i("LoMagScannerApp", "ScanningHistoryDatabase - readDataTypesFormatForDocument:" + docId);
	    	SQLiteDatabase db = getReadableDatabase();
	    	StringBuilder sb = new StringBuilder();
	    	Cursor cursor =
	    			db.rawQuery(CUSTOM_DATA_TYPES_QUERY, new String[] { String.valueOf(docId), String.valueOf(docId) });
			if (cursor.moveToFirst()) {
	            do {
	            	sb.append(cursor.getInt(0));
	            } while (cursor.moveToNext());
	        }
			cursor.close();
	    	db.close();
	    	return sb.toString();
	    }
	    
	    /**
	     * Groups the document's field values into lists keyed by each code's count column.
	     * insertCode(long, ArrayList) fills that column with a running position, so each list
	     * usually holds one code's fields, in position order and then name order. For example, a
	     * code with count 4 and two fields gives key 4 with two entries. Codes that share a count
	     * share a list.
	     */
	    private HashMap<Long, ArrayList<DataType>> readDataTypesForDocument(long docId, SQLiteDatabase db) {
	        HashMap<Long, ArrayList<DataType>> map = new HashMap<Long, ArrayList<DataType>>();
	        Cursor cursor =
	        		db.rawQuery(CUSTOM_DATA_RAW_QUERY, new String[] { String.valueOf(docId) });
	        if (cursor.moveToFirst()) {
	            do {
	            	// Name, value, flag, position and type come from the query columns. The -1
	            	// arguments are replaced by the setters that follow.
	            	DataType dt = new DataType(cursor.getString(1), -1, -1);
	            	dt.setValue(cursor.getString(2));
	            	dt.setDisplayed(cursor.getInt(4) == 1);
	            	dt.setFieldPosition(cursor.getInt(3));
	            	dt.setFieldType(cursor.getInt(5));
	            	long id = cursor.getInt(0);
	            	// The count column is read with getInt, so a stored value is truncated to a
	            	// whole number before it becomes the key.
	            	long pos = cursor.getInt(6);
	            	long codeId = cursor.getLong(7);
	            	long dataTypeId = cursor.getLong(8);
	            	dt.setId(id);
	            	dt.setCodeId(codeId);
	            	dt.setDataTypeId(dataTypeId);
	            	if (map.containsKey(pos)) {
	            		map.get(pos).add(dt);
	            	}
	            	else {
	            		ArrayList<DataType> array = new ArrayList<DataType>();
	            		array.add(dt);
	                	map.put(pos, array);
	            	}
	            } while (cursor.moveToNext());
	        }
	        cursor.close();

	        return map;
	    }
	    
	    public int deleteCode(long codeId) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	String[] queryArgs = new String[] {""+codeId};
	    	int deletedNumber = db.delete(CODES_TABLE_NAME, CODE_ID + "=?", queryArgs);
	    	// The result adds the rows removed from both tables; one code with three field values
	    	// gives 4.
	    	deletedNumber += db.delete(CODES_DATA_TYPES_TABLE_NAME, CODES_DATA_TYPE_CODE_ID + "=?", queryArgs);
	        db.close();
			return deletedNumber;
	    }
	    
	    /**
	     * Returns -1 for a null or empty list. Otherwise each link row, found by its own getId, is
	     * rewritten to point at the first item's code id, with that item's data type id and value.
	     * That code id is returned.
	     */
	    public long editCode(long fileId, ArrayList<DataType> dataTypes) {
	    	if ((dataTypes == null) || (dataTypes.isEmpty())) {
	    		return -1;
	    	}
	    	SQLiteDatabase db = getWritableDatabase();
	    	// All the updates run in one transaction and are committed only after the loop
	    	// finishes.
	    	db.beginTransaction();
	    	long id = dataTypes.get(0).getCodeId();
	    	for (DataType dataType: dataTypes) {
	    		ContentValues cv = new ContentValues();
	    		cv.put(CODES_DATA_TYPE_CODE_ID, id);
	    		cv.put(CODES_DATA_TYPE_DATA_TYPE_ID, dataType.getDataTypeId());
	    		cv.put(CODES_DATA_TYPE_VALUE, dataType.getValue());
	    		db.update(CODES_DATA_TYPES_TABLE_NAME, cv, CODES_DATA_TYPE_ID + "=" + dataType.getId(), null);
	    	}
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	        db.close();
	        return id;
	    }
	    
	    /**
	     * Adds one code row and one link row per item, and returns the new code id. A null list
	     * returns -1; an empty list still creates a code row with no fields.
	     */
	    public long insertCode(long fileId, ArrayList<DataType> dataTypes) {
	    	if (dataTypes == null) {
	    		return -1;
	    	}
	    	SQLiteDatabase db = getWritableDatabase();
	    	db.beginTransaction();
           	ContentValues cv = new ContentValues();
    		cv.put(CODE_FILE_ID, fileId);
    		// The shared static counter is stored as the code's count and then incremented, so
    		// consecutive calls store n, n+1 and so on. readDataTypesForDocument groups by this
    		// value.
    		cv.put(CODE_COUNT, CustomTypeDialogFragment.position);
    		CustomTypeDialogFragment.position++;
	    	long id = db.insert(CODES_TABLE_NAME, null, cv);
	        for (DataType dataType: dataTypes) {
	        	ContentValues cv2 = new ContentValues();
	    		cv2.put(CODES_DATA_TYPE_CODE_ID, id);
	    		// Here getId must be the current_type row id, as readDataTypes sets it. editCode
	    		// instead uses getId as the link row id.
	    		cv2.put(CODES_DATA_TYPE_DATA_TYPE_ID, dataType.getId());
	    		cv2.put(CODES_DATA_TYPE_VALUE, dataType.getValue());
	    		db.insert(CODES_DATA_TYPES_TABLE_NAME, null, cv2);
	        }
    		db.setTransactionSuccessful();
    		db.endTransaction();
            db.close();
            return id;
	   }

	    //Contrary to all naming convention methods below are used to copy data from free to full version.
	    private void insertFilesFromCursor(Cursor c, SQLiteDatabase db) {
	    	// File rows are copied with their original ids so that the copied codes still point at
	    	// the right files. The columns are read in FileFields order, which
	    	// getFilesFromContentProvider requests.
	    	if ((c == null) || (!c.moveToFirst())) return;
   	        do {
   	        	ContentValues cv = new ContentValues();
   	        	cv.put(FILE_ID, c.getLong(FileFields.ID.value));
   	        	cv.put(FILE_NAME, c.getString(FileFields.NAME.value));
   	        	cv.put(FILE_CREATION_DATE, c.getLong(FileFields.DATE.value));
   	        	db.insert(FILES_TABLE_NAME, null, cv);
   	        } while (c.moveToNext());
	    }
	    
	    private void insertCodeFromCursor(Cursor c, SQLiteDatabase db) {
	    	if ((c == null) || (!c.moveToFirst())) return;
  	        do {
   	        	ContentValues cv = new ContentValues();
   	        	cv.put(CODE_ID, c.getLong(CodeFields.ID.value));
   	        	// NULL columns are skipped so they stay NULL in the copy, and getCodeFromCursor
   	        	// then rebuilds the same subclass as in the source.
   	        	if (!c.isNull(CodeFields.BARCODE.value)) cv.put(CODE_VALUE, c.getString(CodeFields.BARCODE.value));
   	        	if (!c.isNull(CodeFields.COUNT.value)) cv.put(CODE_COUNT, c.getDouble(CodeFields.COUNT.value));
   	        	if (!c.isNull(CodeFields.PRICE.value)) cv.put(CODE_PRICE, c.getDouble(CodeFields.PRICE.value));
   	        	if (!c.isNull(CodeFields.CURRENCY.value)) cv.put(CODE_CURRENCY, c.getString(CodeFields.CURRENCY.value));
   	        	if (!c.isNull(CodeFields.SERIAL.value)) cv.put(CODE_SERIAL, c.getString(CodeFields.SERIAL.value));
   	        	if (!c.isNull(CodeFields.FILE_ID.value)) cv.put(CODE_FILE_ID, c.getLong(CodeFields.FILE_ID.value));
   	        	db.insert(CODES_TABLE_NAME, null, cv);
   	        } while (c.moveToNext());
	    }
	    
	    private void insertCurrentTypeFromCursor(Cursor c, SQLiteDatabase db) {
	    	// Reads six columns in the order of getCurrentTypeFromContentProvider's projection,
	    	// including the displayed flag, and keeps the original ids that link rows refer to.
	    	if ((c == null) || (!c.moveToFirst())) return;
 	        do {
 	        	ContentValues cv = new ContentValues();
	        	cv.put(CURRENT_TYPE_ID, c.getLong(0));
	        	cv.put(CURRENT_TYPE_POSITION, c.getInt(1));
	        	cv.put(DATA_NAME, c.getString(2));
	        	cv.put(DATA_UNIT, c.getInt(3));
	        	cv.put(DATA_VALUE, c.getString(4));
	        	cv.put(CURRENT_TYPE_IS_DISPLAYED, c.getInt(5));
 	        	db.insert(CURRENT_TYPE_TABLE_NAME, null, cv);
 	        } while (c.moveToNext());
	    }
	    
	    private void insertCodesDataTypeFromCursor(Cursor c, SQLiteDatabase db) {
	    	// Link rows keep their own ids along with the code and type ids they point at. Those
	    	// two ids are read as int.
	    	if ((c == null) || (!c.moveToFirst())) return;
    	    do {
	        	ContentValues cv = new ContentValues();
	        	cv.put(CODES_DATA_TYPE_ID, c.getLong(0));
	        	cv.put(CODES_DATA_TYPE_CODE_ID, c.getInt(1));
	        	cv.put(CODES_DATA_TYPE_DATA_TYPE_ID, c.getInt(2));
	        	cv.put(CODES_DATA_TYPE_VALUE, c.getString(3));
	        	db.insert(CODES_DATA_TYPES_TABLE_NAME, null, cv);
	        } while (c.moveToNext());
	    }
	    
	    private  boolean downloadDBFromContentProvider(SQLiteDatabase db) {
			 AlertDialog dialog = null;
			 boolean defaultSettings = true;
			 int i = 0;
			 // Copies files, codes, definitions and then link rows, so referenced rows are written
			 // before the rows that point at them. A null cursor skips that table, and each cursor
			 // is closed after its rows are copied.
			 Cursor cursor = getFilesFromContentProvider();
			 if (cursor != null) { insertFilesFromCursor(cursor, db); cursor.close(); }
			 cursor = getCodesFromContentProvider();
			 if (cursor != null) { insertCodeFromCursor(cursor, db); cursor.close(); }
			 cursor = getCurrentTypeFromContentProvider();
			 if (cursor != null) { insertCurrentTypeFromCursor(cursor,db); cursor.close(); }
			 cursor = getCodesDataFromContentProvider();
			 if (cursor != null) { insertCodesDataTypeFromCursor(cursor, db); cursor.close(); }
			 if (i != 0) {
				dialog.dismiss();
			 }
	         return defaultSettings;
	    }

	    private Cursor getFilesFromContentProvider() {
	    	String[] projection = new String[] {FILE_ID, FILE_NAME, FILE_CREATION_DATE};
	    	// ContentResolver.query can return null, for example when no provider answers the URI;
	    	// the caller checks for that. The projection order must match FileFields.
	    	Cursor cursor = context.getContentResolver().query(
	    			Uri.parse("content://com.telbenor.lomag.scanner.provider/files"), projection, null, null, null);	
	    	return cursor;
	    }
	    
	    private Cursor getCodesFromContentProvider() {
	    	String[] projection = new String[] {CODE_ID, CODE_VALUE, CODE_COUNT, CODE_PRICE, CODE_CURRENCY, CODE_SERIAL, CODE_FILE_ID};
	    	// The projection order must match CodeFields, since insertCodeFromCursor reads by
	    	// those indexes.
	    	Cursor cursor = context.getContentResolver().query(
	    			Uri.parse("content://com.telbenor.lomag.scanner.provider/codes"), projection, null, null, null);
	    	return cursor;
	    }
	    
	    private Cursor getCurrentTypeFromContentProvider() {
	    	String[] projection = new String[] {CURRENT_TYPE_ID, CURRENT_TYPE_POSITION, DATA_NAME, DATA_UNIT, DATA_VALUE, CURRENT_TYPE_IS_DISPLAYED};
	    	// The column order matches the fixed indexes 0 to 5 read in
	    	// insertCurrentTypeFromCursor.
	    	Cursor cursor = context.getContentResolver().query(
	    			Uri.parse("content://com.telbenor.lomag.scanner.provider/current_type"), projection, null, null, null);
	    	return cursor;
	    }
	    
	    private Cursor getCodesDataFromContentProvider() {
	    	String[] projection = new String[] {CODES_DATA_TYPE_ID, CODES_DATA_TYPE_CODE_ID, CODES_DATA_TYPE_DATA_TYPE_ID, CODES_DATA_TYPE_VALUE};
	    	// The column order matches the fixed indexes 0 to 3 read in
	    	// insertCodesDataTypeFromCursor.
	    	Cursor cursor = context.getContentResolver().query(
	    			Uri.parse("content://com.telbenor.lomag.scanner.provider/codes_data_types"), projection, null, null, null);
	    	return cursor;
	    }

}
