package com.calbedor.moe;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.calbedor.app.TRSActivity;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.moe.adapter.CommonAdapter;
import com.calbedor.util.AppConstants;

import java.util.List;

/**
 * The official weibo screen: the official account's timeline (first page) in a list shown by the
 * list type "11" handler (OfficialweiboList), which also asks the user to sign in when there is no
 * valid token. The list is loaded again each time the screen comes back, e.g. after signing in.
 */
public class WeiboActivity extends TRSActivity {

	/** The list type of the official weibo list in assets/list_type_config.xml. */
	private static final String LIST_TYPE = "11";
	/** The list belongs to no channel; 0 stands in for the channel id the handler asks for. */
	private static final int CHANNEL_ID = 0;

	private ListView m_oListView;
	private BaseListTypeHandler m_oListTypeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_oListView = new ListView(this);
		setContentView(m_oListView);
		try {
			m_oListTypeHandler = ListTypeHelper.getListItemHandler(this, LIST_TYPE);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		m_oListTypeHandler.preparedView(this, m_oListView);
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		new LoadTimeline().execute();
	}

	private class LoadTimeline extends AsyncTask<Void, Void, List> {
		@Override
		protected List doInBackground(Void... params) {
			return m_oListTypeHandler.getDataList(CHANNEL_ID, 0, AppConstants.INIT_LIST_DATA);
		}

		@Override
		protected void onPostExecute(List data) {
			m_oListView.setAdapter(new CommonAdapter(WeiboActivity.this, data, LIST_TYPE, CHANNEL_ID));
		}
	}
}
