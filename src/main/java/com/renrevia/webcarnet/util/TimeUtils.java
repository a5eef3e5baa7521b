/*
 * Parses "yyyy-MM-dd HH:mm:ss" timestamps into Calendars and turns their difference into text.
 * getTimeLength gives whole minutes, and getTimeDesc gives a Chinese "time ago" phrase in days,
 * hours, minutes or seconds. Each parse starts from Calendar.getInstance(), the current time, and
 * silently stops at the first bad field. A malformed or null string therefore leaves the rest of
 * that calendar at now. Milliseconds are never reset, so each calendar keeps the sub-second part
 * of the moment it was created.
 */
package com.renrevia.webcarnet.util;

import java.util.Calendar;

/**
 * 时间计算工具类
 * 
 * 
 */
public class TimeUtils {

	/**
	 * 计算两个时间相差的分钟数
	 * 
	 * @param startTime
	 * @param endTime
	 * @return 分钟数 整形数字
	 */
	public static String getTimeLength(String startTime, String endTime) {
		// 开始时间
		Calendar begin = Calendar.getInstance();
		try {
			// Date and time must be separated by one space. With a date-only string, tmp[1] throws
			// before any field is set, so begin stays entirely at the current time.
			String[] tmp = startTime.split(" ");
			String[] ymd = tmp[0].split("-");
			String[] hms = tmp[1].split(":");
			begin.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
			// Calendar months are 0-based, hence the -1: month "03" sets MONTH to 2.
			begin.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
			begin.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
			begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			begin.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			begin.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		} catch (Exception e) {
		}

		// 结束时间
		Calendar end = Calendar.getInstance();
		try {
			String[] tmp = endTime.split(" ");
			String[] ymd = tmp[0].split("-");
			String[] hms = tmp[1].split(":");
			end.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
			end.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
			end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
			end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			end.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			end.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		} catch (Exception e) {
		}

		// 相差的分钟
		long time = end.getTimeInMillis() - begin.getTimeInMillis();
		// A negative difference (end before start) is clamped to 0, which returns "0".
		time = 0 < time ? time : 0;

		String minutes = "0";
		if (time > 0) {

			long hour = 0;
			long minute = 0;
			// 获得两个时间的毫秒时间差异
			// 一天有24小时，一小时有60分钟，一分钟有60秒，一秒钟有1000毫秒时间
			// 计算差多少小时
			hour = time / (60 * 60 * 1000);
			// 计算差多少分钟
			minute = (time - 60 * hour * 60 * 1000) / (60 * 1000);
			// This equals time / 60000, truncated. For example, 5,430,000 ms gives 1 h and 30 min,
			// so the result is "90".
			minutes = String.valueOf(hour * 60 + minute);
		}
		return minutes;
	}

	/**
	 * 计算时间长短到多少前
	 * 
	 * @param startTime
	 * @param endTime
	 * @return 几天前、几小时前、几分钟前、几秒前、刚刚
	 */
	public static String getTimeDesc(String startTime, String endTime) {
		// 开始时间
		Calendar begin = Calendar.getInstance();
		try {
			String[] tmp = startTime.split(" ");
			String[] ymd = tmp[0].split("-");
			String[] hms = tmp[1].split(":");
			begin.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
			begin.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
			begin.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
			begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			begin.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			begin.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		} catch (Exception e) {
		}

		// 结束时间
		Calendar end = Calendar.getInstance();
		try {
			String[] tmp = endTime.split(" ");
			String[] ymd = tmp[0].split("-");
			String[] hms = tmp[1].split(":");
			end.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
			end.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
			end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
			end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			end.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			end.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		} catch (Exception e) {
		}
		// 相差的秒数
		long utc = (end.getTimeInMillis() - begin.getTimeInMillis()) / 1000;

		String time = "";

		// Thresholds are checked from largest down, so only the largest unit is shown: 5,430 s
		// gives 5430/3600 = 1, i.e. "1小时前", and the 30 minutes are dropped.
		if (utc >= 86400)// 天前
			time = utc / 86400 + "天前";
		else if (utc >= 3600)// 小时前
			time = utc / 3600 + "小时前";
		else if (utc >= 60) {// 分钟前
			time = utc / 60 + "分钟前";
		} else if (utc > 0) {// 秒前
			// Covers 1 to 59 seconds.
			time = utc + "秒前";
		} else {// 刚刚
			time = "刚刚";
		}

		return time;
	}
}
