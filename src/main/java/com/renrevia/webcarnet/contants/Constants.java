/*
 * Process-wide mutable state kept in public static fields: login details, car lists, location
 * values, page flags and screen width. Nothing synchronizes access, so a reader sees whatever was
 * last assigned from any thread. The storage paths are computed once from external storage when
 * the class loads.
 */
package com.renrevia.webcarnet.contants;

import android.os.Environment;

import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.Hunter;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.LocationTools2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局共享的数据
 */
public class Constants {
	// 微信
	public static String APP_ID = "wx0000000000000000";

	// 头像：拍照、相册
	public static final int CAMERA_WITH_DATA = 3023;
	/**
	 * The three request codes only need to differ from each other and from any other request codes
	 * used by the same Activity.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	public static final int PHOTO_PICKED_WITH_DATA1 = 3022;

	// UpdateService saves downloads as <sdcard>/xiaolong/<name>_<id>.apk
	public static String apppath = Environment.getExternalStorageDirectory().getPath() + "/xiaolong/";
	/**
	 * imgPath is a subfolder of apppath, and both end in a slash so file names can be appended
	 * directly.
	 */
	public static String imgPath = Environment.getExternalStorageDirectory().getPath() + "/xiaolong/img/";

	// 登录信息
	public static String jsonStr;
	public static String loginname;
	public static String pwd;
	public static String sign;
	public static String startmdn;
	/**
	 * owner starts as an empty string, while the other login strings start as null.
	 */
	public static String owner = "";
	public static String shareId;
	public static String mdn;
	public static String name;
	public static String tname;

	// 车辆
	public static ArrayList<Car> cars = new ArrayList<Car>();
	public static ArrayList<Car> carsall = new ArrayList<Car>();
	public static ArrayList<Car> carsall1 = new ArrayList<Car>();

	// 自己的位置（百度坐标）
	public static double clat;
	public static double clon;
	public static double lat;
	public static double lon;
	public static double mlat;
	public static double mlon;
	/**
	 * Created eagerly, unlike locationTools, which stays null until something assigns it.
	 */
	public static PointInfo userInfo = new PointInfo();
	public static LocationTools2 locationTools;
	public static boolean loflag = false;

	public static ArrayList<PointInfo> pointInfos1 = new ArrayList<PointInfo>();
	public static ArrayList<PointInfo> pointInfos2 = new ArrayList<PointInfo>();
	public static ArrayList<FriendMessage> fmessages = new ArrayList<FriendMessage>();
	public static Map<String, Hunter> hunterMap = new HashMap<String, Hunter>();

	// 页面标志
	public static String fflag = "start";
	/**
	 * The page flags are plain strings compared by value; the starting values here are the only
	 * ones this class sets.
	 */
	public static String pflag = "start";
	public static String tflag = "first";
	public static String mflag = "self";
	public static String isRegister = "no";

	// 屏幕宽度
	public static int width;
}
