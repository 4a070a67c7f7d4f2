// Stand-in for GiraffePlayer (tcking.github.com.giraffeplayer.GiraffePlayer): a plain
// android.widget.VideoView placed in the activity's view "app_video_box".
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

public class GiraffePlayer {

	public interface OnInfoListener {
		void onInfo(int what, int extra);
	}

	public interface OnErrorListener {
		void onError(int what, int extra);
	}

	private final VideoView videoView;
	private Runnable completeListener;
	private OnInfoListener infoListener;
	private OnErrorListener errorListener;
	/** Where playback stood when the activity paused; -1 when it was not playing. */
	private int pausedAt = -1;

	public GiraffePlayer(Activity activity) {
		int boxId = activity.getResources().getIdentifier("app_video_box", "id", activity.getPackageName());
		ViewGroup box = (ViewGroup) activity.findViewById(boxId);
		// The bare VideoView gets no MediaController, so no play, pause, seek or fullscreen
		// controls appear, unlike GiraffePlayer, which lays its own control bar over the video.
		videoView = new VideoView(activity);
		box.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (completeListener != null) completeListener.run();
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (infoListener != null) infoListener.onInfo(what, extra);
				return false;
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (errorListener != null) errorListener.onError(what, extra);
				// Handled: no system error dialog.
				return true;
			}
		});
	}

	public GiraffePlayer onComplete(Runnable listener) {
		completeListener = listener;
		return this;
	}

	public GiraffePlayer onInfo(OnInfoListener listener) {
		infoListener = listener;
		return this;
	}

	public GiraffePlayer onError(OnErrorListener listener) {
		errorListener = listener;
		return this;
	}

	public void play(String url) {
		pausedAt = -1;
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

	public void onPause() {
		if (videoView.isPlaying()) {
			pausedAt = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	public void onResume() {
		if (pausedAt >= 0) {
			videoView.seekTo(pausedAt);
			videoView.start();
			pausedAt = -1;
		}
	}

	public void onDestroy() {
		videoView.stopPlayback();
	}

	/** The caller sizes the box itself; the video view just fills it. */
	public void onConfigurationChanged(Configuration newConfig) {
	}
}
