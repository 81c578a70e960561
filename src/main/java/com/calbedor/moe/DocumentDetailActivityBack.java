/*
 * Shows one document's detail screen and a flip-side comments page. onCreate reads the channel id,
 * document id and XML url from the intent extras, then a worker thread loads the channel name and
 * the document through ChannelService and DocumentService. The worker posts each result to
 * m_oHandler, whose message codes 0 to 7 make every view change on the main thread: a native
 * layout with title, time, source, text, video, images and attachments, or a WebView page written
 * to a local HTML file. The comments page sits in the same container, is reached by a 3D flip and
 * loads its pages lazily. Posted comments carry a city name taken from the device location.
 * Horizontal flings replace this activity with the previous or next document.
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
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener so that the GestureDetector built in onCreate can pass flings on
 * the content scroll view to onFling.
 */
public class DocumentDetailActivityBack extends TRSActivity implements OnGestureListener {

	private ImageButton mReturn;
	private CMyTextView mChannelName;
	private TextView mDocTitle;
	private ProgressBar mProgressbar;
	private ImageView mRefresh;
	private TextView mReleaseTime;
	private ImageView mImage;
	private RelativeLayout mImagesGalleryHolder ;
	private GuideGallery mImagesGallery ;
	private TextView mSource;
	private TextView mDocContent;
	private Handler m_oHandler;
	/**
	 * Both ids come from the intent extras and key the document load, the local file paths, the
	 * comment requests and next or previous navigation.
	 */
	private int m_nChannelId, m_nDocId;
	/**
	 * Must end with ".xml", or setData closes the activity before any loading starts.
	 */
	private String m_sDocUrl;
	private RelativeLayout m_oShareTab,m_oShowCommentTab;
	private ImageButton m_oReplyImgButton;
	private EditText m_oReplyEditText;
	private LinearLayout m_oReply_img_layout, m_oReply_edittext_layout;
	private ImageButton m_oReplyButton;
	/**
	 * Set by pre4Share when a document arrives. sAbstract and sPcUrl go into the share dialog's
	 * bundle only when they are non-null.
	 */
	private String sTitle, sPcUrl, sAbstract;
	/**
	 * Passed unchanged as the "data" value with every comment list request and every comment post.
	 */
	private String sData;
	private RelativeLayout loadingLayout;
	/**
	 * Starts true and is then overwritten from the "showotherinfo" extra. False hides the header,
	 * the bottom bar and the comments page, and makes onFling ignore gestures.
	 */
	private boolean m_bShowOtherInfo=true;
	private RelativeLayout m_oShow_original;
	private LinearLayout m_oDetailPageOriginal;
	private RelativeLayout m_oDetailPageComments, m_oCommentsShareTab;
	private LinearLayout m_oCommentsPageReply_img_layout, m_oCommentsPageReply_edittext_layout;

	private ImageButton m_oCommentsPageReplyButton;

	private EditText m_oCommentsPageReplyEditText;
	private ViewGroup m_oContainer;
	private ImageButton m_oCommentsPageReplyImgButton;

	private ListView m_oCommentsListView;
	/**
	 * Holds the first comment page and backs the adapter built in handler case 0. Later pages are
	 * appended through the adapter.
	 */
	private List m_oCommentDataList;

	private InputMethodManager m_oinputMethodManager;
	/**
	 * Index of the gallery dot that is currently highlighted. Case 7 draws dot 0 as current, which
	 * matches the starting value of 0.
	 */
	protected int m_nSwitcherPicPosition =0;
	private LinearLayout m_oCommentContainer;
	/**
	 * Set by the comment-loading worker after it posts the first page, so later taps on the
	 * comments tab only flip the view.
	 */
	private boolean m_bHasLoadComments =false;
	private TextView m_oNoInfo;
	private MyScrollView m_oContent;
	private WebView m_oWebView;
	/**
	 * Extensions that isImage accepts, compared without regard to case.
	 */
	private String m_oImageFileExt[] = {"gif","png", "bmp", "jpeg", "jpg"};
	private String mCommentUrl;
	private RelativeLayout m_oPlaybtnbg;
	private FrameLayout mBottomframelayout;
	private LinearLayout mOtherinfoLayout;
	private RelativeLayout mHeaderLayout;
	private CommentsAdapter m_oCommentsAdapter;
	private TextView m_oAttachments;
    private AsyncImageLoader asyncImageLoader;
    /**
     * True makes the screen behave like m_bShowOtherInfo == false for the bottom bar, the comments
     * page and flings.
     */
    private boolean isPush;//是否是推送消息
    private LocationManager locationManager;
    /**
     * Last known network location, or the first update the listener receives. SaveCommentThread
     * reads it to look up a city name.
     */
    private Location mLocation;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_detail_layout);
		asyncImageLoader=new AsyncImageLoader(this);
		// Built with this activity as its listener. Only onFling and onSingleTapUp do anything.
		detector = new GestureDetector(this); //初始化GestureDetector
		// Must come first, because every later step in onCreate reads the view fields it fills.
		findViewsById();
		
		m_oContent.setGestureDetector(detector);      //GestureDetector实例设置给相应控件
		
		// The handler has to exist before setData, whose worker thread posts messages to it.
		initHandler();
		setData();
		setOnClickListener();
		
		initLocation();
		// Sets mCommentUrl, which comment loads read. Those loads start only when the comments tab
		// is tapped, so running this after setData is enough.
		initCommentUrl();
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the location listener so it gets no more updates after the activity is gone.
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Shows the "more" footer only while the comment list holds at least one full page. With a
	 * page size of 10, 10 comments add the footer and 7 remove it. m_bFooterViewAdded keeps the
	 * footer from being added twice. Case 0 calls this before setAdapter, which older Android
	 * versions need before they accept addFooterView.
	 */
	private void setListFooterView(){
		if (m_oCommentDataList.size()>=AppConstants.COMMENT_PAGE_SIZE) {
			if (!m_bFooterViewAdded) {
				CMyLog.i("lb", "add bottom more");
				m_oCommentsListView.addFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = true;
			}
		}else {
			if (m_bFooterViewAdded) {
				CMyLog.i("lb", "remove bottom more");
				m_oCommentsListView.removeFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded=false;
			}
		}
	}
	
	/**
	 * Wrapper layout inflated once by initBottomMoreLayout and reused as the list footer.
	 */
	private View m_oBottomMoreLayout=null;
	private View loadMoreView;
	private Button listMoreBtn;
	/**
	 * One-based index of the last comment page loaded. Handler case 5 advances it only when a page
	 * arrives with items, which keeps the arithmetic in loadCommentsData aligned.
	 */
	private int mCommentCurrPageIndex = 1;
	/**
	 * Tracks whether m_oBottomMoreLayout is currently attached to the list as a footer.
	 */
	protected boolean m_bFooterViewAdded;
	/**
	 * 初始化底部更多
	 */
	private void initBottomMoreLayout() {
		// Called from findViewsById, so the footer exists before any comment page arrives.
		m_oBottomMoreLayout = getLayoutInflater().inflate(R.layout.bottom_more_layout, null);
		loadMoreView = getLayoutInflater().inflate(R.layout.more_layout, null);
		listMoreBtn = (Button)loadMoreView.findViewById(R.id.show_more_button);
		listMoreBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listMoreBtnOnClick(v);
			}
		});

		LinearLayout bottomMore = (LinearLayout)m_oBottomMoreLayout.findViewById(R.id.bottom_more);
		bottomMore.addView(loadMoreView);
		m_oBottomMoreLayout.setVisibility(View.VISIBLE);
		// ListView children need AbsListView.LayoutParams. This one fills the list's width and
		// wraps its height.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		m_oBottomMoreLayout.setLayoutParams(params);
	}

	/**
	 * Shows a loading label, fetches the next page on a worker, and posts the items as message 5
	 * and the new button label as message 6.
	 */
	public void listMoreBtnOnClick(View listMoreBtn) {
		Button tempBtn = null;
		// When the clicked view is not the more button, tempBtn stays null and is passed to
		// message 6 as it is.
		if(listMoreBtn.getId() == R.id.show_more_button) {
			tempBtn = (Button)listMoreBtn;
			tempBtn.setText(R.string.loading);
		}

		final Button showMoreBtn = tempBtn;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The worker waits two seconds before fetching, so the loading label stays up
					// for at least that long.
					Thread.sleep(2000);
					List dataList = loadCommentsData();
					if (dataList != null && dataList.size()>0) {
						// The handler switches on what. Message 6 then resets the button: arg1
						// 1 means more may follow, 0 means nothing came back.
						Message localMessage = m_oHandler.obtainMessage(5);
						localMessage.obj = dataList;
						m_oHandler.sendMessage(localMessage);

						Message msg = m_oHandler.obtainMessage(6);
						msg.obj = showMoreBtn;
						msg.arg1 = 1;
						m_oHandler.sendMessage(msg);
					} else {
						Message msg = m_oHandler.obtainMessage(6);
						msg.obj = showMoreBtn;
						msg.arg1 = 0;
						m_oHandler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();
	}

	/**
	 * Runs on a worker thread. It asks for page index + 1 only while every page so far came back
	 * full. With a page size of 10 at page 1, 10 items in the adapter give 10 > 10, which is
	 * false, so page 2 is fetched. 7 items give 10 > 7, so it returns null.
	 */
	private List loadCommentsData() {
		int nCurrSize = m_oCommentsAdapter.getCount();
		List list;
		if (mCommentCurrPageIndex*AppConstants.COMMENT_PAGE_SIZE>nCurrSize) {
			list=null;
		}else {
			CommentService commentService = new CommentService();
			list = commentService.getCommentList(m_nDocId,mCommentCurrPageIndex+1,
					AppConstants.COMMENT_PAGE_SIZE,sData,mCommentUrl);
		}
		return list;
	}
	
	/**
	 * Builds the comment endpoint: the configured base passed through setStrEndWith with "/", then
	 * "comment". If the config lookup throws, mCommentUrl stays null.
	 */
	private void initCommentUrl() {
		try {
			String url = ServerConfigInfoHelper.getConfigInfo(this,AppConstants.COMMENT_URL);
			url = StringHelper.setStrEndWith(url, "/");
			mCommentUrl = url + "comment";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the last known network fix when there is one. Otherwise it asks for network updates at
	 * least 1000 ms and 100000 m apart, and the listener removes itself after the first fix.
	 */
	private void initLocation() {
		if(locationManager==null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (mLocation == null){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100000,locationListener);

        }
	}
	/**
	 * The comments page repeats ids that the original page also uses (share_tab, toogle_tab,
	 * reply_*), so its controls are looked up inside m_oDetailPageComments. The plain findViewById
	 * calls for those ids take whichever match the layout tree returns first, and the code treats
	 * that match as the original page's control.
	 */
	private void findViewsById() {
        m_oContent = (MyScrollView)findViewById(R.id.content);
        
		mHeaderLayout = (RelativeLayout)findViewById(R.id.detaildocheader);
		
		mOtherinfoLayout = (LinearLayout)findViewById(R.id.otherinfo);
		
		mBottomframelayout = (FrameLayout)findViewById(R.id.bottom_framelayout);
		
		mRefresh = (ImageView)findViewById(R.id.refresh);
		
		mProgressbar = (ProgressBar)findViewById(R.id.top_progressbar);		
		
		mReturn = (ImageButton)findViewById(R.id.doc_detail_return_btn);
		
		mChannelName = (CMyTextView)findViewById(R.id.doc_detail_channel_name);
		
		mDocTitle = (TextView)findViewById(R.id.doc_title);
				
		mReleaseTime = (TextView)findViewById(R.id.release_time);
		
		mSource = (TextView)findViewById(R.id.doc_source);
		
		mImage = (ImageView)findViewById(R.id.doc_at_img);

		mImagesGalleryHolder = (RelativeLayout) findViewById(R.id.doc_at_imgs);
		// The gallery stays hidden until handler case 7 has a checked first image to show.
		mImagesGalleryHolder.setVisibility(View.GONE);

		mImagesGallery = (GuideGallery) findViewById(R.id.image_wall_gallery);
		
		mDocContent = (TextView)findViewById(R.id.doc_content);
		
		m_oShareTab =(RelativeLayout)findViewById(R.id.share_tab);
		
		m_oReplyImgButton = (ImageButton)findViewById(R.id.reply_img_button);
		m_oReplyEditText = (EditText)findViewById(R.id.reply_edittext);
		m_oReply_img_layout=(LinearLayout)findViewById(R.id.bottom_buttonlayout);
		m_oReply_edittext_layout=(LinearLayout)findViewById(R.id.reply_edittext_layout);
		
		m_oinputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		m_oReplyButton = (ImageButton)findViewById(R.id.reply_button);
		m_oShowCommentTab =(RelativeLayout)findViewById(R.id.toogle_tab);
		m_oContainer=(ViewGroup)findViewById(R.id.container);
		m_oDetailPageOriginal=(LinearLayout)findViewById(R.id.detail_page_original);
		m_oDetailPageComments=(RelativeLayout)findViewById(R.id.detail_page_comments);
		
		m_oCommentsShareTab =(RelativeLayout)m_oDetailPageComments.findViewById(R.id.share_tab);
		m_oCommentsShareTab.setVisibility(View.GONE);
		
		m_oShow_original=(RelativeLayout)m_oDetailPageComments.findViewById(R.id.toogle_tab);
		((TextView)m_oShow_original.findViewById(R.id.show_comment_title)).setText(R.string.original_tab_text);
		
		m_oCommentsPageReplyButton = (ImageButton)m_oDetailPageComments.findViewById(R.id.reply_button);
		m_oCommentsPageReplyImgButton = (ImageButton)m_oDetailPageComments.findViewById(R.id.reply_img_button);

		m_oCommentsPageReplyEditText = (EditText) m_oDetailPageComments.findViewById(R.id.reply_edittext);
		
		m_oCommentsPageReply_img_layout=(LinearLayout)m_oDetailPageComments.findViewById(R.id.bottom_buttonlayout);
		
		m_oCommentsPageReply_edittext_layout=(LinearLayout)m_oDetailPageComments.findViewById(R.id.reply_edittext_layout);
		
		m_oCommentsListView=(ListView)m_oDetailPageComments.findViewById(R.id.show_comments_list);
	
		m_oCommentContainer=(LinearLayout)m_oDetailPageComments.findViewById(R.id.comment_container);
		
		loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		
		m_oNoInfo = (TextView)findViewById(R.id.no_info);
		
		m_oPlaybtnbg = (RelativeLayout)findViewById(R.id.playvideoBtnBg);
		
		initBottomMoreLayout();
		
		m_oAttachments = (TextView)findViewById(R.id.attachments);
		
		m_oWebView = (WebView)findViewById(R.id.webview);
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. Codes: 0 first comment
	 * page, 1 document loaded, 2 load failed, 3 channel name, 4 comment post result, 5 more
	 * comments, 6 more-button label, 7 gallery images.
	 */
	private void initHandler() {
		m_oHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1: {
					DetailDocument dd = (DetailDocument)msg.obj;
					// A "wpage" parameter selects the WebView path. Any other document is drawn
					// into the native views inside m_oContent.
					if (dd.getParams().get("wpage")!=null) {
						handData4WebView(dd);
						m_oWebView.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						m_oNoInfo.setVisibility(View.GONE);
					}
					else {
						handData(dd);
						
						loadingLayout.setVisibility(View.GONE);
						m_oContent.setVisibility(View.VISIBLE);
						m_oNoInfo.setVisibility(View.GONE);
					}
					
					
					mRefresh.setVisibility(View.VISIBLE);
					mProgressbar.setVisibility(View.GONE);
                    
                    // The bottom bar is shown only for full, non-push documents. The original page
                    // then gets a 50dp bottom margin so its end is not hidden under the bar.
                    if(m_bShowOtherInfo&&!isPush){
                        mBottomframelayout.setVisibility(View.VISIBLE);
                        LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        param.bottomMargin=DensityUtil.dip2px(getApplicationContext(), 50);
                        m_oDetailPageOriginal.setLayoutParams(param);
                    }
				} break;
				// Load failure: shows the no-info view, brings back the refresh icon, hides the
				// bottom bar and resets the original page's margin to 0.
				case 2:
				    loadingLayout.setVisibility(View.GONE);
                    m_oContent.setVisibility(View.GONE);
                    m_oNoInfo.setVisibility(View.VISIBLE);

                    mRefresh.setVisibility(View.VISIBLE);
                    mProgressbar.setVisibility(View.GONE);
                    mBottomframelayout.setVisibility(View.GONE);
                    LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    param.bottomMargin=0;
                    m_oDetailPageOriginal.setLayoutParams(param);
					Toast.makeText(getApplicationContext(), "获取内容失败", Toast.LENGTH_SHORT).show();
					break;
				case 3: {
					String title = msg.obj.toString();
					// Shortens the channel name to the text view's maximum length through
					// filterString.
					int maxlength = mChannelName.getMaxLength();
					mChannelName.setText(CMyTextView.filterString(title, maxlength));
				} break;
				case 4: {
					String relt = (String)msg.obj;
                    // The server reply "1" counts as success. Any other reply, including the
                    // network-error text SaveCommentThread sets when it throws, is shown after the
                    // failure prefix.
                    if("1".equals(relt)){
                        Toast.makeText(DocumentDetailActivityBack.this, "评论成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(DocumentDetailActivityBack.this, "评论失败:"+relt, Toast.LENGTH_SHORT).show();
                    }
				}break;
				case 5: {
					List docList = (List)msg.obj;
					int nDocListSize = docList.size();
					if (nDocListSize>0) {
						// The index moves on only for a non-empty page, so an empty fetch leaves
						// loadCommentsData asking for the same page number.
						mCommentCurrPageIndex += 1;
					}
					
					for (int i = 0; i < docList.size(); i++) {
						Object doc = docList.get(i);
						m_oCommentsAdapter.addItem(doc);
					}
					m_oCommentsAdapter.notifyDataSetChanged();
				}
				break;
				case 6: {
					Button btn = (Button)msg.obj;
					int flag = msg.arg1;
					switch(flag) {
					case 0:
						btn.setText(R.string.no_more_comment);
						break;
					case 1:
						btn.setText(R.string.get_more);
						break;
					default:
						break;
					}
				}
				break;
				// Replaces the single image and the video block with the gallery, then rebuilds
				// one dot per image with dot 0 highlighted.
				case 7:
					List images = (List) msg.obj;

					m_oPlaybtnbg.setVisibility(View.GONE);
					mImage.setVisibility(View.GONE);
					mImagesGalleryHolder.setVisibility(View.VISIBLE);
					mImagesGallery.setAdapter(new MyImageSwitcherAdapter(images, DocumentDetailActivityBack.this, m_nChannelId));

					LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
					pointLinear.removeAllViews();
					for (int i = 0; i < images.size(); i++) {
						ImageView pointView = new ImageView(DocumentDetailActivityBack.this);
						if (i == 0) {
							pointView.setBackgroundResource(R.drawable.feature_point_cur);
						} else {
							pointView.setBackgroundResource(R.drawable.feature_point);
						}
						pointLinear.addView(pointView);
					}
					break;
				// First comment page: it replaces the data list and builds a new adapter. The
				// footer is set before setAdapter.
				case 0: {
					m_oCommentDataList =(List)msg.obj;
					setListFooterView();
					m_oCommentsAdapter=new CommentsAdapter(getApplicationContext(),m_oCommentDataList);
					m_oCommentsListView.setAdapter(m_oCommentsAdapter);
					m_oCommentsListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Moving focus to the container makes the comments-page reply box lose
							// focus, and its focus listener then collapses it.
							m_oCommentContainer.requestFocus();
						}
					});
				} break;
				}
			}
		};
	}

	/**
	 * Reads the extras channelid, docid, docurl, showotherinfo and ispush, hides parts of the
	 * layout to match, then loads on a worker thread.
	 */
	private void setData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		m_nChannelId = bundle.getInt("channelid");
		m_nDocId = bundle.getInt("docid");
		m_sDocUrl = bundle.getString("docurl");
        
        // finish() only schedules the close, so the rest of setData is skipped.
        if(StringHelper.isEmpty(m_sDocUrl) || !m_sDocUrl.endsWith(".xml"))
        {
        	Toast.makeText(getApplicationContext(), "文档格式暂不支持", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }

		m_bShowOtherInfo =bundle.getBoolean("showotherinfo");
		if (!m_bShowOtherInfo) {
			mReleaseTime.setVisibility(View.GONE);
			mOtherinfoLayout.setVisibility(View.GONE);
			mHeaderLayout.setVisibility(View.GONE);
			mBottomframelayout.setVisibility(View.GONE);
			m_oDetailPageComments.setVisibility(View.GONE);
			LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            param.bottomMargin=0;
            m_oDetailPageOriginal.setLayoutParams(param);
		}
        isPush=bundle.getBoolean("ispush");
        if(isPush){
            
            mBottomframelayout.setVisibility(View.GONE);
            m_oDetailPageComments.setVisibility(View.GONE);
            LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            param.bottomMargin=0;
            m_oDetailPageOriginal.setLayoutParams(param);
        }

		// The refresh icon gives way to the spinner until message 1 or 2 arrives.
		mRefresh.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.VISIBLE);


		// One worker runs both steps in order. It looks up the channel name, falling back to the
		// configured APP_NAME when the name is empty, and then loads the document.
		new Thread() {
			@Override
			public void run() {
				ChannelService chnlSv = new ChannelService(getApplicationContext());

				try {
					Channel channel = chnlSv.findById(m_nChannelId);

					String channelName=null;
					if (channel!=null) {
						channelName=channel.getName();
					}
					if(StringHelper.isEmpty(channelName)) {
						channelName=ServerConfigInfoHelper.getConfigInfo(getApplicationContext(),AppConstants.APP_NAME);
					}
					Message msg = Message.obtain(m_oHandler);
					msg.what =3;
					msg.obj = channelName;
					m_oHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs even when the channel lookup threw, because that exception is caught above.
				setDocument(false);				
			}
		}.start();		
	}

	/**
	 * Runs on a worker thread. A null document or any exception posts message 2, and a document
	 * posts message 1. _bRefresh is passed through to the service and is true only from the
	 * refresh button.
	 */
	private void setDocument(boolean _bRefresh) {
		DocumentService docSv = new DocumentService(getApplicationContext());

		try {
			DetailDocument detailDoc = docSv.getDetailDocument(m_nChannelId, m_nDocId, m_sDocUrl, _bRefresh);

			// 处理结果
			if(detailDoc == null) {
				Message msg = Message.obtain(m_oHandler);
				msg.what = 2;
				m_oHandler.sendMessage(msg);
			} else {
				Message msg = Message.obtain(m_oHandler);
				msg.what = 1;
				msg.obj = detailDoc;
				m_oHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();

			Message msg = Message.obtain(m_oHandler);
			msg.what = 2;
			m_oHandler.sendMessage(msg);
		}
	}
	
	private String getRootpath() {
		String sRootpath = FilePathHelper.getRootFilePath();
		String sFullRootpath = "file:///" + sRootpath;
		if( FileHelper.fileExists(sRootpath + "/default.css") == false || FileHelper.fileExists(sRootpath + "/default.js") == false ) {
			sFullRootpath = "file:///android_asset";
		}
		
		CMyLog.i("DocumentDetail","rootpath:" + sFullRootpath);
		return sFullRootpath;
	}
	
	/**
	 * Replaces {#rootpath} in the page HTML, writes the result to <channel path>/<doc id>.html and
	 * loads that file. It keeps the appendix list for image taps from JavaScript and downloads the
	 * appendices in the background. Any exception is only logged.
	 */
	private void handData4WebView(DetailDocument detailDoc) {
		pre4Share(detailDoc);
		String sWpageValue = (String)detailDoc.getParams().get("wpage");
		
		if( StringHelper.isEmpty(sWpageValue ) == false ) {
			sWpageValue = sWpageValue.replace("{#rootpath}", getRootpath() );
        	ChannelService cs = new ChannelService(this);
        	try {
        		String sChannelPath = cs.getLocalChannelPath(m_nChannelId);
				// The WebView is set up only once, so a refresh that renders again does not add
				// the JavaScript interface a second time.
				if(bWebViewInited == false) {
					initWebView();
					bWebViewInited = true;
				}
				String sHtmlPath = sChannelPath + File.separator + m_nDocId + ".html";
				FileHelper.writeFile(sHtmlPath, sWpageValue, "utf-8");
				m_oWebView.loadUrl("file:///" + sHtmlPath);
				
				List appendixList = detailDoc.getAppendix();
				m_oAppendixs = appendixList;
				new Thread( new DownloadAppendixes(appendixList) ).start(); //下载附件
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	
        }
	}
	
	/**
	 * Turns on JavaScript and exposes MyJavaScriptObject as "imagestool" so page scripts can call
	 * showimages. File access is on, cross-origin access from file URLs is off, and the page
	 * starts at 50% scale in overview mode.
	 */
	private void initWebView() {
		WebSettings webSettings = m_oWebView.getSettings();
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        MyJavaScriptObject myJavaScriptObject=new MyJavaScriptObject();
        m_oWebView.addJavascriptInterface(myJavaScriptObject,"imagestool");

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadWithOverviewMode(true);
        m_oWebView.setInitialScale(50);

        m_oWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        m_oWebView.setWebViewClient(new WebViewClient());
        m_oWebView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Fills the share fields. With no "docabstract", the abstract falls back to the first 100
	 * characters of the trimmed content: 250 characters give substring(0, 100), and 40 characters
	 * are used whole.
	 */
	private void pre4Share(DetailDocument detailDoc) {
		Map data = detailDoc.getParams();
		
		Object content = data.get("dochtmlcon");//可能为null     	
    	
    	sTitle = detailDoc.getTitle();
    	sPcUrl = detailDoc.getPCUrl();
    	
    	sAbstract = (String)data.get("docabstract");  

    	if( sAbstract == null && content != null ) {
    		String sContent = content.toString().trim();
        	int length = sContent.length();
        	if( length > 100) {
        		sAbstract = sContent.substring(0, 100);
        	} else {
        		sAbstract = sContent;
        	}
    	}                          
	}
	
	/**
	 * Opens the zoom screen for one image url. An empty url does nothing.
	 */
	private void doOnClick4Imag(String imageUrl) {
    	if( StringHelper.isEmpty(imageUrl ) == false ) {
	    	Intent intent = new Intent();
			intent.setClass(this, ImageViewZoomActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("imageurl", imageUrl);
			bundle.putInt("channelid", m_nChannelId);
            intent.putExtras(bundle);
			startActivity(intent);
    	}
    }

	/**
	 * Draws a non-web document. Appendices with an empty URL are skipped. The first .mp4 or .3gp
	 * appendix becomes the video, image extensions go to the image list, and other appendices are
	 * kept as attachments only when their type is "10". A second video file that is not an image
	 * follows the attachment rule.
	 */
	private void handData(DetailDocument detailDoc) {
		pre4Share(detailDoc);
		
		Map data = detailDoc.getParams();
		
		String title = detailDoc.getTitle();
		Object rltime = data.get("crtime");
		Object source = data.get("docsourcename");
		Object content = data.get("dochtmlcon");
		
		if(title != null) {
			mDocTitle.setText(title.toString());
		}
		
		
		if(rltime != null) {
			mReleaseTime.setText(rltime.toString());
			mReleaseTime.setVisibility(View.VISIBLE);
		}
		
		if(source != null) {
			mSource.setText(source.toString());
			mOtherinfoLayout.setVisibility(View.VISIBLE);
		}else{
            mOtherinfoLayout.setVisibility(View.GONE);
		}
		
		if(content != null) {
			mDocContent.setText(content.toString());
		}
		
		List appendixList = detailDoc.getAppendix();
		Appendix videoAppendix = null;
		List imageAppendixes = new ArrayList();
		List attachments = new ArrayList(); //附件
		
		for(int i = 0; i < appendixList.size(); i++) {
			Appendix appendix = (Appendix) appendixList.get(i);	
			
			String sApdUrl = appendix.getURL();
			if (StringHelper.isEmpty(sApdUrl)) {
				continue;
			}
			// 只取第一个视频，其余按图片或附件处理
			if(isVideo(sApdUrl) == true && videoAppendix == null) {
				videoAppendix = appendix;
			}
			else if( isImage(sApdUrl) == true ) {
				imageAppendixes.add(appendix);
			}
			else {
				if( StringHelper.isEmpty(appendix.getType()) == false ) {
					if("10".equals(appendix.getType())) {
						attachments.add(appendix);	
					}
				}
			}
		}
		
		// A video takes precedence: when one is set, the single image, the gallery and the
		// attachment list below are all skipped.
		boolean bHasVideoFile = false;
		if(videoAppendix != null) {
			String videoUrl = videoAppendix.getURL();
			String imageUrl = null;
			// The first image, when there is one, becomes the video's preview picture.
			if( imageAppendixes.size() > 0 ) {
				Appendix ap = (Appendix) imageAppendixes.get(0);
				imageUrl = ap.getURL();
			}
			if(videoUrl != null) {
				setVideo(imageUrl,videoUrl);
				bHasVideoFile = true;
			}
		}
		
		if( bHasVideoFile == false ) {
			// Exactly one image is shown inline. mImage stays hidden until setImageView gets a
			// bitmap, either straight from loadBitmap or later through the callback.
			if(imageAppendixes.size() == 1) {
				Appendix appendix = (Appendix) imageAppendixes.get(0);
				
				final String imageUrl = appendix.getURL();
				
				m_oPlaybtnbg.setVisibility(View.GONE);
				mImagesGalleryHolder.setVisibility(View.GONE);
				mImage.setVisibility(View.GONE);

				String sImageUrl = Tool.getSpecialImageUrl(imageUrl, AppConstants.SIZE_DOC_DETAIL);
				
				if (!StringHelper.isEmpty(sImageUrl)) {
					Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,
							m_nChannelId, mImage, new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										View imageView, String imageUrl) {
									// The callback applies the bitmap only while the view's tag
									// still equals this url.
									if (imageBitmap != null
											&& imageUrl.equals(imageView
													.getTag().toString())) {
										setImageView((ImageView) imageView,
												imageBitmap);
									}
								}
							});
					if (image != null) {
						setImageView(mImage, image);
					}
				}
				mImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doOnClick4Imag(imageUrl);
					}
				});				
			}
			else {
				if(imageAppendixes.size() > 1) {
					final List images;
					// subList's end index is exclusive. More than five images shows the first five
					// (seven images give items 0–4); two to five images are shown in full.
					if(imageAppendixes.size() > 5) {
						images = imageAppendixes.subList(0, 5);
					}
					else {
						images = imageAppendixes;
					}
					
					Appendix firstApd = (Appendix)images.get(0);
					String sUrl = firstApd.getURL();
					String sImageUrl = Tool.getSpecialImageUrl(sUrl,AppConstants.SIZE_DOC_DETAIL);
					// Only the first gallery image is fetched, and only when its sized url still
					// has an image extension. DownloadImage checks it before the gallery is shown.
					if(isImage(sImageUrl))
					{
						String sLocalPath = FilePathHelper.getLocalPath(sImageUrl,m_nChannelId,this);
						new DownloadImage(sImageUrl,sLocalPath,images).start();// 异步下载图片，并更新UI
					}					
				}
			}
		
			if( attachments.size() > 0 ) {
				m_oAttachments.setText(TextViewUtil.getSpannableStringBuilder(attachments)); 
				m_oAttachments.setVisibility(View.VISIBLE);			
				m_oAttachments.setMovementMethod(LinkMovementMethod.getInstance()); //让超链接起作用

			}
		}
}
	
	/**
	 * Downloads the first gallery image if it is not on disk, with errors ignored. If the file
	 * exists but does not decode, it returns without posting, so the gallery stays hidden. If the
	 * file is still missing after the download attempt, message 7 is posted anyway.
	 */
	private class DownloadImage extends Thread {
		private String sUrl, sLocalPath;
		private List oImages;
		
		public DownloadImage(String _url, String _path, List _images) {
			sUrl = _url;
			sLocalPath = _path;
			oImages = _images;
		}
		
		@Override
		public void run() {
			if( FileHelper.fileExists(sLocalPath) == false ) {
				try {
					HttpClient.post(sUrl, sLocalPath);
				}
				catch(Exception e) {
					
				}
			}
			
			//避免图片无法正常显示的情况下，ImageSwitcher 无法显示正常效果，所以在这里主动先判断
			if( FileHelper.fileExists(sLocalPath))
			{
				Bitmap bm = BitmapFactory.decodeFile(sLocalPath);
				if(bm == null)
				{
					Log.i("DD","image bitmap is null for imageswitcher");
					return;//如果图片为null的话，直接return，避免出现展示问题
				}
			}
			
			Message msg = m_oHandler.obtainMessage(7);
			msg.obj = oImages;
			m_oHandler.sendMessage(msg);
		}
	}

	/**
	 * Sizes the view to the screen width minus 20dp and keeps the bitmap's aspect ratio, using
	 * integer division. On a 1080 px screen at 3x density, the margin is 60 px, so the width is
	 * 1020. A 600x400 bitmap then gets 1020 * 400 / 600 = 680 px of height.
	 */
	private void setImageView(ImageView imageView, Bitmap bitmap) {
		int imgwidth = bitmap.getWidth();
		int imgheight = bitmap.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int margin=DensityUtil.dip2px(DocumentDetailActivityBack.this, 20);
		int imgnewwidth = width - margin;
		int imgnewheight = imgnewwidth * imgheight / imgwidth;
		
		ViewGroup.LayoutParams params = mImage.getLayoutParams();
		params.width = imgnewwidth;
		params.height = imgnewheight;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ScaleType.FIT_START);
		imageView.setImageBitmap(Tool.getScaleBitmap(bitmap, imgnewwidth, imgnewheight));
		imageView.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Shows the video block with a placeholder preview, replaced by the first image's bitmap once
	 * it loads. On tap, a cached local copy is played when one exists. Without one, the offline
	 * setting or an unavailable network shows a toast, and otherwise VideoPlayActivity gets the
	 * url and the local flag.
	 */
	private void setVideo(String _imageUrl, final String _videoUrl) {
		ImageView videoPreview = (ImageView)findViewById(R.id.videopreview);
		ImageButton playbtn = (ImageButton) findViewById(R.id.playvideoBtn);
		
		m_oPlaybtnbg.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.GONE);
		mImagesGalleryHolder.setVisibility(View.GONE);
		
		videoPreview.setImageResource(R.drawable.piclist_default);
		
		// 视频预览图使用第一张图片的缩略图
		String sImageUrl = Tool.getSpecialImageUrl(_imageUrl, AppConstants.SIZE_DOC_DETAIL);
		if( StringHelper.isEmpty(sImageUrl ) == false ) {
	    	Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, m_nChannelId, videoPreview, new MyImageCallback());
	    	if(image != null) {
	    		videoPreview.setImageBitmap(image);
	    	}
		}
		playbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                boolean bLocal=false;
                String sUrl=_videoUrl;
                String localUrl=FilePathHelper.getLocalPath(_videoUrl, m_nChannelId, getApplicationContext());
                if(FileHelper.fileExists(localUrl)){
                    sUrl=localUrl;
                    bLocal=true;
                }
                
                if(FileHelper.fileExists(localUrl)==false&&(SysSettingHelper.isOffline(getApplicationContext()) || Tool.checkNetWork(getApplicationContext())==false)){
                    Toast.makeText(getApplicationContext(), "应用处于离线模式，或者网络不可用。", Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    Intent i = new Intent();
                    i.setClass(DocumentDetailActivityBack.this, VideoPlayActivity.class);
                    i.putExtra("url", sUrl);
                    i.putExtra("local", bLocal);
                    startActivity(i);
                }
			}
		});
	}
	
	/**
	 * Compares the text from the last '.' onward. "a/b.MP4" gives ".MP4", which matches.
	 * "clip.mp4?x=1" gives ".mp4?x=1", which does not.
	 */
	private boolean isVideo(String _url) {
		boolean result = false;
		if(StringHelper.isEmpty(_url ) == false ) {
			int start = _url.lastIndexOf(".");
			if (start >= 0) {
				String end = _url.substring(start);
				if(end.equalsIgnoreCase(".mp4") || end.equalsIgnoreCase(".3gp")) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Takes the extension through FileHelper.extractFileExt and returns at the first match in
	 * m_oImageFileExt.
	 */
	private boolean isImage(String _url) {
		boolean result = false;
		if (!StringHelper.isEmpty(_url)) {
			String sExt = FileHelper.extractFileExt(_url);
			for (int i = 0; i < m_oImageFileExt.length; i++) {
				if (sExt.equalsIgnoreCase(m_oImageFileExt[i])) {
					result = true;
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Downloads the file into the channel folder when it is missing and the app is online with a
	 * network, then returns a Uri parsed from the local path whether or not the file exists.
	 */
	public Uri getUri(String _url) throws Exception {
		Uri uri = null;
		if(StringHelper.isEmpty(_url ) == false ) {
	        ChannelService chnlSv = new ChannelService(getApplicationContext());
	        String sFileName = FileHelper.extractFileName(_url);
	        
	        String sChannelPath = chnlSv.getLocalChannelPath(m_nChannelId);
	        String sLocalIconPath = sChannelPath + File.separator + sFileName;
	        if( FileHelper.fileExists(sLocalIconPath) == false && SysSettingHelper.isOffline(getApplicationContext()) == false && Tool.checkNetWork(getApplicationContext()) ) {
	        	HttpClient.post(_url, sLocalIconPath);
	        }
	        
	        uri = Uri.parse(sLocalIconPath);
		}
		
		return uri;
	}

	/**
	 * Called from onFling on the main thread. A null result, or an exception from the service,
	 * shows the first-document toast.
	 */
	private void gotoPreDoc() {
		DocumentService documentService = new DocumentService(getApplicationContext());
		Document document = null;
		try {
			document = documentService.getPreDoc(m_nDocId, m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(document == null) {
			Toast.makeText(getApplicationContext(), "当前已经是第一篇文档", Toast.LENGTH_SHORT).show();
		} else {
			gotoTargetDocument(document);
		}
	}
	
	/**
	 * Same as gotoPreDoc but in the other direction. A null result shows the last-document toast.
	 */
	private void gotoNextDoc() {
		DocumentService documentService = new DocumentService(getApplicationContext());
		Document document = null;
		try {
			document = documentService.getNextDoc(m_nDocId, m_nChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(document == null) {
			Toast.makeText(getApplicationContext(), "当前已经是最后一篇文档", Toast.LENGTH_SHORT).show();
		} else {
			gotoTargetDocument(document);
		}
	}
	private void setOnClickListener() {
		// Taking focus on a click makes an open reply box lose focus, which collapses it through
		// its focus listener.
		m_oDetailPageOriginal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.requestFocus();
			}
		});
		m_oCommentContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.requestFocus();
			}
		});
		
		mRefresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if(SysSettingHelper.isOffline(getApplicationContext()) || Tool.checkNetWork(getApplicationContext())==false){
					Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
				}			 
				mRefresh.setVisibility(View.GONE);
				mProgressbar.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				// The offline check above only shows a toast, and the refresh still runs. Like the
				// first load, it runs off the UI thread.
				new Thread() {
					@Override
					public void run() {
						setDocument(true);
					}
				}.start();
			}
		});
		
		mReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_oShareTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Item 0 selects "sina", item 1 selects "qq", and any other value falls back
					// to "sina". The choice is stored on the OAuth2Util singleton before
					// ShareActivity starts.
					AlertDialog.Builder oDialog = new AlertDialog.Builder(DocumentDetailActivityBack.this).setTitle("分享");
					String sSite[] = {getResources().getString(R.string.share_to_sina), getResources().getString(R.string.share_to_qq)};
					oDialog.setItems(sSite, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String curWeibo = "";
							switch( which )
							{
								case 0: curWeibo = "sina";break;
								case 1: curWeibo = "qq";break;
								default: curWeibo = "sina";break;
							}
							Intent intent = new Intent();
				        	Bundle bundle = new Bundle();			        	
				        	OAuth2Util.getInstance().setCurWeibo(curWeibo);
				            // The title is read from the title view, so it is empty until a native
				            // document has set it.
				            bundle.putString("title", mDocTitle.getText().toString());			       
				            if(sAbstract != null) {
				            	bundle.putString("abstract", sAbstract);	
				            }							
				            if( sPcUrl != null) {
				            	bundle.putString("url", sPcUrl);
				            }			            				            
				            intent.setClass(DocumentDetailActivityBack.this, ShareActivity.class);
				            intent.putExtras(bundle);
				            startActivity(intent);									
						}
					});
					oDialog.show();
					
					
			}
		});
		// Swaps the reply button row for the edit row and opens the keyboard on the edit box.
		m_oReplyImgButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_oReplyEditText.requestFocus();
				if(m_oinputMethodManager != null)
				{
					m_oinputMethodManager.showSoftInput(m_oReplyEditText, 0);
				}
				m_oReply_img_layout.setVisibility(View.GONE);
				m_oReply_edittext_layout.setVisibility(View.VISIBLE);

			}
		});

		// Losing focus collapses the edit row back to the button row and hides the keyboard.
		m_oReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					m_oReply_img_layout.setVisibility(View.VISIBLE);
					m_oReply_edittext_layout.setVisibility(View.GONE);
					if(m_oinputMethodManager != null)
					{
						m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
					}
				}
			}
		});

		m_oCommentsPageReplyImgButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_oCommentsPageReplyEditText.requestFocus();
				if(m_oinputMethodManager != null)
				{
					m_oinputMethodManager.showSoftInput(m_oCommentsPageReplyEditText, 0);
				}
				m_oCommentsPageReply_img_layout.setVisibility(View.GONE);
				m_oCommentsPageReply_edittext_layout.setVisibility(View.VISIBLE);

			}
		});

		m_oReplyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input is ignored. Otherwise the comment is sent in the
				// background and the box is cleared and collapsed right away.
				String sContent = m_oReplyEditText.getText().toString().trim();
				if( StringHelper.isEmpty(sContent) == false ) {
					saveComment(sContent);
					m_oReplyEditText.setText("");
					m_oReply_img_layout.setVisibility(View.VISIBLE);
					m_oReply_edittext_layout.setVisibility(View.GONE);
					if(m_oinputMethodManager != null)
					{
						m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
					}
				}
			}
		});

		m_oCommentsPageReplyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sContent = m_oCommentsPageReplyEditText.getText().toString().trim();
				if( StringHelper.isEmpty(sContent) == false ) {
					saveComment(sContent);

					m_oCommentsPageReplyEditText.setText("");
					m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
					m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);

					if(m_oinputMethodManager != null)
					{
						m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
					}
				}
			}
		});

		m_oCommentsPageReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
					m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
					if(m_oinputMethodManager != null)
					{
						m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
					}
				}
			}
		});

		// The first tap starts loading the first comment page. Every tap collapses the reply box
		// and starts the flip to the comments page, which is position 0.
		m_oShowCommentTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_bHasLoadComments==false){
					Thread thread=new Thread(new Runnable() {
						@Override
						public void run() {
							CommentService commentService = new CommentService();
							List dataList = commentService.getCommentList(m_nDocId,mCommentCurrPageIndex,
									AppConstants.COMMENT_PAGE_SIZE,sData,mCommentUrl);
							// What 0 makes the handler treat this as the first page and build a
							// new adapter.
							Message localMessage = m_oHandler.obtainMessage(0);
							localMessage.obj = dataList;
							m_oHandler.sendMessage(localMessage);
							m_bHasLoadComments=true;
						}
					});
					thread.start();
				}
				m_oReply_img_layout.setVisibility(View.VISIBLE);
				m_oReply_edittext_layout.setVisibility(View.GONE);
				if(m_oinputMethodManager != null)
				{
					m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
				}
				applyRotation(0, 0, 90);
			}
		});

		// Collapses the comments-page reply box and flips back. Position -1 selects the original
		// page in SwapViews.
		m_oShow_original.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
				m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
				if(m_oinputMethodManager != null)
				{
					m_oinputMethodManager.hideSoftInputFromWindow(m_oCommentsPageReplyEditText.getWindowToken(), 0);
				}
				applyRotation(-1, 0, 90);
			}
		});
	}

	/**
	 * When the first half-turn ends, it posts SwapViews to the container, so the page swap runs
	 * after the current animation callback returns.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			m_oContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Opens the target document in a new instance of this activity with showotherinfo true and no
	 * ispush extra, then finishes this one so the back stack does not grow.
	 */
	private void gotoTargetDocument(Document doc)
	{
		if(doc!=null){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(this, DocumentDetailActivityBack.class);					
			bundle.putInt("channelid", m_nChannelId);
			bundle.putInt("docid", doc.getId());
			bundle.putString("docurl", doc.getUrl());
			bundle.putBoolean("showotherinfo", true);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		}
	}
	/**
	 * Starts the post and returns at once. The result arrives later as message 4, and the return
	 * value is null on every call.
	 */
	private Comment saveComment(final String _content)
	{
		Thread thread = new Thread( new SaveCommentThread( _content));
		thread.start();
		return null;
	}

	/**
	 * Posts one comment under the name "来自<city>的用户", built from getLocalInfo. If the config
	 * lookup throws, sUrl stays null and neither a post nor message 4 happens.
	 */
	class SaveCommentThread implements Runnable {
		private String sUrl,sUserName,sContent;
		@Override
		public void run() {
			//评论URL
			try {
				sUrl = ServerConfigInfoHelper.getConfigInfo(DocumentDetailActivityBack.this, AppConstants.COMMENT_URL);
				String sCity=getLocalInfo();
				sUserName="来自"+sCity+"的用户";
				CMyLog.i("City", sUserName);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(StringHelper.isEmpty(sUrl) == false) {
				sUrl = StringHelper.setStrEndWith(sUrl, "/");
				sUrl += "comment";

				Map<String,String> params = new HashMap<String,String>();
				params.put("newsid", Integer.toString(m_nDocId));
				params.put("data", sData);
				params.put("content", sContent);
				params.put("username", sUserName);
				// The post's parameters are newsid, data, content, username, FromMobile set to
				// "1", and an empty referer.
				params.put("FromMobile", "1");
				params.put("referer", "");

				Message msg = m_oHandler.obtainMessage(4);
				try {
					String rel = HttpClient.post(sUrl, params);
					CMyLog.i("DDA", "评论结果：" + rel);
					msg.obj = rel;
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj="网络出错";
				}
				m_oHandler.sendMessage(msg);
				
			}
		}
		/**
		 * Returns the city cached under "city" in the "localinfo" preferences. If that is empty
		 * and a location is known, it reverse-geocodes the coordinates over HTTP on this worker
		 * thread, takes results[0].address_components[3].long_name, caches it and returns it. An
		 * empty result array returns "". A JSON error, such as a failed request that leaves the
		 * body empty, falls through to the cached empty value.
		 */
		private String getLocalInfo(){
			SharedPreferences localInfo= getSharedPreferences("localinfo", Context.MODE_PRIVATE);
			String sLocalInfo=localInfo.getString("city", "");
			if(StringHelper.isEmpty(sLocalInfo)&&mLocation!=null){
				double lat = mLocation.getLatitude();
	            double lng = mLocation.getLongitude();
				
				String url="http://maps.google.com/maps/api/geocode/json?latlng="+lat+","+lng+
						"&language=zh_CN&sensor=false";
				org.apache.http.client.HttpClient client = new DefaultHttpClient();
		        HttpGet get = new HttpGet(url);
		        BufferedReader in;
		        StringBuilder sb = new StringBuilder();
				try {
					HttpResponse response = client.execute(get);
					HttpEntity he = response.getEntity();
					in = new BufferedReader(new InputStreamReader(he.getContent()));
					String line = "";
			        while ((line = in.readLine()) != null) {
			            sb.append(line);
			        }
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Releases the client's connections whether or not the request succeeded.
				client.getConnectionManager().shutdown();
		        try {
					String relt = sb.toString();
					JSONObject root=new JSONObject(relt);
					JSONArray results=root.getJSONArray("results");
					if(results.length()<1){
						return "";
					}
					JSONObject locationInfo=(JSONObject)results.get(0);
					JSONObject city=(JSONObject)locationInfo.getJSONArray("address_components").get(3);
					String sCity=city.getString("long_name");
					localInfo.edit().putString("city", sCity).commit();
					return sCity;
				} catch (JSONException e) {
				}
			}
			return sLocalInfo;
		}
		public SaveCommentThread(final String _content)  {
			sContent = _content;
		}
	}

	/**
	 * First half of the flip. It turns the container from start to end degrees about its centre in
	 * 250 ms while speeding up. fillAfter holds it edge-on at 90 degrees until SwapViews runs.
	 */
	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = m_oContainer.getWidth() / 2.0f;
		final float centerY = m_oContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
				new Rotate3dAnimation(start, end, centerX, centerY, 0.0f,true);
		rotation.setDuration(250);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		m_oContainer.startAnimation(rotation);
	}

	/**
	 * Swaps the visible page and runs the second half-turn. A position of -1 or lower shows the
	 * original page, and any other position shows the comments page. The container then turns from
	 * -90 to 0 degrees in 250 ms while slowing down.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = m_oContainer.getWidth() / 2.0f;
			final float centerY = m_oContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (mPosition <= -1) {

				m_oDetailPageComments.setVisibility(View.GONE);
				m_oDetailPageOriginal.setVisibility(View.VISIBLE);

				m_oDetailPageOriginal.requestFocus();
			} else {

				m_oDetailPageOriginal.setVisibility(View.GONE);
				m_oDetailPageComments.setVisibility(View.VISIBLE);
				m_oDetailPageComments.requestFocus();
			}

			rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f,true);
			rotation.setDuration(250);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			m_oContainer.startAnimation(rotation);
		}
	}


	/**
	 * Builds a gallery cell only when convertView is null, so a reused view is returned as it is.
	 * Each new cell sets its image to the screen width minus 16 px and a height of two thirds of
	 * that: 1080 gives 1064 x 709.
	 */
	public class MyImageSwitcherAdapter extends ImageSwitcherAdapter
	{
		public MyImageSwitcherAdapter(List _docList, Activity _context, int _currChannelId) {
			super(_docList, _context, _currChannelId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null)
			{
				Appendix apd = (Appendix)_docList.get(position);
				convertView = LayoutInflater.from(context).inflate(R.layout.top_image_text, null);

				TextView tv = (TextView)convertView.findViewById(R.id.top_text);
				tv.setText(apd.getDesc());

				ImageView imageView = (ImageView) convertView.findViewById(R.id.top_image);

				//设定一个宽高比2:3，设置ImageView的宽高，因此在layout的xml布局的时候不用设置了
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels - 16;//减去左右的padding值（8+8），真正的图片显示宽度
				int height = width * 2 / 3;
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.width = width;
				params.height = height;
				imageView.setLayoutParams(params);
				//在这里重新调整大小
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				imageView.setImageResource(R.drawable.imageswitcher_default);
				String sImageUrl = Tool.getSpecialImageUrl(apd.getURL(), AppConstants.SIZE_DOC_DETAIL);
				if( StringHelper.isEmpty(sImageUrl ) == false ) {
			    	Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,channelId, imageView,new MyImageCallback4ImageSwitcher(width, height));
			    	if(image != null) {
			    		image = Tool.getScaleBitmap(image, width, height);
			    		imageView.setImageBitmap(image);
			    	}
				}
				
				// Building a cell also moves the dot highlight. The position is taken modulo the
				// image count, so position 7 with 5 images selects dot 2.
				changePointView(position % _docList.size());
			}
			
			return convertView;
		}

		@Override
		public void onClickListener(int itemPosition) {
			doOnClick4ImageSwitcher(itemPosition);
		}
	}

	/**
	 * Moves the highlight from the last dot to currPosition. Nothing changes, and the stored index
	 * stays put, if either dot does not exist.
	 */
	private void changePointView(int currPosition){
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
		View curView = pointLinear.getChildAt(currPosition);
		if(view != null && curView != null) {
			view.setBackgroundResource(R.drawable.feature_point);
			curView.setBackgroundResource(R.drawable.feature_point_cur);
			m_nSwitcherPicPosition = currPosition;
		}
	}
	
	/**
	 * Opens ImageGalleryActivity for the whole document, starting at the tapped position.
	 */
	private void doOnClick4ImageSwitcher(int itemPosition) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 这里只查看图集的内容，采用其他activity
		intent.setClass(this, ImageGalleryActivity.class);
		bundle.putInt("channelid", m_nChannelId);
		bundle.putInt("docid", m_nDocId);
		bundle.putString("docurl", m_sDocUrl);
		bundle.putInt("position", itemPosition);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Back closes any open reply box instead of leaving the screen. Back with no box open goes to
	 * super. Other keys return false without reaching super.
	 */
	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		boolean bRet = false;
		switch(kCode) {
		case KeyEvent.KEYCODE_BACK:
			if(m_oReply_edittext_layout.isShown()||m_oCommentsPageReply_edittext_layout.isShown())//如果正在书写评论，则取消评论
			{
				m_oReply_img_layout.setVisibility(View.VISIBLE);
				m_oReply_edittext_layout.setVisibility(View.GONE);

				m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
				m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);

				if(m_oinputMethodManager != null)
				{
					m_oinputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
					m_oinputMethodManager.hideSoftInputFromWindow(m_oCommentsPageReplyEditText.getWindowToken(), 0);
				}
			} else {
				bRet = super.onKeyDown(kCode, kEvent);
			}
			break;
		default:
			break;
		}
		return bRet;
	}

	/******************* Gesture Control ***********************/
    private GestureDetector detector; 
  //滑动的距离
    private static int FLING_MIN_DISTANCE = 120;  
    //滑动的速度  
    private static int FLING_MIN_VELOCITY = 200;
	/**
	 * Returning false here does not keep the detector from reporting flings on the content view.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * Flings are ignored for push and partial documents. For example, dx = +150, dy = 30 and vx =
	 * 800 pass the horizontal check, exceed the 200 speed and the 120 distance, and open the
	 * previous document. The same fling to the left opens the next one.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		//如果是关联播出或强制播出，则上下篇和渲染动画设置为不可用
		if(!m_bShowOtherInfo||isPush){
			return false;
		}
		
		if (isHorizontalFling(e1, e2)) {
 		   if (Math.abs(velocityX) > FLING_MIN_VELOCITY) {
	            if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) { // Fling right
	                gotoPreDoc();
	                return true;
	              } else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) { // Fling left
	            	  gotoNextDoc();
	            	  return true;
	              }
	          }
		}
	    return false;
	}
	/**
	 * FLING_MIN_DISTANCE serves twice: as the minimum sideways travel in onFling and, here, as the
	 * limit on vertical drift. A null event returns false.
	 */
	public boolean isHorizontalFling(MotionEvent e1, MotionEvent e2) {
		if (e1 != null && e2 != null) {
			float dx = Math.abs(e1.getX() - e2.getX());
			float dy = Math.abs(e1.getY() - e2.getY());
			
			if (dx > dy && dy < FLING_MIN_DISTANCE) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	public void onLongPress(MotionEvent e) {
		
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
		
	}
	/**
	 * Taking focus on a tap collapses an open reply box through its focus listener.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		m_oContent.requestFocus();
		return false;
	}
	
	/**
	 * Scales a late-arriving bitmap to the gallery cell size and sets it only while the view's tag
	 * still equals the loaded url.
	 */
	private class MyImageCallback4ImageSwitcher implements ImageCallback {
		private int width=0;
		private int height=0;
		
		public MyImageCallback4ImageSwitcher(int _width, int _height)
		{
			this.width = _width;
			this.height= _height;
		}
		@Override
		public void imageLoaded(Bitmap imageBitmap, View imageView,String imageUrl) {
			if (imageBitmap != null&&imageUrl.equals(imageView.getTag().toString())) {
								
				Bitmap tmpBitmap = Tool.getScaleBitmap(imageBitmap, width, height);
				
				((ImageView)imageView).setImageBitmap(tmpBitmap);
			}
		}

	}
	
	/**
	 * Page scripts call showimages with the tapped image's file name. WebView runs it on its own
	 * thread, not the main one. With a single appendix, the name itself is passed to the zoom
	 * screen. With more than one, the gallery opens at the first appendix whose URL ends with the
	 * name, or at 0 when none does.
	 */
	public class MyJavaScriptObject extends JavaScriptInterfaceBase {
		@JavascriptInterface
		public void showimages(String _imageFileName) { //用户点击的图片名
			if( m_oAppendixs == null || m_oAppendixs.size() == 0 ) return;
			
			int index = 0;
			if( m_oAppendixs.size() == 1 )
			{
				doOnClick4Imag(_imageFileName);
			}
			else
			{
				for( int i = 0, len = m_oAppendixs.size(); i < len; i++ ) {
					Appendix apd = (Appendix)m_oAppendixs.get(i);
					String _url = apd.getURL();
					if( StringHelper.isEmpty(_url ) == false ) {
						if(_url.endsWith(_imageFileName)) {
							index = i;//记录下index，作为ImageSwitcher显示第一张时的index
							break;
						}
					}
				}
				doOnClick4ImageSwitcher(index);
			}
		}
	}
	/**
	 * Appendices of the web-page document, set by handData4WebView and read by showimages.
	 */
	private List m_oAppendixs;
	
	/**
	 * Makes initWebView run once for the life of this activity.
	 */
	private boolean bWebViewInited = false;
	
	/**
	 * Queues downloads of missing appendices on 3 threads. waitTime starts at 500 ms and grows by
	 * a random 0–999 ms for each queued file: three files drawing 200, 700 and 50 give 1450 ms.
	 * This thread sleeps that long, then calls shutdown, which lets queued downloads finish, and
	 * waits up to waitTime more. Downloads still running after that continue without being waited
	 * on.
	 */
	private class DownloadAppendixes implements Runnable {
		private List mAppendixes;
		
		public DownloadAppendixes(List _appendixes) {
			mAppendixes = _appendixes;
		}
		
		@Override
		public void run() {
			if( mAppendixes == null || mAppendixes.size() == 0 ) {
				return;
			}
			
			Random random = new Random();
			ExecutorService pool = Executors.newFixedThreadPool(3);//同时下载3个
			int waitTime = 500;//初始值  
			
			for(int i = 0, len = mAppendixes.size(); i < len; i++) {
				Appendix apd = (Appendix)mAppendixes.get(i);
				final String sUrl = apd.getURL();
				final String sLocalPath = FilePathHelper.getLocalPath(sUrl, m_nChannelId,DocumentDetailActivityBack.this);
				if (!FileHelper.fileExists(sLocalPath)) {
					int time = random.nextInt(1000);
					waitTime += time;
					
					pool.execute(new Runnable(){
						@Override
						public void run() { 
							try {
								HttpClient.post(sUrl, sLocalPath); //同步方式
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					});
				}
			}
			
			try {
				Thread.sleep( waitTime ); //为了开始下载
				pool.shutdown();//下载不可中断
				pool.awaitTermination(waitTime, TimeUnit.MILLISECONDS);//等待下载完成，最多为此前waitTime毫秒数
			} catch (InterruptedException e) {
			}
		}		
	}
	
 /**
  * Stores the first fix it receives and then unregisters itself, so at most one update is used.
  * The other callbacks do nothing.
  */
 private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
            mLocation = location;
            locationManager.removeUpdates(locationListener);
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	};



}
