/*
 * Opens the SQLite database the caller names and keeps one table in it, named after the file name
 * up to its first dot, so "notes.db" gives table "notes". Any version change drops and recreates
 * that table, which discards its rows. Write-ahead logging is turned off each time the database
 * opens.
 */
package com.brisatec.todayis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteOpenHelper extends SQLiteOpenHelper{
	
	String tableName;
	
	public MySQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		tableName = name.split("\\.")[0];
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("sinwhod", "db onCreate");
		db.execSQL("create table "+tableName + " (_id integer primary key autoincrement, date text, time text, contents text, img_path text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("sinwohd", "db onUpgrade");
		db.execSQL("DROP TABLE IF EXISTS "+tableName);
		onCreate(db);
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.disableWriteAheadLogging();
		
		
	}

}
