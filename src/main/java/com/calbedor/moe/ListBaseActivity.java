/*
 * Drives one tab page that shows a channel's content as a pull-to-refresh list, a grid or a web
 * page. onCreate wires the views, reads the tab's channel id from the intent and fetches its child
 * channels on a worker thread. Those channels become a horizontal navigation bar whose first tab
 * is selected and loaded. Every load runs on a background thread and reports back through the
 * Message codes of handler, which picks the display from the data and from the list type handler
 * chosen for the channel type. The refresh button and progress bar belong to the parent
 * TabActivity and are shared across resumes. Paging state lives in m_nCurrPageIndex, which worker
 * threads and the main thread both write.
 */
package com.calbedor.moe;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ChannelGridViewBigIcon;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.listtype.OfficialweiboList;
import com.calbedor.moe.adapter.CommonAdapter;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.widget.CMyListView;
import com.calbedor.widget.CMyRefreshListView;

import java.util.ArrayList;
import java.util.List;


/**
 * Implements CMyRefreshListView.OnRefreshListener, so the pull gesture calls back into
 * onPrepareRefresh, updateRefreshView and doRefresh; findViewsById registers this instance under
 * NEWS_LIST_SHOW_TYPE.
 */
public class ListBaseActivity extends TRSActivity implements
		CMyRefreshListView.OnRefreshListener {
	/**
	 * Channel whose data is loaded; channelNavClick sets it from the nav tab tags, and it is
	 * passed to every getDataList call and to the adapter.
	 */
	protected int m_nCurrChannelID = 0;
	/**
	 * List type string taken from the tab's type tag. It picks the list type handler through
	 * ListTypeHelper, and for "9", "10" or "12" it makes the tab open a separate activity instead.
	 */
	protected String m_sCurrChnlListType = "";
	/**
	 * Items of the last load as delivered in message 0; setListHeader removes the header items
	 * from it before the adapter is built over it.
	 */
	protected List m_oDataList = null;
	protected Adapter m_oAdapter;
	protected ListView m_oItemlist;
	protected GridView m_oGridViewlist;
	protected CMyRefreshListView m_oPullRefreshListView;
	protected View m_oTopHeadLayout = null;
	protected View m_oBottomMoreLayout = null;
	/**
	 * Replaced on each setData load; it decides list versus grid, header, footer and click
	 * handling. It can be null until the first load finishes, which is why onRestart and onResume
	 * check it.
	 */
	protected BaseListTypeHandler m_oListTypeHandler = null;
	protected Handler handler = null;
	/**
	 * Zero-based page of the last loaded list page; each setData resets it, and it rises by one
	 * only when a "more" load returns items.
	 */
	private int m_nCurrPageIndex = 0;
	private boolean m_bShowPicTop = false;
	/**
	 * Tracks whether m_oBottomMoreLayout is attached to m_oItemlist, so the footer is never added
	 * or removed twice.
	 */
	protected boolean m_bFooterViewAdded;

	protected int m_nCurrTabId = 0;
	/**
	 * Index of the highlighted dot in the gallery point row, updated by changePointView.
	 */
	protected int m_nSwitcherPicPosition = 0;
	/**
	 * Child channels of the tab; message 4 replaces them and setColumnList turns them into nav
	 * tabs.
	 */
	private List m_oChildchnlsListData = new ArrayList();
	protected ImageView m_oRefreshImageView;
	// The main screen's refresh button is shared by the hosted pages: each hands it its listener
	// again when it is resumed.
	protected View.OnClickListener m_oRefreshListener;
	protected ProgressBar top_progressbar;
	/**
	 * Default width until it is read from the display metrics; it sizes the nav tabs and caps the
	 * grid column width.
	 */
	public int screenwidth = 320;
	public int m_nDataMode = 1;
	/**
	 * True when the selected nav tab carries the label text that addMoreChannelNav sets. setData
	 * then starts from a fixed page index instead of zero.
	 */
	protected boolean isMoreNav = false;
	protected WebView mWebView;
	protected RelativeLayout loading_layout;
	protected RelativeLayout m_oGridViewLoading;
	private View loadMoreView;
	private Button listMoreBtn;
	private FrameLayout m_oChannelNavLayout;
	private HorizontalScrollView m_oChannelNavScrollView;
	private LinearLayout m_oChannelNavTitleLayout;
	private ImageView m_oChannelSlideBar;
	private Interpolator mDecelerateInterpolator;
	private TranslateAnimation slideColumnbarAnimation;
	/**
	 * Currently selected nav tab. Its tags hold the channel id and list type, and its view id
	 * holds its position for the slide bar.
	 */
	private View clicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_4_channel);
		// Order matters here: the views are looked up first, the tab id is read, and the handler
		// is created before updateContent starts a thread that posts to it.
		findViewsById();
		initCurrTabId();
		initHandler();
		updateContent();
		if (clicked != null) {
			m_nCurrChannelID = Integer.parseInt(clicked.
					getTag(R.string.chnl_id_tag).toString());
			m_sCurrChnlListType = clicked.
					getTag(R.string.chnl_type_tag).toString();
			screenwidth = getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels;
			setData(AppConstants.INIT_LIST_DATA);
		}
		ActivityManager.getInstance().addActivity(this);
	}

	/**
	 * Lets a subclass run only the superclass onCreate, skipping this class's layout and setup.
	 */
	protected void activityCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initCurrTabId() {
		Intent oIntent = getIntent();
		// getExtras() must be non-null. A missing "ChannelId" gives 0, and updateContent then
		// fetches no child channels.
		m_nCurrTabId = oIntent.getExtras().getInt("ChannelId");
	}

	/**
	 * Message codes: 0 delivers a full load from setData with the load mode in arg1; 1 appends a
	 * page from a "more" load; 2 resets the footer button text, with arg1 1 for more available and
	 * 0 for none; 3 hides the grid loading view and toasts when arg1 is 0; 4 delivers the child
	 * channels from updateContent.
	 */
	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:

					m_oDataList = (List) msg.obj;
					
					// When Tool.isDataMatchListType rejects the data, message 0 changes nothing on
					// screen and leaves the loading view as it was.
					boolean bShow = Tool.isDataMatchListType(
							m_oListTypeHandler, m_oDataList);
					if (bShow) {
						// A single document is shown directly in the web view
						if(m_oDataList.size()==1 && m_oDataList.get(0) instanceof Document){
							Log.e("shiwebview","shiwebview");
							Document doc=(Document)m_oDataList.get(0);
							Log.e("doc.getUrl()",doc.getUrl());
							loading_layout.setVisibility(View.GONE);
							m_oRefreshImageView.setVisibility(View.VISIBLE);
							top_progressbar.setVisibility(View.GONE);
							showDocumentContent(doc.getUrl());
							}
						else{
							 Log.e("bushiwebview","bushiwebview");
							mWebView.setVisibility(View.GONE);
							loading_layout.setVisibility(View.GONE);
							// showList() returning true means a list: the ListView is prepared,
							// the header and footer are rebuilt, and a new adapter is attached.
							// False means a grid.
							boolean bRefreshListView = m_oListTypeHandler
									.showList();
							m_bShowPicTop = false;
							if (bRefreshListView) {
								m_oListTypeHandler.preparedView(
										getApplicationContext(), m_oItemlist);
								CMyLog.i("handler", "after preparedView");
								m_oRefreshImageView.setVisibility(View.VISIBLE);
								top_progressbar.setVisibility(View.GONE);
								// setListHeader can remove items from m_oDataList, so it has to
								// run before setAdapter builds the adapter over the same list;
								// setListFooterView then checks the size left after that removal.
								setListHeader();
								setListFooterView();
								setAdapter(m_oItemlist);

								m_oGridViewlist.setVisibility(View.GONE);
								m_oPullRefreshListView
										.setVisibility(View.VISIBLE);

								m_oItemlist.setVisibility(View.VISIBLE);
								// arg1 carries the mode setData was called with. A refresh also
								// ends the pull-to-refresh animation, and both modes reset the
								// footer button text from "loading" or "no more".
								int dataMode = msg.arg1;
								if (dataMode == AppConstants.REFRESH_LIST_DATA) {
									m_oPullRefreshListView.refreshDone();
									listMoreBtn
											.setText(R.string.get_more);
								} else if (dataMode == AppConstants.INIT_LIST_DATA) {
									listMoreBtn
											.setText(R.string.get_more);
								}

							}
							else {
								// For the big-icon grid the icon is fetched off the main thread
								// first; handler4IconDownload then runs the same grid setup as the
								// else branch.
								if (m_oListTypeHandler instanceof ChannelGridViewBigIcon) {
									new Thread(new DownLoadIcon4ChannelGridViewBigIcon()).start();
								} else {
									m_oListTypeHandler.preparedView(
											getApplicationContext(),
											m_oGridViewlist);

									// The grid hides the shared refresh button, unlike the list
									// path.
									m_oRefreshImageView
											.setVisibility(View.GONE);
									top_progressbar.setVisibility(View.GONE);
									setAdapter(m_oGridViewlist);

									m_oPullRefreshListView
											.setVisibility(View.GONE);
									m_oGridViewlist.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					break;
				case 1:
					List docList = (List) msg.obj;
					int nDocListSize = docList.size();
					// The page index advances only for a non-empty page, so an empty response
					// leaves the next request on the same page. Example: after page 0, a load of
					// page 1 returns 5 items, the index becomes 1, and the next "more" asks for
					// page 2.
					if (nDocListSize > 0) {
						m_nCurrPageIndex++;
					}
					for (int i = 0; i < docList.size(); i++) {
						Object doc = docList.get(i);
						((CommonAdapter) m_oAdapter).addItem(doc);
					}
					((BaseAdapter) m_oAdapter).notifyDataSetChanged();
					break;
				case 2:
					Button btn = (Button) msg.obj;
					int flag = msg.arg1;
					switch (flag) {
					case 0:
						btn.setText(R.string.no_more_data);
						break;
					case 1:
						btn.setText(R.string.get_more);
						break;
					default:
						break;
					}
					break;
				case 3:
					m_oGridViewLoading.setVisibility(View.GONE);
					int flag2 = msg.arg1;
					switch (flag2) {
					case 0:
						// Only arg1 0 (nothing loaded) shows a toast, and its message depends on
						// whether the network is reachable.
						if (Tool.checkNetWork(getApplicationContext())) {
							Toast.makeText(getApplicationContext(), "没有更多新闻",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "网络连接出错",
									Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					List children = (List) msg.obj;
					// A null list from a failed getChildren also lands here and shows the toast.
					if (children != null && children.size() > 0) {
						m_oChildchnlsListData = children;
						m_oChannelNavLayout.setVisibility(View.VISIBLE);
						setColumnList();
					} else {
						Toast.makeText(getApplicationContext(), "子栏目为空",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}

		};

	}

	/**
	 * Shows the web view in place of both the list and the grid. The WebViewClient keeps every
	 * followed link inside this view by loading it itself and returning true.
	 */
	private void showDocumentContent(String url) {
		m_oGridViewlist.setVisibility(View.GONE);
		m_oPullRefreshListView.setVisibility(View.GONE);
		m_oItemlist.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl(url);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		top_progressbar.setVisibility(View.GONE);
		// After returning to the activity, the shared refresh button is shown only for list-type
		// pages.
		if (m_oListTypeHandler != null) {
			boolean bRefreshListView = m_oListTypeHandler.showList();
			if (bRefreshListView) {
				m_oRefreshImageView.setVisibility(View.VISIBLE);
			} else {
				m_oRefreshImageView.setVisibility(View.GONE);
			}

			if (clicked != null) {
				m_nCurrChannelID = Integer.parseInt(clicked
						.getTag(R.string.chnl_id_tag).toString());
				m_sCurrChnlListType = clicked
						.getTag(R.string.chnl_type_tag).toString();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh button lives in the parent tab screen and is shared, so its listener is
		// reattached and its visibility recomputed on every resume.
		if (m_oListTypeHandler != null) {
			top_progressbar.setVisibility(View.GONE);
			boolean bRefreshListView = m_oListTypeHandler.showList();
			if (bRefreshListView) {
				m_oRefreshImageView.setVisibility(View.VISIBLE);
			} else {
				m_oRefreshImageView.setVisibility(View.GONE);
			}
			m_oRefreshImageView.setOnClickListener(m_oRefreshListener);
			// Pages using OfficialweiboList reload in full on every resume.
			if (m_oListTypeHandler instanceof OfficialweiboList) {
				CMyLog.i("onResume", "check OfficialweiboList type");
				setData(AppConstants.INIT_LIST_DATA);
			}
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the shared indicators; the next page's onResume sets them again.
		top_progressbar.setVisibility(View.GONE);
		m_oRefreshImageView.setVisibility(View.GONE);
	}

	private void updateContent() {
		// Runs only for a positive tab id. The result, or null when getChildren throws, goes to
		// message 4 on the main thread.
		if (m_nCurrTabId > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChannelService channelService = new ChannelService(
							ListBaseActivity.this);
					List children = null;
					try {
						children = channelService.getChildren(m_nCurrTabId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage(4);
					msg.obj = children;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Loads the current channel's first page, or the fixed page for the "more" tab, on a worker
	 * thread. INIT shows the loading overlay and hides the list, while REFRESH keeps the list
	 * visible. In both modes the pull view is reset and the refresh button is swapped for the
	 * progress bar until message 0 arrives.
	 */
	protected void setData(int _nInit) {
		m_oPullRefreshListView.forbidPull(false);
		m_oPullRefreshListView.reset();
		if (_nInit == AppConstants.INIT_LIST_DATA) {
			loading_layout.setVisibility(View.VISIBLE);
			
			m_oItemlist.setVisibility(View.GONE);

		}
		m_oRefreshImageView.setVisibility(View.GONE);
		top_progressbar.setVisibility(View.VISIBLE);
		// nInitMode is a final copy so the anonymous Runnable can read it; it comes back as arg1
		// of message 0.
		final int nInitMode = _nInit;
		new Thread(new Runnable() {
			public void run() {
				Message localMessage = null;
				m_nCurrPageIndex = 0;
				if (isMoreNav) {
					m_nCurrPageIndex = 100000;
				}
				// The list type handler is looked up again on every load. If the lookup throws,
				// the previous handler stays in place; with none, no data is loaded.
				try {
					m_oListTypeHandler = ListTypeHelper.getListItemHandler(
							ListBaseActivity.this, m_sCurrChnlListType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("zgh", "setData m_nCurrChannelID=" + m_nCurrChannelID);
				// With no handler an empty list is sent, so message 0 still fires.
				List dataList = m_oListTypeHandler == null ? new ArrayList() : m_oListTypeHandler.getDataList(
						m_nCurrChannelID, m_nCurrPageIndex, nInitMode);
				localMessage = handler.obtainMessage(0);
				localMessage.obj = dataList;
				localMessage.arg1 = nInitMode;
				handler.sendMessage(localMessage);
			}
		}).start();
	}

	/**
	 * Loads the next page. For the list footer button (show_more_button), the button text switches
	 * to loading and is later reset by message 2. Any other view shows the grid loading overlay
	 * instead and is answered with message 3.
	 */
	public void listMoreBtnOnClick(View listMoreBtn) {
		Button showMoreBtn = null;
		final View item = listMoreBtn;
		if (listMoreBtn.getId() == R.id.show_more_button) {
			showMoreBtn = (Button) listMoreBtn;
			showMoreBtn.setText(R.string.loading);
		} else {
			m_oGridViewLoading.setVisibility(View.VISIBLE);
		}
		final Button itemShowMoreBtn = showMoreBtn;
		new Thread(new Runnable() {
			private List loadDocData() {
				List list = null;
				// getRealCount is compared against full pages, so another page is requested only
				// when every loaded page was full. Example with page size P: at index 0 at least P
				// items are needed; after one successful "more" load the index is 1 and 2P are
				// needed; a short page stops paging.
				int nCurrSize = ((CommonAdapter) m_oAdapter).getRealCount();
				if ((m_nCurrPageIndex + 1) * AppConstants.DOC_PAGE_SIZE <= nCurrSize) {
					// The handler is created here only when setData has not set one. A failed
					// lookup returns null, which the caller treats as no more data.
					if (m_oListTypeHandler == null) {
						try {
							m_oListTypeHandler = ListTypeHelper
									.getListItemHandler(ListBaseActivity.this,
											m_sCurrChnlListType);
						} catch (Exception e) {
							e.printStackTrace();
							return list;
						}
					}
					list = m_oListTypeHandler.getDataList(m_nCurrChannelID,
							m_nCurrPageIndex + 1, AppConstants.REFRESH_LIST_DATA);

				}
				return list;
			}

			@Override
			public void run() {
				try {
					// The worker thread waits two seconds before it requests data.
					Thread.sleep(2000);
					List list = loadDocData();
					// Message 1 is sent first, so the items are appended before the button text or
					// the loading overlay changes; null and empty results both count as no more
					// data.
					if (list != null && list.size() > 0) {
						Message localMessage = handler.obtainMessage(1);
						localMessage.obj = list;
						handler.sendMessage(localMessage);
						if (itemShowMoreBtn != null) {
							Message msg = handler.obtainMessage(2);
							msg.obj = itemShowMoreBtn;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage(3);
							msg.obj = item;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}
					} else {
						if (itemShowMoreBtn != null) {
							Message msg = handler.obtainMessage(2);
							msg.obj = itemShowMoreBtn;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage(3);
							msg.obj = item;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Clicks are ignored unless the current list type handler binds item clicks, and
	 * getListDataType tells whether the item is a Channel or a Document. parent.getAdapter() is
	 * used because, for the list with a header view, it is the wrapping header adapter whose
	 * positions match the clicked position.
	 */
	protected void setOnListItemClickListener(AbsListView absListView) {
		absListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (m_oListTypeHandler.isBindItemClick()) {
							int nListDataType = m_oListTypeHandler
									.getListDataType();
							Object obj = ((Adapter) parent.getAdapter())
									.getItem(position);
							if (nListDataType == AppConstants.OBJ_TYPE_CHANNEL) {
								Channel channel = (Channel) obj;
								openDocListPage(channel);
							} else if (nListDataType == AppConstants.OBJ_TYPE_DOCUMENT) {
								Document doc = (Document) obj;
								openDocDetailPage(doc);
							}
						}
					}
				});
	}

	/**
	 * A channel type of "0" is looked up as "-1". The launched activity gets the channel id under
	 * "ChannelId", the key initCurrTabId reads, and it is started for result with request code 1.
	 */
	private void openDocListPage(Channel _channel) {
		Class activityClass = null;
		try {
			String sType = _channel.getType();
			if("0".equals(sType)) {
				sType = "-1";
			}
			activityClass = ListTypeHelper.getActivityClass(
					getApplicationContext(), sType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("ChannelId", _channel.getId());
		intent.setClass(ListBaseActivity.this, activityClass);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	public void openDocDetailPage(Document _doc) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String sDocUrl = _doc.getUrl();
		if (StringHelper.isEmpty(sDocUrl)) {
			Toast.makeText(getApplicationContext(), "打开失败，文档链接为空。",
					Toast.LENGTH_SHORT).show();
		} else {
			if (sDocUrl.startsWith("http://")
					|| sDocUrl.startsWith("https://")) {
				if (sDocUrl.endsWith(".xml")) {
					intent.setClass(this, DocumentDetailActivity.class);
					bundle.putInt("docid", _doc.getId());
					bundle.putBoolean("showotherinfo", true);
				} else {
					if (sDocUrl.startsWith("http://")
							|| sDocUrl.startsWith("https://")) {
						if (sDocUrl.endsWith(".html") || sDocUrl.endsWith(".htm")
								|| !isFileUrl(sDocUrl)) {
							intent.setClass(this, DocWebViewActivity.class);
						} else {
							bundle.putString("n", _doc.getTitle());
							intent.setClass(this, FileDocActivity.class);
						}
					} else {
						intent.setAction(Intent.ACTION_VIEW);
						Uri url = Uri.parse(sDocUrl);
						intent.setData(url);
						startActivity(intent);
						return;
					}
				}
				// Every screen launched from here also gets channelid and docurl.
				bundle.putInt("channelid", m_nCurrChannelID);
				bundle.putString("docurl", sDocUrl);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),
						"打开失败，文档链接不是http或https开头的。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean isFileUrl(String sUrl) {
		boolean bFileUrl = false;
		if (!StringHelper.isEmpty(sUrl)) {
			int sub = sUrl.lastIndexOf("/");
			if (sub != -1) {
				String temp = sUrl.substring(sub);
				if (temp != null) {
					sub = temp.indexOf(".");
					if (sub >= 0) {
						bFileUrl = true;
					}
				}
			}
		}
		return bFileUrl;
	}

	/**
	 * Each call builds a new CommonAdapter over the current m_oDataList, and "more" loads then
	 * append to that new adapter. CMyListView gets its own setAdapter overload.
	 */
	private void setAdapter(AbsListView _listView) {
		m_oAdapter = new CommonAdapter(ListBaseActivity.this, m_oDataList,
				m_sCurrChnlListType, m_nCurrChannelID);
		if (_listView instanceof CMyListView) {
			((CMyListView) _listView).setAdapter((BaseAdapter) m_oAdapter);
		} else {
			((AdapterView) _listView).setAdapter((BaseAdapter) m_oAdapter);
		}
	}

	/**
	 * The footer appears only when the handler allows it and the first load filled a page, meaning
	 * at least getFirstPageSize items remain after header removal. Otherwise it is removed, so a
	 * short first page offers no "more" button.
	 */
	private void setListFooterView() {
		if (m_oListTypeHandler.isAddMoreViewInFoot()
				&& m_oDataList.size() >= m_oListTypeHandler.getFirstPageSize()) {
			if (!m_bFooterViewAdded) {
				CMyLog.i("lb", "add bottom more");
				m_oItemlist.addFooterView(m_oBottomMoreLayout, null, false);
				m_bFooterViewAdded = true;
			}
		} else {
			if (m_bFooterViewAdded) {
				CMyLog.i("lb", "remove bottom more");
				m_oItemlist
						.removeFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = false;
			}
		}
	}

	/**
	 * Builds the footer from the more_layout button inside bottom_more_layout. It sets
	 * FILL_PARENT/WRAP_CONTENT list layout params because the view is inflated without a parent.
	 * Its clicks go to listMoreBtnOnClick.
	 */
	protected void initBottomMoreLayout() {
		m_oBottomMoreLayout = getLayoutInflater().inflate(
				R.layout.bottom_more_layout, null);
		loadMoreView = getLayoutInflater().inflate(R.layout.more_layout, null);
		listMoreBtn = (Button) loadMoreView.findViewById(R.id.show_more_button);
		listMoreBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listMoreBtnOnClick(v);
			}
		});
		LinearLayout bottomMore = (LinearLayout) m_oBottomMoreLayout
				.findViewById(R.id.bottom_more);
		bottomMore.addView(loadMoreView);
		m_oBottomMoreLayout.setVisibility(View.VISIBLE);
		android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				android.widget.AbsListView.LayoutParams.FILL_PARENT,
				android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
		m_oBottomMoreLayout.setLayoutParams(params);
	}

	private void setListHeader() {
		// getTopHeadView returns {count, view}. Any other shape, or a count of 0, leaves the
		// header hidden and empty.
		Object[] topHeadViewInfo = m_oListTypeHandler.getTopHeadView(
				m_oDataList, ListBaseActivity.this, m_nCurrChannelID);
		LinearLayout headView = (LinearLayout) m_oTopHeadLayout
				.findViewById(R.id.top_head);
		headView.removeAllViews();

		m_oTopHeadLayout.setVisibility(View.GONE);
		if (topHeadViewInfo != null && topHeadViewInfo.length == 2) {
			int nTopCnt = (Integer) (topHeadViewInfo[0]);
			if (nTopCnt > 0) {
				m_oTopHeadLayout.setVisibility(View.VISIBLE);
				headView.addView((View) topHeadViewInfo[1]);
				// The header items are removed from the front of the list, but only when the list
				// holds more items than the header uses. Example: a count of 3 with 10 items
				// leaves 7, while a count of 3 with 3 items removes none.
				if (m_oDataList.size() > nTopCnt) {
					for (int i = 0; i < nTopCnt; i++) {
						m_oDataList.remove(0);
					}
				}
				m_bShowPicTop = true;
			}
		}

	}

	/**
	 * Moves the highlight from the previous dot to currPosition. If either child is missing
	 * nothing changes, including m_nSwitcherPicPosition.
	 */
	public void changePointView(int currPosition) {
		LinearLayout pointLinear = (LinearLayout) this
				.findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
		View curView = pointLinear.getChildAt(currPosition);
		if (view != null && curView != null) {
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView.setBackgroundResource(R.drawable.feature_point);
			curPointView.setBackgroundResource(R.drawable.feature_point_cur);
			m_nSwitcherPicPosition = currPosition;

		}
	}

	/**
	 * Rebuilds the nav bar from m_oChildchnlsListData. Each tab is a quarter of the scroll view's
	 * inner width, and the slide bar uses the same width: a 480 px screen with 10 px padding on
	 * each side gives (480 - 20) / 4 = 115 px.
	 */
	private void setColumnList() {
		m_oChannelNavTitleLayout.removeAllViews();
		clicked = null;
		if (m_oChildchnlsListData.size() == 0) {
			m_oChannelNavTitleLayout.setVisibility(View.GONE);
		} else {
			m_oChannelNavTitleLayout.setVisibility(View.VISIBLE);
		}
		screenwidth = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		int width = (screenwidth - m_oChannelNavScrollView.getPaddingLeft() - m_oChannelNavScrollView
				.getPaddingRight()) / 4;
		FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) m_oChannelSlideBar
				.getLayoutParams();
		fp.width = width;

		int nTotalSize = m_oChildchnlsListData.size();
		// With more than four children the loop stops at CHANNEL_NAV_SHOW_NUM and a "more" tab is
		// appended; with four or fewer, all children are shown.
		boolean bShowMore = nTotalSize > 4;
		for (int i = 0; i < nTotalSize; i++) {
			if (bShowMore && i == AppConstants.CHANNEL_NAV_SHOW_NUM) {
				break;
			}
			TextView localTextView = new TextView(this);
			Channel channel = (Channel) m_oChildchnlsListData.get(i);
			localTextView.setText(channel.getName());
			localTextView.setTag(R.string.chnl_id_tag, channel.getId());
			localTextView.setTag(R.string.chnl_type_tag, channel.getType());
			localTextView.setSingleLine();
			localTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			localTextView.setOnClickListener(channelNavBtnclickListener);
			localTextView.setGravity(Gravity.CENTER);
			localTextView.setTextAppearance(this, R.style.column_item_style);
			// The view id is the tab's position, which slideColumnBar multiplies by the tab width
			// when the tab has no layout yet.
			localTextView.setId(i);
			LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
					width, LinearLayout.LayoutParams.FILL_PARENT);
			m_oChannelNavTitleLayout.addView(localTextView, localLayoutParams);
			// clicked was set to null above, so the first tab becomes selected. A later tab
			// replaces it only if it carries the same channel id.
			if (clicked == null && i == 0) {
				clicked = localTextView;
			} else if (clicked != null) {
				if (localTextView.getTag(R.string.chnl_id_tag)
						.equals(clicked.getTag(R.string.chnl_id_tag))) {
					clicked = localTextView;
				}
			}
		}
		if (bShowMore) {
			addMoreChannelNav(width);
		}
		if (clicked != null) {
			clicked.setEnabled(false);
			clicked.setSelected(true);
		}
		// Loads the selected tab at once; a null clicked makes channelNavClick do nothing.
		channelNavClick(clicked);
	}

	/**
	 * The "more" tab carries the tab's own id m_nCurrTabId as its channel id and
	 * MORE_CHANNEL_NAV_TYPE as its list type, and it uses that type as its view id.
	 */
	private void addMoreChannelNav(int _width) {
		TextView localTextView = new TextView(this);
		localTextView.setText("更多");
		localTextView.setTag(R.string.chnl_id_tag, m_nCurrTabId);
		localTextView.setTag(R.string.chnl_type_tag,
				AppConstants.MORE_CHANNEL_NAV_TYPE);
		localTextView.setSingleLine();
		localTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		localTextView.setOnClickListener(channelNavBtnclickListener);
		localTextView.setGravity(Gravity.CENTER);
		localTextView.setTextAppearance(this, R.style.column_item_style);
		localTextView.setId(AppConstants.MORE_CHANNEL_NAV_TYPE);
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
				_width, LinearLayout.LayoutParams.FILL_PARENT);
		m_oChannelNavTitleLayout.addView(localTextView, localLayoutParams);
	}

	private View.OnClickListener channelNavBtnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			channelNavClick(v);
		}
	};

	private void channelNavClick(final View navView) {
		// Tabs with a missing or empty id tag are ignored. The tab's tags become the current
		// channel and list type. List types "9", "10" and "12" launch a separate activity; all
		// other types slide the bar and reload.
		if (navView != null && navView.getTag(R.string.chnl_id_tag) != null
				&& !navView.getTag(R.string.chnl_id_tag).toString().equals("")) {
			m_nCurrChannelID = Integer.parseInt(navView
					.getTag(R.string.chnl_id_tag).toString());
			m_sCurrChnlListType = navView.getTag(R.string.chnl_type_tag)
					.toString();
			String title = ((TextView) navView).getText().toString();
			if ("更多".equals(title)) {
				isMoreNav = true;
			} else {
				isMoreNav = false;
			}

			if (isActivity(m_sCurrChnlListType)) {
				// In this branch isMoreNav is taken from the selected tab, clicked, rather than
				// from navView.
				String sTitle = ((TextView) clicked).getText().toString();
				if ("更多".equals(sTitle)) {
					isMoreNav = true;
				} else {
					isMoreNav = false;
				}
				startChannelActivity();
			} else {
				// slideColumnBar creates a new animation object, so the listener has to be
				// attached after it and before startAnimation. The reload starts only when the
				// slide ends.
				slideColumnBar(navView);
				slideColumnbarAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								navView.setSelected(true);
								setData(AppConstants.REFRESH_LIST_DATA);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
				m_oChannelSlideBar.startAnimation(slideColumnbarAnimation);
			}
		}
	}

	private boolean isActivity(String _currListType) {
		return "9".equals(_currListType) || "10".equals(_currListType)
				|| "12".equals(_currListType);
	}

	private void startChannelActivity() {
		Class activityClass = null;
		try {
			activityClass = ListTypeHelper.getActivityClass(
					getApplicationContext(), m_sCurrChnlListType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("ChannelId", m_nCurrChannelID);
		intent.setClass(ListBaseActivity.this, activityClass);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Moves the selection from clicked to navView and builds a 60 ms decelerating slide of the bar
	 * from the old tab's left edge to the new one; setFillAfter keeps the bar at the end position.
	 */
	private void slideColumnBar(View navView) {
		int nCurrIndex = 0;
		int nCurrLeft = 0;
		if (clicked != null) {
			clicked.setEnabled(true);
			clicked.setSelected(false);
			nCurrIndex = clicked.getId();
			nCurrLeft = clicked.getLeft();
		}
		clicked = navView;
		clicked.setEnabled(true);
		int toLeft = navView.getLeft();
		// Not laid out yet: derive positions from the fixed tab width
		if (navView.getWidth() == 0) {
			int width = (screenwidth
					- m_oChannelNavScrollView.getPaddingLeft() - m_oChannelNavScrollView
					.getPaddingRight()) / 4;
			nCurrLeft = nCurrIndex * width;
			toLeft = width * navView.getId();
		}
		slideColumnbarAnimation = new TranslateAnimation(nCurrLeft, toLeft,
				0.0F, 0.0f);
		slideColumnbarAnimation.setDuration(60L);
		slideColumnbarAnimation.setInterpolator(mDecelerateInterpolator);
		slideColumnbarAnimation.setFillAfter(true);
	}

	/**
	 * Runs off the main thread and downloads the first channel's icon to its local path unless it
	 * is already there. It then reads only the image size (inJustDecodeBounds) and uses that width
	 * as the grid column width, capped at screenwidth - 20 when wider than the screen. Example: a
	 * 600 px icon on a 480 px screen gives 460.
	 */
	private class DownLoadIcon4ChannelGridViewBigIcon implements Runnable {
		public void run() {
			Channel oChannel = null;
			if (m_oDataList != null && m_oDataList.size() > 0) {
				oChannel = (Channel) m_oDataList.get(0);
			}
			if (oChannel != null) {
				try {
					String sIconPath = FilePathHelper.getLocalPath(
							oChannel.getIcon(), m_nCurrChannelID,
							ListBaseActivity.this);
					if (!FileHelper.fileExists(sIconPath)) {
						HttpClient.post(oChannel.getIcon(), sIconPath);
					}
					if (FileHelper.fileExists(sIconPath)) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(sIconPath, opts);
						int columnWidth = opts.outWidth;
						if (columnWidth > screenwidth) {
							columnWidth = screenwidth - 20;
						}
						((ChannelGridViewBigIcon) m_oListTypeHandler)
								.setColumnWidth(columnWidth);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Sent after the try, so a failed download or decode still gets the grid set up.
			handler4IconDownload.sendEmptyMessage(0);
		}
	}

	/**
	 * Created along with the activity on the main thread, so this grid setup runs where views may
	 * be touched.
	 */
	Handler handler4IconDownload = new Handler() {
		public void handleMessage(android.os.Message msg) {
			m_oListTypeHandler.preparedView(getApplicationContext(),
					m_oGridViewlist);
			m_oRefreshImageView.setVisibility(View.GONE);
			top_progressbar.setVisibility(View.GONE);
			setAdapter(m_oGridViewlist);
			m_oPullRefreshListView.setVisibility(View.GONE);
			m_oGridViewlist.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * The header view is added before any adapter is set, which older ListView versions require.
	 * The shared refresh button, progress bar and web view are looked up only when the activity is
	 * hosted in a TabActivity; otherwise they stay null.
	 */
	protected void findViewsById() {
		m_oPullRefreshListView = (CMyRefreshListView) findViewById(R.id.pulllistview);
		m_oItemlist = m_oPullRefreshListView.getListView();
		m_oPullRefreshListView.setRefreshView(R.layout.pull_to_refresh_header);

		m_oTopHeadLayout = getLayoutInflater().inflate(
				R.layout.top_head_layout, null);
		m_oItemlist.addHeaderView(m_oTopHeadLayout, null, false);
		initBottomMoreLayout();

		m_oPullRefreshListView.setOnRefreshListener(AppConstants.NEWS_LIST_SHOW_TYPE, this);
		m_oGridViewlist = (GridView) findViewById(R.id.gridview);
		setOnListItemClickListener(m_oItemlist);
		setOnListItemClickListener(m_oGridViewlist);

		m_oChannelNavLayout = (FrameLayout) findViewById(R.id.column_navi);
		m_oChannelNavScrollView = (HorizontalScrollView) findViewById(R.id.column_scrollview);
		m_oChannelSlideBar = ((ImageView) findViewById(R.id.column_slide_bar));
		m_oChannelNavTitleLayout = (LinearLayout) findViewById(R.id.column_title_layout);
		mDecelerateInterpolator = AnimationUtils.loadInterpolator(this,
				android.R.anim.decelerate_interpolator);

		loading_layout = ((RelativeLayout) findViewById(R.id.loading_layout));
		m_oGridViewLoading = ((RelativeLayout) findViewById(R.id.gridview_loading));

		TabActivity parentActivity = (TabActivity) getParent();
		if (parentActivity != null) {
			m_oRefreshImageView = (ImageView) parentActivity
					.findViewById(R.id.refresh);
			m_oRefreshImageView.setVisibility(View.VISIBLE);

			top_progressbar = (ProgressBar) parentActivity
					.findViewById(R.id.top_progressbar);
			// The listener is stored in m_oRefreshListener so onResume can reattach it. It reloads
			// only when the network is reachable.
			m_oRefreshImageView.setOnClickListener(m_oRefreshListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Tool.checkNetWork(getApplicationContext())) {
						Toast.makeText(getApplicationContext(), "网络连接错误",
								Toast.LENGTH_SHORT).show();
					} else {
						setData(AppConstants.REFRESH_LIST_DATA);
					}
				}
			});
			mWebView = (WebView) findViewById(R.id.webview);
		}
	}

	@Override
	public boolean onPrepareRefresh(String key) {
		// Gives false, with a toast, when the network is down, and true otherwise.
		if (!Tool.checkNetWork(this)) {
			Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void updateRefreshView(String key, View header,
			int oldState, int newState) {
		// Resets the arrow, progress and text to their defaults, then sets them for newState; the
		// arrow flips back only on a move from RELEASE to PULL.
		TextView tipsTextview = (TextView) header
				.findViewById(R.id.pull_to_refresh_text);
		View arrowImageView = header
				.findViewById(R.id.pull_to_refresh_image);
		View progressBar = header
				.findViewById(R.id.pull_to_refresh_progress);
		arrowImageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		tipsTextview.setEnabled(true);
		arrowImageView.clearAnimation();
		switch (newState) {
		case CMyRefreshListView.STATE_IDLE:
			((ImageView) arrowImageView).setImageResource(R.drawable.goicon);
			tipsTextview.setText("下拉可以刷新");
			break;
		case CMyRefreshListView.STATE_PULL:
			if (oldState == CMyRefreshListView.STATE_RELEASE) {
				arrowImageView
						.startAnimation(m_oPullRefreshListView.m_oReverseAnimation);
			}
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			tipsTextview.setEnabled(true);
			break;
		case CMyRefreshListView.STATE_RELEASE:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setEnabled(false);
			arrowImageView
					.startAnimation(m_oPullRefreshListView.m_oAnimation);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case CMyRefreshListView.STATE_REFRESHING:
			arrowImageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}

	@Override
	public void doRefresh(String key) {
		setData(AppConstants.REFRESH_LIST_DATA);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled, through Tool.exit4KeyBack, and consumed;
		// repeats from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Tool.exit4KeyBack(ListBaseActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids not listed here fall through to the superclass result.
		boolean bReturnValue = false;
		CMyLog.i("ListBaseActivity", " Menu item Id:" + item.getItemId());
		switch (item.getItemId()) {
		case R.id.setting:
			Tool.setting(ListBaseActivity.this);
			bReturnValue = true;
			break;
		case R.id.cleal_cache:
			Tool.clearCacheData(ListBaseActivity.this);
			bReturnValue = true;
			break;
		case R.id.about:
			Tool.showAbout(ListBaseActivity.this);
			bReturnValue = true;
			break;
		case R.id.exit:
			Tool.exit(ListBaseActivity.this);
			bReturnValue = true;
			break;
		default:
			bReturnValue = super.onOptionsItemSelected(item);
			break;
		}
		return bReturnValue;
	}
}
