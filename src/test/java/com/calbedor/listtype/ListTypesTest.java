/*
 * Checks, against the stub site TestSite serves, how SingleListActivity renders each channel list
 * type, and how CommonAdapter and AsyncImageLoader behave on their own. Each test opens a channel
 * page by id through open, which runs the main looper until the list or grid is visible and has an
 * adapter. The helpers view, adapter and row then reach the shown AbsListView, unwrap its
 * CommonAdapter and build a fresh row. Drawables are matched to resources by constant state, and
 * pictures are checked after waiting for a downloaded bitmap.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.moe.DocumentDetailActivity;
import com.calbedor.moe.R;
import com.calbedor.moe.SingleListActivity;
import com.calbedor.moe.adapter.CommonAdapter;
import com.calbedor.moe.asyncimage.AsyncImageLoader;
import com.calbedor.moe.asyncimage.MyImageCallback;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.FilePathHelper;
import com.calbedor.widget.CMyRefreshListView;
import com.calbedor.widget.GuideGallery;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each list type's handler rendering the sample site's channels, CommonAdapter, AsyncImageLoader. */
@RunWith(RobolectricTestRunner.class)
public class ListTypesTest {
	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The stub server is started once per run and its address is saved as the WCM address;
		// base is the prefix the image urls below are built from.
		base = TestSite.start(app);
		// Channel info is loaded before any page opens, so open can find each channel id the tests
		// pass.
		new ChannelService(app).loadChannelInfo();
	}

	/** The channel's page as a list or grid item opens it (openDocListPage's extras). */
	private SingleListActivity open(int _channelId) throws Exception {
		SingleListActivity a = Robolectric.buildActivity(SingleListActivity.class,
				new Intent(app, SingleListActivity.class).putExtra("ChannelId", _channelId)).setup().get();
		// Both the visibility and the adapter are awaited because the page's data arrives from the
		// app's own threads; view(a) is re-read at each poll, so it switches to the grid while the
		// pull container is hidden.
		TestSite.waitFor(() -> view(a).getVisibility() == View.VISIBLE && adapter(a) != null);
		return a;
	}

	/** The list (in its pull container) or the grid, whichever the page shows. */
	private static AbsListView view(Activity _a) {
		View pull = _a.findViewById(R.id.pulllistview);
		// The pull container's visibility decides which view the page uses; when it is not visible
		// the grid is returned.
		return pull.getVisibility() == View.VISIBLE ? ((CMyRefreshListView) pull).getListView()
				: (GridView) _a.findViewById(R.id.gridview);
	}

	private static CommonAdapter adapter(Activity _a) {
		Object adapter = view(_a).getAdapter();
		// A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so
		// the CommonAdapter is taken from inside it.
		return (CommonAdapter) (adapter instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	private static View row(Activity _a, int _position) {
		// Passing null as the convert view makes the adapter build a new row, so the asserts never
		// see a recycled one.
		return adapter(_a).getView(_position, null, view(_a));
	}

	private static String text(View _row, int _id) {
		return ((TextView) _row.findViewById(_id)).getText().toString();
	}

	private boolean is(Drawable _drawable, int _resId) {
		// Drawables loaded from the same resource share a constant state, so equal states identify
		// the resource without comparing pixels.
		return _drawable.getConstantState() == app.getDrawable(_resId).getConstantState();
	}

	/** Waits for the row's picture to be replaced by a downloaded bitmap, and returns it. */
	private static Bitmap picture(View _row, int _id) throws Exception {
		ImageView image = _row.findViewById(_id);
		// A bitmap at least 96 px wide is taken as the sign that the downloaded picture has
		// replaced what the row showed first.
		TestSite.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() >= 96);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void documentRowsShowTitlesTimesAndRanks() throws Exception {
		View row = row(open(26), 0); // type 0: NormalList
		assertEquals("教育部部署做好冬季学校安全工作", text(row, R.id.doc_title));
		assertEquals("2026-11-30 17:00", text(row, R.id.doc_release_time));

		row = row(open(14), 0); // NormalList2: no time
		assertEquals("关于公布2026年度国家级教学成果奖的通知", text(row, R.id.doc_title));
		assertNull(row.findViewById(R.id.doc_release_time));

		Activity hot = open(13); // HotList: numbered, the top three marked
		row = row(hot, 2);
		assertEquals("3", text(row, R.id.item_num));
		assertEquals("中小学作业管理新规", text(row, R.id.doc_title));
		// Positions 0 to 2 show ranks 1 to 3 on the top-three background; position 3, rank 4, uses
		// the plain hot-list background.
		assertTrue(is(row.findViewById(R.id.item_num).getBackground(), R.drawable.hot_list_ic_topthree));
		row = row(hot, 3);
		assertEquals("4", text(row, R.id.item_num));
		assertTrue(is(row.findViewById(R.id.item_num).getBackground(), R.drawable.hot_list_ic));
	}

	@Test
	public void picTitleRowsShowAbstractAndSmallPicture() throws Exception {
		View row = row(open(12), 0); // PicTitleList
		assertEquals("乡村学校少年宫建设成效显著", text(row, R.id.doc_title));
		assertEquals("2026-11-30 09:00", text(row, R.id.doc_date));
		assertEquals("课后服务丰富多彩，农村孩子有了活动阵地。", text(row, R.id.desc_title));
		assertEquals(120, picture(row, R.id.doc_img).getWidth()); // p121_120.png

		SingleListActivity page = open(15); // PicTitleList2
		row = row(page, 0);
		assertEquals("多地出台课后服务提质举措", text(row, R.id.doc_title));
		assertEquals("2026-11-28 11:00", text(row, R.id.date));
		assertEquals("延时服务内容更加丰富。", text(row, R.id.desc_title));
		assertEquals(120, picture(row, R.id.doc_img).getWidth());
		// the row reused for the 简历 document shows no date
		assertEquals("", text(adapter(page).getView(2, row, view(page)), R.id.date));
	}

	@Test
	public void topPicListHeadsTheListWithAGalleryOfTopDocuments() throws Exception {
		SingleListActivity page = open(11);
		GuideGallery gallery = page.findViewById(R.id.image_wall_gallery);
		LinearLayout points = page.findViewById(R.id.gallery_point_linear);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(3, points.getChildCount());
		assertTrue(is(points.getChildAt(0).getBackground(), R.drawable.feature_point_cur));
		// the rows start after the top documents
		assertEquals(7, adapter(page).getRealCount());
		assertEquals("教育部召开2027年度工作部署视频会", text(row(page, 0), R.id.doc_title));

		gallery.setSelection(1);
		// The dots change only after the selection is handled, hence the wait before checking that
		// dot 1 is current and dot 0 is plain.
		TestSite.waitFor(() -> is(points.getChildAt(1).getBackground(), R.drawable.feature_point_cur));
		assertTrue(is(points.getChildAt(0).getBackground(), R.drawable.feature_point));
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		// The click on position 1 starts a page carrying the second top document's docid, 102.
		assertEquals(102, shadowOf(app).getNextStartedActivity().getIntExtra("docid", 0));
	}

	@Test
	public void interviewRowsShowSubjectGuestTimeAndWidePicture() throws Exception {
		View row = row(open(16), 0);
		assertEquals("谈义务教育课后服务", text(row, R.id.subject_value));
		assertEquals("基础教育司负责同志", text(row, R.id.guest_value));
		assertEquals("2026-11-20 15:00—16:00", text(row, R.id.time_value));
		// the 480 px picture is scaled to the screen width less the row's margins
		int width = app.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(app, 16);
		assertEquals(width, picture(row, R.id.image).getWidth());
		assertEquals(width, row.findViewById(R.id.image).getLayoutParams().width);
		// The row is measured at the full width the margins were subtracted from, with an
		// unspecified height, so the subject text must end up exactly as wide as the picture.
		row.measure(View.MeasureSpec.makeMeasureSpec(width + DensityUtil.dip2px(app, 16), View.MeasureSpec.EXACTLY), 0);
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		assertEquals(width, row.findViewById(R.id.subject_value).getWidth());
	}

	@Test
	public void pictureGridShowsTwoPerRowAndItsMoreCellLoadsTheNextPage() throws Exception {
		SingleListActivity page = open(17);
		CommonAdapter adapter = adapter(page);
		// Twenty documents on the first page fill ten grid rows of two; an eleventh row holds only
		// the "more" cell, so getCount is 11.
		assertEquals(20, adapter.getRealCount());
		assertEquals(11, adapter.getCount());
		View row = row(page, 0);
		assertEquals("校园运动会", text(row.findViewById(R.id.picture_item1), R.id.grid_item_title));
		assertEquals("实验课堂", text(row.findViewById(R.id.picture_item2), R.id.grid_item_title));
		row.findViewById(R.id.picture_item2).performClick();
		// The second cell of row 0 is the second document, so its click opens docid 172.
		assertEquals(172, shadowOf(app).getNextStartedActivity().getIntExtra("docid", 0));

		// a full first page ends with the "more" cell
		View last = row(page, 10);
		View more = last.findViewById(R.id.picture_item1);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertTrue(is(((ImageView) more.findViewById(R.id.grid_item_img)).getDrawable(), R.drawable.picture_more));
		assertEquals(View.GONE, last.findViewById(R.id.picture_item2).getVisibility());
		more.performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.gridview_loading).getVisibility());
		TestSite.waitFor(() -> page.findViewById(R.id.gridview_loading).getVisibility() == View.GONE);
		// The next page adds two documents: 22 fill eleven rows exactly, row 10's second cell now
		// holds the last new document, and the "more" cell moves to a twelfth row.
		assertEquals(22, adapter.getRealCount());
		assertEquals(12, adapter.getCount());
		assertEquals("实验室开放日", text(row(page, 10).findViewById(R.id.picture_item2), R.id.grid_item_title));
		row(page, 11).findViewById(R.id.picture_item1).performClick();
		// A second "more" click finds no further documents, so only a toast appears and the real
		// count stays at 22.
		TestSite.waitFor(() -> "没有更多新闻".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(22, adapter.getRealCount());
	}

	@Test
	public void gridsShowChannelsAndDocumentsWithIcons() throws Exception {
		SingleListActivity page = open(2); // ChannelGridView
		assertEquals("高等教育", text(row(page, 0), R.id.chnl_grid_item_name));

		page = open(24); // ChannelGridViewBigIcon: the column as wide as the first icon
		GridView grid = page.findViewById(R.id.gridview);
		assertEquals(DensityUtil.dip2px(app, 300), grid.getRequestedColumnWidth());
		assertEquals("学前教育", text(row(page, 1), R.id.chnl_grid_item_name));
		// a cell showing an icon, reused for a channel without one, shows the default
		View cell = row(page, 0);
		picture(cell, R.id.chnl_grid_item_ic);
		Map params = new HashMap();
		params.put("name", "无图标栏目");
		Channel bare = new Channel();
		bare.setParams(params);
		adapter(page).addItem(bare);
		// The new channel sits at the last real position; passing the cell that already showed an
		// icon as convert view checks that reuse resets the icon to the default.
		cell = adapter(page).getView(adapter(page).getRealCount() - 1, cell, grid);
		assertTrue(is(((ImageView) cell.findViewById(R.id.chnl_grid_item_ic)).getDrawable(), R.drawable.channel_thumb_default));

		page = open(18); // DocGridView
		grid = page.findViewById(R.id.gridview);
		assertEquals("微课：走进中国传统节日", text(row(page, 0), R.id.doc_grid_item_name));
		// performItemClick is called with a null view and position 1, which opens the detail page
		// of docid 182.
		grid.performItemClick(null, 1, 1);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(DocumentDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(182, i.getIntExtra("docid", 0));
	}

	@Test
	public void commonAdapterUsesTheHandlersCountAndItemElseTheData() throws Exception {
		List docs = new DocumentService(app).queryDocuments(14, 0, 2);
		CommonAdapter plain = new CommonAdapter(app, docs, "14", 14);
		// The query yields four documents here, and with type "14" each document is its own row.
		assertEquals(4, plain.getCount());
		assertSame(docs.get(1), plain.getItem(1));
		CommonAdapter grid = new CommonAdapter(app, docs, "3", 14);
		assertEquals(3, grid.getCount()); // two rows and the row of the "more" cell
		// Grid rows pair the documents, so row 0 holds documents 0 and 1.
		assertSame(docs.get(1), ((Document[]) grid.getItem(0))[1]);
		// The last row's first cell is a document with id -1, the "more" cell, and it has no
		// second cell.
		assertEquals(-1, ((Document[]) grid.getItem(2))[0].getId());
		assertNull(((Document[]) grid.getItem(2))[1]);
		grid.addItem(docs.get(0));
		assertEquals(5, grid.getRealCount());
		// With a fifth document the real count rises to 5 while the row count stays at 3.
		assertEquals(3, grid.getCount());
		// An empty list gives no rows at all, not even the row of the "more" cell.
		assertEquals(0, new CommonAdapter(app, new java.util.ArrayList(), "3", 17).getCount());
		// an unknown type gets plain rows
		View row = new CommonAdapter(app, docs, "99", 14).getView(0, null, new ListView(app));
		assertNotNull(row.findViewById(R.id.doc_release_time));
	}

	@Test
	public void asyncImageLoaderReturnsCachedBitmapsElseCallsBackAfterDownload() throws Exception {
		AsyncImageLoader loader = new AsyncImageLoader(app);
		String url = base + "/12/p122.png";
		Object[] got = new Object[3];
		ImageView view = new ImageView(app);
		// The first load of an uncached url returns null at once and tags the view with the url.
		assertNull(loader.loadBitmap(url, 12, view, (bitmap, v, u) -> {
			got[0] = bitmap;
			got[1] = v;
			got[2] = Looper.myLooper() == Looper.getMainLooper();
		}));
		assertEquals(url, view.getTag());
		TestSite.waitFor(() -> got[0] != null);
		assertSame(view, got[1]);
		// The callback runs on the main thread, and the bitmap is the full 480 px picture.
		assertEquals(true, got[2]);
		assertEquals(480, ((Bitmap) got[0]).getWidth());
		// now in memory: returned at once
		assertSame(got[0], loader.loadBitmap(url, 12, new ImageView(app), null));

		// a picture already in the channel folder needs no download
		String local = base + "/12/saved.png";
		// The file is copied to the local path FilePathHelper derives for the url and channel 12,
		// so the load reads that file instead of downloading.
		Files.copy(new File("stubs/site/12/p123.png").toPath(), new File(FilePathHelper.getLocalPath(local, 12, app)).toPath());
		assertEquals(480, loader.loadBitmap(local, 12, new ImageView(app), null).getWidth());

		// a failed download calls back with no bitmap
		got[1] = null;
		assertNull(loader.loadBitmap(base + "/12/none.png", 12, view, (bitmap, v, u) -> {
			got[0] = bitmap;
			got[1] = v;
		}));
		// The wait is on the view argument because a failed load passes a null bitmap.
		TestSite.waitFor(() -> got[1] != null);
		assertNull(got[0]);

		// MyImageCallback shows the bitmap only in a view still waiting for that url
		Bitmap bitmap = loader.loadBitmap(url, 12, view, null);
		view.setImageDrawable(null);
		view.setTag("other");
		// With the tag set to another url the callback leaves the view empty; once the tag matches
		// the url, it sets the bitmap.
		new MyImageCallback().imageLoaded(bitmap, view, url);
		assertNull(view.getDrawable());
		view.setTag(url);
		new MyImageCallback().imageLoaded(bitmap, view, url);
		assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
