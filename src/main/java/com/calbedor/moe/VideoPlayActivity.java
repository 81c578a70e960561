/*
 * Plays the "url" extra in a VideoView that fills a black frame, with a MediaController for the
 * playback controls.
 */
package com.calbedor.moe;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calbedor.app.TRSActivity;

import java.io.File;

/**
 * Plays a video attachment full screen. Extras: "url" (local path or remote URL) and "local"
 * (true when url is a local file).
 */
public class VideoPlayActivity extends TRSActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sUrl = getIntent().getStringExtra("url");
		boolean bLocal = getIntent().getBooleanExtra("local", false);

		final VideoView videoView = new VideoView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(layout);

		videoView.setMediaController(new MediaController(this));
		// Playback starts only once the player has prepared the source, so it never begins before
		// the video is ready.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
		// When "local" is true, the path becomes a file URI; otherwise the string is parsed as a
		// remote address.
		videoView.setVideoURI(bLocal ? Uri.fromFile(new File(sUrl)) : Uri.parse(sUrl));
		videoView.requestFocus();
	}
}
