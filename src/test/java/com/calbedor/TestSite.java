package com.calbedor;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.calbedor.moe.manage.SysSettingHelper;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import wcmstub.WcmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one stub WCM server for the whole run, the app's address setting pointed at it,
 * and a wait that runs the main looper while the app's own threads work.
 */
public class TestSite {
	private static WcmServer server;

	/** Starts the stub server (once) and points the WCM address setting at it. */
	public static String start(Context context) throws Exception {
		// Mounted storage puts the app's cache in a fresh folder of the test's own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tabs start their activities through the platform, which needs the system context.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
		if (server == null) {
			server = WcmServer.start(0, new File("stubs/site"));
		}
		SysSettingHelper.saveWCMAddress(context, server.getBase());
		return server.getBase();
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
