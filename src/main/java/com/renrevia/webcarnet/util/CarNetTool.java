/*
 * Keeps process-wide static settings that any class reads and writes directly, with no
 * synchronisation.
 */
package com.renrevia.webcarnet.util;

/**
 * 全局的服务器地址和版本信息
 */
public class CarNetTool {
	// 服务器地址，由 ManagerApplication 从 manifest 的 com.renrevia.webcarnet.server 读取
	public static String serverHost;
	public static String serverURL;

	public static String isDownload = "undown";
	public static String isloadposition;
	public static String localVersionName;
	public static String localaddrname;
	public static String owner;
	public static String sla;
	public static String slo;
	public static double localVersion;
	public static double servervesion;
	public static int PosWidth;

	public static void setServer(String base) {
		serverHost = base;
		// For example, base B gives serverURL B/?cmd=, so a command name is appended straight onto
		// it. Call setServer before using either field.
		serverURL = base + "/?cmd=";
	}
}
