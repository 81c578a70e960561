/*
 * Shows a quote and a chart image for one fixed stock code. DownloadStockInfo fetches the quote
 * text into the channel's local folder and fills the shared Stock instance. DownloadKLines fetches
 * the chart period chosen by the radio buttons, and both threads report back to the handler with
 * message codes 0 to 4. The handler updates views on the main thread and always ends in showData,
 * while each refresh or radio choice first calls showLoading. onCreate finds the views, reads the
 * screen size used to scale the chart, then starts a quote download and clicks the minute-chart
 * button.
 */
package com.calbedor.moe;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Stock;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.view.CMyTextView;

import java.io.File;
import java.text.DecimalFormat;

public class StockActivity extends TRSActivity {

	private RelativeLayout loadingLayout;
	private LinearLayout stockData;
	private ImageView refresh;
	private ProgressBar mProgressbar;
	private RadioButton minKBtn;

	/**
	 * Id of the last chosen radio button; it starts at 0, so the first choice always loads.
	 */
	private int preClick;
	/**
	 * Screen width and height in pixels, filled by getWidthAndHeight and used by the handler to
	 * fit the chart.
	 */
	private int m_nWidth;
	private int m_nHeight;
	private int m_nChannelId;
	private Channel m_oChannel;
	/**
	 * Used in the quote URL and in every chart URL and chart file name.
	 */
	private String stockCode = "sz300229";

	/**
	 * Codes: 0 means the quote was parsed, 1 means the quote file exists but initStock failed, 2
	 * means the quote download failed, 3 means a chart was saved with its path in obj, and 4 means
	 * the chart failed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateStockInfo4UI();
				break;
			case 1:
				Toast.makeText(StockActivity.this, "网络出错，获取的股票数据不正确.", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(StockActivity.this, "网络出错，下载股票数据失败.", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				String file = msg.obj.toString();
				ImageView image = (ImageView) findViewById(R.id.min_chart);
				
				Bitmap bm = BitmapFactory.decodeFile(file);
				int imageWidth = m_nWidth;
				// Keeps a 545:300 width-to-height proportion at full screen width, capped at the
				// screen height; for a 1080-pixel-wide screen, 1080 * 300 / 545 gives 594 in
				// integer division.
				int imageHeight = imageWidth * 300/545;
				if(imageHeight > m_nHeight ){
					imageHeight = m_nHeight;
				}
				bm = Bitmap.createScaledBitmap(bm, imageWidth, imageHeight, false);
				// The local path is kept as the view tag so a tap can pass it to
				// ImageViewZoomActivity.
				image.setTag(file);
				image.setImageBitmap(bm);
				setImageViewOnClickListener(image, true);
				break;
			case 4:
				ImageView image2 = (ImageView) findViewById(R.id.min_chart);
				image2.setImageResource(R.drawable.piclistview_default);
				setImageViewOnClickListener(image2, false);
				Toast.makeText(StockActivity.this, "网络出错，下载走势图数据失败.", Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every code, so whichever message arrives first ends the loading state,
			// even if another download is still running.
			showData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_layout);
		findViewsById();
		getWidthAndHeight();
		setOnclickListener();
		
		Intent i = getIntent();
		// Requires the intent to carry extras; a missing ChannelId reads as 0.
		m_nChannelId = i.getExtras().getInt("ChannelId");
		initChannelInfo(m_nChannelId);
		
		// performClick selects the minute chart as if the user had tapped it.
		new DownloadStockInfo().start();
		minKBtn.performClick();
	}
	
	private void getWidthAndHeight(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		m_nWidth = wm.getDefaultDisplay().getWidth();
		m_nHeight = wm.getDefaultDisplay().getHeight();
	}

	private void findViewsById() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		stockData = (LinearLayout) findViewById(R.id.stock_data);
		refresh = (ImageView) findViewById(R.id.refresh);
		mProgressbar = (ProgressBar) findViewById(R.id.top_progressbar);
		// showLoading sets these again below; the loading state stays until the handler's first
		// message.
		loadingLayout.setVisibility(View.VISIBLE);
		stockData.setVisibility(View.GONE);
		minKBtn = (RadioButton) findViewById(R.id.min_k);
		showLoading();
	}

	private void setOnclickListener() {
		ImageButton returnBtn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StockActivity.this.finish();
			}
		});

		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the quote and selects the minute chart again.
				showLoading();
				new DownloadStockInfo().start();
				minKBtn.performClick();
			}
		});
	}

	public void onRadioButtonClicked(View v) {
		RadioButton radio = (RadioButton) v;
		// 同一个按钮重复点击时不重新加载
		if (radio.getId() == preClick) {
			return;
		} else {
			preClick = radio.getId();
		}
		// Each new choice also refreshes the quote. Chart files are named by stock code and
		// period, so each period overwrites only its own file.
		new DownloadStockInfo().start();
		showLoading();
		switch (radio.getId()) {
		case R.id.min_k:
			// With the default code, the minute chart is saved as "sz300229_min.png" in the
			// channel folder.
			new DownloadKLines(stockCode + "_min.png", "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif").start();
			break;
		case R.id.dailay_k:
			new DownloadKLines(stockCode + "_daily.png", "http://image.sinajs.cn/newchart/daily/n/" + stockCode + ".gif").start();
			break;
		case R.id.weekly_k:
			new DownloadKLines(stockCode + "_weekly.png", "http://image.sinajs.cn/newchart/weekly/n/" + stockCode + ".gif").start();
			break;
		case R.id.monthly_k:
			new DownloadKLines(stockCode + "_monthly.png", "http://image.sinajs.cn/newchart/monthly/n/" + stockCode + ".gif").start();
			break;
		}

	}

	private void initChannelInfo(int channelId) {
		ChannelService channelService = new ChannelService(getApplicationContext());
		try {
			m_oChannel = channelService.findById(channelId);
			CMyTextView headTitle = (CMyTextView) findViewById(R.id.doc_detail_channel_name);
			int nMaxLength = headTitle.getMaxLength();
			// Any failure in the lookup or in setting the title is only logged, and the header
			// text stays unset.
			String sName = m_oChannel.getName();
			headTitle.setText(CMyTextView.filterString(sName, nMaxLength));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showData() {
		refresh.setVisibility(View.VISIBLE);
		mProgressbar.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		stockData.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		refresh.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		stockData.setVisibility(View.GONE);
	}

	/**
	 * canDisplay is true only for a chart that decoded (code 3); otherwise a tap shows a toast
	 * instead of opening the zoom view.
	 */
	private void setImageViewOnClickListener(ImageView image, final boolean canDisplay){
		image.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(canDisplay){
				String url = v.getTag().toString();
				Intent intent = new Intent();
				intent.setClass(StockActivity.this, ImageViewZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imageurl", url);
				bundle.putInt("channelid", m_nChannelId);
				bundle.putInt("background",R.color.white);
				intent.putExtras(bundle);
				StockActivity.this.startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "暂无图片", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void updateStockInfo4UI() {
		Stock stock = Stock.getInstance();
		// Yesterday's close is the reference for colouring the current price, opening, high and
		// low; the other fields are shown without colour.
		String sCompareTo = stock.getYesterday_close();
		// 股票名字和代码
		setText4View(R.id.stock_name, stock.getName(), sCompareTo, false);
		setText4View(R.id.current_price, stock.getCurrent(), sCompareTo, true);
		setText4View(R.id.stock_datetime, stock.getDate() + " " + stock.getTime(), null, false);

		setText4View(R.id.today_open, stock.getToday_open(), sCompareTo, true);
		setText4View(R.id.yesterday_close, sCompareTo, null, false);
		setText4View(R.id.today_max, stock.getToday_max(), sCompareTo, true);
		setText4View(R.id.today_min, stock.getToday_min(), sCompareTo, true);
		String sTradeSum = stock.getTrade_sum();
		if (!StringHelper.isEmpty(sTradeSum)) {
			// The raw trade count is divided by 100 with integer division and given the 手 suffix;
			// for example "123456" becomes "1234手".
			long lTradeSum = Long.parseLong(sTradeSum) / 100;
			sTradeSum = Long.toString(lTradeSum) + "手";
		}
		setText4View(R.id.trade_sum, sTradeSum, null, false);

		String sTradeMoney = stock.getTrade_money();
		if (!StringHelper.isEmpty(sTradeMoney)) {
			// The trade amount is divided by 10000 and printed with two decimals plus 万; for
			// example "1234567" becomes 123.4567 and is shown as "123.46万".
			double dTradeMoney = Double.parseDouble(sTradeMoney) / 10000;
			DecimalFormat df = new DecimalFormat("0.00");
			sTradeMoney = df.format(dTradeMoney) + "万";
		}
		setText4View(R.id.trade_mone, sTradeMoney, null, false);
	}

	private void setText4View(int viewId, String value, String compareTo, boolean isSetColor) {
		// An empty value leaves the view's earlier text unchanged. The current price takes a
		// separate path that also fills the change fields and the trend flag.
		if (!StringHelper.isEmpty(value)) {
			if (viewId == R.id.current_price) {
				setText4CurrentPrice(value, compareTo);
			} else {
				TextView tv = (TextView) findViewById(viewId);
				tv.setText(value);
				if (isSetColor && !StringHelper.isEmpty(value) && !StringHelper.isEmpty(compareTo)) {
					setTextColor4TextView(tv, value, compareTo);
				}
			}
		}
	}

	private void setText4CurrentPrice(String value, String compareTo) {
		TextView curr = (TextView) findViewById(R.id.current_price);
		curr.setText(value);
		if (!StringHelper.isEmpty(compareTo)) {
			// The change is the difference from yesterday's close, and the percentage is that
			// change over the close; for 10.50 against 10.00 the views show "0.50" and "5.00%", in
			// red with the rise flag.
			float fValue = Float.parseFloat(value);
			float fCompareTo = Float.parseFloat(compareTo);
			float fChangeValue = fValue - fCompareTo;
			float fChangePercentage = fChangeValue / fCompareTo * 100;
			TextView changeValue = (TextView) findViewById(R.id.change_value);
			TextView changePercentage = (TextView) findViewById(R.id.change_percentage);
			ImageView flag = (ImageView) findViewById(R.id.trend_flag);
			DecimalFormat df = new DecimalFormat("0.00");
			changeValue.setText(df.format(fChangeValue));
			String s = df.format(fChangePercentage);
			changePercentage.setText(s + "%");
			ColorStateList colors = null;
			// A rise is red, no change is black with the flag hidden, and a fall is green with the
			// down flag.
			if (fChangeValue > 0) {
				colors = getResources().getColorStateList(R.color.red);
				flag.setImageResource(R.drawable.rise_flag);
				flag.setVisibility(View.VISIBLE);
			} else if (fChangeValue == 0) {
				colors = getResources().getColorStateList(R.color.black);
				flag.setVisibility(View.GONE);
			} else {
				colors = getResources().getColorStateList(R.color.green);
				flag.setImageResource(R.drawable.down_flg);
				flag.setVisibility(View.VISIBLE);
			}
			if (colors != null) {
				curr.setTextColor(colors);
				changeValue.setTextColor(colors);
				changePercentage.setTextColor(colors);
			}
		}
	}

	private void setTextColor4TextView(TextView tv, String value, String compareTo) {
		float fValue = Float.parseFloat(value);
		float fCompareTo = Float.parseFloat(compareTo);
		ColorStateList colors = null;
		// Same colour rule as for the current price: above the reference is red, equal is black
		// and below is green.
		if (fValue > fCompareTo) {
			colors = getResources().getColorStateList(R.color.red);
		} else if (fValue == fCompareTo) {
			colors = getResources().getColorStateList(R.color.black);
		} else {
			colors = getResources().getColorStateList(R.color.green);
		}
		if (colors != null) {
			tv.setTextColor(colors);
		}
	}

	class DownloadKLines extends Thread {

		private String fileName;
		private String fileUrl;

		public void run() {
			ChannelService channelService = new ChannelService(StockActivity.this);
			try {
				// The chart is stored in the channel's local folder under fileName, so each period
				// keeps its own file.
				String sChannelPath = channelService.getLocalChannelPath(m_nChannelId);
				String sLocalChart = sChannelPath + File.separator + fileName;
				HttpClient.post(fileUrl, sLocalChart);
				// Success is judged only by the file being present afterwards and being an image,
				// not by what HttpClient.post returned.
				if (FileHelper.fileExists(sLocalChart) && BitmapFactory.decodeFile(sLocalChart) != null) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = sLocalChart;
					handler.sendMessage(msg);
				} else {
					// Code 4 resets the chart to the default picture and turns the tap into a "no
					// picture" toast.
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
		}

		public DownloadKLines(String _fileName, String _fileUrl) {
			fileName = _fileName;
			fileUrl = _fileUrl;
		}

	}

	/**
	 * Downloads the quote into "stockinfo.txt", fills the shared Stock instance, and then reports
	 * 0, 1 or 2 to the handler. One download runs at a time, since they share the file and Stock.
	 */
	class DownloadStockInfo extends Thread {

		public void run() {
			synchronized (DownloadStockInfo.class) {
				ChannelService channelService = new ChannelService(StockActivity.this);
				try {
					String sChannelPath = channelService.getLocalChannelPath(m_nChannelId);
					String sLocalFile = sChannelPath + File.separator + "stockinfo.txt";
					HttpClient.post("http://hq.sinajs.cn/list=" + stockCode, sLocalFile);
					if (FileHelper.fileExists(sLocalFile)) {
						Stock stock = Stock.getInstance();
						// The result of initStock chooses code 0 or 1; a missing file after the
						// download gives 2, and so does any exception.
						if (stock.initStock(sLocalFile)) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}
	}
}
