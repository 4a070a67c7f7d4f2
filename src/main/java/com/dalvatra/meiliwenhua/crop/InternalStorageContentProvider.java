/*
 * Serves one fixed JPEG file from the app's private files directory through a content URI.
 * openFile ignores the URI it is given and opens files/sz_temp.jpg, creating it empty if it is
 * absent, in whatever mode the caller asks for. The other provider operations return null or 0, so
 * file access is all this provider offers.
 */
package com.dalvatra.meiliwenhua.crop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands the camera app the photo file in internal storage (files/sz_temp.jpg, the file the
 * callers read when no external storage is mounted).
 */
public class InternalStorageContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.dalvatra.meiliwenhua.crop";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
	public static final String TEMP_PHOTO_FILE_NAME = "sz_temp.jpg";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Every URI under the authority maps to this one file.
		File f = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
		try {
			if (!f.exists())
				f.createNewFile();
		} catch (IOException e) {
			// openFile may only throw FileNotFoundException, so a failure to create the file is
			// rewrapped with its message.
			throw new FileNotFoundException(e.getMessage());
		}
		// parseMode turns a mode string such as "r", "w" or "rw" into open flags and throws on a
		// string it does not know.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// Each URI reports the same JPEG type, because each one maps to the same file.
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
