/*
 * Wraps the attribute map of a channel with typed getters, which return null for absent string
 * keys.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 栏目：参数取自栏目树文件中栏目节点的属性
 */
public class Channel {
	private Map m_oParams = new HashMap();

	public Map getParams() {
		return m_oParams;
	}

	public void setParams(Map _params) {
		this.m_oParams = _params;
	}

	public int getId() {
		// The "id" string is parsed on each call, so a missing or non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt((String) m_oParams.get("id"));
	}

	public String getName() {
		return (String) m_oParams.get("name");
	}

	/**
	 * 列表类型编号，list_type_config.xml 中的 number
	 */
	public String getType() {
		return (String) m_oParams.get("type");
	}

	public String getIcon() {
		return (String) m_oParams.get("icon");
	}
}
