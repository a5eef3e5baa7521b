/*
 * Builds GET request URLs for a car-networking server, sends them, and returns the reply body as a
 * string. Each wrapper appends a command keyword and its query parameters to CarNetTool.serverURL,
 * or adds its own path to serverHost, then calls UtilURL. Only free-text fields such as names,
 * memos and addresses pass through enc; signs, ids, phone numbers and coordinates are appended
 * exactly as given. A few helpers outside this pattern open image streams, send a bodiless POST,
 * strip a header from an upload stream into a file, and save a Bitmap as a JPEG.
 */
package com.renrevia.webcarnet.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.renrevia.webcarnet.contants.Constants;
import com.fennoza.android.framework.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 网络操作基础类
 */
public class URLUtill {
	private HttpClient client;
	/**
	 * Holds the most recent reply body; every wrapper overwrites it and also returns it, so
	 * callers normally use the return value rather than this field.
	 */
	private String content = null;
	/**
	 * Holds the most recently built URL; methods from updateCar onward declare a local url that
	 * shadows this field, so for those calls it keeps its earlier value.
	 */
	private String url;

	// 用户输入的文字按 UTF-8 百分号编码（空格为 %20），服务器只做百分号解码
	private static String enc(String text) {
		// URLEncoder uses form encoding and turns spaces into "+", while a literal plus becomes
		// %2B, so the replace only rewrites spaces. For example "a b+c" encodes to "a+b%2Bc" and
		// ends as "a%20b%2Bc". String.valueOf turns a null argument into the text "null", which is
		// then encoded.
		try {
			return URLEncoder.encode(String.valueOf(text), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on the Java platform, so this branch, which sends the raw
			// text, is not expected to run.
			return text;
		}
	}

	public String getName(String sign) {
		url = CarNetTool.serverURL + "sortgold&sign=" + sign;

		content = UtilURL(url);
		return content;
	}

	public String initMoney(String sign) {

		url = CarNetTool.serverURL + "initgold&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	public String getInfo(String sign, String keyid, String name, String phone,
			String code, String addr) {
		// Name, code, address and phone are percent-encoded, while sign and keyid go in raw; the
		// parameter order in the URL differs from the argument order.
		url = CarNetTool.serverURL + "uaddr&sign=" + sign + "&keyid=" + keyid
				+ "&myname=" + enc(name) + "&mycode=" + enc(code) + "&myaddr=" + enc(addr)
				+ "&mytel=" + enc(phone);
		content = UtilURL(url);
		return content;
	}

	public String getQaddr(String sign) {

		url = CarNetTool.serverURL + "qaddr&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	public String checkMoney(String sign, String pid) {
		url = CarNetTool.serverURL + "prize&sign=" + sign + "&pid=" + pid;
		content = UtilURL(url);
		Log.i("web", "验证数据： "+content);
		return content;
	}

	public String getMoney(String sign) {
		url = CarNetTool.serverURL + "qprize&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	public String sendMoney(String sign, String sim, String ids) {
		url = CarNetTool.serverURL + "givegold&sign=" + sign + "&sim=" + sim
				+ "&ids=" + ids;
		Log.i("web", "赠送的URL： "+url);
		content = UtilURL(url);
		return content;
	}

	public String addMoney(String sign, String id) {

		url = CarNetTool.serverURL + "getgold&sign=" + sign + "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	public String cancelMoney(String sign, String bid, String pId) {
		url = CarNetTool.serverURL + "dprize&sign=" + sign + "&bid=" + bid
				+ "&pid=" + pId;
		Log.i("web", "取消奖品url:  "+url);
		content = UtilURL(url);
		Log.i("web", "取消奖品： "+content);
		return content;
	}

	public String getMyMoney(String sign) {
		url = CarNetTool.serverURL + "qmygold&sign=" + sign;
		System.out.println("url is " + url);
		content = UtilURL(url);
		return content;
	}

	// 金币查询
	public String checkMoney(String sign) {
		url = CarNetTool.serverURL + "qgold&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	public String setPeopleLocation(String sign, String gid, String chooseLotion) {
		url = CarNetTool.serverURL + "setpos&sign=" + sign + "&id=" + gid
				+ "&mypos=" + chooseLotion;
		content = UtilURL(url);
		return content;
	}

	// 给车友圈发送短信
	public String sendCircleMessage(String sign, String phoneNum, String gid,
			String beizhu) {
		// When StringUtils.isNullOrBlank reports beizhu, the memo parameter is left out entirely
		// rather than sent with an empty value.
		if (StringUtils.isNullOrBlank(beizhu)) {
			url = CarNetTool.serverURL + "addu&sign=" + sign + "&sim="
					+ phoneNum + "&id=" + gid;
		} else {
			url = CarNetTool.serverURL + "addu&sign=" + sign + "&sim="
					+ phoneNum + "&id=" + gid + "&memo=" + enc(beizhu);
		}
		content = UtilURL(url);
		return content;
	}

	// 找车友圈返回数据
	public String addCircleLocationInfos(String sign, String id, String lon,
			String lat) {
		url = CarNetTool.serverURL + "friendposi&sign=" + sign + "&id=" + id
				+ "&lon=" + lon + "&lat=" + lat;
		content = UtilURL(url);
		return content;
	}

	// 车友圈设置
	public String setItname(String sign, String mdn, String gid, String itname) {
		url = CarNetTool.serverURL + "setnick&sign=" + sign + "&mdn=" + mdn
				+ "&id=" + gid + "&itname=" + enc(itname);
		content = UtilURL(url);
		return content;
	}

	// 设置车友圈的中心
	public String setCenter(String sign, String mdn, String id) {
		url = CarNetTool.serverURL + "center&sign=" + sign + "&mdn=" + mdn
				+ "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 删除车友群中心
	public String cancleCenter(String sign, String mdn, String gid) {
		url = CarNetTool.serverURL + "ucenter&sign=" + sign + "&mdn=" + mdn
				+ "&id=" + gid;
		content = UtilURL(url);
		return content;
	}

	// 删除车辆
	public String removeCar(String sign, String mdn, String id) {
		url = CarNetTool.serverURL + "remv&sign=" + sign + "&mdn=" + mdn
				+ "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 添加车辆
	public String addCircleCar(String sign, String mdn, String id) {
		url = CarNetTool.serverURL + "addv&sign=" + sign + "&mdn=" + mdn
				+ "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 车友圈智能配置
	public String getCircleSetInfo(String sign, String id) {
		url = CarNetTool.serverURL + "friendmember&sign=" + sign + "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 拒绝加入车友圈
	public String refuse(String sign, String id) {
		url = CarNetTool.serverURL + "deny&sign=" + sign + "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 接收加入车友圈
	public String sure(String sign, String id) {
		url = CarNetTool.serverURL + "agree&sign=" + sign + "&id=" + id;
		content = UtilURL(url);
		return content;
	}

	// 车辆刷新
	public String carRefresh(String sign) {
		url = CarNetTool.serverURL + "qveh&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	// 车辆设防
	public String Fortification(String sign) {
		url = CarNetTool.serverURL + "lock&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	// 删除设备
	public String deleteDevice(String sign, String mdn) {
		url = CarNetTool.serverURL + "delv&sign=" + sign + "&mdn=" + mdn;
		Log.i("web", "URL地址：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 增加tid（带旧tid）
	public String addCarTid1(String sign, String mdn, String tid, String oldtid) {
		// Same zhcv command as addCarTid, with the extra oldtid parameter appended.
		url = CarNetTool.serverURL + "zhcv&sign=" + sign + "&mdn=" + mdn
				+ "&tid=" + tid + "&oldtid=" + oldtid;
		Log.i("web", "old的URL地址：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 增加tid
	public String addCarTid(String sign, String mdn, String tid) {
		url = CarNetTool.serverURL + "zhcv&sign=" + sign + "&mdn=" + mdn
				+ "&tid=" + tid;
		Log.i("web", "new的URL地址：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 增加车辆

	public String addCar(String sign, String mdn, String itname, String gid) {

		url = CarNetTool.serverURL + "addv&sign=" + sign + "&mdn=" + mdn
				+ "&itname=" + enc(itname) + "&id=" + gid;
		content = UtilURL(url);
		return content;
	}

	// 申请加入车友圈
	public String applyFriend(String sign, String loginname, String gid) {
		url = CarNetTool.serverURL + "addu&sign=" + sign + "&sim=" + loginname
				+ "&id=" + gid;
		content = UtilURL(url);
		return content;
	}

	public String getallGroup1(String sign, String gid, String lon, String lat) {
		url = CarNetTool.serverURL + "friendposi&sign=" + sign + "&id=" + gid
				+ "&lon=" + lon + "&lat=" + lat;
		content = UtilURL(url);
		return content;
	}

	// 返回固定的测试数据，不访问服务器
	public String getallGroup(String sign, String gid) {
		// sign and gid are ignored, and the url field is left unchanged because no request is
		// built.
		content="{\"b\":\"0\",\"cmd\":\"friendposi\",\"creater\":\"13800000001\",\"hisname\":\"zhangsan\",\"pn\":\"3\",\"p1\":{\"mdn\":\"13800000002\",\"itname\":\"HB001\",\"lon\":\"114.25044\",\"lat\":\"30.62600\",\"vtype\":\"2\",\"cen\":\"yes\"},\"p2\":{\"mdn\":\"13800000001\",\"itname\":\"zhangsan\",\"lon\":\"114.25044\",\"lat\":\"30.62600\",\"vtype\":\"1\",\"cen\":\"no\"},\"p3\":{\"mdn\":\"13800000003\",\"itname\":\"lisi\",\"lon\":\"114.25044\",\"lat\":\"30.62600\",\"vtype\":\"3\",\"cen\":\"no\"}}";
		return content;
	}

	// 删除组
	public String deleteGroup(String sign, String gid) {
		url = CarNetTool.serverURL + "remu&sign=" + sign + "&id=" + gid;
		content = UtilURL(url);
		return content;
	}

	// 车友圈查询
	public String getCarGroup(String sign) {
		url = CarNetTool.serverURL + "friendgroup&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	// 增加车友圈
	public String getCarCircle(String sign, String name, String memo) {
		url = CarNetTool.serverURL + "create&sign=" + sign + "&name=" + enc(name)
				+ "&memo=" + enc(memo);
		Log.i("web", "url：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 设置车辆名称
	public String updateCar(String sign, String mdn, String dname) {
		// The local url shadows the field; only content is updated on the instance.
		String url = CarNetTool.serverURL + "setdname&sign=" + sign + "&mdn="
				+ mdn + "&dname=" + enc(dname);
		content = UtilURL(url);
		return content;

	}

	// 查询订单
	public String getBuyProduct(String sign) {
		// orderid is always sent as 0.
		String url = CarNetTool.serverURL + "order&sign=" + sign + "&orderid=0";
		content = UtilURL(url);
		return content;
	}

	// 重置密码
	public String getFindPwd(String loginname, String pwd, String code) {
		String url = CarNetTool.serverURL + "resetpw&sim=" + loginname
				+ "&password=" + pwd + "&authcode=" + code;
		content = UtilURL(url);
		return content;
	}

	// 找回密码验证码
	public String getYZM1(String loginname) {
		String url = CarNetTool.serverURL + "find&sim=" + loginname;
		content = UtilURL(url);
		return content;
	}

	// 删除照片
	public String deletePhoto(String login_name) {
		// Uses serverHost with an image path instead of the serverURL command prefix; the image
		// name is login_name plus ".jpg", appended unencoded.
		String url = CarNetTool.serverHost + "/imgs/upimg?actname=del&imgname="
				+ login_name + ".jpg";
		Log.i("web", "URL地址：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 其他车辆的认证
	public String addVihicle1(String sign, String mdn) {
		String url = CarNetTool.serverURL + "zcauth&sign=" + sign + "&mdn="
				+ mdn;
		Log.i("web", "其他车的地址：  "+url);
		content = UtilURL(url);
		return content;
	}

	// 认证车辆
	public String addVehicle(String sign, String mdn) {

		// Sends the dnzc command through serverHost's root query string rather than through
		// serverURL.
		String url = CarNetTool.serverHost + "/?cmd=dnzc" + "&sign=" + sign
				+ "&mdn=" + mdn;
		content = UtilURL(url);
		return content;
	}

	// 获取百度经纬度
	public String getBaiDu(String lon, String lat) {
		// The from, to, x and y parameters are fixed in this order, with lon as x and lat as y.
		String url = CarNetTool.serverHost + "/ag/coord/convert?" + "from=0"
				+ "&to=4" + "&x=" + lon + "&y=" + lat;
		content = UtilURL(url);
		return content;
	}

	// 唤醒车机
	public String getWakedUp(String sign, String mdn) {
		String url = CarNetTool.serverURL + "wake&sign=" + sign + "&mdn=" + mdn;
		content = UtilURL(url);
		return content;
	}

	// 修改密码
	public String getupdatepwd(String sign, String pwd) {
		String url = CarNetTool.serverURL + "modipw&sign=" + sign
				+ "&password=" + pwd;
		content = UtilURL(url);
		return content;
	}

	public String getMessage(String sign) {
		String url = CarNetTool.serverURL + "message&sign=" + sign;
		content = UtilURL(url);
		return content;
	}

	public String getRegsiter(String loginname, String pwd) {
		String url = CarNetTool.serverURL + "zc&zcuser=" + loginname
				+ "&password=" + pwd;
		content = UtilURL(url);
		return content;
	}

	public String getYZM(String phonenum) {
		String url = CarNetTool.serverURL + "authword&sim=" + phonenum;
		content = UtilURL(url);
		return content;
	}

	public String getVersion() {
		url = CarNetTool.serverURL + "version";
		content = UtilURL(url);
		return content;
	}

	public String userLogin(String sessionId, String loginName, String pwd) {
		url = CarNetTool.serverURL + "login&loginName=" + loginName
				+ "&password=" + pwd;
		// Goes through getWithSession, so a JSESSIONID cookie is attached only when sessionId is
		// non-null.
		content = getWithSession(url, sessionId);
		return content;
	}

	public String userLoginTest(String experiment, String sessionId) {
		// experiment is appended raw, so it must carry the whole command and any query string
		// itself.
		url = CarNetTool.serverURL + experiment;
		content = getWithSession(url, sessionId);
		return content;
	}

	public String getallPositionUpdate1(String sessionId) {
		url = CarNetTool.serverURL + "eposi&sign=" + sessionId;
		content = UtilURL(url);
		return content;
	}

	public String getallPositionUpdate(String sessionId) {
		url = CarNetTool.serverURL + "vbdposi&sign=" + sessionId;
		Log.i("web", "url:  "+url);
		content = UtilURL(url);
		return content;
	}

	public String getallPosition(String sessionId) {
		url = CarNetTool.serverURL + "allposi&sign=" + sessionId;
		content = UtilURL(url);
		return content;
	}

	public String getPosition(String sessionId, String mdn) {
		url = CarNetTool.serverURL + "posi&sign=" + sessionId + "&mdn=" + mdn;
		content = UtilURL(url);
		return content;
	}

	public String getWithSession(String url, String sessionId) {
		// Prepares the request before UtilURL sees it, so the cookie header survives into the
		// execute call; UtilURL uses the passed url only when no request is given.
		HttpGet httpGet = new HttpGet(url);
		// A null sessionId yields a plain GET with no Cookie header.
		if (sessionId != null) {
			HttpClientParams.setCookiePolicy(httpGet.getParams(),
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpGet.setHeader("Cookie", "JSESSIONID=" + sessionId);
		}

		content = UtilURL(url, httpGet);
		return content;
	}

	public String getSalarm(String sessionId) {
		url = CarNetTool.serverURL + "alarm&sign=" + sessionId;
		content = UtilURL(url);
		return content;
	}

	public String UtilURL(String url) {
		// Passing null makes the two-argument overload build a fresh GET from url.
		return UtilURL(url, null);
	}

	// request 不为空时发出这个已准备好的请求（如带会话 Cookie 的登录），否则按 url 新建 GET
	public String UtilURL(String url, HttpGet request) {
		String content = null;
		// Each call gets its own client, which is shut down in the finally block, so no connection
		// state carries between requests.
		HttpClient client = new DefaultHttpClient();
		// Sets only the connect timeout, 10000 ms; no socket read timeout is set here.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		client.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
		try {
			// new HttpGet parses the URL, so an unencoded space in an appended value throws
			// IllegalArgumentException, which the catch below swallows, and the method returns
			// null.
			HttpGet httpGet = request != null ? request : new HttpGet(url);
			// The status code is not checked, so an error page body is returned just like a normal
			// reply.
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int ch;

				// read(buf) returns -1 at end of stream, which ends the loop; each pass copies at
				// most 1024 bytes.
				while ((ch = is.read(buf)) > 0) {
					baos.write(buf, 0, ch);
				}
				// The bytes are decoded only once the whole body is gathered, so a multi-byte
				// UTF-8 character split across two 1024-byte chunks still decodes correctly; the
				// charset is fixed to UTF-8 whatever the server declares.
				content = new String(baos.toByteArray(), "UTF-8");
				baos.close();
				is.close();
			}
		} catch (Exception e) {
			// Any failure is printed and content stays null, so callers must handle a null reply
			// as well as an empty one.
			e.printStackTrace();
		}

		finally {
			// Runs on success and on failure, releasing the client's connections either way.
			client.getConnectionManager().shutdown();
		}
		return content;
	}

	public String getCarList(String sessionId) {
		url = CarNetTool.serverURL + "vinfo&sign=" + sessionId;
		content = UtilURL(url);
		return content;
	}

	/**
	 * Sends the route command for one device, identified by mdn.
	 */
	public String getCarDriverLine(String sessionId, String mdn) {
		url = CarNetTool.serverURL + "route&sign=" + sessionId + "&mdn=" + mdn;
		content = UtilURL(url);
		return content;
	}

	public String getDriverTrack1(String sessionId, String mdn,
			String startTime, String endTime) {
		// utc1 and utc2 are passed through unchanged, so callers must already format them as the
		// server expects.
		url = CarNetTool.serverURL + "qtrack&sign=" + sessionId + "&mdn=" + mdn
				+ "&utc1=" + startTime + "&utc2=" + endTime;
		content = UtilURL(url);
		return content;
	}

	public String getDriverTrack(String sessionId, String mdn,
			String startTime, String endTime) {
		url = CarNetTool.serverURL + "track&sign=" + sessionId + "&mdn=" + mdn
				+ "&utc1=" + startTime + "&utc2=" + endTime;
		Log.i("web", "url --> >>> "+url);
		content = UtilURL(url);
		return content;
	}

	public String getSalar(String sessionId, String salarmFlag) {
		url = CarNetTool.serverURL + "alarm&sign=" + sessionId + "&alarmid="
				+ salarmFlag;
		content = UtilURL(url);
		return content;
	}

	public String getLocation(String sessionId, String la, String lo) {
		// Note the swap: la is sent as lat and lo as lon, so getLocation(s, "30.6", "114.2") sends
		// lon=114.2&lat=30.6.
		url = CarNetTool.serverURL + "baidupos&sign=" + sessionId + "&lon="
				+ lo + "&lat=" + la;
		content = UtilURL(url);
		return content;
	}

	public String doSubscribe(String sessionId, String type, String phone,
			String contact, String bz) {
		// type is sent as did; phone, contact and memo are percent-encoded.
		url = CarNetTool.serverURL + "buy&sign=" + sessionId + "&did=" + type
				+ "&phone=" + enc(phone) + "&contact=" + enc(contact) + "&memo=" + enc(bz);
		content = UtilURL(url);
		return content;
	}

	public String doShare(String sessionId, String lat, String lon,
			String shname, String phones) {
		// lon comes before lat in the URL even though lat comes first among the arguments; shname
		// is encoded, phones is not.
		url = CarNetTool.serverURL + "share&sign=" + sessionId + "&lon=" + lon
				+ "&lat=" + lat + "&shname=" + enc(shname) + "&phones=" + phones;
		Log.i("web", "url -> "+url);
		content = UtilURL(url);
		return content;
	}

	/**
	 * Returns the body stream only on HTTP 200 and null for any other status; network errors are
	 * thrown. The caller owns the returned stream, and the connection is not disconnected here.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}

	public void sendURL(String path) throws IOException {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("POST");
		// getResponseCode forces the POST to actually be sent; the reply itself is discarded.
		conn.getResponseCode();
		conn.disconnect();
	}

	// 跳过前面的请求头行（以回车计数），其余字节写入图片文件
	public boolean doUpload(String loginname, InputStream instream)
			throws IOException {
		try {
			int byteValue;
			boolean bRet = false;
			// The file name is Constants.imgPath plus loginname plus ".png"; append is false, so
			// an existing file is truncated.
			String fname = Constants.imgPath + loginname + ".png";
			FileOutputStream fos = new FileOutputStream(fname, false);
			// i counts carriage returns (13) up to 8; nothing is written while i is below 8.
			int i = 0;
			for (byteValue = instream.read(); byteValue != -1; byteValue = instream
					.read()) {
				// After the eighth CR, the next LF bumps i to 9 without being written, and any
				// bytes between that CR and LF are dropped. From then on every byte, including
				// later CRs, is copied. For example, with eight CRLF-terminated header lines,
				// output starts at the first byte after the eighth CRLF.
				if (i == 8 && byteValue == 10) {
					i++;
				} else if (i > 8) {
					fos.write(byteValue);
				}
				if (i < 8) {
					if (byteValue == 13) {
						i++;
					}
				}
			}
			// fos is always non-null here, so bRet becomes true whenever the loop finishes; a
			// stream with fewer than eight CRs still returns true and leaves an empty file.
			if (fos != null) {
				fos.flush();
				fos.close();
				bRet = true;
			}
			return bRet;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return false;
	}

	public boolean saveFile(Bitmap bm, String fileName) throws IOException {
		// Creates the image directory first, so the FileOutputStream below does not fail for a
		// missing parent directory.
		File dirFile = new File(Constants.imgPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// fileName is appended unchanged, so it must include its own extension.
		File myCaptureFile = new File(Constants.imgPath + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Writes the bitmap as a JPEG at quality 80; the method returns true whenever no exception
		// escapes, and IOExceptions propagate to the caller.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
		return true;
	}
}
