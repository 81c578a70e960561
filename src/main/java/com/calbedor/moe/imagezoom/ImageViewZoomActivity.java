/*
 * Shows one image full-screen with touch zoom and zoom-in/zoom-out buttons. onCreate reads the
 * image URL, channel id and background from the intent extras and shows a placeholder. It then
 * asks AsyncImageLoader for the bitmap: a non-null return is shown at once, otherwise the callback
 * shows it later, and both paths hide the loading layout and reveal the content. The touch
 * listener and the buttons share one ImageZoomState, which is also given to the view, and tapping
 * the image toggles the buttons.
 */
package com.calbedor.moe.imagezoom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.R;
import com.calbedor.moe.asyncimage.AsyncImageLoader;
import com.calbedor.moe.asyncimage.ImageCallback;
import com.calbedor.view.ImageZoomView;

public class ImageViewZoomActivity extends TRSActivity{
	
	private ImageZoomView zoomView;
	private ImageZoomState zoomState;
	private SimpleImageZoomListener zoomListener;
	private ZoomControls zoomCtrl;
	
	private RelativeLayout loadinglayout;
	private RelativeLayout mContent;

	private Bitmap bitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_layout);

		zoomView = (ImageZoomView)findViewById(R.id.zoomView);
		loadinglayout = (RelativeLayout)findViewById(R.id.loading_layout);
		mContent = (RelativeLayout)findViewById(R.id.imagezoomcontent);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		String sImageUrl = bundle.getString("imageurl");
		int nChannelId = bundle.getInt("channelid");
		// The background extra is a color resource id; when it is absent, getInt gives 0 and the
		// view keeps its own background.
		int bg = bundle.getInt("background");
		if(bg > 0){
			zoomView.setBackgroundColor(getResources().getColor(bg));
		}
		// This placeholder stays visible until a real bitmap arrives, and it remains if the load
		// yields null.
		zoomView.setImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.piclist_default));
		
		//加载图片
		bitmap = new AsyncImageLoader(this).loadBitmap(sImageUrl, nChannelId, zoomView, new ImageCallback(){
			@Override
			public void imageLoaded(Bitmap bitmap, View imageView, String imageUrl) {
				if(bitmap != null){
					((ImageZoomView) imageView).setImage(bitmap);
				}
				
				// The loading layout is hidden even when the bitmap is null, so a failed load
				// still reveals the content with the placeholder.
				loadinglayout.setVisibility(View.GONE);

				mContent.setVisibility(View.VISIBLE);
			}
		});
		
		// A non-null return means the bitmap was available right away, so the screen is switched
		// here instead of in the callback.
		if(bitmap != null){
			zoomView.setImage(bitmap);
			
			loadinglayout.setVisibility(View.GONE);
			
			mContent.setVisibility(View.VISIBLE);
		}
		
		zoomState = new ImageZoomState();
		zoomListener = new SimpleImageZoomListener();
		// The same state object is handed to the view below, so touch gestures and button presses
		// both move the view's zoom.
		zoomListener.setZoomState(zoomState);
		
		zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		setImageController();
		
		zoomView.setImageZoomState(zoomState);
		zoomView.setOnTouchListener(zoomListener);
		zoomView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				toggleZoomControls();
			}
		});
	}
	
	private void setImageController(){
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press adds 0.25 to the zoom, for example 1.0 becomes 1.25, and
				// notifyObservers pushes the new value to the view.
				float fLevel = zoomState.getZoom() + 0.25f;
				zoomState.setZoom(fLevel);
				zoomState.notifyObservers();
			}
		});

		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float fLevel =  zoomState.getZoom() - 0.25f;
				zoomState.setZoom(fLevel);
				zoomState.notifyObservers();
			}
		});
	}
	
	private void toggleZoomControls(){
		if(null != zoomCtrl){
			// Controls that are INVISIBLE match neither branch and are left as they are.
			if(zoomCtrl.getVisibility() == View.VISIBLE){
				zoomCtrl.hide();
			}else if(zoomCtrl.getVisibility() == View.GONE){
				zoomCtrl.show();
			}
		}
	}

}
