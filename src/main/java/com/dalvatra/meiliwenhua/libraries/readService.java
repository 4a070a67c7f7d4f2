// Fetches chapters currentpage..endpage of a book in the background and stores the ones not yet in book_section_info<bookId>.
package com.dalvatra.meiliwenhua.libraries;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cannot be bound. Each start command fetches one range of chapters with its own handler and stops
 * with that start's id once the reply is handled, so a newer start is not ended by an older reply.
 */
public class readService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A start with no book id, or a restart with a null intent, is dropped at once.
		if (intent == null || intent.getStringExtra("bookId") == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String bookId = intent.getStringExtra("bookId");
		int currentpage = intent.getIntExtra("currentpage", 1);
		// Without an endpage only the current chapter is requested; without a currentpage the
		// range starts at 1.
		int endpage = intent.getIntExtra("endpage", currentpage);
		String uid = "";
		FinalDb finalDb = AppApplication.instance.getFinalDb();
		// The first stored user's id goes into the request; with no stored user, uid stays empty.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			uid = finalDb.findAll(UserInfo.class).get(0).getUserId();
		}
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 0 && msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// Only a reply with status "1" and a data object goes on; the chapters are
					// read from its result entry.
					if ("1".equals("" + result.get("status")) && result.get("data") instanceof HashMap) {
						HashMap<String, Object> results = (HashMap<String, Object>) result.get("data");
						Gson gson = new Gson();
						ArrayList<ReadSectionInfo> sections = gson.fromJson(gson.toJson(results.get("result")),
								new TypeToken<ArrayList<ReadSectionInfo>>() {
								}.getType());
						if (sections != null) {
							saveSections(bookId, sections);
						}
					}
				}
				// Reached on every reply, failures included, so each start always ends.
				stopSelf(startId);
			}
		};
		AppApplication.instance.getFinalHttp().getMap(UrlServer.BOOKSECTIONLIST_URL + "book_id=" + bookId + "&front_id="
				+ currentpage + "&uid=" + uid + "&back_id=" + endpage, handler);
		return START_NOT_STICKY;
	}

	private void saveSections(String bookId, ArrayList<ReadSectionInfo> sections) {
		BookSectionDBHelper helper = BookSectionDBHelper.getInstance(this);
		ArrayList<ReadSectionInfo> fresh = new ArrayList<ReadSectionInfo>();
		for (ReadSectionInfo info : sections) {
			// A chapter counts as new only when no row with its zhangjie exists for this book;
			// stored chapters are left as they are, not updated.
			if (helper.findSectionInfos(info.getZhangjie(), bookId).size() == 0) {
				fresh.add(info);
			}
		}
		if (fresh.size() == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			for (ReadSectionInfo info : fresh) {
				ContentValues values = new ContentValues();
				values.put("article_id", info.getArticle_id());
				values.put("cat_id", info.getCat_id());
				values.put("title", info.getTitle());
				// Turns the server's paragraph breaks into a newline followed by two ideographic
				// spaces (U+3000), which indents each paragraph.
				values.put("content", info.getContent().replaceAll("\r\n\r\n\r\n\t", "\n\u3000\u3000"));
				values.put("zhangjie", info.getZhangjie());
				values.put("fee", info.getFee());
				values.put("need_score", info.getNeed_score());
				// Each book has its own table, named after its id.
				db.insert("book_section_info" + bookId, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
