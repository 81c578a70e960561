package com.calbedor.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the XML files of the WCM server
 */
public class XMLHelper {

	/**
	 * @return true for an element or attribute node; false for null and any other node (text,
	 *         whitespace, comments)
	 */
	public static boolean validate(Node _node) {
		if (_node == null) {
			return false;
		}
		short nType = _node.getNodeType();
		return nType == Node.ELEMENT_NODE || nType == Node.ATTRIBUTE_NODE;
	}

	/**
	 * @return the text content of the element (text and CDATA, untrimmed)
	 */
	public static String getElementValue(Element _element) {
		return _element.getTextContent();
	}
}
