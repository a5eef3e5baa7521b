/*
 * Holds process-wide mutable statics. isopen starts as the text close.
 */
package com.renrevia.webcarnet.tool;

public class CarNetTool1 {
	public static int Screen_height;
	public static int Screen_width;
	public static String carId;
	public static String isopen = "close";
}
