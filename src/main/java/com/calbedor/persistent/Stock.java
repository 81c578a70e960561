/*
 * Parses one quote line into a shared singleton. initStock reads the file as GBK, keeps the text
 * between the first and last double quote, splits it on commas, and replaces the stored array that
 * the getters index only when at least 32 fields result. A failed parse keeps the previous fields.
 */
package com.calbedor.persistent;

import com.calbedor.util.FileHelper;

/**
 * 股票行情：解析行情服务返回的一行文本
 * var hq_str_代码="名称,今开,昨收,当前价,最高,最低,买一,卖一,成交量,成交额,(五档买卖 20 项),日期,时间,...";
 */
public class Stock {
	private static Stock m_oInstance = new Stock();

	/**
	 * Empty until the first successful initStock, so any getter called before that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] m_arrFields = new String[0];

	public static Stock getInstance() {
		return m_oInstance;
	}

	/**
	 * 解析下载的行情文件
	 * @return 数据不完整时返回 false
	 */
	public boolean initStock(String _localFile) throws Exception {
		String sText = FileHelper.readFile(_localFile, "GBK");
		int nStart = sText.indexOf('"');
		int nEnd = sText.lastIndexOf('"');
		if (nStart < 0 || nEnd <= nStart) {
			return false;
		}
		String[] arrFields = sText.substring(nStart + 1, nEnd).split(",");
		// 32 fields guarantee index 31, the highest one any getter reads.
		if (arrFields.length < 32) {
			return false;
		}
		m_arrFields = arrFields;
		return true;
	}

	public String getName() {
		return m_arrFields[0];
	}

	public String getToday_open() {
		return m_arrFields[1];
	}

	public String getYesterday_close() {
		return m_arrFields[2];
	}

	public String getCurrent() {
		return m_arrFields[3];
	}

	public String getToday_max() {
		return m_arrFields[4];
	}

	public String getToday_min() {
		return m_arrFields[5];
	}

	/**
	 * 成交量（股）
	 */
	public String getTrade_sum() {
		return m_arrFields[8];
	}

	/**
	 * 成交额（元）
	 */
	public String getTrade_money() {
		return m_arrFields[9];
	}

	public String getDate() {
		return m_arrFields[30];
	}

	public String getTime() {
		return m_arrFields[31];
	}
}
