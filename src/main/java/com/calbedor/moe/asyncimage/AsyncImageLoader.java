package com.calbedor.moe.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calbedor.util.AppConstants;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads remote images: from memory, else from the local file in the channel folder, else from
 * the network in a background thread (the file is kept for the next time). Each load sets the
 * view's tag to the url, so a callback can tell whether the view still wants that image.
 * <p>
 * Call it on the main thread; the callbacks run there too.
 */
public class AsyncImageLoader {
	/** Bitmaps by url, shared by all loaders; used on the main thread only. */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	private Context m_oContext;
	private Handler m_oHandler;

	public AsyncImageLoader(Context _context) {
		m_oContext = _context;
		m_oHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @return the bitmap when it is in memory or in the channel folder; else null, and cb gets
	 *         the image (or null on failure) once downloaded
	 */
	public Bitmap loadBitmap(String _url, int _channelId, View _view, ImageCallback _cb) {
		return load(_url, FilePathHelper.getLocalPath(_url, _channelId, m_oContext), _view, _cb);
	}

	/**
	 * Weibo profile images (no channel): kept in the weibo folder.
	 */
	public Bitmap loadBitmap(String _url, View _view, ImageCallback _cb) {
		return loadBitmap4WeiboList(_url, AppConstants.OBJ_TYPE_WEIBO, _view, _cb);
	}

	/**
	 * Weibo images: their urls differ by folder (thumbnail/bmiddle/large, or .../50/5601/1 for
	 * profiles) rather than by file name, so the local file is named by a hash of the whole url.
	 */
	public Bitmap loadBitmap4WeiboList(String _url, int _channelId, View _view, ImageCallback _cb) {
		String sFileName = "weibo_" + Integer.toHexString(_url.hashCode());
		return load(_url, FilePathHelper.getLocalPath(sFileName, _channelId, m_oContext), _view, _cb);
	}

	private Bitmap load(final String _url, final String _localPath, final View _view,
			final ImageCallback _cb) {
		_view.setTag(_url);
		SoftReference<Bitmap> ref = imageCache.get(_url);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		if (FileHelper.fileExists(_localPath)) {
			Bitmap bitmap = BitmapFactory.decodeFile(_localPath);
			if (bitmap != null) {
				imageCache.put(_url, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (HttpClient.post(_url, _localPath)) {
						bitmap = BitmapFactory.decodeFile(_localPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				m_oHandler.post(new Runnable() {
					public void run() {
						if (result != null) {
							imageCache.put(_url, new SoftReference<Bitmap>(result));
						}
						_cb.imageLoaded(result, _view, _url);
					}
				});
			}
		}.start();
		return null;
	}
}
