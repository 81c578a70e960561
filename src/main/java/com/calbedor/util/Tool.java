/*
 * Static helpers used across the app's screens. They cover a network check, image URL rewriting,
 * opening the settings, about and official-weibo screens, exit and clear-cache confirmation
 * dialogs, the local IP lookup, checking a list against a list handler's data type, aspect-fill
 * bitmap scaling and sharing the APK link by SMS. The methods share no state. Each dialog method
 * builds and shows its own AlertDialog. The clear-cache flow hands its file work to a background
 * thread and reports back to the calling thread through a Handler.
 */
package com.calbedor.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.moe.AboutActivity;
import com.calbedor.moe.ActivityManager;
import com.calbedor.moe.R;
import com.calbedor.moe.SettingActivity;
import com.calbedor.moe.WeiboActivity;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.weibo.CMyStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class Tool {
	/**
	 * 判断当前网络是否可用
	 * 
	 * @param context
	 * @return true:可用，否则不可用
	 */
	public static boolean checkNetWork(Context context) {
		boolean bAvailable = false;
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts the network as available whenever the system reports any active network, without
		// checking whether it is actually connected.
		if (connectManager.getActiveNetworkInfo() != null) {
			bAvailable = true;
		}
		return bAvailable;
	}

	/**
	 * 通过图片的原来的 url和图片的后缀名获取指定大小的图片url。 <br> 1. 如果指定的大小为""，将返回原来的图片的url;
	 * <br> 2. 如果指定的大小为"_120"，将返回:原图片url(不含后缀名)+"_120"+后缀名。
	 * 
	 * @param _sOriginImageUrl
	 *            原来的图片的url
	 * @param _sImageSize
	 *            指定大小的后缀名
	 * @return 指定大小的图片url
	 */
	public static String getSpecialImageUrl (String _sOriginImageUrl, String _sImageSize) {
		String sUrl = "";

		// An empty or null original URL gives "". An empty size suffix returns the URL unchanged.
		if (StringHelper.isEmpty(_sOriginImageUrl)) {
			sUrl = "";
		} else {
			if (StringHelper.isEmpty(_sImageSize)) {
				sUrl = _sOriginImageUrl;
			} else {
				// The URL must contain a '.', because the suffix is inserted before the last one.
				// For example, /img/a.jpg with "_120" becomes /img/a_120.jpg.
				int nEnd = _sOriginImageUrl.lastIndexOf(".");
				String sTemp = _sOriginImageUrl.substring(0, nEnd);
				String sExtra = _sOriginImageUrl.substring(nEnd);
				sUrl = sTemp + _sImageSize + sExtra;
			}
		}

		return sUrl;

	}

	/**
	 * 获取指定image url的源图url， 例如 1. 如果指定url为""，则返回""； <br> 2. 如果指定url为/data/a.jpg，则返回 /data/a.jpg；<br> 3. 如果指定url为/data/a_s_120x120.jpg，
	 * 则返回/data/a_s.jpg
	 * @param _sSpecialUrl 指定的url
	 * @return 源图url
	 */
	public static String getOriginalUrl (String _sSpecialUrl) {
		if (!StringHelper.isEmpty(_sSpecialUrl)) {
			String sFileName = FileHelper.extractFileName(_sSpecialUrl);
			// Only the last underscore in the file name counts, so a_s_120x120.jpg keeps "a_s" and
			// drops "_120x120". A name with no underscore is returned unchanged.
			int nLastUnderscore = sFileName.lastIndexOf("_");
			if (nLastUnderscore != -1) {
				String sFilePath = FileHelper.extractFilePath(_sSpecialUrl);
				String sFileExt = FileHelper.extractFileExt(sFileName);
				String sOrgFileName = sFileName.substring(0, nLastUnderscore);
				_sSpecialUrl = StringHelper.setStrEndWith(sFilePath, "/") + sOrgFileName
						+ "." + sFileExt;
			}
		}
		return _sSpecialUrl;
	}

	/**
	 * 进入官方微博界面
	 * 
	 * @param _oContext
	 */
	public static void officialWeibo(Context _oContext) {
		// The offline setting is checked before the network, and either one blocks opening the
		// screen.
		if (SysSettingHelper.isOffline(_oContext) || !Tool.checkNetWork(_oContext)) {
			Toast.makeText(_oContext, "应用处于离线模式，或者目前网络不可用", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setClass(_oContext, WeiboActivity.class);
			_oContext.startActivity(intent);
		}
	}

	/**
	 * 进入设置界面
	 * 
	 * @param _oContext
	 */
	public static void setting(Context _oContext) {
		Intent intent = new Intent();
		intent.setClass(_oContext, SettingActivity.class);
		_oContext.startActivity(intent);
	}

	/**
	 * 显示关于应用信息
	 * 
	 * @param _oContext
	 */
	public static void showAbout(Context _oContext) {
		Intent intent = new Intent();
		intent.setClass(_oContext, AboutActivity.class);
		_oContext.startActivity(intent);
	}

	/**
	 * 显示退出提示对话框
	 * 
	 * @param _oContext
	 */
	public static void exit(Context _oContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_oContext);
		// setCancelable(false) stops the back key and outside touches from dismissing the dialog.
		// Confirming closes the whole app through ActivityManager.
		builder.setTitle(R.string.exit_alertdialog_title)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ActivityManager.getInstance().exit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});
		// With setCancelable(false), back no longer cancels the dialog by itself, so this listener
		// restores that. Consuming the event with true stops it from reaching anything else.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					return true;
				}
				return false;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * 显示退出提示对话框，首个按键事件不会取消对话框
	 * 
	 * @param _oContext
	 */
	public static void exit4KeyBack(Context _oContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_oContext);
		builder.setTitle(R.string.exit_alertdialog_title)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ActivityManager.getInstance().exit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Every key event that does not cancel the dialog increments i, including the
				// first back event. For example, a back key-down arriving as the first event only
				// sets i to 1, and the next back event then cancels the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && i > 0) {
					dialog.cancel();
					return true;
				}else{
					i++;
				}
				return false;
			}
			
			// A counter held by this listener instance, so each dialog starts again from zero.
			int i = 0;
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * 不显示对话框，直接退出应用
	 * 
	 * @param _oContext
	 */
	public static void exitWithoutDialog(Context _oContext) {
		ActivityManager.getInstance().exit();

	}

	/**
	 * 清除缓存
	 * @param _oContext
	 */
	public static void clearCacheData(final Context _oContext) {
		final ProgressDialog myDialog = new ProgressDialog(_oContext);
		myDialog.setMessage("正在处理...");
		myDialog.setIndeterminate(false);
		myDialog.setCancelable(true);

		// The Handler is created on the calling thread, so the dismiss and toast run there rather
		// than on the worker thread.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				myDialog.dismiss();
				Toast.makeText(_oContext, "清除缓存成功", Toast.LENGTH_SHORT).show();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(_oContext);
		builder.setTitle("确定要清除缓存吗")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myDialog.show();
						// The deletion runs off the calling thread while the progress dialog is
						// showing. It finishes by sending an empty message to myHandler.
						Thread thread = new Thread(new Runnable() {
							public void run() {
								new DocumentService(_oContext).clearCacheData(AppConstants.CLEAR_CACHE_ALL_MODE);// 清除文档
								
								File cache = _oContext.getCacheDir();
								if (cache != null && cache.exists() && cache.isDirectory()) {
									File[] listFiles = cache.listFiles();
									for (File file:listFiles) {
										// Subdirectories and channels.xml are kept. Every other
										// file directly inside the cache directory is deleted.
										if (!file.isDirectory() && !file.getName().equals("channels.xml")) {
											file.delete();
										}
									}
									// File.delete on a directory only succeeds when the directory
									// is empty, so this has no effect while kept files remain.
									cache.delete();
								}
								_oContext.deleteDatabase("webview.db");
								_oContext.deleteDatabase("webviewCache.db");
								// The message content is not read, because any message dismisses
								// the dialog and shows the success toast.
								myHandler.sendEmptyMessage(0);
							}
						});
						thread.start();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					return true;
				}
				return false;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    public static String getLocalIpAddress(){
        try {
            // Walks every interface and every address in enumeration order and returns the first
            // one that is not loopback. That can be an IPv4 or an IPv6 address. It returns null if
            // none is found or if the lookup throws a SocketException.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex){
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }    
 
    /**
     * 判断所提供的数据集与ListHandler相符合
     * @param blt
     * @param data
     * @return 
     */
    public static boolean isDataMatchListType(BaseListTypeHandler blt, List data){
    	boolean result = false;
    	// A null handler never matches. An empty list always matches because there is no element
    	// to check.
    	if(blt==null)
    		result = false;
    	else if(data.size()<=0)
    		result = true;
    	else{
		    int datatype = blt.getListDataType();
		    // Only the first element is checked against the handler's declared type. For example,
		    // a list whose first item is a Channel matches OBJ_TYPE_CHANNEL whatever follows it.
		    // Unknown type codes give false.
		    Object o = data.get(0);
		    switch(datatype){
		    case AppConstants.OBJ_TYPE_CHANNEL:
		    	result = o instanceof Channel;
		    	break;
		    case AppConstants.OBJ_TYPE_DOCUMENT:
		    	result = o instanceof Document;
		    	break;
		    case AppConstants.OBJ_TYPE_WEIBO:
		    	result = o instanceof CMyStatus;
		    	break;
		    default:
		    	result = false;
		    }
    	}
    	return result;
    }
    
    /**
     * 清空push文件 
     * @param context
     */
    public static void clearSharedPreferences(Context context){
    	SharedPreferences push = context.getSharedPreferences("push", Context.MODE_PRIVATE);
    	// commit() writes the cleared "push" preferences synchronously before returning.
    	push.edit().clear().commit();
    }
    
    /**
     * 根据指定的宽度和高度按比例裁剪与缩放图片
     * @param src 
     * @param dstWidth 指定宽度
     * @param dstHeight 指定高度
     * @return 返回一个与指定宽度和高度相等的bitmap
     */
	public static Bitmap getScaleBitmap(Bitmap src, int dstWidth, int dstHeight){  
		Bitmap finalBp=null;
		// do/while(false) lets the null check break straight to the single return with finalBp
		// still null.
		do{
			if (src == null){
				finalBp=null;
				break;
			}	  
			int bitmapWidth = src.getWidth();
			int bitmapHeight = src.getHeight();

			// 计算缩放比例  
			float scaleWidth = ((float)dstWidth)/bitmapWidth;  
			float scaleHeight = ((float)dstHeight)/bitmapHeight;  
			
			CMyLog.i("getScale", "dstWidth:"+dstWidth);
			CMyLog.i("getScale", "dstHeight:"+dstHeight);
			
			CMyLog.i("getScale", "bitmapWidth:"+bitmapWidth);
			CMyLog.i("getScale", "bitmapHeight:"+bitmapHeight);
			
			// The larger of the two ratios makes the scaled image cover the target in both
			// dimensions. For example, a 200x100 source with a 100x100 target gives ratios of 0.5
			// and 1.0. The scale is 1.0, so the intermediate stays 200x100.
			float scale=(scaleWidth>scaleHeight ? scaleWidth:scaleHeight);
			// 取得想要缩放的matrix参数  
			Matrix m = new Matrix();  
			// 按照比列最大的计算  
			m.postScale(scale, scale);  
			// 得到新的图片  
			Bitmap bp = Bitmap.createBitmap(src, 0, 0, bitmapWidth ,bitmapHeight,m,true);
			CMyLog.i("getScale", "bp Width:"+bp.getWidth());
			CMyLog.i("getScale", "bp Height:"+bp.getHeight());
			
			// Crops dstWidth x dstHeight from the top-left corner of the scaled image. In the
			// 200x100 example, this keeps the left 100x100.
			finalBp = Bitmap.createBitmap(bp, 0, 0, dstWidth, dstHeight,null,false); 
			CMyLog.i("getScale", "finalBp Width:"+finalBp.getWidth());
			CMyLog.i("getScale", "finalBp Height:"+finalBp.getHeight());
			// The intermediate bitmap is recycled only when it is a separate object from both the
			// source and the result. This is because createBitmap can return one of those instead
			// of a new bitmap.
			if(!bp.isRecycled() && bp!=src && bp!=finalBp){
				bp.recycle();
				System.gc();
			}
		}while(false);
      return finalBp;  
	}  
	
	/**
	 * 通过短信分享应用的apk下载地址
	 * 
	 * @param context
	 */
	public static void sendMsg(Context context){
		try{
			String url=ServerConfigInfoHelper.getConfigInfo(context,AppConstants.APKURL);
			// If the server config has no APK URL, the SMS body carries a prompt asking the user
			// to type the address instead. Any exception from building or starting the SMS
			// activity is caught and printed.
			if(url==null){
				url="服务器端没有可分享的apk地址，请手动输入。";
			}
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body",url);
			intent.setType("vnd.android-dir/mms-sms");
			context.startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
