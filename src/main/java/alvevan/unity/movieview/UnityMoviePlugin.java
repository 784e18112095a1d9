/*
 * Bridges calls from Unity to a UnityMovieView. Start, Terminate and loadUrl post their view work
 * to the activity's UI thread through runOnUiThread, while onPause forwards straight away on the
 * calling thread. Start stores the game object that will receive result messages and builds a
 * first view. loadUrl discards any current view, builds a fresh one and plays the URL. Terminate
 * tears the current view down.
 */
package alvevan.unity.movieview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityMoviePlugin {
	private UnityMovieView _movieView;
	/**
	 * Name of the Unity game object passed to each view it builds; it is read later inside the
	 * UI-thread runnables.
	 */
	private String _gameObject;

	public void Start(String gameObject) {
		_gameObject = gameObject;
		final Activity activity = UnityPlayer.currentActivity;
		Runnable runnable = new Runnable() {
			public void run() {
				_movieView = new UnityMovieView(activity, _gameObject);
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void Terminate() {
		final Activity activity = UnityPlayer.currentActivity;

		Runnable runnable = new Runnable() {
			public void run() {
				_movieView.removeAllViews();
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void loadUrl(final String url, final int minPlaySeconds) {
		final Activity activity = UnityPlayer.currentActivity;

		Runnable runnable = new Runnable() {
			public void run() {
				// Each load builds a new full-screen view; the one it replaces is removed first.
				if (_movieView != null)
					_movieView.removeAllViews();
				_movieView  = new UnityMovieView(activity, _gameObject);
				_movieView.loadUrl(url, minPlaySeconds);
			}
		};
		activity.runOnUiThread(runnable);
	}
	
	public void onPause(boolean pause) {
		if (_movieView != null) {
			_movieView.onPause(pause);
		}
	}
}
