/*
 * Starts the app through AppLauncher as a launcher would and checks the main screen it reaches:
 * six tabs with 更多 last and 要闻 first, a ListBaseActivity as the current page, and the first
 * channel's list filled from the stub site.
 */
package com.calbedor.moe;

import android.widget.Adapter;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.persistent.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The launcher start reaches the main screen: a tab per first-level channel (five at most) and 更多, the first channel's items listed. */
	@Test
	public void launcherStartShowsTabsAndFirstChannelItems() throws Exception {
		WCMAppActivity main = AppLauncher.launch();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(6, tabs.getTabCount());
		assertEquals("更多", ((TextView) tabs.getChildTabViewAt(5).findViewById(R.id.tab_title)).getText().toString());
		assertEquals("要闻", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tab_title)).getText().toString());
		assertTrue(main.getCurrentActivity() instanceof ListBaseActivity);
		Adapter adapter = AppLauncher.firstList(main).getAdapter();
		// More than three rows, so row 1 exists and the list is clearly filled from the stub feed.
		assertTrue(adapter.getCount() > 3);
		assertEquals("教育部召开2027年度工作部署视频会", ((Document) adapter.getItem(1)).getTitle());
	}
}
