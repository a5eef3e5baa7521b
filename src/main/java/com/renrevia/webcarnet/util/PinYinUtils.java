/*
 * Reduces a string to a key taken from its first character only. Digits and the listed punctuation
 * give an empty string. A Chinese character gives its uppercase pinyin without tones. Anything
 * else comes back as the upper-cased first character.
 */
package com.renrevia.webcarnet.util;

import com.fennoza.android.framework.utils.StringUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtils {

	/**
	 * 汉字转拼音的方法
	 * 
	 * @param chinese 要转换的字符串，只取首字符
	 * @return 首字符的拼音
	 */
	public static String getPinYin(String chinese) {
		if (chinese == null || chinese.length()<=0) {
			return "";
		}
		// Upper-casing first means a Latin letter comes back as its capital, e.g. "abc" gives "A".
		chinese = chinese.toUpperCase().substring(0, 1);
		if (StringUtils.isNumeric(chinese)) {//是数字不用处理
			chinese = "";
		} else {
			String spechar = "`~!@#$%^&*()_-+={[]}\\|'\",.<>/?;:";
			// With a one-character string, indexOf works as a membership test, so "#" gives "".
			if (spechar.indexOf(chinese) >= 0) {//是特殊字符换成空字符串
				chinese = "";
			} else {
				// 是汉字将汉字转换成拼音，是字母不用处理
				// 1、取得转换格式对象
				if (StringUtils.containsChinese(chinese)) {
					HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
					// 2、遍历转换单个汉字成拼音
					format.setCaseType(HanyuPinyinCaseType.UPPERCASE);// 大写
					format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 无音标
					format.setVCharType(HanyuPinyinVCharType.WITH_U_AND_COLON);// u:
					// 3、定义一个字符串缓冲区存储转换后的拼音
					StringBuffer pinyin = new StringBuffer();
					// 4、遍历所有的字符
					char[] charArray = chinese.toCharArray();
					for (char c : charArray) {
						// 5、判断是否是汉字
						try {
							// A character with several readings yields several strings, and they
							// are all appended back to back with no separator.
							String[] strArray = PinyinHelper.toHanyuPinyinStringArray(
									c, format);
							if (strArray != null) {
								// 6、返回一个音字的转换
								for (String strPinyin : strArray) { // 遍历音字
									pinyin.append(strPinyin);
								}
							} else {
								// A null array means the character has no pinyin mapping, so the
								// single upper-cased character is returned unchanged.
								return chinese;
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							// On a format error the character is skipped, which can leave the
							// result empty.
							e.printStackTrace();
						}
					}
					chinese = pinyin.toString();
				}
			}
		}
		return chinese;
	}
}
