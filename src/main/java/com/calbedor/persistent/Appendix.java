/*
 * Wraps the attribute map of an attachment. Its getters read the url, type and desc keys and
 * return null when a key is absent.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 文档附件：参数取自 as 节点下各附件节点的属性；类型 "10" 为文件，"20" 为图片
 */
public class Appendix {
	private Map m_oParams = new HashMap();

	public Map getParams() {
		return m_oParams;
	}

	/**
	 * The given map replaces the current one as it is and is not copied.
	 */
	public void setParams(Map _params) {
		this.m_oParams = _params;
	}

	public String getURL() {
		return (String) m_oParams.get("url");
	}

	public String getType() {
		return (String) m_oParams.get("type");
	}

	public String getDesc() {
		return (String) m_oParams.get("desc");
	}
}
