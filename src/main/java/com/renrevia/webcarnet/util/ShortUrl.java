/*
 * Asks the server's API to shorten a URL with a GET request and reads the raw reply into a fixed
 * buffer. The reply is decoded as GBK, and getShortUrl then cuts the link out of that text.
 * impShortUrl is synchronized, so concurrent calls run one at a time. main is a manual test that
 * prints the result.
 */
package com.renrevia.webcarnet.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShortUrl {
	public static String getShortUrl(String srcurl)
	{
		String strRet = null;
		String strurl = impShortUrl(srcurl);
		if(strurl!=null)
		{
			// The reply must contain "http" and a later "}". The character just before "}" is
			// dropped. If either marker is missing, null is returned.
			int index = strurl.indexOf("http");
			int index2 = strurl.indexOf("}");
			if (index >= 0 && index2 > index)
				strRet = strurl.substring(index, index2-1);
		}	
		return strRet ;
	}
	private synchronized static String impShortUrl (String srcurl)
	{
		// The reply must fit in 256 bytes. A longer one ends the read with an exception that the
		// catch absorbs, which leaves readLen at 0 and makes the result null.
		byte[] readb = new byte[256];
		URL url = null;
		try
		{
			// srcurl goes into the query string as is, without encoding.
			url = new URL (CarNetTool.serverHost + "/index.php?info=api&alias=&url="+srcurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection url_con=null;
		try {
			url_con = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int readLen=0;
		try
		{
			url_con.setDoInput(true);
			url_con.setDoOutput (true);
			url_con.setRequestMethod("GET");
			url_con.getResponseCode();
			InputStream in = url_con.getInputStream();
			byte[] abuff = new byte[1];
			BufferedInputStream bf = new BufferedInputStream(in);
			int i=0;
			while (true)
			{
				// Reads one byte per call; i counts the bytes stored, and -1 marks the end of the
				// stream.
				int k=bf.read (abuff);
				if (k==-1)
				{
					readLen=i;
					break;
				}
				readb[i++] = abuff[0];
			}
			url_con.getOutputStream().flush ();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (url_con!=null)
				url_con.disconnect ();
		}
		String postResult=null;
		// The result stays null when nothing was read or any earlier step failed.
		if (readLen>0)
		{
			byte[] mb = new byte[readLen];
			System.arraycopy(readb, 0, mb, 0, readLen);
			try {
				postResult = new String(mb, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return postResult;
	}
	public static void main(String args[])throws Exception
	 {
		String src = "http://www.vendor.example/ddc/loc?q=22.56082,113.967669";
		String dest = getShortUrl(src);
		System.err.println("dest="+dest);
	 }
	
}
