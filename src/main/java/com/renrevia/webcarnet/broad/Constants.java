package com.renrevia.webcarnet.broad;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * Progress in percent of each running download, by its notification id.
	 */
	public static Map<Integer, Integer> download = new HashMap<Integer, Integer>();

}
