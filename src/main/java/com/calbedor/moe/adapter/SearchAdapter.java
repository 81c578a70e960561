/*
 * Shows one search result per Document, with its title and creation time. Each row is inflated
 * from normallist_item_layout, and recycled rows are reused.
 */
package com.calbedor.moe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.moe.R;
import com.calbedor.persistent.Document;

import java.util.List;

/**
 * Search results: one row (title, time) per Document.
 */
public class SearchAdapter extends BaseAdapter {
	private Context m_oContext;
	private List<Document> m_oDocList;

	public SearchAdapter(Context _context, List<Document> _docList) {
		m_oContext = _context;
		m_oDocList = _docList;
	}

	public int getCount() {
		return m_oDocList.size();
	}

	public Object getItem(int position) {
		return m_oDocList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing the parent with false applies the parent's layout params without attaching
			// the view, because the list adds the view itself.
			v = LayoutInflater.from(m_oContext).inflate(R.layout.normallist_item_layout, parent, false);
		}
		// The list position maps directly to a document, with no header rows.
		Document doc = m_oDocList.get(position);
		((TextView) v.findViewById(R.id.doc_title)).setText(doc.getTitle());
		((TextView) v.findViewById(R.id.doc_release_time)).setText(doc.getCrTime());
		return v;
	}
}
