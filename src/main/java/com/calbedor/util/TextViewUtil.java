package com.calbedor.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.calbedor.persistent.Appendix;

import java.util.List;

/**
 * Text helpers for TextViews.
 */
public class TextViewUtil {

	/**
	 * One line per attachment: its description (or its file name when it has none) linked to its
	 * url. Give the TextView a LinkMovementMethod to make the links clickable.
	 */
	public static SpannableStringBuilder getSpannableStringBuilder(List<Appendix> _appendixs) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < _appendixs.size(); i++) {
			Appendix appendix = _appendixs.get(i);
			String sUrl = appendix.getURL();
			String sText = appendix.getDesc();
			if (StringHelper.isEmpty(sText)) {
				sText = FileHelper.extractFileName(sUrl);
			}
			if (builder.length() > 0) {
				builder.append("\n");
			}
			int nStart = builder.length();
			builder.append(sText);
			builder.setSpan(new URLSpan(sUrl), nStart, builder.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
