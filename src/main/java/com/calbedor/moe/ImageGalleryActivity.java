/*
 * Shows a document's picture attachments in a swipeable full-screen gallery. setData loads the
 * detail document for the "channelid", "docid" and "docurl" extras through DocumentService. It
 * keeps only type "20" appendices with a non-empty URL in mData and binds them through
 * MyImageSwitcherAdapter, selecting the "position" extra. A selection listener keeps the caption
 * and the counter on the current image, and a tap on an image toggles mFrame. A missing document,
 * or any exception while loading, shows a toast and closes the screen.
 */
package com.calbedor.moe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.app.TRSActivity;
import com.calbedor.moe.adapter.ImageSwitcherAdapter;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.service.DocumentService;
import com.calbedor.util.StringHelper;
import com.calbedor.widget.GuideGallery;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends TRSActivity {
	private GuideGallery mImagesGallery;
	private TextView mImageDesc;
	private RelativeLayout mFrame;
	private TextView mImageSum;
	/**
	 * Holds only the kept picture Appendix items in attachment order, so gallery positions index
	 * straight into it.
	 */
	private List mData;

	protected int m_nSwitcherPicPosition = 0;
	private boolean isHidden = false;// 方便做图片点击事件
	private int m_nChannelId;
	private int m_nDocId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_imageswitcher);
		mImagesGallery = (GuideGallery) findViewById(R.id.image_wall_gallery);
		mImageDesc = (TextView) findViewById(R.id.image_desc);
		mImageSum = (TextView) findViewById(R.id.imgsum);
		mFrame = (RelativeLayout) findViewById(R.id.frame_relativelayout);
		setData();
		ActivityManager.getInstance().addActivity(this);
	}

	private void setData() {
		int position;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		m_nChannelId = bundle.getInt("channelid");
		m_nDocId = bundle.getInt("docid");
		String sDocurl = bundle.getString("docurl");
		position = bundle.getInt("position");
		DocumentService docSv = new DocumentService(getApplicationContext());
		try {
			// Runs synchronously on the main thread inside onCreate; a null result means the
			// document was not found.
			DetailDocument detailDoc = docSv.getDetailDocument(m_nChannelId,
					m_nDocId, sDocurl, false);
			if (detailDoc == null) {
				Toast.makeText(getApplicationContext(),
						"ID=" + m_nDocId + "的文档不存在", Toast.LENGTH_SHORT).show();
				finish();
				// Returning keeps the rest of setData from using the null document after finish().
				return;
			}
			List appendixList = detailDoc.getAppendix();

			// 所有图片链接的集合
			mData = new ArrayList<Appendix>();
			for (int i = 0; i < appendixList.size(); i++) {
				Appendix apd = (Appendix) appendixList.get(i);
				// A null type throws here and ends in the catch below, which closes the screen.
				if (apd.getType().equals("20")) {// 20表示媒体文件类型是图片
					if (!StringHelper.isEmpty(apd.getURL())) {
						mData.add(apd);
					}
				}
			}
			// mData has just been assigned, so this branch always runs, even when no pictures were
			// kept.
			if (mData != null) {
				mImagesGallery
						.setAdapter(new MyImageSwitcherAdapter(mData,
								getApplicationContext(), m_nChannelId));
				mImagesGallery.setSelection(position);
				// The counter is 1-based, e.g. position 0 of 5 images shows "1/5". It and the
				// description follow the image selected.
				mImagesGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						int sum = mData.size();
						int cur = position + 1;
						// Caption and counter both come from the same index into mData.
						mImageDesc.setText(((Appendix) mData.get(position)).getDesc());
						mImageSum.setText(Integer.toString(cur) + "/"
								+ Integer.toString(sum));
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

		} catch (Exception e) {
			// Covers failures in the lookup, the filtering and the gallery setup alike, all with
			// one generic message.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "获取内容失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Builds gallery item views from the base class's _docList, context and asyncImageLoader, and
	 * handles taps through onClickListener.
	 */
	public class MyImageSwitcherAdapter extends ImageSwitcherAdapter {
		/**
		 * Overwritten on each inflate and used only within that getView call.
		 */
		private ImageView imageView;
		private RelativeLayout loading;

		public MyImageSwitcherAdapter(List _docList, Context _context,
				int _currChannelId) {
			super(_docList, _context, _currChannelId);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is returned unchanged, so each item's picture is bound only
			// when its view is first inflated.
			if (convertView == null) {
				Appendix apd = (Appendix) _docList.get(position);
				// 每个item的view
				convertView = LayoutInflater.from(context).inflate(
						R.layout.switcher_image_item, null);
				imageView = (ImageView) convertView
						.findViewById(R.id.switcher_image);
				loading = (RelativeLayout) convertView
						.findViewById(R.id.loading);
				com.calbedor.moe.asyncimage.MyImageCallback imgCallback = new com.calbedor.moe.asyncimage.MyImageCallback();
				// A bitmap returned at once swaps the loading layout for the image. On null,
				// imageView and imgCallback stay with the loader and the view keeps its loading
				// state here.
				Bitmap bitmap = asyncImageLoader.loadBitmap(apd.getURL(),
						m_nChannelId, imageView, imgCallback);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					showImage(loading, imageView);
				}

			}
			return convertView;
		}

		private void showImage(RelativeLayout loading, ImageView imageView) {
			loading.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}

		/**
		 * A tap toggles the frame. isHidden records the current state and starts false, meaning the
		 * frame is visible.
		 */
		@Override
		public void onClickListener(int itemPosition) {
			if (isHidden) {
				mFrame.setVisibility(View.VISIBLE);
				isHidden = false;

			} else {
				mFrame.setVisibility(View.GONE);
				isHidden = true;

			}
		}
	}

}
