/*
 * Wraps an SQLite database holding one table of cities with Chinese and English names, which a
 * private SQLiteOpenHelper subclass creates on first open. Callers must call open() before any
 * query, insert or delete, because db stays null until then. They also call close() afterwards,
 * which likewise needs open() to have set dbHelper. Name lookups go through getCursorBySql with
 * bound parameters and close their cursors before returning.
 */
package com.android.ezpark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EzparkDbAdapter {
	public static final String TAG = "EzparkDbAdapter";
	public static final String DATABASE_NAME = "ezpark.db";
	/**
	 * Raising this value makes the helper run onUpgrade on the next open.
	 */
	public static final int DATABASE_VERSON = 1;
	
	//citys表
	public static final String TABLE_CITYS_NAME = "citys";
	public static final String TABLE_CITYS_SQL = "CREATE TABLE IF NOT EXISTS " +
			TABLE_CITYS_NAME + "(" + 
			"_id INTEGER PRIMARY KEY," +
			"cnname VARCHAR(100)," +
			"enname VARCHAR(100)" +
            ")";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db = null;
	private Context context = null;


	// 继承了SQLiteOpenHelper类，因此需要重写onCreate和onUpgrade方法
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSON);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(EzparkDbAdapter.TABLE_CITYS_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the citys table, so every stored city is lost before onCreate
			// rebuilds it empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITYS_NAME);
			onCreate(db);
		}

	}

	//Constructor
	public EzparkDbAdapter(Context context) {
		this.context = context;

	}

	// dbHelper.getWritableDatabase()完成数据库的建立工作
	public void open() {
		dbHelper = new DatabaseHelper(context);
		// On first call this creates the database file and runs onCreate.
		db = dbHelper.getWritableDatabase();
	}

	//调用SQLiteOpenHelper 数据库的close() 方法
	public void close() {
		dbHelper.close();
	}

	public Cursor getAllCitys() {
		String[] columns = {"_id", "cnname", "enname"};
		return db.query(TABLE_CITYS_NAME, columns,
				null, null, null, null, "_id ASC");
	}
	
	public Cursor getCursorBySql(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
	
	public String getEnnameByCnname(String cnname){
		String sql = "SELECT enname FROM " + TABLE_CITYS_NAME + " WHERE cnname = ? limit 1";
		Cursor c = this.getCursorBySql(sql, new String[] {String.valueOf(cnname)});
		// With no matching row the result is an empty string; limit 1 keeps only the first match.
		String enname = "";
		if(c.moveToFirst()) {
			enname = c.getString(0);
		}
		c.close();
		return enname;
		
	}
	
	public long insertDataToCitys(CityBean city) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cnname", city.getCnname());
		contentValues.put("enname", city.getEnname());
		
		// _id is left out so SQLite assigns it; insert returns the new row id, or -1 on failure.
		return db.insert(TABLE_CITYS_NAME, null, contentValues);
	}
	
	public int deleteAllCitys() {
		return db.delete(TABLE_CITYS_NAME, null, null);
	}

	public boolean isCityExists(CityBean city) {
		boolean isExists = false;
		int count = 0;
		String sql = "SELECT COUNT(*) FROM " + TABLE_CITYS_NAME + " WHERE cnname = ?";
		// String.valueOf turns a null name into the text "null", so the count matches that literal
		// string rather than SQL NULL.
		Cursor c = this.getCursorBySql(sql, new String[] {String.valueOf(city.getCnname())});
		if(c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		// cnname has no unique constraint, so the count can exceed 1.
		if(count > 0) {
			isExists = true;
		}
		
		return isExists;
	}
	
}
