package com.calbedor.moe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.calbedor.TestSite;
import com.calbedor.moe.imagezoom.ImageViewZoomActivity;
import com.calbedor.moe.imagezoom.ImageZoomState;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document screens started as their callers start them, against the stub server's sample
 * documents of channel 11 (头条): 101 one image, 102 three images, 103 video, 104 text, 105
 * attachments, 106 wpage, 107 .html, 108 .pdf, 110 the last of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest {
	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = TestSite.start(app);
		new ChannelService(app).loadChannelInfo();
	}

	/** The extras ListBaseActivity.openDocDetailPage gives a .xml document. */
	private Intent detailIntent(Class<?> cls, int docId) {
		return new Intent(app, cls).putExtra("docid", docId).putExtra("showotherinfo", true)
				.putExtra("channelid", 11).putExtra("docurl", base + "/11/" + docId + ".xml");
	}

	private <T extends Activity> T openDetail(Class<T> cls, int docId) throws Exception {
		T a = Robolectric.buildActivity(cls, detailIntent(cls, docId)).setup().get();
		TestSite.waitFor(() -> !text(a, R.id.doc_detail_channel_name).isEmpty()
				&& (a.findViewById(R.id.content).isShown() || a.findViewById(R.id.webview).isShown()));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static Document doc(String url, String title) {
		Map params = new HashMap();
		params.put("id", "999");
		params.put("url", url);
		params.put("title", title);
		params.put("cid", "11");
		Document d = new Document();
		d.setParams(params);
		return d;
	}

	/** A horizontal fling over the article content (dx > 0: finger moves right). */
	private static void fling(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = dx > 0 ? 50 : 300;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, 200, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 200, 0));
	}

	// ---------------------------------------------------------------- routing

	@Test
	public void listAndSearchRouteEachKindOfDocument() throws Exception {
		ListBaseActivity list = (ListBaseActivity) AppLauncher.launch().getCurrentActivity();
		List docs = new DocumentService(app).queryDocuments(11, 0, 1);

		list.openDocDetailPage((Document) docs.get(0)); // 101.xml
		Intent i = started(list);
		assertEquals(DocumentDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(101, i.getIntExtra("docid", 0));
		assertEquals(11, i.getIntExtra("channelid", 0));
		assertTrue(i.getBooleanExtra("showotherinfo", false));
		assertEquals(base + "/11/101.xml", i.getStringExtra("docurl"));

		list.openDocDetailPage((Document) docs.get(6)); // 107.html
		assertEquals(DocWebViewActivity.class.getName(), started(list).getComponent().getClassName());
		list.openDocDetailPage(doc(base + "/11/news", "t"));
		assertEquals(DocWebViewActivity.class.getName(), started(list).getComponent().getClassName());
		list.openDocDetailPage((Document) docs.get(7)); // tj108.pdf
		i = started(list);
		assertEquals(FileDocActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2026年全国教育经费执行情况统计表", i.getStringExtra("n"));

		list.openDocDetailPage(doc("", "t"));
		assertEquals("打开失败，文档链接为空。", ShadowToast.getTextOfLatestToast());
		list.openDocDetailPage(doc("ftp://h/a.xml", "t"));
		assertEquals("打开失败，文档链接不是http或https开头的。", ShadowToast.getTextOfLatestToast());
		assertNull(started(list));

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.openDocDetailPage(doc(base + "/11/104.xml", "t"));
		i = started(search);
		assertEquals(DocumentDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(11, i.getIntExtra("channelid", 0));
		search.openDocDetailPage(doc(base + "/11/107.html", "t"));
		assertEquals(DocWebViewActivity.class.getName(), started(search).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- detail screen

	@Test
	public void textDocumentShowsItsFieldsAndRefreshReloadsIt() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 104);
		assertEquals("头条", text(a, R.id.doc_detail_channel_name));
		assertEquals("教育部召开2027年度工作部署视频会", text(a, R.id.doc_title));
		assertEquals("2026-11-30 10:00", text(a, R.id.release_time));
		assertEquals("教育部新闻办公室", text(a, R.id.doc_source));
		assertTrue(text(a, R.id.doc_content).contains("持续推进教育高质量发展"));
		for (int id : new int[] { R.id.doc_at_img, R.id.doc_at_imgs, R.id.playvideoBtnBg, R.id.attachments }) {
			assertFalse(a.findViewById(id).isShown());
		}
		DetailDocument dd = new DocumentService(app).getDetailDocument(11, 104, base + "/11/104.xml", false);
		assertTrue(dd.getAppendix().isEmpty());

		// the cached copy is replaced by the server's on refresh
		String local = new ChannelService(app).getLocalChannelPath(11) + File.separator + "104.xml";
		FileHelper.writeFile(local, "<document><property><doctitle>旧</doctitle></property></document>", "utf-8");
		refreshOffMainThread(a, "/11/104.xml");
		assertTrue(text(a, R.id.doc_title).startsWith("教育部"));
	}

	/** Taps refresh and waits for it to come back; the document was fetched, not on the main thread. */
	private static void refreshOffMainThread(Activity a, String path) throws Exception {
		List<Thread> fetchers = new CopyOnWriteArrayList<Thread>();
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith(path)) {
					fetchers.add(Thread.currentThread());
				}
				return previous.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			a.findViewById(R.id.refresh).performClick();
			TestSite.waitFor(() -> a.findViewById(R.id.refresh).isShown());
		} finally {
			ProxySelector.setDefault(previous);
		}
		assertFalse(fetchers.isEmpty());
		assertFalse(fetchers.contains(Thread.currentThread()));
	}

	/** The one image is drawn on the screen, also when the document is opened a second time. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void oneImageIsDrawnAgainOnReopeningAndATapOpensTheZoom() throws Exception {
		DocumentDetailActivity a = null;
		View image = null;
		for (int n = 0; n < 2; n++) {
			a = openDetail(DocumentDetailActivity.class, 101);
			View shown = image = a.findViewById(R.id.doc_at_img);
			TestSite.waitFor(() -> shown.isShown());
			View decor = a.getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		image.performClick();
		Intent i = started(a);
		assertEquals(ImageViewZoomActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(base + "/11/101a.png", i.getStringExtra("imageurl"));
		assertEquals(11, i.getIntExtra("channelid", 0));
	}

	@Test
	public void severalImagesFillTheGalleryAndATapOpensImageGallery() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 102);
		Gallery gallery = (Gallery) a.findViewById(R.id.image_wall_gallery);
		TestSite.waitFor(() -> gallery.isShown() && gallery.getChildCount() > 0);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) a.findViewById(R.id.gallery_point_linear)).getChildCount());
		assertEquals("学生在操场进行跳绳比赛", ((TextView) gallery.getChildAt(0).findViewById(R.id.top_text)).getText());
		gallery.performItemClick(gallery.getChildAt(0), 1, 1);
		Intent i = started(a);
		assertEquals(ImageGalleryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("position", -1));
		assertEquals(102, i.getIntExtra("docid", 0));
		assertEquals(base + "/11/102.xml", i.getStringExtra("docurl"));
	}

	@Test
	public void videoShowsItsPreviewAndPlayOpensTheRemoteThenTheLocalFile() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 103);
		assertTrue(a.findViewById(R.id.playvideoBtnBg).isShown());
		a.findViewById(R.id.playvideoBtn).performClick();
		Intent i = started(a);
		assertEquals(VideoPlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(base + "/11/v103.mp4", i.getStringExtra("url"));
		assertFalse(i.getBooleanExtra("local", true));

		String local = FilePathHelper.getLocalPath(base + "/11/v103.mp4", 11, app);
		assertTrue(HttpClient.post(base + "/11/v103.mp4", local));
		a.findViewById(R.id.playvideoBtn).performClick();
		i = started(a);
		assertEquals(local, i.getStringExtra("url"));
		assertTrue(i.getBooleanExtra("local", false));
	}

	@Test
	public void attachmentsAreListedAsLinks() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 105);
		TextView att = (TextView) a.findViewById(R.id.attachments);
		assertTrue(att.isShown());
		assertEquals("通知全文.pdf\n报名信息表.doc", att.getText().toString());
		URLSpan[] spans = ((Spanned) att.getText()).getSpans(0, att.length(), URLSpan.class);
		assertEquals(base + "/11/tz105.pdf", spans[0].getURL());
		assertEquals(base + "/11/bmb105.doc", spans[1].getURL());
	}

	@Test
	public void wpageIsWrittenToAFileAndShownInTheWebView() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 106);
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertFalse(a.findViewById(R.id.content).isShown());
		String html = new ChannelService(app).getLocalChannelPath(11) + File.separator + "106.html";
		assertEquals("file:///" + html, shadowOf(web).getLastLoadedUrl());
		String page = FileHelper.readFile(html, "utf-8");
		assertTrue(page.contains("file:///android_asset/default.css"));
		// a tap on the page's second picture: imagestool opens the gallery there
		Object tool = shadowOf(web).getJavascriptInterface("imagestool");
		ReflectionHelpers.callInstanceMethod(tool, "showimages",
				ReflectionHelpers.ClassParameter.from(String.class, "106b.png"));
		Intent i = started(a);
		assertEquals(ImageGalleryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("position", -1));
	}

	@Test
	public void flingOpensTheNextDocumentOrSaysThereIsNone() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 101);
		View content = a.findViewById(R.id.content);
		fling(content, 250);
		assertEquals("当前已经是第一篇文档", ShadowToast.getTextOfLatestToast());
		fling(content, -250);
		Intent i = started(a);
		assertEquals(102, i.getIntExtra("docid", 0));
		assertEquals(base + "/11/102.xml", i.getStringExtra("docurl"));
		assertTrue(a.isFinishing());

		DocumentDetailActivity last = openDetail(DocumentDetailActivity.class, 110);
		fling(last.findViewById(R.id.content), -250);
		assertEquals("当前已经是最后一篇文档", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- comments

	@Test
	public void commentsArePostedThenFlippedToListedAndPagedWithMore() throws Exception {
		DocumentDetailActivity a = openDetail(DocumentDetailActivity.class, 104);
		for (int n = 1; n <= 11; n++) {
			int shown = ShadowToast.shownToastCount();
			a.findViewById(R.id.reply_img_button).performClick();
			assertTrue(a.findViewById(R.id.reply_edittext).isShown());
			((TextView) a.findViewById(R.id.reply_edittext)).setText("评论" + n);
			a.findViewById(R.id.reply_button).performClick();
			TestSite.waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		}

		View comments = a.findViewById(R.id.detail_page_comments);
		a.findViewById(R.id.toogle_tab).performClick();
		ListView list = (ListView) comments.findViewById(R.id.show_comments_list);
		TestSite.waitFor(() -> comments.isShown() && list.getAdapter() != null);
		assertFalse(a.findViewById(R.id.detail_page_original).isShown());
		Adapter adapter = list.getAdapter();
		assertEquals(10, adapter.getCount() - list.getFooterViewsCount());
		View row = adapter.getView(0, null, list);
		assertEquals("评论11", ((TextView) ((LinearLayout) row).getChildAt(1)).getText());

		Button more = (Button) adapter.getView(10, null, list).findViewById(R.id.show_more_button);
		more.performClick();
		TestSite.waitFor(() -> app.getString(R.string.get_more).equals(more.getText().toString()));
		assertEquals(11, adapter.getCount() - list.getFooterViewsCount());
		more.performClick();
		TestSite.waitFor(() -> app.getString(R.string.no_more_comment).equals(more.getText().toString()));

		comments.findViewById(R.id.toogle_tab).performClick();
		TestSite.waitFor(() -> a.findViewById(R.id.detail_page_original).isShown());
	}

	@Test
	public void backVariantShowsTheDocumentAndItsGallery() throws Exception {
		DocumentDetailActivityBack a = openDetail(DocumentDetailActivityBack.class, 102);
		assertEquals("头条", text(a, R.id.doc_detail_channel_name));
		assertEquals("各地中小学广泛开展冬季体育活动", text(a, R.id.doc_title));
		Gallery gallery = (Gallery) a.findViewById(R.id.image_wall_gallery);
		TestSite.waitFor(() -> gallery.isShown() && gallery.getChildCount() > 0);
		assertEquals("学生在操场进行跳绳比赛", ((TextView) gallery.getChildAt(0).findViewById(R.id.top_text)).getText());
		gallery.performItemClick(gallery.getChildAt(0), 2, 2);
		assertEquals(2, started(a).getIntExtra("position", -1));
		refreshOffMainThread(a, "/11/102.xml");
	}

	// ---------------------------------------------------------------- media screens

	@Test
	public void imageGalleryShowsCounterAndDescriptionAndATapTogglesTheFrame() throws Exception {
		Intent start = detailIntent(ImageGalleryActivity.class, 102).putExtra("position", 1);
		ImageGalleryActivity a = Robolectric.buildActivity(ImageGalleryActivity.class, start).setup().get();
		Gallery gallery = (Gallery) a.findViewById(R.id.image_wall_gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("2/3", text(a, R.id.imgsum));
		assertEquals("冰雪运动进校园", text(a, R.id.image_desc));
		// a short drag brings the next image into view but keeps this one selected
		gallery.onScroll(null, null, 50, 0);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("2/3", text(a, R.id.imgsum));
		gallery.onScroll(null, null, 300, 0);
		assertEquals(2, gallery.getSelectedItemPosition());
		TestSite.waitFor(() -> "3/3".equals(text(a, R.id.imgsum)));
		View frame = a.findViewById(R.id.frame_relativelayout);
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertFalse(frame.isShown());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertTrue(frame.isShown());
	}

	@Test
	public void imageZoomButtonsTapDragAndBackground() throws Exception {
		Intent start = new Intent(app, ImageViewZoomActivity.class).putExtra("imageurl", base + "/11/101a.png")
				.putExtra("channelid", 11).putExtra("background", R.color.white);
		ImageViewZoomActivity a = Robolectric.buildActivity(ImageViewZoomActivity.class, start).setup().get();
		View zoomView = a.findViewById(R.id.zoomView);
		TestSite.waitFor(() -> zoomView.isShown());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) zoomView.getBackground()).getColor());
		ImageZoomState state = ReflectionHelpers.getField(a, "zoomState");
		ZoomControls ctrl = (ZoomControls) a.findViewById(R.id.zoomCtrl);
		ctrl.getChildAt(1).performClick(); // zoom in
		assertEquals(1.25f, state.getZoom(), 0.001f);
		ctrl.getChildAt(0).performClick(); // zoom out
		ctrl.getChildAt(0).performClick();
		assertEquals(0.75f, state.getZoom(), 0.001f);

		long t = SystemClock.uptimeMillis();
		zoomView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		zoomView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 100, 0));
		zoomView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 100, 0));
		assertTrue(state.getPanX() > 0.5f);
		assertTrue(ctrl.isShown());

		zoomView.performClick();
		assertFalse(ctrl.isShown());
		zoomView.performClick();
		assertTrue(ctrl.isShown());
	}

	@Test
	public void videoPlayerPlaysTheUrlOrTheLocalFile() throws Exception {
		Intent start = new Intent(app, VideoPlayActivity.class).putExtra("url", base + "/11/v103.mp4").putExtra("local", false);
		VideoPlayActivity a = Robolectric.buildActivity(VideoPlayActivity.class, start).setup().get();
		VideoView video = findVideo(a);
		ShadowVideoView sv = shadowOf(video);
		assertEquals(base + "/11/v103.mp4", sv.getVideoURIString());
		sv.getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());

		start = new Intent(app, VideoPlayActivity.class).putExtra("url", "/sdcard/v.mp4").putExtra("local", true);
		a = Robolectric.buildActivity(VideoPlayActivity.class, start).setup().get();
		assertEquals("file:///sdcard/v.mp4", shadowOf(findVideo(a)).getVideoURIString());
	}

	private static VideoView findVideo(Activity a) {
		View root = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (VideoView) ((android.view.ViewGroup) root).getChildAt(0);
	}

	@Test
	public void webViewDocumentLoadsItsUrlUnderTheChannelOrPushTitle() throws Exception {
		Intent start = new Intent(app, DocWebViewActivity.class).putExtra("channelid", 11).putExtra("docurl", base + "/11/107.html");
		DocWebViewActivity a = Robolectric.buildActivity(DocWebViewActivity.class, start).setup().get();
		assertEquals(base + "/11/107.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		TestSite.waitFor(() -> "头条".equals(text(a, R.id.doc_detail_channel_name)));

		start.putExtra("ispush", true);
		DocWebViewActivity pushed = Robolectric.buildActivity(DocWebViewActivity.class, start).setup().get();
		assertEquals("最新发布", text(pushed, R.id.doc_detail_channel_name));
	}

	@Test
	public void fileDocumentShowsItsTitleAsALink() throws Exception {
		Intent start = new Intent(app, FileDocActivity.class).putExtra("channelid", 11)
				.putExtra("docurl", base + "/11/tj108.pdf").putExtra("n", "统计表");
		FileDocActivity a = Robolectric.buildActivity(FileDocActivity.class, start).setup().get();
		TextView link = (TextView) a.findViewById(R.id.filedoc);
		assertEquals("统计表", link.getText().toString());
		assertEquals(base + "/11/tj108.pdf", ((Spanned) link.getText()).getSpans(0, 3, URLSpan.class)[0].getURL());
		TestSite.waitFor(() -> "头条".equals(text(a, R.id.doc_detail_channel_name)));
	}
}
