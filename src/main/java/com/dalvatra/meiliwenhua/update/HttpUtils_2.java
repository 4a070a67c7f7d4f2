/*
 * Downloads the body of an HTTP GET to a local file with Apache HttpClient and reports progress as
 * it goes. download creates the target's parent directory and applies this class's timeouts to the
 * caller's client. It rejects statuses outside 2xx, streams the body in 1 KB chunks while passing
 * a percentage to the listener, and returns the file name taken from Content-disposition.
 * getHttpClient builds a client preset with the same timeouts, and tryClose and getDir are the
 * helpers download relies on.
 */
package com.dalvatra.meiliwenhua.update;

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
	 * Maximum wait for incoming data once connected, in milliseconds (120 s).
	 */
	private final static int SO_TIMEOUT = 120000; 
	/**
	 * Maximum wait to establish a connection, in milliseconds (20 s).
	 */
	private final static int REQUEST_TIMEOUT = 20000; 
	
	/**
	 * Synchronized on the class, so at most one download runs at a time across all callers. Every
	 * failure surfaces as RuntimeException, and the returned name is null when the response has no
	 * usable Content-disposition header.
	 */
	public synchronized static String download(String url,String filePath,HttpClient client,DownPrecentListener listener) throws RuntimeException{
		HttpGet httpGet = new HttpGet(url);
		FileOutputStream os = null;
		InputStream is = null;
		long total;
		long nowTotal = 0;
		try {
			// filePath must contain '/', or getDir throws and the error is wrapped below; mkdirs'
			// result is ignored and exists() is checked instead, so a directory that is already
			// there passes.
			String dir = getDir(filePath);
			File fileDir = new File(dir);
			fileDir.mkdirs();
			if(!fileDir.exists()) throw new RuntimeException("无法创建目录"+dir);
			// The file is created before the request is sent, so it exists, possibly empty, even
			// when the download later fails.
			os = new FileOutputStream(filePath);
			// The timeouts are written into the caller's client params, so they stay set on that
			// client after this call.
			HttpParams params = client.getParams();
			HttpConnectionParams
					.setConnectionTimeout(params, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

			HttpResponse response;    
            response = client.execute(httpGet);    
            int status = response.getStatusLine().getStatusCode();
            // The request is aborted so its connection is released before the status is thrown as
            // a failure.
            if (status < 200 || status >= 300) {
            	httpGet.abort();
            	throw new RuntimeException("下载失败，状态码" + status);
            }
            String fileName = parseResponseFileName(response);
            HttpEntity entity = response.getEntity();
            // getContentLength returns -1 when the length is unknown; the total>0 check below then
            // suppresses every progress callback.
            total = entity.getContentLength();
              
            if (entity != null) {    
                is = entity.getContent();    
                byte[] buf = new byte[1024];    
                int len = 0;    
                while ((len = is.read(buf)) != -1) {    
                    os.write(buf, 0, len);    
                    nowTotal += len;
                    if(listener!=null && total>0){
                    	// Percentage from bytes read so far, e.g. 512000 of 1024000 gives 50; long
                    	// arithmetic keeps nowTotal*100 from overflowing int.
                    	listener.precent((int)(nowTotal*100/total));
                    }
                    
                }    
            }
			return fileName;
		} catch (Exception e) {
			// Wraps checked exceptions and re-wraps the RuntimeExceptions thrown above, so callers
			// handle a single type.
			throw new RuntimeException(e);
		} finally {
			// Runs on every path; tryClose skips a stream that was never opened.
			tryClose(os);
			tryClose(is);
		}
	}
	
    /**
     * Returns the name after "filename=" up to any ';', without quotes, e.g.
     * "attachment; filename=\"a.apk\"" gives "a.apk". Returns null if the header is missing, repeated or lacks the marker.
     */
    private static String parseResponseFileName(HttpResponse response) {
        String identify = "filename=";
        String fileName = null;
        Header[] headers = response.getHeaders("Content-disposition");
        if (headers != null && headers.length == 1) {
            Header header = headers[0];
            String headerValue = header.getValue();
            int subBeginIndex = headerValue.indexOf(identify);
            if (subBeginIndex != -1) {
                fileName = headerValue.substring(subBeginIndex + identify.length());
                int subEndIndex = fileName.indexOf(';');
                if (subEndIndex != -1) {
                    fileName = fileName.substring(0, subEndIndex);
                }
                fileName = fileName.trim().replace("\"", "");
            }
        }
        return fileName;
    }
	
	
	/**
	 * Returns everything before the last '/', e.g. "/sdcard/temp/a.apk" gives "/sdcard/temp"; a
	 * path with no '/' makes substring(0, -1) throw.
	 */
	public static String getDir(String filePath) {
		int lastSlash = filePath.lastIndexOf('/');
		return filePath.substring(0, lastSlash);
	}

	
	/**
	 * Ignores null and rethrows any close failure unchecked.
	 */
	public static void tryClose(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Receives integer percentages of bytes read over Content-Length, on the thread that runs
	 * download.
	 */
	public  interface DownPrecentListener{
		public void precent(int precent);
	}
	
	/**
	 * Builds a new DefaultHttpClient with the same connect and read timeouts that download
	 * applies.
	 */
	public static HttpClient getHttpClient() {
		HttpClient client;

		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		client = new DefaultHttpClient(params);
		return client;
	}
}
