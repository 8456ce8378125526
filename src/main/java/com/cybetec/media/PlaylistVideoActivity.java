package com.cybetec.media;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.cybetec.util.CompleteListener;

/**
 * Plays one video full screen: the URI in "video_uri", with the VAST ad tag in "video_vast"
 * played first, starting at once when "autoplay" is set. When the video ends the activity
 * finishes with RESULT_OK, so the caller can step back after it.
 */
public class PlaylistVideoActivity extends Activity {

	public static final String EXTRA_URI = "video_uri";
	public static final String EXTRA_VAST = "video_vast";
	public static final String EXTRA_AUTOPLAY = "autoplay";

	private PlaylistVideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uri = getIntent().getStringExtra(EXTRA_URI);
		if (uri == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mVideoView = new PlaylistVideoView(this);
		mVideoView.loadUri(Uri.parse(uri), getIntent().getStringExtra(EXTRA_VAST));
		mVideoView.setCompletionListener(new CompleteListener() {
			@Override
			public void complete() {
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(mVideoView);
		if (getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false)) {
			mVideoView.open();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null) {
			mVideoView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null) {
			mVideoView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
