/*
 * Cleans up phone numbers, turns Chinese characters into pinyin for searching and sorting, and
 * hashes strings to lowercase hex MD5. getPinYin and getFirstLetter both go through toPinYin.
 * toPinYin uses one shared output format, set once in the static block: lowercase, no tone marks,
 * and 'v' for ü.
 */
package com.evmelin.szdh1004.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.security.MessageDigest;

public class Utils {

	/**
	 * Set up once in the static initializer below and shared by every toPinYin call, so changing
	 * it changes the output of both getPinYin and getFirstLetter.
	 */
	private static HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	static {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 去掉号码中的空格、横线、括号和国家码(+86, 0086, 86)
	 */
	public static String analysePhoneNumber(String phone) {
		if (phone == null) {
			return "";
		}
		// Spaces, hyphens and parentheses are removed first so the prefix checks see the digits
		// together, e.g. "+86 (138) 0000-0000" becomes "+8613800000000" and then "13800000000".
		String number = phone.replaceAll("[\\s\\-()]", "");
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		} else if (number.startsWith("861") && number.length() == 13) {
			number = number.substring(2);
		}
		return number;
	}

	/**
	 * 汉字转拼音, 每个字的拼音之间用空格隔开, 如 "张三" -> "zhang san";
	 * 连在一起的字母和数字当作一个词, 其它字符只作分隔
	 */
	public static String getPinYin(String name) {
		StringBuffer sb = new StringBuffer();
		if (name == null) {
			return "";
		}
		boolean inWord = false;
		// Trace for "张三abc12 x": "zhang", then " san", then a space before the letter run "abc12",
		// then the space character only ends the run, then " x", giving "zhang san abc12 x".
		for (char c : name.toCharArray()) {
			String pinyin = toPinYin(c);
			if (pinyin != null) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(pinyin);
				// Clearing inWord makes letters that follow a Chinese character start a new
				// space-separated word instead of sticking to the syllable.
				inWord = false;
			} else if (Character.isLetterOrDigit(c)) {
				if (!inWord && sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(Character.toLowerCase(c));
				inWord = true;
			} else {
				inWord = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 首字母(大写), 汉字取拼音的首字母, 不是字母时返回 "#"
	 */
	public static String getFirstLetter(String str) {
		if (str == null || str.length() == 0) {
			return "#";
		}
		char c = str.charAt(0);
		String pinyin = toPinYin(c);
		if (pinyin != null) {
			// "张" gives 'z' and so "Z". "abc" gives "A". A digit, or a letter outside A–Z after
			// upper-casing such as 'é', gives "#".
			c = pinyin.charAt(0);
		}
		c = Character.toUpperCase(c);
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}

	// 一个汉字的拼音, 多音字取第一个读音; 不是汉字返回null
	private static String toPinYin(char c) {
		// ASCII characters never have pinyin, so they return null at once and getPinYin handles
		// them in its letter-or-digit branch.
		if (c < 128) {
			return null;
		}
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			if (pinyins != null && pinyins.length > 0) {
				// For a character with several readings only the first array entry is used.
				// Exceptions from the library fall through to the null below.
				return pinyins[0];
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * MD5, 32位小写
	 */
	public static String getMD5(String str) {
		if (str == null) {
			// A null input is hashed as the empty string, so it still yields a 32-character digest
			// instead of failing.
			str = "";
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes("utf-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff turns a negative byte into 0–255 before formatting, e.g. byte
				// -1 prints as "ff". "%02x" pads to two digits, so 16 bytes give 32 lowercase hex
				// characters.
				sb.append(String.format("%02x", bytes[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the digest or UTF-8 encoding throws; callers get "" rather than an
		// exception.
		return "";
	}
}
