/*
 * Shows a document's web page in a WebView under a header that holds a channel name. onCreate
 * inflates the layout, binds the header views and then calls setViews, which reads the "docurl",
 * "ispush" and "channelid" extras. For a push the header gets a fixed title at once. Otherwise a
 * LoadChannelName thread looks the channel up and posts its name to m_oHandler, which trims it and
 * sets it on the main thread. The page starts loading straight away and does not wait for the
 * name.
 */
package com.calbedor.moe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calbedor.app.TRSActivity;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;
import com.calbedor.view.CMyTextView;

/**
 * 打开文档对应网页详细
 * 
 */
public class DocWebViewActivity extends TRSActivity {

	private String TAG = "DocWebViewActivity";
	private CMyTextView mChannelName;
	private ImageView mRefresh;
	private ImageButton mReturn;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMyLog.i(TAG, TAG + "is starting.");
		setContentView(R.layout.docwebview_layout);
		// Must run before setViews, which uses mChannelName, mRefresh and mReturn.
		findViewsById();
		setViews();
	}

	private void findViewsById() {
		mRefresh = (ImageView) findViewById(R.id.refresh);
		mReturn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		mChannelName = (CMyTextView) findViewById(R.id.doc_detail_channel_name);
	}

	private void setViews() {

		findViewById(R.id.share_btn).setVisibility(View.GONE);

		String docUrl;
		boolean isPush;
		int channelId;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		docUrl = bundle.getString("docurl");
		isPush = bundle.getBoolean("ispush");
		/**
		 * 如果是推送的主题，则直接设置标题头为“最新发布”
		 */
		if (isPush) {
			mChannelName.setText("最新发布");

		} else {
			// Read only for non-push opens; Bundle.getInt returns 0 when the key is absent.
			channelId = bundle.getInt("channelid");
			// The lookup runs off the main thread, so its result reaches the header only through
			// m_oHandler.
			LoadChannelName oLoadChannelName = new LoadChannelName(channelId);
			oLoadChannelName.start();
		}
		mRefresh.setVisibility(View.GONE);
		mReturn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		initWebView(docUrl);
	}

	private void initWebView(String url) {
		webView = (WebView) findViewById(R.id.webview);
		// Passing true also drops cached files on disk, so the page is fetched fresh.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);
		webView.requestFocus();
	}

	class LoadChannelName extends Thread {
		private int channelId;

		public LoadChannelName(int id) {
			this.channelId = id;
		}

		/**
		 * When the channel is not found or its name is empty, no message is sent and the header
		 * keeps its layout text; exceptions are only printed.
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
					// obtain(m_oHandler) sets the handler as the target, and what = 1 is the only
					// code handleMessage acts on.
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
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler m_oHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Object name = msg.obj;
				if (name != null) {
					// filterString cuts the name to the view's max length before it is shown.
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
