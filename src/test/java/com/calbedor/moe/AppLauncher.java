package com.calbedor.moe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.TestSite;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.widget.CMyRefreshListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (the host's part only): starts the stub WCM server, points the app at
 * it, launches the app from its launcher intent (SplashActivity, then WCMAppActivity), prints what
 * the main screen shows and saves it as target/main-screen.png. Surefire runs it only by name:
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		WCMAppActivity main = launch();
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("tab " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText());
		}
		Adapter adapter = firstList(main).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Document) {
				System.out.println("item: " + ((Document) item).getTitle());
			} else if (item instanceof Channel) {
				System.out.println("item: " + ((Channel) item).getName());
			}
		}
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	/**
	 * Starts the app as its launcher does, against the stub server, and waits until the main
	 * screen lists the first channel's items.
	 */
	public static WCMAppActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("WCM server: " + TestSite.start(app));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		TestSite.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		WCMAppActivity main = Robolectric.buildActivity(WCMAppActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		TestSite.waitFor(() -> main.getTabHost().getTabWidget().getTabCount() > 0 && firstList(main) != null
				&& firstList(main).getAdapter() != null && firstList(main).getAdapter().getCount() > 0);
		return main;
	}

	/** The list of the first tab's channel page, once that page exists. */
	static ListView firstList(WCMAppActivity main) {
		Activity page = main.getCurrentActivity();
		return page == null ? null : ((CMyRefreshListView) page.findViewById(R.id.pulllistview)).getListView();
	}
}
