/*
 * Holds the shared static settings for remote calls and turns them into request URLs.
 * Framework.init fills in the addresses, getUrl appends fixed query parameters plus a new sequence
 * number, and getTObject converts a typed value from a reply into a TObject. All of this state is
 * static and shared by every caller.
 */
package com.fennoza.android.framework.function;

import com.gas.framework.tobject.TObject;
import com.gas.framework.utils.Base64Codec;
import com.fennoza.android.framework.utils.StringUtils;

public class PortClient {

	public static final String v = "0.2.0";
	public static final String d = "up";
	public static final boolean i_s = true;
	public static final boolean i_nr = true;
	public static final boolean i_c = true;
	public static final boolean i_to = false;
	public static final int t = 20;
	/**
	 * Empty until Framework.init copies the manifest entry, and getUrl throws while it is blank.
	 */
	public static String url = "";
	public static String downloadUrl = "";
	public static String uploadUrl = "";
	/**
	 * Static fields initialise in text order: this call raises seq to 1 and sets s to 1, then the
	 * declaration of seq below resets it to 0, so the first getUrl also sends s=1.
	 */
	public static int s = nextSeq();
	public static final String se = null;
	public static final String p_e = null;
	public static final String r_e = null;
	
	//服务端返回的值对应类型
	public static final int NULL_TYPE = 0;  //空值数据类型
	public static final int BYTE_TYPE = 0X0201; //字节数据类型
	public static final int SHORT_TYPE = 0X0209; //短整型数据类型
	/**
	 * Built JSON writes these codes in decimal under "_c", so STRING_TYPE appears as 72 and
	 * MIX_STRING_TYPE as 584.
	 */
	public static final int STRING_TYPE = 0X48; //字符串数据类型
	public static final int INTEGER_TYPE = 0X01; //整型数据类型
	public static final int LONG_TYPE = 0X08; //长整型数据类型
	public static final int FLOAT_TYPE = 0X09; //浮点型数据类型
	public static final int DOUBLE_TYPE = 0X40; //双精度数据类型
	public static final int BOOLEAN_TYPE = 0X41; //布尔类型
	public static final int COLLECTION_TYPE = 0X0200; //数组数据类型
	public static final int TIME_TYPE = 0X02; //时间型数据类型
	public static final int MAP_TYPE = 0X49; //哈希表数据类型
	public static final int CHAR_TYPE = 0X0208; //字符型数据类型
	public static final int BYTES_TYPE = 0X0240; //字节流数据类型
	public static final int OBJECT_TYPE = 0X0241; //对象数据类型
	public static final int UNKNOWN_TYPE = 0X0249; //未知
	public static final int MIX_STRING_TYPE = 0X0248; //Base64编码的字符串类型
	
	public static int seq = 0;
	
	/**
	 * Each call increments the shared counter and returns it, so consecutive URLs carry 1, 2, 3
	 * and so on.
	 */
	public static int nextSeq(){
		seq++;
		if(seq > Integer.MAX_VALUE)
			seq = 1;
		return seq;
	}

	public static String getUrl(String fName) throws Exception {
		if(StringUtils.isNullOrBlank(url)){
			throw new Exception("业务url地址未配置，请在AndroidManifest.xml文件中的application标签下配置业务url地址参数，示例：\n<meta-data android:name=\"com.fennoza.android.framework.url\"\nandroid:value=\"http://gateway.example/json\"/>\n并在应用起始处初始化框架：Framework.init");
		}
		// Parameters are appended as given; with fName "login", the first call adds
		// ?v=0.2.0&i_c=true&d=up&s=1&fn=login&i_s=true&t=20&i_nr=true.
		String retUrl = url;
		retUrl += "?v=" + v;
		retUrl += "&i_c=" + i_c;
		retUrl += "&d=" + PortClient.d;
		retUrl += "&s=" + PortClient.nextSeq();
		retUrl += "&fn=" + fName;
		retUrl += "&i_s=" + i_s;
		retUrl += "&t=" + PortClient.t;
		retUrl += "&i_nr=" + i_nr;
		return retUrl;
	}

	public static String getUrl(String fName, String sessionId) throws Exception {
		if(StringUtils.isNullOrBlank(url)){
			throw new Exception("业务url地址未配置，请在AndroidManifest.xml文件中的application标签下配置业务url地址参数，示例：\n<meta-data android:name=\"com.fennoza.android.framework.url\"\nandroid:value=\"http://gateway.example/json\"/>\n并在应用起始处初始化框架：Framework.init");
		}
		String retUrl = url;
		retUrl += "?v=" + v;
		retUrl += "&i_c=" + i_c;
		retUrl += "&d=" + PortClient.d;
		retUrl += "&s=" + PortClient.nextSeq();
		retUrl += "&fn=" + fName;
		retUrl += "&i_s=" + i_s;
		retUrl += "&t=" + PortClient.t;
		retUrl += "&i_nr=" + i_nr;
		// The URL matches the one-argument form with the session id added, and a null sessionId is
		// appended as the text "null".
		retUrl += "&se=" + sessionId;
		return retUrl;
	}

	public static TObject getTObject(int ctype, String value) {
		TObject retObj = null;
		// Numeric codes parse the text and throw NumberFormatException when it does not fit;
		// NULL_TYPE ignores the value and yields an empty string, and unlisted codes keep the raw
		// string.
		switch (ctype) {
		case PortClient.NULL_TYPE:
			retObj = new TObject("");
			break;
		case PortClient.BYTE_TYPE:
			retObj = new TObject(Byte.parseByte(value));
			break;
		case PortClient.SHORT_TYPE:
			retObj = new TObject(Short.parseShort(value));
			break;
		case PortClient.STRING_TYPE:
			retObj = new TObject(value);
			break;
		case PortClient.INTEGER_TYPE:
			retObj = new TObject(Integer.parseInt(value));
			break;
		case PortClient.LONG_TYPE:
			retObj = new TObject(Long.parseLong(value));
			break;
		case PortClient.FLOAT_TYPE:
			retObj = new TObject(Float.parseFloat(value));
			break;
		case PortClient.DOUBLE_TYPE:
			retObj = new TObject(Double.parseDouble(value));
			break;
		case PortClient.BOOLEAN_TYPE:
			// Only "0" is false; any other text, including "false", gives true.
			retObj = new TObject(value.equals("0") ? false : true);
			break;
		case PortClient.TIME_TYPE:
			retObj = new TObject(Long.parseLong(value));
			break;
		case PortClient.MAP_TYPE:
			retObj = new TObject(value);
			break;
		case PortClient.CHAR_TYPE:
			retObj = new TObject(value);
			break;
		case PortClient.BYTES_TYPE:
			// getBytes uses the platform default charset.
			retObj = new TObject(value.getBytes());
			break;
		case PortClient.OBJECT_TYPE:
			retObj = new TObject(value);
			break;
		case PortClient.UNKNOWN_TYPE:
			retObj = new TObject(value);
			break;
		case PortClient.MIX_STRING_TYPE:
			// The value arrives Base64-encoded and is stored decoded.
			retObj = new TObject(Base64Codec.decode(value));
			break;
		default:
			retObj = new TObject(value);
			break;
		}
		return retObj;
	}
}
