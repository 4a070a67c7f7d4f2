/*
 * Opens the SQLite database "mlwh_db" at schema version 1 and handles only the user_info table,
 * which it builds solely during an upgrade by dropping and recreating it.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "mlwh_db";
	public static final int VERSION = 1;
	
	public AppDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate makes no tables, so user_info appears only when a stored database is older than
		// VERSION, and any rows it held are lost.
		if(newVersion>oldVersion){
			Log.e("update", "update database");
			//当出现新版本的时候,删除表,重新创建一个表
			String sql="drop table if exists user_info;";
			db.execSQL(sql);
			sql="create table user_info(id integer primary key,userId text ,loginName text ,password text ,sex text ,name text ,image text ,level text ,birthday text ,hometown text ,school text ,phone text ,email text ,signature text ,qq text ,pay_points text ,user_money text ,frozen_money text ,rank_points text ,address_id text ,relationship text ,salt text ,bloodtype text ,experience_points text );";
			db.execSQL(sql);
		}
	}
	
}
