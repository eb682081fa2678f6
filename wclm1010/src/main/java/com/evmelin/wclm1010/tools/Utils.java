/*
 * Normalizes phone numbers, converts Chinese text to toneless lowercase pinyin and index letters,
 * and hashes strings to MD5 hex. The pinyin helpers share one static output format set once in the
 * static block. getPinYin and getFirstLetter both go through getCharPinYin, which treats any
 * character below 0x80 as non-Chinese.
 */
package com.evmelin.wclm1010.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.security.MessageDigest;

/**
 * 功能描述：号码、拼音、MD5等工具方法
 */
public class Utils {

	private static final HanyuPinyinOutputFormat mPinyinFormat = new HanyuPinyinOutputFormat();

	static {
		mPinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE); // 小写
		mPinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE); // 不带声调
		mPinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V); // ü 用 v 表示
	}

	/**
	 * 整理电话号码：去掉空格、横线、括号以及开头的 +86 / 0086
	 */
	public static String analysePhoneNumber(String phone) {
		if (phone == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (c == ' ' || c == '-' || c == '(' || c == ')' || Character.isWhitespace(c)) {
				continue;
			}
			sb.append(c);
		}
		String number = sb.toString();
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		} else if (number.length() == 13 && number.startsWith("861")) { // 86开头的手机号
			number = number.substring(2);
		}
		return number;
	}

	/**
	 * 取单个汉字的拼音（不带声调，小写），不是汉字时返回null
	 */
	private static String getCharPinYin(char c) {
		// ASCII letters, digits and symbols skip the pinyin lookup and count as non-Chinese.
		if (c < 0x80) {
			return null;
		}
		try {
			// The library returns null for characters it has no reading for, which falls through
			// to null here.
			String[] arr = PinyinHelper.toHanyuPinyinStringArray(c, mPinyinFormat);
			if (arr != null && arr.length > 0 && arr[0] != null && arr[0].length() > 0) {
				return arr[0]; // 多音字取第一个读音
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 把字符串转成拼音，每个汉字一个音节，用空格分隔（如 "张三" -> "zhang san"）；
	 * 连续的字母或数字作为一个单词保留（如 "张Tom" -> "zhang tom"），其它符号作为分隔符
	 */
	public static String getPinYin(String src) {
		if (src == null || src.length() == 0) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String py = getCharPinYin(c);
			if (py != null) { // 汉字
				// A Chinese character ends any pending Latin word, then adds its own syllable;
				// e.g. "Tom张" gives "tom zhang".
				appendWord(result, word.toString());
				word.setLength(0);
				appendWord(result, py);
			} else if (Character.isLetterOrDigit(c)) { // 字母或数字
				word.append(Character.toLowerCase(c));
			} else { // 空格及其它符号
				// Separators only flush the pending word, so "a, b" yields "a b" with one space,
				// since the empty word after the comma is skipped.
				appendWord(result, word.toString());
				word.setLength(0);
			}
		}
		appendWord(result, word.toString());
		return result.toString();
	}

	private static void appendWord(StringBuilder result, String word) {
		if (word.length() == 0) {
			return;
		}
		if (result.length() > 0) {
			result.append(' ');
		}
		result.append(word);
	}

	/**
	 * 取首字母（大写）：字母直接取，汉字取拼音首字母，其它返回 "#"
	 */
	public static String getFirstLetter(String src) {
		if (src == null || src.length() == 0) {
			return "#";
		}
		char c = src.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		String py = getCharPinYin(c);
		if (py != null) {
			// The range check keeps the result within A to Z even if the syllable began with
			// another character.
			char first = Character.toUpperCase(py.charAt(0));
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
	}

	/**
	 * MD5加密，返回32位小写十六进制字符串
	 */
	public static String getMD5(String src) {
		if (src == null) {
			src = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns signed bytes into 0 to 255; values below 16 get a leading zero so
				// each byte gives two digits, e.g. 0x0a gives 0a.
				int v = b & 0xff;
				if (v < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Checked exceptions from the digest lookup or the encoding are turned into an empty
			// result instead of being thrown.
			return "";
		}
	}
}
