/*
 * Downloads a URL to a local file with Apache HttpClient. It streams the body in 1 KB chunks and
 * reports percent progress when the length is known. It returns the file name from a
 * Content-Disposition header, or null when there is none. Any failure is wrapped in a
 * RuntimeException, and the streams are closed in finally. getHttpClient builds a client with the
 * same timeouts that download applies.
 */
package com.dalvatra.meiliwenhua.view;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils_2 {

	/**
	 * Connection timeout is 20 s, and the socket read timeout below it is 120 s; both are in
	 * milliseconds.
	 */
	private static final int REQUEST_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 120 * 1000;

	/**
	 * Because the method is static and synchronized, only one download runs at a time across all
	 * callers in the process.
	 */
	public static synchronized String download(String url, String filePath, HttpClient httpClient,
			DownPrecentListener listener) throws RuntimeException {
		HttpGet get = new HttpGet(url);
		FileOutputStream fos = null;
		InputStream is = null;
		String fileName = null;
		try {
			// getDir cuts the path at its last '/'. A path with no '/' makes substring(0, -1)
			// throw, and that is wrapped as a RuntimeException.
			String dir = getDir(filePath);
			File dirFolder = new File(dir);
			dirFolder.mkdirs();
			// mkdirs returns false when the folder already exists, so whether it exists is checked
			// directly instead of using that return value.
			if (!dirFolder.exists()) {
				throw new RuntimeException("无法创建目录" + dir);
			}

			// The target file is opened, and any old contents truncated, before the request is
			// sent. A failed request therefore leaves an empty or partial file behind.
			fos = new FileOutputStream(filePath);

			HttpParams httpParams = httpClient.getParams();
			// These timeouts are written into the params of the client passed in, so they stay in
			// effect for that client's later requests too.
			HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			HttpResponse response = httpClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				// Aborting the request on a non-2xx status drops the connection instead of reading
				// the body.
				get.abort();
				throw new RuntimeException("下载失败，状态码" + status);
			}
			fileName = parseResponseFileName(response);

			HttpEntity entity = response.getEntity();
			// getContentLength returns -1 when the length is unknown, and the check below then
			// skips progress reports.
			long len = entity != null ? entity.getContentLength() : 0;
			long total = 0;
			if (entity != null) {
				is = entity.getContent();
				byte[] buff = new byte[1024];
				int cb = 0;
				while ((cb = is.read(buff)) != -1) {
					fos.write(buff, 0, cb);
					total += cb;
					// 长度未知时无法计算进度
					if (listener != null && len > 0) {
						// The long arithmetic keeps large files from overflowing. For example, 512
						// bytes read of 2048 gives 512*100/2048 = 25.
						int precent = (int) (total * 100 / len);
						listener.precent(precent);
					}
				}
			}

			return fileName;
		} catch (Exception e) {
			// The RuntimeExceptions thrown above are caught here as well, so callers receive them
			// wrapped inside another RuntimeException.
			throw new RuntimeException(e);
		} finally {
			tryClose(fos);
			tryClose(is);
		}
	}

	/**
	 * 解析出返回需要下载的文件名
	 * */
	private static String parseResponseFileName(HttpResponse response) {
		String fileName = null;

		Header[] headers = response.getHeaders("Content-disposition");
		// A name is read only when exactly one such header is present; none or several headers
		// give null.
		if (headers != null && headers.length == 1) {
			Header header = headers[0];
			String value = header.getValue();

			String key = "filename=";
			int posStart = value.indexOf(key);
			if (posStart != -1) {
				// For example, with `attachment; filename="a.txt"; x=1`, this keeps `"a.txt";
				// x=1`. The next step cuts at the ';', and the trim and quote removal then leave
				// a.txt.
				fileName = value.substring(posStart + key.length());
				int posEnd = fileName.indexOf(';');
				if (posEnd != -1) {
					fileName = fileName.substring(0, posEnd);
				}
				fileName = fileName.trim().replace("\"", "");
			}
		}

		return fileName;
	}

	public static String getDir(String file) {
		int posSep = file.lastIndexOf('/');
		String dir = file.substring(0, posSep);
		return dir;
	}

	public static void tryClose(Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (Exception e) {
			// A failure to close is not ignored; it is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 下载进度回调函数
	 * */
	public static interface DownPrecentListener {
		public void precent(int precent);
	}
	
	/**
	 * Each call creates a new DefaultHttpClient with the same timeouts that download sets.
	 */
	public static HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		return httpclient;
		
	}

}
