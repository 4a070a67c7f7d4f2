/*
 * Holds app-wide string constants: a storage root computed once at class load from the external
 * storage directory plus "/meiliwenhua/", directory names to join under it, and three key names.
 */
package com.dalvatra.meiliwenhua.util;

import android.os.Environment;

public class Constants {

    //默认的本地存储根路径
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"/meiliwenhua/";
	//下载路径名称
	public static final String FILE_DOWNLOAD_DIR="download";
	//视频文件路径名称
	public static final String VIDEO_FILE_NAME="videos";
	//音频文件名称
	public static final String AUDIO_FILE_NAME="audios";
	//图片文件名称
	public static final String IMG_FILE_NAME="images";
	public static final String CRASH_FILE_NAME="crash";
	
	public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
	
}
