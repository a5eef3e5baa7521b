package com.renrevia.webcarnet.broad;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * Process-wide static map from Integer to Integer, kept for the life of the process.
	 */
	public static Map<Integer, Integer> download = new HashMap<Integer, Integer>();

}
