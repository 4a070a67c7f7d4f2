// Old local bookmark store of the reader: rows of id, book name and bookmark position.
package com.dalvatra.meiliwenhua.textreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "bookmark.db";
	private static final String TABLE = "bookmark";

	public DbHelper(Context context) {
		// Schema version 1. Raising it runs onUpgrade.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + " (id integer primary key autoincrement, bookname text, bookmark text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, so every stored bookmark is lost.
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}

	public Cursor select() {
		// Returns all rows ordered by id. The caller owns the cursor and closes it.
		return getReadableDatabase().query(TABLE, new String[] { "id", "bookname", "bookmark" }, null, null, null, null, "id");
	}
}
