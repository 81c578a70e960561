/*
 * Shows a user's microblog timeline as list rows and fetches it page by page through the weibo
 * helper. getDataList returns statuses, and getView binds each status's author, avatar, relative
 * time, text, optional thumbnail and optional retweet block. Tapping a thumbnail opens the zoom
 * activity with the original-size picture URL. preparedView can send the user to the authorization
 * screen when the stored token is not valid, gated by a static counter shared by all instances.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.moe.Authorize2Activity;
import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.weibo.CMyStatus;
import com.calbedor.weibo.CMyUser;
import com.calbedor.weibo.CMyWeibo;
import com.calbedor.weibo.CMyWeiboHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfficialweiboList extends BaseListTypeHandler{
	private String TAG = "OfficialweiboList";
	/**
	 * Shared across instances and toggled between 0 and 1 by each preparedView call; authorization
	 * is only launched while it is 0.
	 */
	private static int count = 0;

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId) {
	
		CMyStatus data = (CMyStatus)_dataList.get(position);
		
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.officail_weibo_item_layout, parent, false);
		}
		
		ImageView mProfile = (ImageView) v.findViewById(R.id.weibo_profile_ic);
		TextView mScreenName = (TextView)v.findViewById(R.id.screen_name);
		ImageView mPicFlag = (ImageView)v.findViewById(R.id.pic_flag);
		TextView mCreateAt = (TextView) v.findViewById(R.id.create_at);
		TextView mWeiboText = (TextView) v.findViewById(R.id.weibo_text);
		LinearLayout mPicHolder = (LinearLayout) v.findViewById(R.id.weibo_pic_holder);
		ImageView mWeiboPic = (ImageView) v.findViewById(R.id.weibo_pic);
		ImageView mGif = (ImageView) v.findViewById(R.id.gif);
		
		LinearLayout mRetweetHolder = (LinearLayout) v.findViewById(R.id.retweet_holder);
		TextView mRetweetText = (TextView) v.findViewById(R.id.retweet_text);
		LinearLayout mRetweetPicHolder = (LinearLayout) v.findViewById(R.id.retweet_pic_holder);
		ImageView mRetweetPic = (ImageView) v.findViewById(R.id.retweet_pic);
		ImageView mRetweetGif = (ImageView) v.findViewById(R.id.gif2);
	
		CMyUser user = data.getUser();
		
		CMyLog.w(TAG, "getProfileImageUrl:" + user.getProfileImageUrl());
		// Only a non-null bitmap returned at once is applied here; the ImageView and callback are
		// handed to the loader along with the URL.
		Bitmap profile =asyncImageLoader.loadBitmap(user.getProfileImageUrl(),mProfile, new MyImageCallback());
		if (profile!=null) {
			mProfile.setImageBitmap(profile);
		}
		mScreenName.setText(user.getScreenName());
		
		// A status counts as having a picture only when its thumbnail URL is non-empty; the
		// original-size URL is then used for the zoom view.
		boolean hasPic =false;
		if(!StringHelper.isEmpty(data.getThumbnail_pic())){
			hasPic = true;
		}
		Date date=data.getCreatedAt();
		mCreateAt.setText(convertTime(date));
		mWeiboText.setText(data.getText());
		CMyLog.e(TAG, "getThumbnail_pic:"+data.getThumbnail_pic()+";status id:"+data.getId());
		//设置主微博的图片，如果有的话
		if(hasPic){
			mPicFlag.setVisibility(View.VISIBLE);
			mPicHolder.setVisibility(View.VISIBLE);
			
			Bitmap pic =asyncImageLoader.loadBitmap4WeiboList(data.getThumbnail_pic(), _channelId, mWeiboPic, new MyImageCallback());
			if(pic!=null){
				mWeiboPic.setImageBitmap(pic);
			}
			//设置点击查看大图
			setOnClickListener(mWeiboPic, _channelId, data.getOriginal_pic());
		}else{
			mPicFlag.setVisibility(View.GONE);
			mPicHolder.setVisibility(View.GONE);
		}
		CMyLog.d(TAG, "isRetweet:"+(data.isRetweet()?"true":"false"));
		// The retweet block shows the original author's screen name and text joined by a colon, as
		// in "name:text", plus its own thumbnail under the same non-empty rule as the main post.
		if(data.isRetweet()){
			mRetweetHolder.setVisibility(View.VISIBLE);
			CMyStatus retweet = data.getRetweeted_status();
			String sRetweet_text = retweet.getUser().getScreenName()+":"+retweet.getText();
			mRetweetText.setText(sRetweet_text);
			boolean retweetHasPic = false;
			if(!StringHelper.isEmpty(retweet.getThumbnail_pic())){
				retweetHasPic = true;
			}
			if(retweetHasPic){
				CMyLog.e(TAG, "small:"+retweet.getThumbnail_pic()+" #### middle:"+retweet.getBmiddle_pic()+"#### origin:"+retweet.getOriginal_pic());
				mRetweetPicHolder.setVisibility(View.VISIBLE);
				Bitmap rePic =asyncImageLoader.loadBitmap4WeiboList(retweet.getThumbnail_pic(), _channelId, mRetweetPic, new MyImageCallback());
				if(rePic != null){
					mRetweetPic.setImageBitmap(rePic);
				}
				//设置点击查看大图
				setOnClickListener(mRetweetPic, _channelId, retweet.getOriginal_pic());
			}else{
				mRetweetPicHolder.setVisibility(View.GONE);
			}
		}else{
			mRetweetHolder.setVisibility(View.GONE);
		}
		return v;
	}
	
	/**
	 * Formats a creation time relative to now: under 60 seconds as seconds, under an hour as whole
	 * minutes, under a day as today's time or a month-day time, and older as a month-day time with
	 * the year added only when it differs. For example, a difference of 125000 ms gives 125
	 * seconds, then 125/60 = 2, so "2分钟前".
	 */
	private String convertTime(Date date){
		String sResult="";
		Date oNowDate = new Date();
        long diff = oNowDate.getTime() - date.getTime();
        int seconds = (int)(diff/1000);
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm"); 
        if(seconds < 60){
        	sResult= Integer.toString(seconds)+"秒前";
        }else if(seconds >= 60 && seconds < 3600){
        	int minute =seconds/60;
        	sResult = Integer.toString(minute) + "分钟前";
        }else if(seconds >= 3600 && seconds < 86400){
        	// getDate compares only the day of the month, so a time between one hour and one day
        	// old shows "今天" when the day numbers match and the month-day form otherwise.
        	if(oNowDate.getDate() == date.getDate()){
        		sResult = "今天" + dateFormat.format(date);
        	}else{
        		dateFormat.applyPattern("M'月'd'日'HH:mm");
        		sResult = dateFormat.format(date);
        	}
        }else{
        	if(oNowDate.getYear() != date.getYear()){
        		dateFormat.applyPattern("yyyy'年'M'月'd'日'HH:mm");
        		sResult = dateFormat.format(date);
        	}else{
        		dateFormat.applyPattern("M'月'd'日'HH:mm");
        		sResult = dateFormat.format(date);
        	}
        }
        return sResult;
	}
	
	/**
	 * Replaces the image's click listener with one that starts ImageViewZoomActivity from the
	 * handler's context, passing the URL under "imageurl" and the channel under "channelid".
	 */
	private void setOnClickListener(final ImageView iv,final int _channelId,final String url){
		iv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(m_oContext, ImageViewZoomActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("imageurl", url);
				bundle.putInt("channelid", _channelId);
				intent.putExtras(bundle);
				m_oContext.startActivity(intent);
			}
			
		});
	}

	public int getListDataType(){
		return AppConstants.OBJ_TYPE_WEIBO;
	}
	
	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List<CMyStatus> data=new ArrayList<CMyStatus>();
		if(!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)){
			CMyWeibo weibo = CMyWeiboHelper.getInstance(m_oContext).getCMyWeiboInstance();
			if(weibo!=null){
				data = weibo.getUserTimeline(_pageIndex+1);
			}
		}
		return data;
	}
	
	@Override
	public void preparedView(Context _context,AbsListView list){
		super.preparedView( _context, list);
		// With an invalid token, a first call with count 0 starts the authorization activity and
		// sets count to 1; the next call skips it and resets count to 0, so the screen is launched
		// at most on alternate calls.
		if(!CMyWeiboHelper.getInstance(m_oContext).tokenIsValidate() && count == 0){
			OAuth2Util.getInstance().setCurWeibo("sina");
			Intent intent = new Intent(m_oContext,Authorize2Activity.class);
			m_oContext.startActivity(intent);
		}	
		if(count > 0){
			count = 0;
		}else{
			count++;
		}
	}
}
