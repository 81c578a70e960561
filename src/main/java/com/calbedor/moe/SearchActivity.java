/*
 * Runs a keyword search against a server-configured URL and lists the matching documents. A click
 * on the search button checks the input and hides the keyboard. When the app is not in offline
 * mode and a network is available, it starts a worker thread that builds the query URL, posts it
 * with HttpClient into a local result file, and parses that file into documents. The worker always
 * reports back through m_oHandler with message code 0, carrying either the document list or null
 * for any failure, so the list is updated on the UI thread. Tapping a result opens a web view or a
 * detail page, chosen by the document URL's extension.
 */
package com.calbedor.moe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.adapter.SearchAdapter;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 搜索
 * 
 */
public class SearchActivity extends TRSActivity{
	/**
	 * Every search writes its server response to this same path under the root file path, and the
	 * parser then reads it back from there.
	 */
	private static String LOCAL_SEARCH_FILE_NAME = "searchresult.xml";
	private ImageButton m_oSearchBtn;
	private EditText m_oEditView;
	private ListView m_oListView;
	/**
	 * This field is static, so all instances share it; getSearchURL sets it, and the handler
	 * clears it to an empty string when a search fails.
	 */
	private static String m_sServerSearchUrl;
	private Handler m_oHandler;
    private InputMethodManager inputMethodManager;
	/**
	 * This overlay is shown while a search thread runs and hidden when that thread's result
	 * message arrives.
	 */
	protected RelativeLayout loading_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		
		View backView = findViewById(R.id.doc_detail_return_btn);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initHandler();
		initView();
		
		ActivityManager.getInstance().addActivity(this);
	}

	private void initHandler() {
		m_oHandler = new Handler(){

			/**
			 * handler处理由搜索后回调过来的的结果。
			 */
			@Override
			public void handleMessage(Message msg) {
				// The search thread sends only what == 0; any other code is ignored.
				switch (msg.what) {
				case 0:
					loading_layout.setVisibility(View.GONE);
					Object resultObject = msg.obj;
					// A null result means the URL lookup, the HTTP post or the parsing failed. An
					// empty list means no matches, and the list, hidden when the search started,
					// stays hidden.
					if(resultObject == null){
							m_sServerSearchUrl = "";
						    Toast.makeText(getApplication(), "网络连接错误，检索未正常完成！", 
			        			    Toast.LENGTH_SHORT).show();
					}else if(((List) resultObject).size() == 0){
						Toast.makeText(getApplication(), "没有找到任何相关信息", 
        			    Toast.LENGTH_SHORT).show();
					}else{
					    // The list was hidden at search start, so it has to be shown again before
					    // the new adapter is set.
					    m_oListView.setVisibility(View.VISIBLE);
						SearchAdapter adapter = new SearchAdapter(
								getApplication(), (List)resultObject);
						m_oListView.setAdapter(adapter);
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void initView() {
		loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
		m_oListView = (ListView) findViewById(R.id.searchList);
		m_oEditView = (EditText) findViewById(R.id.search_value);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		m_oSearchBtn = (ImageButton) findViewById(R.id.search_btn);
		
		m_oSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//1、获取输入的值并验证
				final String sSearchValue = m_oEditView.getText().toString();
				// Empty input stops here, before the keyboard is hidden or any thread is started.
				if(StringHelper.isEmpty(sSearchValue)){
					Toast.makeText(getApplication(), "检索内容不能为空", 
	        			    Toast.LENGTH_SHORT).show();
					return;
				}
				//2、收键盘
			    inputMethodManager.hideSoftInputFromWindow(m_oEditView.getWindowToken(), 0);
				//3、调用搜索
				if(!SysSettingHelper.isOffline(getApplicationContext())
						&& Tool.checkNetWork(getApplicationContext())){
					// These two views are only restored in the handler's case 0, once the result
					// message arrives.
					loading_layout.setVisibility(View.VISIBLE);
					m_oListView.setVisibility(View.GONE);
					new Thread(new Runnable(){

						@Override
						public void run() {
							//3、1 获取搜索的地址
							String sSearchUrl = getSearchURL();
							// The message is obtained up front so that every exit path below sends
							// the same what == 0, with obj set to either null or a list.
							Message msg = m_oHandler.obtainMessage();
							msg.what = 0;
							if(StringHelper.isEmpty(sSearchUrl)){
								msg.obj = null;
								m_oHandler.sendMessage(msg);
							}else{
								//3、2 搜索下载文件，并解析文件
								String sLocalFilePath = FilePathHelper.getRootFilePath();
								String sLocalResultFilePath = StringHelper.setStrEndWith(sLocalFilePath, "/")
										+ LOCAL_SEARCH_FILE_NAME;
								try {
										// The input is URL-encoded as UTF-8 and appended as the
										// SearchValue query parameter; for example, "a b" becomes
										// "?SearchValue=a+b".
										sSearchUrl = sSearchUrl + "?SearchValue=" + 
										URLEncoder.encode(sSearchValue, "utf-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
								//3、3 执行搜索
								boolean post;
								try {
									// A thrown exception and a false return are both reported to
									// the handler as a null result.
									post = HttpClient.post(sSearchUrl, sLocalResultFilePath);
								} catch (Exception e) {
									msg.obj = null;
									m_oHandler.sendMessage(msg);
									return;
								}
								if(!post){
									msg.obj = null;
									m_oHandler.sendMessage(msg);
								}else{
									//3、4 解析文档
									DocumentService service = new DocumentService(getApplicationContext());
									List documentList;
									try {
										// Parsing reads the file that the post just wrote; a parse
										// exception is also reported as null.
										documentList = service.transSearchDocuments(sLocalResultFilePath);
									} catch (Exception e) {
										msg.obj = null;
										m_oHandler.sendMessage(msg);
										return;
									}
									msg.obj = documentList;
									m_oHandler.sendMessage(msg);
								}
							}
						}
					}).start();
				}else{
					Toast.makeText(getApplication(), "网络连接错误或者目前设置为离线模式", 
        			    Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		m_oListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Document doc = (Document)parent.getAdapter().getItem(position);
				openDocDetailPage(doc);
			}
		});
		
	}
	
	/**
	 * 打开文档详细页面
	 * @param _doc
	 */
	public void openDocDetailPage(Document _doc) {
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    String sDocUrl = _doc.getUrl();
		if(StringHelper.isEmpty(sDocUrl)){
			Toast.makeText(getApplicationContext(), "打开失败，文档链接为空。", Toast.LENGTH_SHORT).show();
		}else{
    		// The match is case-sensitive, so a URL ending in ".HTML" falls through to the
    		// unsupported-format toast.
    		if(sDocUrl.endsWith(".html")
    				|| sDocUrl.endsWith(".htm")){
    			intent.setClass(this, DocWebViewActivity.class);
    			bundle.putString("docurl", _doc.getUrl());
    			bundle.putBoolean("ispush", false);
    		}else if(sDocUrl.endsWith(".xml")){
    			// A missing or non-numeric "cid" param refuses the document.
    			int nChannelId;
    			try {
    				// For example, a cid of "12" gives channel id 12.
    				nChannelId = Integer.parseInt((String)_doc.getParams().get("cid")); // 获取栏目id
    			} catch (NumberFormatException e) {
    				Toast.makeText(getApplicationContext(), "打开失败，文档所属栏目不明。", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			intent.setClass(this, DocumentDetailActivity.class);
				bundle.putInt("channelid", nChannelId);
				bundle.putInt("docid", _doc.getId());
				bundle.putString("docurl", _doc.getUrl());
				bundle.putBoolean("showotherinfo", true);
    		}else{
    			Toast.makeText(getApplicationContext(), "打开失败，文档链接格式暂不支持。", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		// Both supported branches reach this point; the refusal branches return before any
    		// activity is started.
    		intent.putExtras(bundle);
    		startActivity(intent);
		}
	}
	
	/**
	 * If the config lookup throws, the static field keeps its earlier value, which may be from a
	 * previous search or the empty string set by the handler.
	 */
	private String getSearchURL(){
		try {
			m_sServerSearchUrl = ServerConfigInfoHelper.
					getConfigInfo(getApplicationContext(), "searchurl");
		} catch (Exception e) {
			return m_sServerSearchUrl;
		}
		return m_sServerSearchUrl;
	}
	
}
