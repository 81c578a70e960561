/*
 * Checks ChannelService's loading of the channel tree from the local site: when a cached copy is
 * reused and when it is fetched again, how channels are looked up, and what happens offline. Each
 * test starts the site and a fresh service, and points cache at the tree file in the app's cache
 * directory.
 */
package com.calbedor.service;

import android.content.Context;

import com.calbedor.TestSite;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ChannelServiceTest {
	private Context context;
	private ChannelService service;
	private File cache;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSite.start(context);
		service = new ChannelService(context);
		// Tests write this file to plant a known tree.
		cache = new File(context.getCacheDir(), ChannelService.CHANNELS_FILE_NAME);
	}

	/** The cached tree is refetched only when the site's stamp differs from the one recorded with it. */
	@Test
	public void treeIsRefetchedWhenTheSiteStampChanges() throws Exception {
		service.loadChannelInfo();
		assertEquals("要闻", service.findById(1).getName());
		String edited = "<channels><channel id=\"1\" name=\"旧\" type=\"0\"/></channels>";
		FileHelper.writeFile(cache.getPath(), edited, "utf-8");
		// Only the cache was edited, so getting 旧 back shows the tree was read from the cache, not
		// the site.
		service.loadChannelInfo();
		assertEquals("旧", service.findById(1).getName());

		// Overwriting lmt.txt makes the recorded stamp differ from the site's, so the next load
		// fetches the tree again.
		FileHelper.writeFile(FilePathHelper.getRootFilePath() + "/lmt.txt", "older stamp", "utf-8");
		service.loadChannelInfo();
		assertEquals("要闻", service.findById(1).getName());
		assertEquals("头条", ((Channel) service.getChildren(1).get(0)).getName());
		assertTrue(service.getChildren(11).isEmpty());
		assertNull(service.findById(999));
		assertTrue(FileHelper.fileExists(service.getChannelIconPath(service.findById(1))));
		assertEquals(SysSettingHelper.getWCMAddress(context) + "/11/", service.getServerChannelPath(11));
	}

	/** Offline the tree comes from the cache alone; with no cache the load fails. */
	@Test
	public void offlineUsesTheCacheOrFails() throws Exception {
		SysSettingHelper.saveOffline(context, "1");
		try {
			service.loadChannelInfo();
			// fail throws AssertionError, which is an Error, so the catch of Exception below does
			// not swallow it.
			fail("no cached tree");
		} catch (Exception expected) {
		}
		FileHelper.writeFile(cache.getPath(), "<channels><channel id=\"7\" name=\"缓存\" type=\"0\"/></channels>", "utf-8");
		service.loadChannelInfo();
		assertEquals("缓存", service.findById(7).getName());
		assertEquals(1, service.getFirstlevelChannels().size());
	}
}
