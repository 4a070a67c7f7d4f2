/*
 * Stores book chapters on external storage under meiliwenhua/<book>/. sava records the chapter
 * name in sort.txt, then downloads a URL on a background thread into <chapter>.epub. fileIsExists
 * looks for such an epub and, when it finds one, also writes its name to sort.txt. Both methods
 * rely on this same path layout, and each one overwrites sort.txt with the latest chapter it was
 * given.
 */
package com.dalvatra.meiliwenhua.util;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {
	
	
	/**
	 * Returns at once and does the work on a new thread. On success it posts what 10 with the file
	 * path to handler; on failure nothing is posted, and a partly written epub is deleted.
	 */
	public static void sava(final String downloadpath, final String bookname,final String bookzhangjie,final Handler handler) {

		new Thread(new Runnable() {// 启动线程

			@Override
			public void run() {
				// 在异步线程下载数据,指定你的存储路径
				String dirName = Environment.getExternalStorageDirectory()+ "/"+ "meiliwenhua"+ "/";
				File f = new File(dirName);
				if(!f.exists()){
					// mkdir creates only one level, so the root folder is made first; the book
					// folder below it would fail without it.
					f.mkdir();
				}
				String dirName2 = Environment.getExternalStorageDirectory()+ "/"+ "meiliwenhua"+ "/"+bookname;
				File f2 = new File(dirName2);
				if(!f2.exists()){
					f2.mkdir();
				}
				try {
					// FileOutputStream truncates, so sort.txt holds only this chapter name, in the
					// platform default charset; if the write fails the error is only printed and
					// the download still goes ahead.
					File sortfile = new File(dirName2, "sort"+".txt");
					FileOutputStream fos = new FileOutputStream(sortfile);
					
					//将字符存储到字节数组中
					byte[] bytes = bookzhangjie.getBytes();
					
					fos.write(bytes);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				
				File file = new File(dirName2, bookzhangjie
						+".epub");
				
				FileOutputStream fos = null;
				try {
					URL url = new URL(downloadpath);
					URLConnection connection = url.openConnection();
					// -1 when the server gives no length; it is only logged and the read loop does
					// not depend on it.
					int len = connection.getContentLength();
					
					LogUtil.e("长度 :"+len);
					
					InputStream is = connection.getInputStream();

					byte[] bs = new byte[1024 * 10];// 每次读取10k
					fos = new FileOutputStream(file);

					// Copies 10240-byte chunks, writing exactly the l bytes each read returned,
					// until read reports end of stream with -1.
					while (true) {
						int l = is.read(bs); // 等待读取数据
						if (l == -1) {
							break;
						}
						fos.write(bs, 0, l); // 写到内存卡中
					}
					fos.close();
					is.close();
					
					LogUtil.e(file.toString()+"  "+file.getAbsolutePath()+"  "+file.getCanonicalPath());
					handler.obtainMessage(10, file.toString()).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					if (fos != null) {
						file.delete();
					}
				}

			}

		}).start();
	}
	/**
	 * Returns true only if the epub exists, and overwrites sort.txt with sort even if that write
	 * fails; any other exception returns false.
	 */
	public static boolean fileIsExists(String bookName,String sort){
		try{
		File f=new File(Environment.getExternalStorageDirectory()+ "/"+ "meiliwenhua"+ "/"+bookName+ "/"+sort+".epub");
		if(f.exists()){
			try {
				File sortfile = new File(Environment.getExternalStorageDirectory()+ "/"+ "meiliwenhua"+ "/"+bookName, "sort"+".txt");
				FileOutputStream fos = new FileOutputStream(sortfile);
				//将字符存储到字节数组中
				byte[] bytes = sort.getBytes();
				
				fos.write(bytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		}catch(Exception e){
		    e.printStackTrace();
		}
		return false;
	}

}
