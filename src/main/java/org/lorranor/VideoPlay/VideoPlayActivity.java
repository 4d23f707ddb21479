/*
 * Plays the packaged video full screen in sensor landscape, building its URI from the package name
 * and resource id, and finishes the activity, returning to the caller, once playback completes or
 * fails.
 */
package org.lorranor.VideoPlay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import org.lorranor.iGame.R;

public class VideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// 播放结束或无法播放时回到游戏
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error as handled, so VideoView neither shows its own
				// error dialog nor calls the completion listener as well.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video));
		videoView.start();
	}
}
