/*
 * Shows the official weibo item layout; onCreate only sets the content view. findViewsById binds
 * the header, text, picture, GIF and retweet views into fields. onCreate does not call it, so
 * those fields stay null after creation.
 */
package com.calbedor.moe;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.app.TRSActivity;

public class OfficialWeiboDetailActivity extends TRSActivity {
	private String TAG = "OfficialWeiboDetailActivity";

	private TextView mScreenName;
	private ImageView mProfile;
	private ImageView mPicFlag;
	private TextView mCreateAt;
	private TextView mWeiboText;
	private LinearLayout mPicHolder;
	private ImageView mWeiboPic;
	private ImageView mGif1;
	private LinearLayout mRetweetHolder;
	private TextView mRetweetText;
	private LinearLayout mRetweetPicHolder;
	private ImageView mRetweetPic;
	private ImageView mGif2;

	/**
	 * Both flags start false and are not changed anywhere in this class.
	 */
	private boolean hasPic = false;
	private boolean retweetHasPic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officail_weibo_item_layout);

	}

	/**
	 * Must run after setContentView, because findViewById searches only the inflated layout and
	 * returns null before it.
	 */
	private void findViewsById() {
		mProfile = (ImageView) findViewById(R.id.weibo_profile_ic);
		mScreenName = (TextView) findViewById(R.id.screen_name);
		mPicFlag = (ImageView) findViewById(R.id.pic_flag);
		mCreateAt = (TextView) findViewById(R.id.create_at);
		mWeiboText = (TextView) findViewById(R.id.weibo_text);
		mPicHolder = (LinearLayout) findViewById(R.id.weibo_pic_holder);
		mWeiboPic = (ImageView) findViewById(R.id.weibo_pic);
		mGif1 = (ImageView) findViewById(R.id.gif);
		mRetweetHolder = (LinearLayout) findViewById(R.id.retweet_holder);
		mRetweetText = (TextView) findViewById(R.id.retweet_text);
		mRetweetPicHolder = (LinearLayout) findViewById(R.id.retweet_pic_holder);
		mRetweetPic = (ImageView) findViewById(R.id.retweet_pic);
		mGif2 = (ImageView) findViewById(R.id.gif2);
	}
}
