/*
 * Pulls the trimmed text of the first element with a given name out of an XML string, using
 * Android's pull parser. Null or empty input, an absent element or a parse error all yield an
 * empty string.
 */
package com.evmelin.wclm1010.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * 功能描述：解析服务器返回的XML
 */
public class ParseXML {

	/**
	 * 取第一个 tag 节点的文本，没有该节点或解析失败时返回 ""
	 */
	public static String parseResponseXML(String xml, String tag) {
		if (xml == null || xml.length() == 0 || tag == null) {
			return "";
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml.trim()));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					// nextText accepts only plain text content, so an element holding child tags
					// makes it throw, which lands in the catch below.
					String text = parser.nextText();
					return text == null ? "" : text.trim();
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.i("ParseXML", "parse error: " + e.getMessage(), true);
		}
		return "";
	}
}
