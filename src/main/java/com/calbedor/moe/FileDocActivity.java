/*
 * Shows a file document as a single tappable link under a channel-name header. setViews reads the
 * "docurl", "n" and "channelid" extras and always starts a LoadChannelName thread. That thread
 * posts the channel name to m_oHandler, which trims it and sets it on the main thread. The link
 * text is the "n" value, or the URL when that is empty, and the whole text carries a URLSpan to
 * docUrl.
 */
package com.calbedor.moe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.app.TRSActivity;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.StringHelper;
import com.calbedor.view.CMyTextView;

public class FileDocActivity extends TRSActivity {
	private CMyTextView mChannelName;
	private ImageView mRefresh;
	private ImageButton mReturn;
	private TextView fileAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filedoc_layout);
		findViewsById();
		setViews();
	}

	private void findViewsById() {
		mRefresh = (ImageView) findViewById(R.id.refresh);
		mReturn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		mChannelName = (CMyTextView) findViewById(R.id.doc_detail_channel_name);
		fileAddress = (TextView) findViewById(R.id.filedoc);
	}

	private void setViews() {
		findViewById(R.id.share_btn).setVisibility(View.GONE);

		String docUrl, docTitle;
		int channelId;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		docUrl = bundle.getString("docurl");
		docTitle = bundle.getString("n");
		// There is no push case here, so the channel lookup always runs; a missing key gives 0.
		channelId = bundle.getInt("channelid");
		LoadChannelName oLoadChannelName = new LoadChannelName(channelId);
		oLoadChannelName.start();
		mRefresh.setVisibility(View.GONE);
		mReturn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		int end;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// An empty title falls back to showing the URL itself, so the link text is never left
		// empty when docUrl has text.
		if (StringHelper.isEmpty(docTitle)) {
			ssb.append(docUrl);
			end = docUrl.length();
		} else {
			ssb.append(docTitle);
			end = docTitle.length();
		}
		// The span covers the whole text: for a title "Report", end is 6 and the link spans 0 to
		// 6. INCLUSIVE_INCLUSIVE makes text inserted at either edge part of the link.
		ssb.setSpan(new URLSpan(docUrl), 0, end,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		fileAddress.setText(ssb);
		fileAddress.setVisibility(View.VISIBLE);
		// Without LinkMovementMethod the span is drawn as a link but taps on it do nothing.
		fileAddress.setMovementMethod(LinkMovementMethod.getInstance());
	}

	class LoadChannelName extends Thread {
		private int channelId;

		public LoadChannelName(int id) {
			this.channelId = id;
		}

		/**
		 * Sends a message only for a found channel with a non-empty name; failures are printed and
		 * the header is left as it is.
		 */
		public void run() {
			ChannelService chnlSv = new ChannelService(getApplicationContext());
			try {
				Channel channel = chnlSv.findById(channelId);
				String channelName = null;
				if (channel != null) {
					channelName = channel.getName();

				}
				if (!StringHelper.isEmpty(channelName)) {
					Message msg = Message.obtain(m_oHandler);
					msg.what = 1;
					msg.obj = channelName;
					m_oHandler.sendMessage(msg);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Bound to the main thread by field initialisation; code 1 carries the name, cut to the view's
	 * max length.
	 */
	private Handler m_oHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Object name = msg.obj;
				if (name != null) {
					int maxlength = mChannelName.getMaxLength();
					mChannelName.setText(CMyTextView.filterString(name
							.toString(), maxlength));
				}

			}
				break;
			}

		}
	};
}
