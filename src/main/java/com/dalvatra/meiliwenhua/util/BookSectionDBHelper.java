/*
 * Stores book chapter records in the SQLite file "section.db", in tables named "book_section_info"
 * plus a suffix the caller gives. Each read method opens the database, maps the seven text columns
 * of every matching row into a ReadSectionInfo, then closes the cursor and database in finally.
 * Update methods change the rows matched by their zhangjie value and return the row count. Errors
 * are printed rather than thrown, so callers get an empty or partial list, or a count of 0.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;

import java.util.ArrayList;

public class BookSectionDBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "section.db";
	public static final int VERSION = 1;

	private static BookSectionDBHelper mInstance = null;

	/**
	 * Returns one shared helper, built on the first call with that call's context; contexts passed
	 * on later calls are ignored.
	 */
	public static BookSectionDBHelper getInstance(Context context) {

		if (mInstance == null)
			mInstance = new BookSectionDBHelper(context);

		return mInstance;
	}
	
	public String dbName;

	public BookSectionDBHelper(Context context) {
		this(context, DB_NAME, null, VERSION);
		init();
		
	}

	public BookSectionDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the unsuffixed book_section_info table is dropped; suffixed tables survive an
		// upgrade, and nothing is recreated here.
		if (newVersion > oldVersion) {
			String sql = "drop table if exists book_section_info;";
			db.execSQL(sql);
		}
	}

	/**
	 * Opening and closing once right after construction makes SQLiteOpenHelper run onCreate or
	 * onUpgrade now rather than at the first query.
	 */
	private void init() {
		//打开并关闭一次数据库
		SQLiteDatabase db = getReadableDatabase();
		db.close();
	}

	public ArrayList<ReadSectionInfo> findSectionInfos(String zhangjiecode,String tableName) {
		ArrayList<ReadSectionInfo> data = new ArrayList<ReadSectionInfo>();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getReadableDatabase();

			// The suffix is joined straight onto the table name, e.g. tableName "12" reads
			// book_section_info12, and rows are filtered by an exact zhangjie match through a
			// bound argument.
			c = db.query("book_section_info" + tableName, null, "zhangjie = ?", new String[] { zhangjiecode }, null, null,
					null);
			// getColumnIndexOrThrow throws if a column is missing; the catch then keeps the rows
			// already added and returns them.
			while (c.moveToNext()) {
				String article_id = c.getString(c.getColumnIndexOrThrow("article_id"));
				String cat_id = c.getString(c.getColumnIndexOrThrow("cat_id"));
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				String content = c.getString(c.getColumnIndexOrThrow("content"));
				String zhangjie = c.getString(c.getColumnIndexOrThrow("zhangjie"));
				String fee = c.getString(c.getColumnIndexOrThrow("fee"));
				String need_score = c.getString(c.getColumnIndexOrThrow("need_score"));
				
				ReadSectionInfo entity = new ReadSectionInfo(article_id, cat_id, title,
						content,zhangjie, fee,need_score);
				data.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return data;
	}
	/**
	 * Same row mapping as findSectionInfos but with no WHERE clause, so every row of the suffixed
	 * table comes back in whatever order SQLite yields.
	 */
	public ArrayList<ReadSectionInfo> findAllSectionInfos(String tableName) {
		ArrayList<ReadSectionInfo> data = new ArrayList<ReadSectionInfo>();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getReadableDatabase();

			c = db.query("book_section_info" + tableName, null, null, null, null, null,
					null);
			while (c.moveToNext()) {
				String article_id = c.getString(c.getColumnIndexOrThrow("article_id"));
				String cat_id = c.getString(c.getColumnIndexOrThrow("cat_id"));
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				String content = c.getString(c.getColumnIndexOrThrow("content"));
				String zhangjie = c.getString(c.getColumnIndexOrThrow("zhangjie"));
				String fee = c.getString(c.getColumnIndexOrThrow("fee"));
				String need_score = c.getString(c.getColumnIndexOrThrow("need_score"));
				
				ReadSectionInfo entity = new ReadSectionInfo(article_id, cat_id, title,
						content,zhangjie, fee,need_score);
				data.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return data;
		
		
	}
	public int UpdateSectionInfo(ReadSectionInfo sectionInfo,String tableName) {
		//update条目,更新条目
		int c = 0;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("article_id", sectionInfo.getArticle_id());
			contentValues.put("cat_id", sectionInfo.getCat_id());
			contentValues.put("title", sectionInfo.getTitle());
			contentValues.put("content", sectionInfo.getContent());
			contentValues.put("zhangjie", sectionInfo.getZhangjie());
			contentValues.put("fee", sectionInfo.getFee());
			// need_score is always written as "false", whatever the passed object holds.
			contentValues.put("need_score", "false");
			// Every row whose zhangjie equals the object's zhangjie gets all seven columns
			// overwritten; the result is the affected-row count, which is 0 if none match or an
			// exception occurred.
			c = db.update("book_section_info" + tableName, contentValues, "zhangjie = ?", new String[] { sectionInfo.getZhangjie() });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return c;
	}

	/**
	 * Writes fee "0" and need_score "false" to the rows whose zhangjie matches, leaving other
	 * columns alone; only getZhangjie is read from the object, and 0 is returned on error.
	 */
	public int UpdateSectionInfoToZhangjie(ReadSectionInfo sectionInfo,String tableName) {
		//这里我们设置需要购买为0元,就可以跳过购买
		int c = 0;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("fee", "0");
			contentValues.put("need_score", "false");
			c = db.update("book_section_info" + tableName, contentValues, "zhangjie = ?", new String[] { sectionInfo.getZhangjie() });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return c;
	}

	public ArrayList<ReadSectionInfo> findAllSectionInfosById() {
		ArrayList<ReadSectionInfo> data = new ArrayList<ReadSectionInfo>();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getReadableDatabase();

			// Reads the unsuffixed book_section_info table whole, with no filter or ordering,
			// using the same row mapping as the other readers.
			c = db.query("book_section_info" , null, null, null, null, null,
					null);
			while (c.moveToNext()) {
				String article_id = c.getString(c.getColumnIndexOrThrow("article_id"));
				String cat_id = c.getString(c.getColumnIndexOrThrow("cat_id"));
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				String content = c.getString(c.getColumnIndexOrThrow("content"));
				String zhangjie = c.getString(c.getColumnIndexOrThrow("zhangjie"));
				String fee = c.getString(c.getColumnIndexOrThrow("fee"));
				String need_score = c.getString(c.getColumnIndexOrThrow("need_score"));
				
				ReadSectionInfo entity = new ReadSectionInfo(article_id, cat_id, title,
						content,zhangjie, fee,need_score);
				data.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return data;
	}
}
