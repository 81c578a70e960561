/*
 * Keeps one comment's parameters in a single untyped map, which setParams replaces whole rather
 * than merging into.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论：参数取自评论文件中 c 节点的属性
 */
public class Comment {
	private Map m_oParams = new HashMap();

	public Map getParams() {
		return m_oParams;
	}

	public void setParams(Map _params) {
		this.m_oParams = _params;
	}
}
