/*
 * Sends a hand-built multipart/form-data POST. Each text entry becomes a part holding its value,
 * and each file entry a part whose body is the file's bytes copied through a 1 KB buffer; a
 * closing boundary follows. The reply is then read line by line as UTF-8. Any exception is
 * printed, and the result stays the empty string unless the whole reply was read.
 */
package com.renrevia.webcarnet.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PhoneUtil {

	/**
	 * 表单上传（multipart/form-data）：文字字段和文件字段，返回服务器的回复
	 */
	public String formUpload(String urlStr, Map<String, String> textMap, Map<String, String> fileMap) {
		String res = "";
		HttpURLConnection conn = null;
		// The boundary comes from the clock at call time. Its text must not occur inside any value
		// or file, or the parts would be split in the wrong place.
		String boundary = "----------" + System.currentTimeMillis();
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			if (textMap != null) {
				for (Map.Entry<String, String> entry : textMap.entrySet()) {
					// Each part starts with -- and the boundary. A blank line, two CRLFs,
					// separates the part's headers from its value.
					String part = "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
							+ entry.getValue() + "\r\n";
					out.write(part.getBytes("UTF-8"));
				}
			}
			if (fileMap != null) {
				for (Map.Entry<String, String> entry : fileMap.entrySet()) {
					File file = new File(entry.getValue());
					// Every file part is labelled image/jpeg and named after the file's last path
					// segment.
					String part = "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
							+ "Content-Type: image/jpeg\r\n\r\n";
					out.write(part.getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.close();
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing boundary carries a trailing --, which marks the end of the whole body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so a \n is added after every line, including the
				// last.
				sb.append(line).append("\n");
			}
			reader.close();
			res = sb.toString();
		} catch (Exception e) {
			System.out.println("发送POST请求出错。" + urlStr);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}
}
