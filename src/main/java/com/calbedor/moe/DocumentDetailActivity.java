/*
 * Shows one document of a channel and its comments. The channel id, document id and XML document
 * URL come from the intent extras. Background threads fetch the channel name, the document,
 * comment pages and comment posts, and they never touch views. Instead they send Messages with
 * codes 0 to 7 to m_oHandler, which updates the UI on the main thread. A document whose params
 * hold "wpage" is written to a local HTML file and shown in a WebView; any other document fills a
 * native layout with title, time, source, content, a video, an image or a gallery, and
 * attachments. A 3D flip swaps between the article page and the comments page, and horizontal
 * flings relaunch this activity on the previous or next document.
 */
package com.calbedor.moe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.adapter.CommentsAdapter;
import com.calbedor.moe.adapter.ImageSwitcherAdapter;
import com.calbedor.moe.asyncimage.AsyncImageLoader;
import com.calbedor.moe.asyncimage.ImageCallback;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Comment;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.CommentService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.JavaScriptInterfaceBase;
import com.calbedor.util.Rotate3dAnimation;
import com.calbedor.util.StringHelper;
import com.calbedor.util.TextViewUtil;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;
import com.calbedor.view.MyScrollView;
import com.calbedor.widget.GuideGallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GestureDetector.OnGestureListener so that the detector built in onCreate, fed by the
 * content scroll view, delivers flings to onFling.
 */
public class DocumentDetailActivity extends TRSActivity implements GestureDetector.OnGestureListener
{
	private ImageButton mReturn;
	private CMyTextView mChannelName;
	private TextView mDocTitle;
	private TextView mReleaseTime;
	private TextView mSource;
	private ImageView mImage;
	private TextView mDocContent;

	private LinearLayout mOtherinfoLayout;
	private RelativeLayout mHeaderLayout;

	private FrameLayout mBottomframelayout;

	private ImageView mRefresh;
	private ProgressBar mProgressbar;

	private RelativeLayout m_oShareTab;
	private ViewGroup m_oContainer;

	private GestureDetector detector;

	private int m_nChannelId;
	private int m_nDocId;
	private String m_sDocUrl;
	private InputMethodManager inputMethodManager;

	private ImageButton m_oReplyImgButton;
	private ImageView m_oShareButton;
	private ImageButton m_oReplyButton;
	private ImageButton m_oCommentsPageReplyButton;
	private ImageButton m_oCommentsPageReplyImgButton;
	private EditText m_oReplyEditText;
	private EditText m_oCommentsPageReplyEditText;
	private LinearLayout m_oReply_img_layout;
	private LinearLayout m_oReply_edittext_layout;
	private LinearLayout m_oCommentsPageReply_img_layout;
	private LinearLayout m_oCommentsPageReply_edittext_layout;
	private String sAbstract;

	private RelativeLayout m_oShowCommentTab;
	private RelativeLayout m_oCommentsShareTab;
	private LinearLayout m_oDetailPageOriginal;
	private RelativeLayout m_oDetailPageComments;
	private MyScrollView m_oContent;
	/**
	 * Overwritten from the "showotherinfo" extra in setData; when false, the header, release time,
	 * bottom bar and comments page are hidden and flings are ignored.
	 */
	private boolean m_bShowOtherInfo=true;

	/**
	 * Index of the highlighted dot under the image gallery, kept by changePointView so the old dot
	 * can be reset when the position changes.
	 */
	protected int m_nSwitcherPicPosition = 0;

	// Comments
	private CommentsAdapter m_oCommentsAdapter;
	private ListView m_oCommentsListView;
	/**
	 * Set by the worker thread after the first comment page is posted, so later taps on the
	 * comments tab only flip the page and do not fetch again.
	 */
	private boolean m_bHasLoadComments = false;
	/**
	 * First page of comments received through message 0; its size decides whether the "more"
	 * footer is shown.
	 */
	private List m_oCommentDataList;
	private String sData;
	private LinearLayout m_oCommentContainer;

	private RelativeLayout loadingLayout;
	private TextView m_oNoInfo;
	private RelativeLayout m_oShow_original;
	
	// web view
	private WebView m_oWebView;
	
	private TextView m_oAttachments;
	/**
	 * Appendices of a web-view document, kept so the JavaScript bridge can map a tapped image name
	 * to a gallery index; the native layout path does not set it.
	 */
	private List m_oAppendixs;
	private AsyncImageLoader asyncImageLoader;
	// 判断图片类型
	private String[] m_oImageFileExt = { "gif", "png", "bmp", "jpeg", "jpg" };
	// 分享字段
	private String sPcUrl;
	private String sTitle;
	
	private RelativeLayout mImagesGalleryHolder;
	private GuideGallery mImagesGallery;
	
	/**
	 * Read from the "ispush" extra; when true the channel title is replaced by a fixed label, the
	 * bottom bar and comments page stay hidden, and flings do nothing.
	 */
	private boolean isPush;
	private RelativeLayout m_oPlaybtnbg;
	
	private LocationManager locationManager;
	/**
	 * Last location fix from locationListener; getLocalInfo reverse-geocodes it only when no city
	 * is cached yet.
	 */
	private Location mLocation;

	private Handler m_oHandler;
	
	/**
	 * One-based index of the last comment page loaded; message 5 increments it only when a
	 * non-empty page arrives, so the next "more" request asks for the following page.
	 */
	private int mCommentCurrPageIndex = 1;
	private View m_oBottomMoreLayout = null;
	// 用于显示更多评论按钮
	private Button listMoreBtn;
	// 评论按钮布局
	private View loadMoreView;
	
	/**
	 * Comment endpoint built by initCommentUrl; it stays null if reading the server config throws.
	 */
	private String mCommentUrl;
	
	/**
	 * The first web-view document calls initWebView and loadUrl; later loads (from refresh) only
	 * reload, because the HTML is rewritten to the same file path.
	 */
	private boolean bWebViewInited = false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: views must be found before setData touches them, and the handler
		// must exist before setData starts the thread that posts to it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doc_detail_layout);

		asyncImageLoader = new AsyncImageLoader(this);

		detector = new GestureDetector(this);
		this.findViewsById();
		// The scroll view passes its touch events to the detector, so flings over the article
		// reach onFling.
		this.m_oContent.setGestureDetector(detector);
		this.initHandler();
		this.setData();
		this.setOnClickListener();
		this.initLocation();
		// Builds the comment URL after the document thread has already started; the URL is only
		// read once the user opens or pages the comments.
		this.initCommentUrl();
		ActivityManager.getInstance().addActivity(this);
	}
	
	protected boolean m_bFooterViewAdded = false;
	/**
	 * Adds the "more" footer only when the first page came back full. For example, with a page
	 * size of 20, a first page of 20 comments adds the footer and a page of 7 does not. The flag
	 * stops the footer from being added twice or removed when absent.
	 */
	private void setListFooterView()
	{
		// 如果评论小于每页大小，则不添加底部view，但是如果已经添加了，则移除之
		if (this.m_oCommentDataList.size() >= AppConstants.COMMENT_PAGE_SIZE) {
			if (!m_bFooterViewAdded) {
				CMyLog.i("lb", "add bottom more");
				this.m_oCommentsListView.addFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = true;
			}

		} else {
			if (m_bFooterViewAdded) {
				CMyLog.i("lb", "remove bottom more");
				this.m_oCommentsListView.removeFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = false;
			}
		}
	}
	
	/**
	 * 显示更多评论的按钮布局
	 */
	private void initBottomMoreLayout() {
		// The wrapper layout becomes the list footer and the inflated button layout is nested
		// inside it; AbsListView.LayoutParams are set because the wrapper lives inside a ListView.
		this.m_oBottomMoreLayout = getLayoutInflater().inflate(R.layout.bottom_more_layout, null);
		this.loadMoreView = getLayoutInflater().inflate(R.layout.more_layout, null);
		this.listMoreBtn = (Button) loadMoreView.findViewById(R.id.show_more_button);
		this.listMoreBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listMoreBtnOnClick(v);
			}
		});

		LinearLayout bottomMore =(LinearLayout) this.m_oBottomMoreLayout.findViewById(R.id.bottom_more);
		bottomMore.addView(this.loadMoreView);
		m_oBottomMoreLayout.setVisibility(View.VISIBLE);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		this.m_oBottomMoreLayout.setLayoutParams(params);
	}
	
	/**
     * 点击最后按钮
     */
	public void listMoreBtnOnClick(View listMoreBtn)
	{
		// The button is relabelled as loading only when the clicked view is show_more_button; that
		// same reference travels in message 6 so the handler can relabel it afterwards.
		Button tempBtn=null;
		if(listMoreBtn.getId()==R.id.show_more_button)
		{
			tempBtn=(Button)listMoreBtn;
			tempBtn.setText(R.string.loading);
		}
		
		final Button showMoreBtn=tempBtn;
		//加载
		new Thread(new Runnable() {
			// Waits two seconds, then fetches the next page. A non-empty page goes out as message
			// 5, followed by message 6 with arg1 1 to restore the button text. A null or empty
			// result sends only message 6 with arg1 0, which shows the no-more text.
			public void run() {
				try {
					Thread.sleep(2000);
					List docList = loadCommentsData();
					if (docList != null && docList.size() > 0) {
						Message localMessage = m_oHandler.obtainMessage(5);
						localMessage.obj = docList;
						m_oHandler.sendMessage(localMessage);
						
						Message msMsg = m_oHandler.obtainMessage(6);
						msMsg.obj = showMoreBtn;
						msMsg.arg1 = 1;
						m_oHandler.sendMessage(msMsg);
					} else {
						Message msMsg = m_oHandler.obtainMessage(6);
						msMsg.obj = showMoreBtn;
						msMsg.arg1 = 0;
						m_oHandler.sendMessage(msMsg);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Asks for the next page only when the adapter already holds every page loaded so far.
			// For example, with a page size of 20 and index 1, 20 or more items fetch page 2,
			// while 15 items give null and so the no-more text.
			private List loadCommentsData() {

				int nCurrSize = m_oCommentsAdapter.getCount();
				if (mCommentCurrPageIndex * AppConstants.COMMENT_PAGE_SIZE > nCurrSize) {
					return null;
				} else {
					CommentService commentService = new CommentService();
					List list = commentService.getCommentList(
							m_nDocId, 
							mCommentCurrPageIndex + 1, 
							AppConstants.COMMENT_PAGE_SIZE, 
							sData,
							mCommentUrl);
					return list;
				}
			}
		}).start();
	}
	
	
	/**
	 * Ensures the configured base URL ends with a slash and appends "comment"; SaveCommentThread
	 * builds the posting URL the same way.
	 */
	private void initCommentUrl()
	{
		try {
						
			String url= ServerConfigInfoHelper.getConfigInfo(this, AppConstants.COMMENT_URL);
			url=StringHelper.setStrEndWith(url, "/");
			url+="comment";
			this.mCommentUrl=url;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initLocation() {
	}
	
	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		// Stores the first fix and then unregisters, so only one location update is used.
		public void onLocationChanged(Location location) {
			mLocation = location;
			locationManager.removeUpdates(locationListener);
		}
	};

	/**
	 * The article page and the comments page reuse the same view ids, such as share_tab,
	 * reply_button and toogle_tab, so the comments-page copies are found by searching inside
	 * m_oDetailPageComments.
	 */
	private void findViewsById()
	{
		this.mHeaderLayout = (RelativeLayout) findViewById(R.id.detaildocheader);
		this.mOtherinfoLayout = (LinearLayout) findViewById(R.id.otherinfo);
		this.mBottomframelayout = (FrameLayout) findViewById(R.id.bottom_framelayout);

		this.mRefresh = (ImageView) findViewById(R.id.refresh);
		this.mProgressbar = (ProgressBar) findViewById(R.id.top_progressbar);

		this.mReturn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		this.mChannelName = (CMyTextView) findViewById(R.id.doc_detail_channel_name);
		this.mDocTitle = (TextView) findViewById(R.id.doc_title);
		this.mReleaseTime = (TextView) findViewById(R.id.release_time);
		this.mSource = (TextView) findViewById(R.id.doc_source);
		this.mImage = (ImageView) findViewById(R.id.doc_at_img);
		
		this.mImagesGalleryHolder = (RelativeLayout)findViewById(R.id.doc_at_imgs);
		this.mImagesGalleryHolder.setVisibility(View.GONE);
		this.mImagesGallery = (GuideGallery)findViewById(R.id.image_wall_gallery);
		
		this.mDocContent = (TextView) findViewById(R.id.doc_content);

		this.m_oShareTab = (RelativeLayout) findViewById(R.id.share_tab);
		this.m_oReplyImgButton = (ImageButton) findViewById(R.id.reply_img_button);
		this.m_oReplyEditText = (EditText) findViewById(R.id.reply_edittext);
		this.m_oReply_img_layout = (LinearLayout) findViewById(R.id.bottom_buttonlayout);
		this.m_oReply_edittext_layout = (LinearLayout) findViewById(R.id.reply_edittext_layout);
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		this.m_oReplyButton = (ImageButton) findViewById(R.id.reply_button);
		this.m_oShowCommentTab = (RelativeLayout) findViewById(R.id.toogle_tab);
		this.m_oContainer = (ViewGroup) findViewById(R.id.container);
		this.m_oDetailPageOriginal = (LinearLayout) findViewById(R.id.detail_page_original);
		this.m_oDetailPageComments = (RelativeLayout) findViewById(R.id.detail_page_comments);

		// The comments page hides its own share tab, and its toggle tab is relabelled to lead back
		// to the article.
		this.m_oCommentsShareTab = (RelativeLayout) this.m_oDetailPageComments.findViewById(R.id.share_tab);
		this.m_oCommentsShareTab.setVisibility(View.GONE);
		this.m_oShow_original = (RelativeLayout) this.m_oDetailPageComments.findViewById(R.id.toogle_tab);
		TextView t = (TextView) this.m_oShow_original.findViewById(R.id.show_comment_title);
		t.setText(R.string.original_tab_text);
		this.m_oCommentsPageReplyButton = (ImageButton) this.m_oDetailPageComments.findViewById(R.id.reply_button);

		this.m_oCommentsPageReplyImgButton = (ImageButton) this.m_oDetailPageComments.findViewById(R.id.reply_img_button);
		this.m_oCommentsPageReplyEditText = (EditText) this.m_oDetailPageComments.findViewById(R.id.reply_edittext);
		this.m_oCommentsPageReply_img_layout = (LinearLayout) this.m_oDetailPageComments.findViewById(R.id.bottom_buttonlayout);
		this.m_oCommentsPageReply_edittext_layout = (LinearLayout) this.m_oDetailPageComments.findViewById(R.id.reply_edittext_layout);
		this.m_oCommentsListView = (ListView) this.m_oDetailPageComments.findViewById(R.id.show_comments_list);

		this.m_oCommentContainer = (LinearLayout) this.m_oDetailPageComments.findViewById(R.id.comment_container);
		m_oContent = (MyScrollView) this.findViewById(R.id.content);

		this.loadingLayout = (RelativeLayout) this.findViewById(R.id.loading_layout);
		this.m_oNoInfo = (TextView) this.findViewById(R.id.no_info);
		
		this.m_oPlaybtnbg=(RelativeLayout)this.findViewById(R.id.playvideoBtnBg);
		// The footer is built here so it exists before the first comment page arrives through
		// message 0.
		this.initBottomMoreLayout();
		this.m_oAttachments = (TextView) findViewById(R.id.attachments);
		
		this.m_oWebView = (WebView)findViewById(R.id.webview);
		
		this.m_oShareButton=(ImageView)findViewById(R.id.share_btn);
	}

	private void initHandler()
	{
		this.m_oHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 0 first comment page, 1 document loaded, 2 document load failed,
				// 3 channel title, 4 comment post result, 5 further comment page, 6 "more" button
				// label, 7 gallery images ready.
				switch (msg.what) {
				case 0:
					// Each first-page load creates a new adapter; item clicks only move focus to
					// the container.
					m_oCommentDataList = (List) msg.obj;
					setListFooterView();
					m_oCommentsAdapter = new CommentsAdapter(
							getApplicationContext(), m_oCommentDataList);

					m_oCommentsListView.setAdapter(m_oCommentsAdapter);
					m_oCommentsListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									m_oCommentContainer.requestFocus(); // 防止焦点落在评论编辑输入框上
								}
							});
					break;
				case 1:
					DetailDocument dd = (DetailDocument) msg.obj;
					// The presence of the "wpage" param picks the web-view rendering; otherwise
					// handData fills the native article views.
					if(dd.getParams().get("wpage")!=null)
					{
						handData4WebView(dd);
						m_oWebView.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						m_oNoInfo.setVisibility(View.GONE);
					}
					else
					{
					handData(dd);
					loadingLayout.setVisibility(View.GONE);
					m_oContent.setVisibility(View.VISIBLE);
					m_oNoInfo.setVisibility(View.GONE);
					}
					
					mRefresh.setVisibility(View.VISIBLE);
					mProgressbar.setVisibility(View.GONE);
					// The bottom bar and a 50dp bottom margin on the article page are applied only
					// when header info is shown and the document is not a push, so the bar does
					// not cover the content.
					if (m_bShowOtherInfo && !isPush) {
						mBottomframelayout.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT);
						param.bottomMargin = DensityUtil.dip2px(getApplicationContext(), 50);
						m_oDetailPageOriginal.setLayoutParams(param);
					}

					break;
				// On failure the no-info view replaces the content, the bottom bar is hidden and
				// its margin removed, and a failure toast is shown.
				case 2:
					loadingLayout.setVisibility(View.GONE);
					m_oContent.setVisibility(View.GONE);
					m_oNoInfo.setVisibility(View.VISIBLE);

					mRefresh.setVisibility(View.VISIBLE);
					mProgressbar.setVisibility(View.GONE);
					mBottomframelayout.setVisibility(View.GONE);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT);
					param.bottomMargin = 0;
					m_oDetailPageOriginal.setLayoutParams(param);
					Toast.makeText(getApplicationContext(), "获取内容失败", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// A push document replaces the channel name with a fixed label; filterString
					// fits the text to the title view's maximum length.
					String title = msg.obj.toString();
					if (isPush)
						title = "最新发布";
					int maxlength = mChannelName.getMaxLength();
					mChannelName.setText(CMyTextView.filterString(title, maxlength));
					break;
				case 4:
					// The server reply "1" counts as success. Any other reply, including the
					// network-error text set by SaveCommentThread, is appended to the failure
					// toast.
					String relt = (String) msg.obj;
					if("1".equals(relt))
					{
						Toast.makeText(DocumentDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(DocumentDetailActivity.this, "评论失败:" + relt, Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:
					// 把评论补上
					List docList = (List) msg.obj;
					int nDocListSize = docList.size();
					if (nDocListSize > 0)
						++mCommentCurrPageIndex;
					for (int i = 0; i < docList.size(); i++) {
						Object object = docList.get(i);
						m_oCommentsAdapter.addItem(object);
					}
					m_oCommentsAdapter.notifyDataSetChanged();
					break;
				case 6:
					Button btn = (Button) msg.obj;
					int flag = msg.arg1;
					
					switch (flag) {
					case 0:
						btn.setText(R.string.no_more_comment);
						break;
					case 1:
						btn.setText(R.string.get_more);
						break;
					default:
						break;
					}
					break;
				case 7:
					// Replaces the single image and video panel with the gallery and rebuilds one
					// indicator dot per image, with the first dot highlighted.
					List images = (List)msg.obj;
					m_oPlaybtnbg.setVisibility(View.GONE);
					mImage.setVisibility(View.GONE);
					mImagesGalleryHolder.setVisibility(View.VISIBLE);
					mImagesGallery.setAdapter(new MyImageSwitcherAdapter(images, DocumentDetailActivity.this, m_nChannelId));
					
					LinearLayout pointLinear = (LinearLayout)findViewById(R.id.gallery_point_linear);
					pointLinear.removeAllViews();
					for(int i=0; i < images.size(); i++)
					{
						ImageView pointView = new ImageView(DocumentDetailActivity.this);
						if(i==0)
						{
							pointView.setBackgroundResource(R.drawable.feature_point_cur);
						}
						else
						{
							pointView.setBackgroundResource(R.drawable.feature_point);
						}
					pointLinear.addView(pointView);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void setData()
	{
		// The extras must carry a non-empty docurl ending in ".xml"; otherwise the activity shows
		// a toast, finishes, and returns before any loading starts.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		this.m_nChannelId = bundle.getInt("channelid");
		this.m_nDocId = bundle.getInt("docid");
		this.m_sDocUrl = bundle.getString("docurl");
		
		if(StringHelper.isEmpty(this.m_sDocUrl) || !this.m_sDocUrl.endsWith(".xml"))
		{
			Toast.makeText(getApplicationContext(), "文档格式暂不支持", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// Bundle.getBoolean yields false for a missing key, so a caller that omits "showotherinfo"
		// gets the bare article layout without header or bottom bar.
		this.m_bShowOtherInfo=bundle.getBoolean("showotherinfo");
		if(!this.m_bShowOtherInfo)
		{
			this.mReleaseTime.setVisibility(View.GONE);
			this.mOtherinfoLayout.setVisibility(View.GONE);
			this.mHeaderLayout.setVisibility(View.GONE);
			this.mBottomframelayout.setVisibility(View.GONE);
			this.m_oDetailPageComments.setVisibility(View.GONE);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			param.bottomMargin = 0;
			m_oDetailPageOriginal.setLayoutParams(param);
		}
		this.isPush = bundle.getBoolean("ispush");
		if(this.isPush)
		{
			this.mBottomframelayout.setVisibility(View.GONE);
			this.m_oDetailPageComments.setVisibility(View.GONE);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			param.bottomMargin = 0;
			m_oDetailPageOriginal.setLayoutParams(param);
		}
		this.mRefresh.setVisibility(View.GONE);
		this.mProgressbar.setVisibility(View.VISIBLE);
		// Resolves the channel name, falling back to the configured app name when the channel is
		// missing or unnamed, and posts it as message 3. It then loads the document on the same
		// thread, even if the channel lookup threw.
		new Thread()
		{
			@Override
			public void run()
			{
				ChannelService chnlSv = new ChannelService(getApplicationContext());
				try {
					Channel channel = chnlSv.findById(m_nChannelId);
					String channelName = null;
					if(channel != null)
						channelName = channel.getName();
					if(StringHelper.isEmpty(channelName)) 
					{
						channelName = ServerConfigInfoHelper.getConfigInfo(
							getApplicationContext(), AppConstants.APP_NAME);
					}
					Message msg = Message.obtain(m_oHandler);
					msg.what = 3;
					msg.obj = channelName;
					m_oHandler.sendMessage(msg);
					
				} catch (Exception e) {

					e.printStackTrace();
				}
				setDocument(false);
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. Refresh passes true, the first load false. Both a null document and
	 * any exception end in message 2, so the UI always leaves the loading state.
	 */
	private void setDocument(boolean _bRefresh)
	{
		DocumentService docSv = new DocumentService(getApplicationContext());
		try {
			DetailDocument detailDoc = docSv.getDetailDocument(m_nChannelId, m_nDocId, m_sDocUrl, _bRefresh);
			if (detailDoc == null) {
				Message msg = Message.obtain(m_oHandler);
				msg.what = 2;
				m_oHandler.sendMessage(msg);
			} else {
				Message msg = Message.obtain(m_oHandler);
				msg.what = 1;
				msg.obj = detailDoc;
				this.m_oHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message msg = Message.obtain(m_oHandler);
			msg.what = 2;
			this.m_oHandler.sendMessage(msg);
		}
	}
	
	private String getRootpath()
	{
		String sRootpath = FilePathHelper.getRootFilePath();
		String sFullRootpath = "file://"+sRootpath;
		
		if(!FileHelper.fileExists(sRootpath+"/default.css") || !FileHelper.fileExists(sRootpath+"/default.js"))
		{
			sFullRootpath = "file:///android_asset";
		}
		
		CMyLog.i("DocumentDetail", "rootpath:"+sFullRootpath);
		return sFullRootpath;
	}
	
	private void handData4WebView(DetailDocument detailDoc)
	{
		this.pre4Share(detailDoc);
		// The "{#rootpath}" placeholder in the page HTML is replaced with the root URL, then the
		// page is saved as "<docId>.html" in the channel directory and loaded from there.
		String sWpageValue = (String) detailDoc.getParams().get("wpage");
		if (!StringHelper.isEmpty(sWpageValue))
		{
			sWpageValue = sWpageValue.replace("{#rootpath}", getRootpath());
			ChannelService cs = new ChannelService(this);
			try {
				String sChannelPath=cs.getLocalChannelPath(m_nChannelId);
				String sHtmlPath = sChannelPath+File.separator+this.m_nDocId+".html";
				FileHelper.writeFile(sHtmlPath, sWpageValue, "utf-8");
				if (!bWebViewInited) {
					initWebView();
					m_oWebView.loadUrl("file:///"+sHtmlPath);
					this.bWebViewInited = true;
				} else {
					CMyLog.i("DocumentDetail", "webview.reload()");
					m_oWebView.reload();
				}				
				// The appendix list is kept for the JavaScript bridge, and any appendix files not
				// yet stored locally are downloaded in the background.
				List appendixList = detailDoc.getAppendix();
				m_oAppendixs = appendixList;
				new Thread(new DownloadAppendixes(appendixList)).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * JavaScript must be enabled and the bridge registered as "imagestool" for page scripts to
	 * call showimages; file access is enabled because the page is loaded from a file URL.
	 */
	private void initWebView()
	{
		WebSettings webSettings = m_oWebView.getSettings();
		webSettings.setLightTouchEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		MyJavaScriptObject myJavaScriptObject =new MyJavaScriptObject();
		m_oWebView.addJavascriptInterface(myJavaScriptObject, "imagestool");
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setAllowFileAccess(true);
		m_oWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * The share abstract is "docabstract" when present, otherwise the trimmed content cut to 100
	 * characters. For example, 250 characters of content give characters 0 to 99, while 60
	 * characters give the whole text.
	 */
	private void pre4Share(DetailDocument detailDoc)
	{
		Map data = detailDoc.getParams();
		Object content = data.get("dochtmlcon");
		this.sTitle = detailDoc.getTitle();
		this.sPcUrl = detailDoc.getPCUrl();
		
		this.sAbstract = (String) data.get("docabstract");
		
		if(this.sAbstract == null && content != null)
		{
			String sContent = content.toString().trim();
			int length = sContent.length();
			if(length > 100)
			{
				this.sAbstract = sContent.substring(0, 100);
			}
			else
			{
				this.sAbstract = sContent;
			}
		}
	}
	
	/**
	 * Ignores empty URLs; otherwise opens the zoom viewer with the URL and channel id.
	 */
	private void doOnClick4Imag(String imageUrl)
	{
		if (!StringHelper.isEmpty(imageUrl)) {
			Intent intent = new Intent();
			intent.setClass(DocumentDetailActivity.this, ImageViewZoomActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("imageurl", imageUrl);
			bundle.putInt("channelid", m_nChannelId);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Fills the native layout. Title, time, source and content are set only when present, and a
	 * missing source hides the other-info row.
	 */
	private void handData(DetailDocument detailDoc)
	{
		this.pre4Share(detailDoc);
		
		Map data = detailDoc.getParams();
		String title = detailDoc.getTitle();
		Object rltime = data.get("crtime");
		Object source = data.get("docsourcename");
		Object content = data.get("dochtmlcon");

		if (title != null)
		{
			this.mDocTitle.setText(title.toString());
		}
		
		if (rltime != null)
		{
			this.mReleaseTime.setText(rltime.toString());
			this.mReleaseTime.setVisibility(View.VISIBLE);

		}
		
		if (source != null)
		{

			this.mSource.setText(source.toString());
			this.mOtherinfoLayout.setVisibility(View.VISIBLE);

		} else
		{
			this.mOtherinfoLayout.setVisibility(View.GONE);

		}
		if (content != null)
		{
			this.mDocContent.setText(content.toString());
		}
		
		// 处理附件
		List appendixList = detailDoc.getAppendix();
		Appendix apd = null;
		List<Appendix> oImages = new ArrayList<Appendix>();
		Appendix videoAppendix = null;
		List<Appendix> oDocAttas = new ArrayList<Appendix>();
		int len = appendixList.size();
		// Sorts the appendices by URL. The first video becomes the video appendix and later videos
		// are dropped. Images are collected by extension. Any other file is kept as a listed
		// attachment only when its type is "10".
		for (int i = 0; i < len; i++) {
			apd = (Appendix) appendixList.get(i);
			String sApdUrl = apd.getURL();
			if (!StringHelper.isEmpty(sApdUrl)) {
				if (this.isVideo(sApdUrl) && videoAppendix == null) {
					videoAppendix = apd;
				} else if (isImage(sApdUrl)) {
					oImages.add(apd);
				} else {
					if (!StringHelper.isEmpty(apd.getType()) && "10".equals(apd.getType())) {
						oDocAttas.add(apd);
					}
				}
			}
		}

		boolean bHasVideoFile = false;
		// A video takes precedence: the first image, if any, becomes its preview, and the image
		// and attachment handling below is skipped entirely.
		if (videoAppendix != null) {
			String videoUrl = videoAppendix.getURL();
			String imageUrl = null;
			if (oImages.size() > 0) {
				apd = oImages.get(0);
				imageUrl = apd.getURL();
			}
			if (videoUrl != null) {
				this.setVideo(imageUrl, videoUrl);
				bHasVideoFile = true;
			}
		}

		if (!bHasVideoFile)
		{
			if (oImages.size() == 1) {
				Appendix appendix = oImages.get(0);
				final String imageUrl = appendix.getURL();
				// The image view stays hidden until a bitmap arrives; setImageView makes it
				// visible again.
				this.m_oPlaybtnbg.setVisibility(View.GONE);
				this.mImagesGalleryHolder.setVisibility(View.GONE);
				this.mImage.setVisibility(View.GONE);
				String sImageUrl = Tool.getSpecialImageUrl(imageUrl, AppConstants.SIZE_DOC_DETAIL);
				if(!StringHelper.isEmpty(sImageUrl))
				{
					// A cached bitmap is returned at once and set directly; otherwise the callback
					// sets it later, but only if the view's tag still matches the URL, so a stale
					// load does not overwrite a newer image.
					Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,
					this.m_nChannelId, this.mImage, new ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl) {
							if (imageBitmap != null && imageUrl.equals(imageView.getTag().toString()))
							{
								setImageView((ImageView)imageView, imageBitmap);
							}
						}
					});
					
					if(image != null)
					{
						setImageView(this.mImage, image);
					}
				}
				
				this.mImage.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						doOnClick4Imag(imageUrl);
					}
				});
				
			} else if (oImages.size() > 1) {
				List images = null;
				// At most five images reach the gallery. The first one is downloaded before
				// message 7 shows the gallery.
				if(oImages.size() > 5)
				{
					images = oImages.subList(0, 5);
				}
				else
				{
					images = oImages;
				}
				Appendix appendix = (Appendix)images.get(0);
				String sImageUrl = Tool.getSpecialImageUrl(appendix.getURL(), AppConstants.SIZE_DOC_DETAIL);
				if(isImage(sImageUrl))
				{
					String localPath = FilePathHelper.getLocalPath(sImageUrl, m_nChannelId, this);
					(new DownloadImage(sImageUrl, localPath, images)).start();
				}
			}

			if (oDocAttas.size() > 0) {
				this.m_oAttachments.setText(TextViewUtil.getSpannableStringBuilder(oDocAttas));
				this.m_oAttachments.setVisibility(View.VISIBLE);
				this.m_oAttachments.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	
	/**
	 * Fits the bitmap to the screen width minus a 20dp margin and keeps its aspect ratio. For
	 * example, at a 720px-wide screen and density 2, the width is 680, and an 800×600 bitmap gets
	 * a height of 600×680/800 = 510.
	 */
	private void setImageView(ImageView imageView, Bitmap bitmap)
	{
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int nHMargin = DensityUtil.dip2px(this, 20);
		int width = dm.widthPixels - nHMargin;
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		
		ViewGroup.LayoutParams params = mImage.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_START);
		imageView.setImageBitmap(Tool.getScaleBitmap(bitmap, width, height));
		imageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the play panel with a placeholder, then swaps in the preview image when it loads.
	 */
	private void setVideo(String _imageUrl, final String _videoUrl)
	{
		ImageView videoPreview = (ImageView) findViewById(R.id.videopreview);
		ImageButton playbtn = (ImageButton) findViewById(R.id.playvideoBtn);
		this.m_oPlaybtnbg.setVisibility(View.VISIBLE);
		this.mImage.setVisibility(View.GONE);
		this.mImagesGalleryHolder.setVisibility(View.GONE);
		videoPreview.setImageResource(R.drawable.piclist_default);
		String sImageUrl = Tool.getSpecialImageUrl(_imageUrl, AppConstants.SIZE_DOC_DETAIL);
		if(!StringHelper.isEmpty(sImageUrl))
		{
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, this.m_nChannelId,
					videoPreview, new MyImageCallback());
			if(image != null)
			{
				videoPreview.setImageBitmap(image);
			}
		}

		playbtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Prefers a local copy of the video and flags it as local. Without a local copy,
				// an offline setting or no network only shows a toast; otherwise the player starts
				// with the remote URL.
				boolean bLocal = false;
				String sUrl = _videoUrl;
				String localUrl = FilePathHelper.getLocalPath(_videoUrl, m_nChannelId, getApplicationContext());
				if(FileHelper.fileExists(localUrl))
				{
					sUrl = localUrl;
					bLocal = true;
				}
				
				if(!FileHelper.fileExists(localUrl) && (SysSettingHelper.isOffline(getApplicationContext())
						|| !Tool.checkNetWork(getApplicationContext())))
				{
					Toast.makeText(getApplicationContext(), "应用处于离线模式，或者网络不可用。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent i = new Intent();
					i.setClass(DocumentDetailActivity.this, VideoPlayActivity.class);
					i.putExtra("url", sUrl);
					i.putExtra("local", bLocal);
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Compares the text from the last dot onward, ignoring case; for example, "clip.MP4" gives
	 * ".MP4" and matches.
	 */
	private boolean isVideo(String _url) 
	{
		int start;
		boolean bResult = false;
		if(!StringHelper.isEmpty(_url))
		{
			start = _url.lastIndexOf(".");
			String end = _url.substring(start);
			if(end.equalsIgnoreCase(".mp4") || end.equalsIgnoreCase(".3gp"))
			{
				bResult = true;
			}
		}
		return bResult;
	}
	
	private boolean isImage(String _url) 
	{
		String sExt;
		boolean bResult = false;
		
		if(!StringHelper.isEmpty(_url))
		{
			sExt = FileHelper.extractFileExt(_url);
			
			for(int i=0; i < m_oImageFileExt.length; i++)
			{
				if(sExt.equalsIgnoreCase(m_oImageFileExt[i]))
				{
					bResult = true;
					break;
				}
			}
		}
		return bResult;
	}

	/**
	 * Maps a remote URL to a file of the same name in the channel directory and downloads it when
	 * it is missing and the device is online. It returns a Uri for the local path whether or not
	 * the file exists.
	 */
	public Uri getUri(String _url) throws Exception
	{
		Uri uri;
		if (StringHelper.isEmpty(_url)) {
			uri = null;
		} else {
			ChannelService chnlSv = new ChannelService(getApplicationContext());
			String sFileName = FileHelper.extractFileName(_url);
			String sChannelPath = chnlSv.getLocalChannelPath(this.m_nChannelId);
			String sLocalIconPath = sChannelPath + File.separator + sFileName;
			if (!FileHelper.fileExists(sLocalIconPath)
					&& !SysSettingHelper
							.isOffline(getApplicationContext())
					&& Tool.checkNetWork(getApplicationContext())) {
				HttpClient.post(_url, sLocalIconPath);
			}
			uri = Uri.parse(sLocalIconPath);
		}
		return uri;
	}

	/**
	 * Called on the UI thread from onFling. A service exception is treated like having no previous
	 * document, which shows the boundary toast.
	 */
	private void gotoPreDoc()
	{
		DocumentService documentService = new DocumentService(getApplicationContext());
		Document document = null;
		try {
			document = documentService.getPreDoc(this.m_nDocId, this.m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (document == null) {
			Toast.makeText(getApplicationContext(), "当前已经是第一篇文档",
					Toast.LENGTH_SHORT).show();
		} else {
			this.gotoTargetDocument(document);
		}
	}

	/**
	 * Mirror of gotoPreDoc for the following document.
	 */
	private void gotoNextDoc()
	{
		DocumentService documentService = new DocumentService(getApplicationContext());
		Document document = null;
		try {
			document = documentService.getNextDoc(this.m_nDocId, this.m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (document == null) {
			Toast.makeText(getApplicationContext(), "当前已经是最后一篇文档",
					Toast.LENGTH_SHORT).show();
		} else {
			this.gotoTargetDocument(document);
		}
	}

	private void setOnClickListener()
	{
		// Clicking either page container takes focus, which fires the reply editors' focus-loss
		// listeners and collapses them.
		this.m_oDetailPageOriginal.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				v.requestFocus();
			}
		});

		this.m_oCommentContainer.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				v.requestFocus();
			}
		});
		this.mRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Offline or no network only shows a warning; the reload still runs, with refresh
				// set to true.
				if (SysSettingHelper
						.isOffline(getApplicationContext())
						|| !Tool.checkNetWork(getApplicationContext())
						) {
					Toast.makeText(getApplicationContext(), "网络连接错误",	Toast.LENGTH_SHORT).show();					
				}
				mRefresh.setVisibility(View.GONE);
				mProgressbar.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						setDocument(true);
					}
				}.start();
			}
		});
		this.mReturn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});
		this.m_oShareTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first dialog item picks one share type and the second another, and any other
				// index falls back to the first. The type is set on the OAuth2Util singleton
				// before ShareActivity starts, with the title taken from the shown title view.
				AlertDialog.Builder builder = new AlertDialog.Builder(DocumentDetailActivity.this).setTitle("分享");
				String[] shareItems = new String[] { getResources().getString(R.string.share_to_sina),
						getResources().getString(R.string.share_to_qq) };

				builder.setItems(shareItems, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String shareType;
						switch (which)
						{
						case 0:
							shareType = "sina";
							break;
						case 1:
							shareType = "qq";
							break;
						default:
							shareType = "sina";
							break;
						}
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						OAuth2Util.getInstance().setCurWeibo(shareType);
						bundle.putString("title", mDocTitle.getText().toString());
						if (sAbstract != null)
							bundle.putString("abstract", sAbstract);
						if (sPcUrl != null)
							bundle.putString("url", sPcUrl);
						intent.setClass(DocumentDetailActivity.this,
								ShareActivity.class);
						intent.putExtras(bundle);

						startActivity(intent);
					}
				}).show();
			}
		});

		// Swaps the button bar for the edit bar and shows the keyboard; losing focus reverses
		// this.
		this.m_oReplyImgButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				m_oReplyEditText.requestFocus();
				if (inputMethodManager != null)
					inputMethodManager.showSoftInput(m_oReplyEditText, 0);
				m_oReply_img_layout.setVisibility(View.GONE);
				m_oReply_edittext_layout.setVisibility(View.VISIBLE);
			}
		});
		
		this.m_oReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					m_oReply_img_layout.setVisibility(View.VISIBLE);
					m_oReply_edittext_layout.setVisibility(View.GONE);

					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(
								m_oReplyEditText.getWindowToken(), 0);
				}
			}
		});

		this.m_oCommentsPageReplyImgButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view) {
						m_oCommentsPageReplyEditText.requestFocus();
						if (inputMethodManager != null)
							inputMethodManager.showSoftInput(m_oCommentsPageReplyEditText, 0);
						m_oCommentsPageReply_img_layout.setVisibility(View.GONE);
						m_oCommentsPageReply_edittext_layout.setVisibility(View.VISIBLE);
					}
				});

		this.m_oReplyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Blank or whitespace-only text is ignored. Otherwise the comment is posted in the
				// background, and the editor is cleared and collapsed straight away.
				String sContent = m_oReplyEditText.getText().toString().trim();
				if (!StringHelper.isEmpty(sContent)) {
					saveComment(sContent);
					m_oReplyEditText.setText("");
					m_oReply_img_layout.setVisibility(View.VISIBLE);
					m_oReply_edittext_layout.setVisibility(View.GONE);
					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
				
				}
			}
		});

		this.m_oCommentsPageReplyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String sContent = m_oCommentsPageReplyEditText.getText().toString().trim();
				if (!StringHelper.isEmpty(sContent)) {
					saveComment(sContent);
					m_oCommentsPageReplyEditText.setText("");
					m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
					m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
				}
			}
		});
		
		this.m_oCommentsPageReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
					m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);

					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(
								m_oReplyEditText.getWindowToken(), 0);
				}
			}
		});

		this.m_oShowCommentTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first tap fetches the current comment page on a thread; every tap collapses
				// the editor and flips to the comments page, because position 0 leads SwapViews to
				// show comments.
				if (m_bHasLoadComments == false) {
					new Thread(new Runnable() {
						public void run() {
							CommentService commentService = new CommentService();
							List dataList = commentService.getCommentList(
																m_nDocId, 
																mCommentCurrPageIndex,
																AppConstants.COMMENT_PAGE_SIZE, 
																sData,
																mCommentUrl);
							Message localMessage = m_oHandler.obtainMessage(0);
							localMessage.obj = dataList;
							m_oHandler.sendMessage(localMessage);
							m_bHasLoadComments = true;
						}
					}).start();
				}

				m_oReply_img_layout.setVisibility(View.VISIBLE);
				m_oReply_edittext_layout.setVisibility(View.GONE);

				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);

				applyRotation(0, 0, 90);
			}
		});
		this.m_oShow_original.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
				m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);

				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(m_oCommentsPageReplyEditText.getWindowToken(), 0);

				// Position -1 makes SwapViews show the article page after the first half-turn.
				applyRotation(-1, 0, 90);
			}
		});
		
		this.m_oShareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Same dialog as the share tab, but the shared title is the document title
				// captured in pre4Share.
				AlertDialog.Builder builder = new AlertDialog.Builder(DocumentDetailActivity.this).setTitle("分享");
				String[] shareItems = new String[] { getResources().getString(R.string.share_to_sina),
						getResources().getString(R.string.share_to_qq) };

				builder.setItems(shareItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						String shareType;
						switch (which) {
						case 0:
							shareType = "sina";
							break;
						case 1:
							shareType = "qq";
							break;
						default:
							shareType = "sina";
							break;
						}
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						OAuth2Util.getInstance().setCurWeibo(shareType);
						bundle.putString("title", sTitle);
						if (sAbstract != null)
							bundle.putString("abstract", sAbstract);
						if (sPcUrl != null)
							bundle.putString("url", sPcUrl);
						intent.setClass(DocumentDetailActivity.this,
								ShareActivity.class);
						intent.putExtras(bundle);

						startActivity(intent);
					}
				}).show();
			}
		});
	}
	
	/**
	 * Relaunches this activity for the target document with header info on and no push flag, then
	 * finishes, so paging does not grow the back stack.
	 */
	private void gotoTargetDocument(Document doc)
	{
		if (doc != null)
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(this, DocumentDetailActivity.class);
			bundle.putInt("channelid", this.m_nChannelId);
			bundle.putInt("docid", doc.getId());
			bundle.putString("docurl", doc.getUrl());
			bundle.putBoolean("showotherinfo", true);

			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Posting runs on a worker thread and this method returns null; the outcome arrives later as
	 * message 4.
	 */
	private Comment saveComment(String _content)
	{
		Thread thread = new Thread(new SaveCommentThread(_content));
		thread.start();
		
		return null;
	}
	
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;
		
		private DisplayNextView(int position) {
			mPosition = position;
		}
		
		/**
		 * Posts the swap to the container so it runs after the first half-turn's callback has
		 * returned.
		 */
		public void onAnimationEnd(Animation animation) {
			DocumentDetailActivity.this.m_oContainer.post(new SwapViews(mPosition));
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationStart(Animation animation) {
		}
	}
	
	private final class SwapViews implements Runnable {
		private final int mPosition;
		
		public SwapViews(int position) {
			mPosition = position;
		}
		
		/**
		 * Switches the page while the container is edge-on at 90 degrees, then rotates from -90 to
		 * 0 over 250 ms with deceleration to finish the flip; a position of -1 or lower selects
		 * the article.
		 */
		public void run() {
			float centerX = DocumentDetailActivity.this.m_oContainer.getWidth() / 2.0F;
			float centerY = DocumentDetailActivity.this.m_oContainer.getHeight() / 2.0F;
			if (mPosition <= -1) {
				DocumentDetailActivity.this.m_oDetailPageComments.setVisibility(View.GONE);
				DocumentDetailActivity.this.m_oDetailPageOriginal.setVisibility(View.VISIBLE);
				DocumentDetailActivity.this.m_oDetailPageOriginal.requestFocus();
			} else {
				DocumentDetailActivity.this.m_oDetailPageOriginal.setVisibility(View.GONE);
				DocumentDetailActivity.this.m_oDetailPageComments.setVisibility(View.VISIBLE);
				DocumentDetailActivity.this.m_oDetailPageComments.requestFocus();
			}
			
			Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0, true);
			rotation.setDuration(250);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			DocumentDetailActivity.this.m_oContainer.startAnimation(rotation);
		}
	}

	
	/**
	 * Posts one comment. The user name is built around the city from getLocalInfo. If the config
	 * lookup throws, the URL stays empty, nothing is posted and no message is sent.
	 */
	class SaveCommentThread implements Runnable
	{
		private String sContent;
		private String sUserName;
		private String sUrl;
		
		public void run()
		{
			try {			
				this.sUrl= ServerConfigInfoHelper.getConfigInfo(DocumentDetailActivity.this, AppConstants.COMMENT_URL);
				this.sUserName = "来自" + this.getLocalInfo() + "的用户";
				CMyLog.i("City", this.sUserName);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (!StringHelper.isEmpty(this.sUrl))
			{
				this.sUrl = StringHelper.setStrEndWith(this.sUrl, "/");
				this.sUrl += "comment";
				Map<String, String> params = new HashMap<String, String>();
				params.put("newsid", Integer.toString(DocumentDetailActivity.this.m_nDocId));
				params.put("data", DocumentDetailActivity.this.sData);
				params.put("content", this.sContent);
				params.put("username", this.sUserName);
				params.put("FromMobile", "1");
				params.put("referer", "");

				// A network exception replaces the reply with an error text, so message 4 still
				// reaches the handler and shows a failure toast.
				Message msg = m_oHandler.obtainMessage(4);
				try {
					String rel = HttpClient.post(this.sUrl, params);
					CMyLog.i("DDA", "评论结果：" + rel);
					msg.obj = rel;
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "网络出错";
				}
				
				m_oHandler.sendMessage(msg);
			}
		}
		
		/**
		 * Returns the city cached under "city" in the "localinfo" preferences, or the empty cached
		 * value when there is no location fix. Otherwise it reverse-geocodes the fix over HTTP,
		 * takes the long_name of the fourth address component of the first result, and caches it.
		 * No results or unparsable JSON leave the return value empty.
		 */
		private String getLocalInfo() 
		{
			SharedPreferences localInfo = getSharedPreferences("localinfo", Context.MODE_PRIVATE);
			String sLocalInfo = localInfo.getString("city", "");
			if (!StringHelper.isEmpty(sLocalInfo) || mLocation == null)
				return sLocalInfo;
			
			double lat = mLocation.getLatitude();
			double lng = mLocation.getLongitude();
			String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&language=zh_CN&sensor=false";
			
			org.apache.http.client.HttpClient client = new DefaultHttpClient();
			StringBuilder sb = new StringBuilder();
			try {
				HttpEntity he = client.execute(new HttpGet(url)).getEntity();
				BufferedReader br = new BufferedReader(new InputStreamReader(he.getContent()));
				
				String line;
				
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
			
			try {
				String relt = sb.toString();
				JSONObject root = new JSONObject(relt);
				JSONArray results = root.getJSONArray("results");
				
				if (results.length() < 1)
					sLocalInfo = "";
				else {
					JSONObject locationInfo = (JSONObject) results.get(0);
					JSONObject city = (JSONObject) locationInfo.getJSONArray("address_components").get(3);
					String sCity = city.getString("long_name");
					localInfo.edit().putString("city", sCity).commit();
					sLocalInfo = sCity;
				}
			} catch (JSONException e) {
			}
			
			return sLocalInfo;
		}

		public SaveCommentThread(String _content)
		{
			this.sContent = _content;
		}
	}
	
	/**
	 * Rotates the container about its center with zero depth over 250 ms and accelerates into the
	 * edge-on angle. FillAfter holds that angle until SwapViews starts the second half.
	 */
	private void applyRotation(int position, float fromDegrees, float toDegrees)
	{
		Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, toDegrees, this.m_oContainer.getWidth() / 2.0F, this.m_oContainer.getHeight() / 2.0F, 0.0F, true);
		rotation.setDuration(250L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		
		this.m_oContainer.startAnimation(rotation);
	}

	/*************************************************************
	 * SWITCHER
	 **************************************************************************/
	private void changePointView(int currPosition)
	{
		// Resets the previous dot and highlights the new one. It does nothing while either index
		// has no dot, for example before message 7 has built the dots.
		LinearLayout pointLinear = (LinearLayout)findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
		View curView = pointLinear.getChildAt(currPosition);
		if(view == null || curView == null)
			return;
		
		view.setBackgroundResource(R.drawable.feature_point);
		curView.setBackgroundResource(R.drawable.feature_point_cur);
		
		m_nSwitcherPicPosition = currPosition;
	}
	
	public class MyImageSwitcherAdapter extends ImageSwitcherAdapter
	{
		public MyImageSwitcherAdapter(List _docList, Activity _context, int _currChannelId)
		{
			super(_docList, _context, _currChannelId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Builds an item only when no recycled view is given; a recycled view is returned
			// unchanged. The cell is the screen width minus 16px by two thirds of that width, so a
			// 720px screen gives 704×469.
			if (convertView == null) {
				Appendix apd = (Appendix) this._docList.get(position);				
				convertView = LayoutInflater.from(this.context).inflate(R.layout.top_image_text, null);
				//setTextView
				TextView tv = (TextView) convertView.findViewById(R.id.top_text);
				tv.setText(apd.getDesc());
				
				ImageView imageView = (ImageView) convertView.findViewById(R.id.top_image);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels - 16;
				int height = width * 2 / 3;
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.width = width;
				params.height = height;
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.imageswitcher_default);

				String sImageUrl = Tool.getSpecialImageUrl(apd.getURL(), AppConstants.SIZE_DOC_DETAIL);
				if(!StringHelper.isEmpty(sImageUrl))
				{
					Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, 
							this.channelId, 
							imageView, 
							new MyImageCallback4ImageSwitcher(width, height));
					if(image != null)
					{
						image = Tool.getScaleBitmap(image, width, height);
						imageView.setImageBitmap(image);
					}
				}
				
				// The modulo keeps the dot index in range; for example, position 7 with five
				// images highlights dot 2.
				changePointView(position % this._docList.size());
			}

			return convertView;
		}

		@Override
		public void onClickListener(int itemPosition)
		{
			// Opens the gallery activity at the tapped item.
			doOnClick4ImageSwitcher(itemPosition);
		}
	}
	
	/**
	 * Passes the document's identity and the start index so the gallery activity can load the same
	 * document's images.
	 */
	private void doOnClick4ImageSwitcher(int itemPosition)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(this, ImageGalleryActivity.class);

		bundle.putInt("channelid", this.m_nChannelId);
		bundle.putInt("docid", this.m_nDocId);
		bundle.putString("docurl", this.m_sDocUrl);
		bundle.putInt("position", itemPosition);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	private class MyImageCallback4ImageSwitcher implements ImageCallback
	{
		private int width;
		private int height;
		
		/**
		 * Scales the late bitmap to the gallery cell size, skipping it if the view has since been
		 * reused for another URL.
		 */
		public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl)
		{
			if (imageBitmap != null && imageUrl.equals(imageView.getTag().toString())) 
			{
				Bitmap scaleBitmap = Tool.getScaleBitmap(imageBitmap, this.width, this.height);
				((ImageView) imageView).setImageBitmap(scaleBitmap);
			}
		}
		
		public MyImageCallback4ImageSwitcher(int _width, int _height)
		{
			this.width = _width;
			this.height = _height;
		}
	}
	
	/********************************************************
	 * BACKGROUND THREADS
	 ******************************************************************************/
	private class DownloadImage extends Thread
	{
		private String sUrl;
		private String sLocalPath;
		private List oImages;
		/**
		 * Downloads the first gallery image if it is not stored yet. Only a file that exists but
		 * fails to decode stops the gallery; a failed download with no file still sends message 7.
		 */
		public void run()
		{
			if (!FileHelper.fileExists(this.sLocalPath)) {
				try {
					HttpClient.post(this.sUrl, this.sLocalPath);
				} catch (Exception e) {
				}
			}
			if(FileHelper.fileExists(sLocalPath))
			{
				Bitmap bm = BitmapFactory.decodeFile(this.sLocalPath);
				if (bm == null) {
					Log.i("DD", "image bitmap is null for imageswitcher");
					return;
				}
			}

			Message msg = m_oHandler.obtainMessage(7);
			msg.obj = oImages;
			m_oHandler.sendMessage(msg);
		}
		
		public DownloadImage(String _url, String _path, List _images)
		{
			this.sUrl = _url;
			this.sLocalPath = _path;
			this.oImages = _images;
		}
	}

	/**
	 * Counts a swipe as horizontal when it moves further sideways than vertically and less than
	 * 120px vertically. For example, dx 200 and dy 50 pass, while dx 200 and dy 150 do not.
	 */
	public boolean isHorizontalFling(MotionEvent e1, MotionEvent e2) {
		boolean bResult = false;
		if(e1 != null && e2 != null)
		{
			float dx = Math.abs(e1.getX() - e2.getX());
			float dy = Math.abs(e1.getY() - e2.getY());
			
			if (dx > dy) 
			{
				if(dy < 120)
				{
					bResult = true;
				}
			}
		}
		return bResult;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first collapses any open reply editor and hides the keyboard; only when none is
		// open does it fall through to the default handling. Other keys return false.
		boolean bResult = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 回退键
			if (this.m_oReply_edittext_layout.isShown() || this.m_oCommentsPageReply_edittext_layout.isShown()) {
				this.m_oReply_img_layout.setVisibility(View.VISIBLE);
				this.m_oReply_edittext_layout.setVisibility(View.GONE);
				this.m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
				this.m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);

				if (this.inputMethodManager != null)
				{
					inputMethodManager.hideSoftInputFromWindow(this.m_oReplyEditText
							.getWindowToken(), 0);
					inputMethodManager.hideSoftInputFromWindow(this.m_oCommentsPageReplyEditText
								.getWindowToken(), 0);
				}
			}
			else
			{
				bResult = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			break;
		}
		return bResult;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Needs a horizontal swipe faster than 200px/s and longer than 120px. Moving right by more
	 * than 120px opens the previous document, and moving left opens the next.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean bResult = false;
		if(!this.m_bShowOtherInfo || this.isPush)
			return bResult;
		
		int bounds = 120;

		if (this.isHorizontalFling(e1, e2) && Math.abs(velocityX) > 200) {
			if (e2.getX() - e1.getX() > bounds) {
				this.gotoPreDoc();
				bResult = true;
			} else if (e1.getX() - e2.getX() > bounds) {
				this.gotoNextDoc();
				bResult = true;
			}
		}

		return bResult;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	/**
	 * A tap on the content takes focus away from the reply editors so they collapse.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		m_oContent.requestFocus();
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
		
	}

	// web view
	public class MyJavaScriptObject extends JavaScriptInterfaceBase
	{
				
		/**
		 * Called from page script with a tapped image's file name. With a single appendix, the
		 * name itself goes to the zoom viewer. Otherwise the gallery opens at the first appendix
		 * whose URL ends with the name, or at index 0 when none matches.
		 */
		@JavascriptInterface
		public void showimages(String _imageFileName)
		{
			if(m_oAppendixs != null && m_oAppendixs.size() != 0)
			{
				if(m_oAppendixs.size() == 1)
				{
					doOnClick4Imag(_imageFileName);
				}
				else
				{
					Appendix apd = null;
					String _url;
					int len = m_oAppendixs.size();
					int index = 0;
					for(int i=0; i < len; i++)
					{
						apd = (Appendix)m_oAppendixs.get(i);
						_url = apd.getURL();
						if(!StringHelper.isEmpty(_url) 
							&& _url.endsWith(_imageFileName))
						{
							index = i;
							break;
						}
					}
					doOnClick4ImageSwitcher(index);
				}
			}
		}

	}
	
	private class DownloadAppendixes implements Runnable 
	{
		private List mAppendixes;
		
		/**
		 * Queues a download on a three-thread pool for each appendix without a local file. The
		 * wait starts at 500 ms and each queued file adds a random 0 to 999 ms. For example, two
		 * files drawing 300 and 700 give 1500 ms to sleep, then up to 1500 ms more for the pool to
		 * end; shutdown does not cancel tasks still running.
		 */
		public void run()
		{
			if(mAppendixes == null || mAppendixes.size() == 0)
				return;
			
			Random random = new Random();
			ExecutorService pool = Executors.newFixedThreadPool(3);
			Appendix apd;
			int time;
			int waitTime = 500;
			
			int len = mAppendixes.size();
			for(int i=0; i < len; i++)
			{
				apd = (Appendix)mAppendixes.get(i);
				final String sUrl = apd.getURL();
				final String sLocalPath = FilePathHelper.getLocalPath(sUrl, m_nChannelId, DocumentDetailActivity.this);
				if(!FileHelper.fileExists(sLocalPath))
				{
					time = random.nextInt(1000);
					waitTime += time;
					pool.execute(new Runnable()
					{
						public void run() 
						{
							try {
								HttpClient.post(sUrl, sLocalPath);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			try {
				Thread.sleep(waitTime);
				pool.shutdown();
				
				pool.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
				
			} catch (InterruptedException e) {
				return;
			}
		}
		
		public DownloadAppendixes(List _appendixes)
		{
			this.mAppendixes = _appendixes;
		}
	}
}
