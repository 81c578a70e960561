package com.calbedor.weibo;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable text for Sina Weibo API error codes.
 */
public class SinaWeiboError {
	private static final Map<String, String> ERRORS = new HashMap<String, String>();
	static {
		ERRORS.put("20003", "用户不存在");
		ERRORS.put("20012", "字数超过140字");
		ERRORS.put("20016", "发布内容过于频繁");
		ERRORS.put("20019", "重复发送相同内容");
		ERRORS.put("21301", "认证失败，请重新绑定帐号");
		ERRORS.put("21327", "token过期，请重新绑定帐号");
		ERRORS.put("21332", "token无效，请重新绑定帐号");
	}

	/** The text for errorCode, or null when the code is unknown. */
	public String getErrorInfo(String errorCode) {
		return ERRORS.get(errorCode);
	}
}
