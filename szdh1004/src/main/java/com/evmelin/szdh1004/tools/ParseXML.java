/*
 * Extracts the trimmed text of the first element with a given tag from an XML reply. It returns ""
 * when the tag is absent or when parsing fails, including for a null input.
 */
package com.evmelin.szdh1004.tools;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ParseXML {

	/**
	 * 取出返回的XML中第一个tag节点的内容
	 * @return 节点内容, 没有这个节点时返回""
	 */
	public static String parseResponseXML(String xml, String tag) {
		String value = "";
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			// The input is trimmed first because the parser rejects any characters before the XML
			// declaration.
			Document document = builder.parse(new ByteArrayInputStream(xml
					.trim().getBytes("utf-8")));
			NodeList list = document.getElementsByTagName(tag);
			if (list.getLength() > 0) {
				value = list.item(0).getTextContent().trim();
			}
		} catch (Exception e) {
			Log.i("ParseXML", "xml = " + xml + " error = " + e, true);
		}
		return value;
	}
}
