/*
 * Builds six-digit random codes.
 */
package com.renrevia.webcarnet.tool;

import java.util.Random;

public class GetRandom {

	/**
	 * 6位随机数
	 */
	public static String getRandom() {
		// nextInt gives 0..899999, so results run from 100000 to 999999.
		return String.valueOf(100000 + new Random().nextInt(900000));
	}
}
