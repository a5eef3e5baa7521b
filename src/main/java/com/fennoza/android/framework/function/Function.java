/*
 * Base class for remote calls: a subclass builds a request body from JSON fragments, passes it to
 * one of the execute methods, and reads typed values out of the reply. Each execute starts a new
 * HttpTask with this object as the task listener, so timeouts and errors reach the
 * IFunctionListener given at construction. Values travel as objects holding a type code under "_c"
 * and the value under "_v"; the getters unwrap them and buildJsonString produces them.
 */
package com.fennoza.android.framework.function;

import com.gas.framework.utils.Base64Codec;
import com.fennoza.android.framework.entity.Point;
import com.fennoza.android.framework.internet.ITask;
import com.fennoza.android.framework.internet.ITaskListener;
import com.fennoza.android.framework.internet.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Function implements IFunction, ITaskListener {

	private IFunctionListener listener;

	/**
	 * Holds only the most recently started task, so cancel stops that one and not earlier tasks
	 * started by the same object.
	 */
	public ITask task;

	public Function(IFunctionListener listener) {
		this.listener = listener;
	}

	@Override
	public void cancel() {
		if(task != null)
			task.stopTask();
	}
	
	public void execute(String dataString) {
		task = new HttpTask();
		task.execute(dataString, this);
	}
	
	public void execute(String dataString, int timeOut){
		task = new HttpTask();
		task.execute(timeOut, dataString, this);
	}

	public void execute(String dataString, String sessionId, int timeOut){
		task = new HttpTask();
		task.execute(timeOut, dataString, sessionId, this);
	}
	
	@Override
	public void onException(Exception e) {
		// The stack trace is printed before the listener is told, so the error is logged whatever
		// the listener does.
		e.printStackTrace();
		listener.onException(e);
	}

	@Override
	public void onTimeOut() {
		listener.onTimeOut();
	}

	/**
	 * A missing field yields the empty string, but a field that is present and is not a JSON
	 * object throws JSONException.
	 */
	protected String getString(JSONObject object, String name)
			throws JSONException {

		String ret = "";
		if (object.has(name)) {
			ret = getString(object.getJSONObject(name));
		}

		return ret;
	}

	protected String getString(JSONObject object) throws JSONException {
		String ret = "";

		// With a type code, only MIX_STRING_TYPE (Base64-decoded) and STRING_TYPE return text, and
		// any other code gives the empty string; without a code the raw "_v" text is used. In both
		// cases the literal text "null" becomes the empty string.
		if (object.has("_c")) {
			int ctype = object.getInt("_c");
			if (object.has("_v")) {
				if (ctype == PortClient.MIX_STRING_TYPE) {
					ret = getMixString(object);
				} else if(ctype == PortClient.STRING_TYPE){
					ret = object.getString("_v");
					if (ret.equals("null")) {
						ret = "";
					}
				}
			}
		} else if (object.has("_v")) {
			ret = object.getString("_v");
			if (ret.equals("null")) {
				ret = "";
			}
		}

		return ret;
	}

	/**
	 * A missing field or a missing "_v" yields 0; the long, double and boolean getters below
	 * follow the same pattern, with 0 or false as their default.
	 */
	protected int getInt(JSONObject object, String name) throws JSONException {

		int ret = 0;
		if (object.has(name)) {
			ret = getInt(object.getJSONObject(name));
		}

		return ret;
	}

	protected int getInt(JSONObject object) throws JSONException {
		int ret = 0;
		if (object.has("_v")) {
			ret = object.getInt("_v");
		}
		return ret;
	}

	protected String getMixString(JSONObject object, String name)
			throws JSONException {

		String ret = "";
		if (object.has(name)) {
			ret = getMixString(object.getJSONObject(name));
		}

		return ret;
	}

	protected String getMixString(JSONObject object) throws JSONException {
		String ret = "";

		if (object.has("_v")) {
			ret = Base64Codec.decode(object.getString("_v"));
			if (ret.equals("null")) {
				ret = "";
			}
		}

		return ret;
	}

	protected long getLong(JSONObject object, String name) throws JSONException {

		long ret = 0;
		if (object.has(name)) {
			ret = getLong(object.getJSONObject(name));
		}

		return ret;
	}

	protected long getLong(JSONObject object) throws JSONException {
		long ret = 0;
		if (object.has("_v")) {
			ret = object.getLong("_v");
		}
		return ret;
	}

	protected double getDouble(JSONObject object, String name)
			throws JSONException {

		double ret = 0;
		if (object.has(name)) {
			ret = getDouble(object.getJSONObject(name));
		}

		return ret;
	}

	protected double getDouble(JSONObject object) throws JSONException {
		double ret = 0;
		if (object.has("_v")) {
			ret = object.getDouble("_v");
		}
		return ret;
	}

	protected boolean getBoolean(JSONObject object, String name)
			throws JSONException {

		boolean ret = false;
		if (object.has(name)) {
			ret = getBoolean(object.getJSONObject(name));
		}

		return ret;
	}

	protected boolean getBoolean(JSONObject object) throws JSONException {
		boolean ret = false;
		if (object.has("_v")) {
			ret = object.getBoolean("_v");
		}
		return ret;
	}

	/**
	 * 解析形如 "POINT(经度 纬度)" 的坐标字符串，解析失败时返回空坐标
	 */
	protected Point getPoint(String v){
		Point point = new Point();
		if(v.length() > 0){
			// Any parse failure is swallowed, so the point may come back with only the longitude
			// set, or with neither coordinate set.
			try{
				// For "POINT(120.5 30.2)" the split gives "POINT(120.5" and "30.2)": the text
				// after '(' becomes longitude 120.5 and the text before ')' becomes latitude 30.2.
				String [] splits = v.split(" ");
				point.setLongitude(Float.parseFloat(splits[0].substring(splits[0].indexOf('(') + 1)));
				point.setLatitude(Float.parseFloat(splits[1].substring(0, splits[1].indexOf(')'))));
			}catch(Exception e){
				;
			}
		}
		return point;
	}
	
	/**
	 * 构造一个JSON片段
	 * @param type 值类型
	 * @param name 参数名
	 * @param value string 参数值
	 * @return
	 */
	protected String buildJsonString(int type, String name, String value){
		// Produces a name/value pair without surrounding braces, to be joined with commas inside a
		// request body, and the value is always quoted. For example (STRING_TYPE, "id", "a\"b")
		// gives "id":{"_c":72, "_v":"a\"b"}.
		String temp = "\"" + name + "\":{\"_c\":" + type + ", \"_v\":\"";
		if(type == PortClient.MIX_STRING_TYPE)
			temp += Base64Codec.encode(value);
		else
			temp += String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
		temp += "\"}";
		return temp;
	}
	
	/**
	 * 构造一个JSON片段
	 * @param type 值类型
	 * @param name 参数名
	 * @param value long 参数值
	 * @return
	 */
	protected String buildJsonString(int type, String name, long value){
		String temp = "\"" + name + "\":{\"_c\":" + type + ", \"_v\":\"";
		// MIX_STRING_TYPE Base64-encodes the decimal text of the number; any other type writes the
		// number's text directly inside the quotes, as the other numeric overloads do.
		if(type == PortClient.MIX_STRING_TYPE)
			temp += Base64Codec.encode(String.valueOf(value));
		else
			temp += value;
		temp += "\"}";
		return temp;
	}
	
	/**
	 * 构造一个JSON片段
	 * @param type 值类型
	 * @param name 参数名
	 * @param value int 参数值
	 * @return
	 */
	protected String buildJsonString(int type, String name, int value){
		String temp = "\"" + name + "\":{\"_c\":" + type + ", \"_v\":\"";
		if(type == PortClient.MIX_STRING_TYPE)
			temp += Base64Codec.encode(String.valueOf(value));
		else
			temp += value;
		temp += "\"}";
		return temp;
	}
	
	/**
	 * 构造一个JSON片段
	 * @param type 值类型
	 * @param name 参数名
	 * @param value double 参数值
	 * @return
	 */
	protected String buildJsonString(int type, String name, double value){
		String temp = "\"" + name + "\":{\"_c\":" + type + ", \"_v\":\"";
		if(type == PortClient.MIX_STRING_TYPE)
			temp += Base64Codec.encode(String.valueOf(value));
		else
			temp += value;
		temp += "\"}";
		return temp;
	}
	
	/**
	 * 构造一个JSON片段
	 * @param type 值类型
	 * @param name 参数名
	 * @param value float 参数值
	 * @return
	 */
	protected String buildJsonString(int type, String name, float value){
		String temp = "\"" + name + "\":{\"_c\":" + type + ", \"_v\":\"";
		if(type == PortClient.MIX_STRING_TYPE)
			temp += Base64Codec.encode(String.valueOf(value));
		else
			temp += value;
		temp += "\"}";
		return temp;
	}
}
