/*
 * Shows one web page in a WebView whose address is fetched at runtime. onCreate calls init, which
 * shows the loading view and starts LoadUrlTask while mUrl is empty. The task downloads a JSON
 * document on a background thread and stores its "versionCode" string in mUrl. onPostExecute
 * passes that string to showWebView, which hides the loading view and loads the page. Back presses
 * walk the WebView history before leaving through Tool.exit4KeyBack.
 */
package com.calbedor.cd;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calbedor.moe.R;
import com.calbedor.util.Tool;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebSpecialActivity extends Activity {

	private WebView mWebView;
	private String mUrl;
	private View mLoadingView;
    /**
     * Endpoint of the JSON document whose "versionCode" field is used as the page address.
     */
    private static String WCM_URL = "https://m.moe.gov.cn/zt/index_421.json";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_test);
		init();
	}

	private void init() {
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mLoadingView = findViewById(R.id.loading_view);

		// On the first call mUrl is null, so the fetch runs; once a fetch has filled mUrl, later
		// calls skip the network and load the stored address directly.
		if (mUrl == null || mUrl.length() == 0) {
			mLoadingView.setVisibility(View.VISIBLE);
			loadData();
		} else {
			showWebView(mUrl);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A page that is shown or still being fetched is kept; a failed fetch is tried again.
		if (mWebView.getUrl() == null && mLoadingView.getVisibility() != View.VISIBLE) {
			init();
		}
	}

	private void loadData() {
		LoadUrlTask task = new LoadUrlTask();
        task.execute();
	}
	
	class LoadUrlTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String[] objects) {
		  HttpGet get = new HttpGet(WCM_URL);
          HttpClient client = new DefaultHttpClient();
     
          try {
              // Any failure here, such as a network error, a body that is not JSON or a missing
              // key, is caught below and leaves mUrl unchanged, which is null on a first attempt.
              HttpResponse response = client.execute(get);
              HttpEntity entity = response.getEntity();

              String sResult = EntityUtils.toString(entity, "utf-8");
              JSONObject obj = new JSONObject(sResult);
              mUrl = obj.getString("versionCode");
          } catch (Exception e) {
              e.printStackTrace();
          }
          // Runs on both the success path and the caught-failure path, releasing the client's
          // connections after every attempt.
          client.getConnectionManager().shutdown();
          return mUrl;
		}
		
		@Override
		protected void onPostExecute(String s) {
			// An empty result hides the loading view, so onResume will see no page and no fetch in
			// progress and will try again; showWebView then ignores the empty string.
			if (s == null || s.length() == 0) {
				mLoadingView.setVisibility(View.GONE);
				Toast.makeText(WebSpecialActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
			}
			showWebView(s);
		}
	}
	
	private void showWebView(String _url) {
		if(_url != null && _url.length()!=0){
			// Links clicked inside the page are loaded in this same WebView.
			mWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			mLoadingView.setVisibility(View.GONE);
			mWebView.loadUrl(_url);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through pages visited inside the WebView first; only at the first page does
		// it leave the screen.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			Tool.exit4KeyBack(this);
		}
	}
	
	}
