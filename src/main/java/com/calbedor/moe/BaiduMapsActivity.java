// The map view is a plain stand-in for the Baidu map SDK renderer: it shows the title and position as text.
package com.calbedor.moe;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.app.TRSActivity;

/**
 * One map tab of WCMMapActivity. Extras: "title" (String), "latitude" and "longitude" (double).
 */
public class BaiduMapsActivity extends TRSActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getIntent().getStringExtra("title");
		double dLatitude = getIntent().getDoubleExtra("latitude", 0);
		double dLongitude = getIntent().getDoubleExtra("longitude", 0);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		layout.addView(titleView);
		TextView positionView = new TextView(this);
		positionView.setText("纬度 " + dLatitude + ", 经度 " + dLongitude);
		positionView.setGravity(Gravity.CENTER);
		layout.addView(positionView);
		setContentView(layout);
	}
}
