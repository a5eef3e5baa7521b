/*
 * Uploads a local file to the server's image endpoint in one HTTP POST, sent as a chunked raw byte
 * stream, with the server-side name passed as a query parameter. The target URL is built once per
 * instance from CarNetTool.serverHost. Errors are printed and swallowed, so callers get no result
 * either way.
 */
package com.renrevia.webcarnet.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PhoneUtil1 {
	
	private String actionUrl = CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname=";
	
	/**
	 * newName is appended to the URL as is, so it must already be URL-safe; the only sign of
	 * success is a log line on status 200.
	 */
	public void uploadFile(String newName,String uploadFile){
		try {
			File file = new File(uploadFile);
			HttpPost request = new HttpPost(actionUrl+newName);

			HttpClient httpClient = new DefaultHttpClient();


			// A length of -1 tells HttpClient the size is unknown, which is why the entity is sent
			// chunked.
			InputStreamEntity reqEntity = new InputStreamEntity(
					new FileInputStream(file), -1);
			reqEntity.setContentType("binary/octet-stream");
			reqEntity.setChunked(true); 
			request.setEntity(reqEntity);
			reqEntity.setContentEncoding("binary/octet-stream");

			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				Log.i("web", "状态值正常！！！");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
