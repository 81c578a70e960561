/*
 * Wraps a map of parameters and exposes named fields through getParam, which casts the stored
 * value to String and gives null when the key is absent.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 文档：参数取自文档列表文件中文档节点的属性（键为小写）
 */
public class Document {
	private Map m_oParams = new HashMap();

	public Map getParams() {
		return m_oParams;
	}

	public void setParams(Map _params) {
		this.m_oParams = _params;
	}

	protected String getParam(String _name) {
		return (String) m_oParams.get(_name);
	}

	/**
	 * Throws NumberFormatException when id is absent or not a decimal integer, because
	 * Integer.parseInt rejects both null and non-numeric text.
	 */
	public int getId() {
		return Integer.parseInt(getParam("id"));
	}

	public String getTitle() {
		return getParam("title");
	}

	public String getUrl() {
		return getParam("url");
	}

	public String getCrTime() {
		return getParam("crtime");
	}

	public String getAbstract() {
		return getParam("abstract");
	}

	public String getIcon() {
		return getParam("icon");
	}
}
