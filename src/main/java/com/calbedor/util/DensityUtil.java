package com.calbedor.util;

import android.content.Context;

/**
 * dp/px conversion
 */
public class DensityUtil {

	/**
	 * @return the dp value in pixels for the screen density, rounded
	 */
	public static int dip2px(Context _context, float _dp) {
		float fDensity = _context.getResources().getDisplayMetrics().density;
		return (int) (_dp * fDensity + 0.5f);
	}
}
