/*
 * Helpers for server answers and request signing: XML text is parsed into a DOM document, the text
 * of the first node in a list is read, and MD5 digests are turned into lowercase hex, as used for
 * the verifier parameter.
 */
package com.sydedor.AdPublisher;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 服务器XML应答的解析及校验串的生成
 */
public class XmlUtils {

	/**
	 * 解析XML文本，内容为空或格式错误时返回null
	 */
	public static Document parseDocument(String xml) {
		// A failed HTTP request gives null here, and it comes back as null rather than an
		// exception.
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			DebugLog.error("XmlUtils", "Invalid XML: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 取得第一个节点的文本，没有节点时返回null
	 */
	public static String getTextValue(NodeList nodes) {
		if (nodes == null || nodes.getLength() == 0) {
			return null;
		}
		// getTextContent joins all descendant text of the node, so nested elements contribute too.
		return nodes.item(0).getTextContent();
	}

	/**
	 * 字符串的MD5摘要（十六进制小写）
	 */
	public static String hash(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x keeps the leading zero and reads the signed byte as unsigned: 10 gives "0a", -1
			// gives "ff", so the 16 MD5 bytes always make 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
