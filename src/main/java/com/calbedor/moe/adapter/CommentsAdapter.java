/*
 * Backs a list of comments with rows built in code on first use and reused when recycled. Each
 * bind reads the username, crtime and content keys from the Comment's params map.
 */
package com.calbedor.moe.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.persistent.Comment;
import com.calbedor.util.DensityUtil;

import java.util.List;
import java.util.Map;

/**
 * Comments of a document: each row shows the user name and time over the comment text
 * (Comment params username, crtime, content).
 */
public class CommentsAdapter extends BaseAdapter {
	private Context m_oContext;
	/**
	 * The caller's list is kept as it is, so items added through addItem also appear in it.
	 * getView casts every entry to Comment, so only Comment objects may be added.
	 */
	private List m_oCommentList;

	public CommentsAdapter(Context _context, List<Comment> _commentList) {
		m_oContext = _context;
		m_oCommentList = _commentList;
	}

	/** Appends a comment (next page). */
	public void addItem(Object _comment) {
		m_oCommentList.add(_comment);
	}

	public int getCount() {
		return m_oCommentList.size();
	}

	public Object getItem(int position) {
		return m_oCommentList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row must be one this adapter built: child 0 holds the name and time line, and
		// child 1 holds the text.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			// built in code: name and time line, then the text
			row = new LinearLayout(m_oContext);
			row.setOrientation(LinearLayout.VERTICAL);
			// The padding is 8 dp converted to pixels for this device.
			int nPadding = DensityUtil.dip2px(m_oContext, 8);
			row.setPadding(nPadding, nPadding, nPadding, nPadding);
			TextView info = new TextView(m_oContext);
			info.setTextSize(12);
			info.setTextColor(Color.GRAY);
			row.addView(info);
			TextView content = new TextView(m_oContext);
			content.setTextSize(15);
			content.setTextColor(Color.BLACK);
			row.addView(content);
		}
		// A missing username or time is shown as empty. For example, username "li" with no crtime
		// gives "li" followed by two spaces.
		Map params = ((Comment) m_oCommentList.get(position)).getParams();
		String sUserName = (String) params.get("username");
		String sCrTime = (String) params.get("crtime");
		((TextView) row.getChildAt(0)).setText((sUserName == null ? "" : sUserName) + "  "
				+ (sCrTime == null ? "" : sCrTime));
		((TextView) row.getChildAt(1)).setText((String) params.get("content"));
		return row;
	}
}
