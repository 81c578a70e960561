/*
 * Adds an attachment list to Document, and reads the title and web address from the detail keys
 * doctitle and docpuburl instead of the list keys.
 */
package com.calbedor.persistent;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档详情：参数取自详情文件 property 节点下各元素的文本，附件取自 as 节点
 */
public class DetailDocument extends Document {
	private List m_oAppendix = new ArrayList();

	public List getAppendix() {
		return m_oAppendix;
	}

	public void setAppendix(List<Appendix> _appendix) {
		this.m_oAppendix = _appendix;
	}

	public String getTitle() {
		return getParam("doctitle");
	}

	/**
	 * 文档在网站上的地址
	 */
	public String getPCUrl() {
		return getParam("docpuburl");
	}
}
