/*
 * Shows a full-screen black overlay in the current activity that plays a video with a countdown to
 * its end, and reports outcomes to a Unity game object as onResult messages carrying a ShowResult
 * name. Create builds the layout and its children once per instance. loadUrl wires the player
 * listeners, shows the views and starts playback. Each prepare starts a one-second Timer whose
 * ticks post _UpdateSkipText to the UI thread. About a second after the expected end, or when
 * cancel is pressed, onClose tears down and sends StartQuestion; a player error sends Failed.
 * removeAllViews is the shared teardown, and it leaves most view fields null.
 */
package alvevan.unity.movieview;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class UnityMovieView {
	/**
	 * Values are sent to Unity by their toString names, for example "Failed".
	 */
	public enum ShowResult {
		Failed, Skipped, Finished, StartQuestion
	}

	/**
	 * Default receiver; it is kept when the one-argument constructor is used or the game object is
	 * null.
	 */
	private String _GameObject = "UnityMovieView";
	private Activity _activity;

	private VideoView _videoView;
	private FrameLayout _layout;
	private ImageButton _cancelButton;
	private ImageButton _replayButton;
	private TextView _skipTimeLabel;
	private TextView _playTimeLabel;
	private Timer _skipTimer;

	/**
	 * Replaced on each prepare; the timer task reads this field at every tick, so it posts
	 * whichever Runnable is current.
	 */
	private Runnable _UpdateSkipText;

	public UnityMovieView(Context context) {
		Create(context);
	}

	public UnityMovieView(Context context, String gameObject) {
		if (gameObject != null)
			_GameObject = gameObject;
		Create(context);
	}

	public void onClose() {
		removeAllViews();
		UnityPlayer.UnitySendMessage(_GameObject, "onResult",
				ShowResult.StartQuestion.toString());
	}

	/**
	 * VideoView.resume reopens the already set URI, so the same video plays again, and its new
	 * prepare restarts the countdown timer.
	 */
	public void onReplay() {

		if (_videoView.isPlaying())
			_videoView.stopPlayback();
		_videoView.resume();
		_videoView.start();
	}

	public void Create(Context context) {

		try {
			// A context that is not an Activity throws ClassCastException here, and the catch
			// turns that into a Failed result.
			_activity = (Activity) context;
			_layout = new FrameLayout(_activity);
			_layout.setBackgroundColor(Color.BLACK);

			_layout.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true; // true 表示不會再往下傳遞，在這裡就消費掉了
				}
			});

			LayoutParams layoutParam = new LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
			// addContentView lays the overlay on top of the activity's existing content, filling
			// it.
			_activity.addContentView(_layout, layoutParam);

			_videoView = new VideoView(_activity);
			// Stays hidden until loadUrl calls SetVisibility(true).
			_videoView.setVisibility(View.GONE);
			_layout.addView(
					_videoView,
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT,
							Gravity.CENTER_VERTICAL));

			_skipTimeLabel = new TextView(_activity);
			_skipTimeLabel.setText(null);
			_layout.addView(_skipTimeLabel, new FrameLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

			_playTimeLabel = new TextView(_activity);
			_playTimeLabel.setText(null);
			_playTimeLabel.setTextSize(24f);
			_layout.addView(_playTimeLabel, new FrameLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));

			Resources resources = _activity.getResources();

			int resId = resources.getIdentifier("videoview_icon_cancel",
					"drawable", _activity.getPackageName());

			_cancelButton = new ImageButton(_activity);
			// getIdentifier returns 0 when the app has no drawable of that name, so the system
			// close icon is used instead.
			_cancelButton.setBackgroundResource((resId != 0) ? resId
					: android.R.drawable.ic_menu_close_clear_cancel);
			// Starts hidden, and onPrepared hides it again on every prepare.
			_cancelButton.setVisibility(View.GONE);
			OnClickListener closeButtonOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					onClose();
				}
			};
			_cancelButton.setOnClickListener(closeButtonOnClickListener);
			FrameLayout.LayoutParams closeParam = new FrameLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			closeParam.leftMargin = 32;
			closeParam.topMargin = 32;
			_layout.addView(_cancelButton, closeParam);

			resId = resources.getIdentifier("videoview_icon_repeat", "drawable",
					_activity.getPackageName());

			_replayButton = new ImageButton(_activity);
			_replayButton
					.setBackgroundResource((resId != 0) ? resId
							: android.R.drawable.ic_media_play);
			_replayButton.setVisibility(View.GONE);
			OnClickListener replayButtonOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					onReplay();
				}
			};
			_replayButton.setOnClickListener(replayButtonOnClickListener);

			FrameLayout.LayoutParams replayParam = new FrameLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
			replayParam.leftMargin = 32;
			replayParam.bottomMargin = 32;
			_layout.addView(_replayButton, replayParam);
		} catch (Exception e) {
			// A failure part-way through construction discards whatever views were already added
			// and reports Failed.
			removeAllViews();
			UnityPlayer.UnitySendMessage(_GameObject, "onResult",
					ShowResult.Failed.toString());
		}
	}

	/**
	 * Cancels the timer, detaches the overlay from its parent and clears the fields. Because of
	 * the _layout null check, a second call leaves the views alone.
	 */
	public void removeAllViews() {

		if (_skipTimer != null) {
			_skipTimer.cancel();
		}

		if (_layout != null) {
			_layout.removeAllViews();
			((ViewGroup) _layout.getParent()).removeView(_layout);
		}

		_skipTimer = null;
		_layout = null;
		_videoView = null;
		_skipTimeLabel = null;
		_playTimeLabel = null;
		_cancelButton = null;

	}

	public void loadUrl(final String url, final int minPlaySeconds) {

		// Nothing happens on completion; the end of playback is detected by the timer, one second
		// after the duration.
		_videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

			}
		});
		_videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				UnityPlayer.UnitySendMessage(_GameObject, "onResult",
						ShowResult.Failed.toString());
				removeAllViews();
				// Returning false means this listener does not mark the error as handled, so the
				// player carries on with its default error handling.
				return false;
			}
		});

		// 影片開始執行
		_videoView.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {

				// The timer runs on its own thread, so each tick only posts _UpdateSkipText to the
				// UI thread. A replay prepares the video again, so the previous timer is cancelled.
				if (_skipTimer != null)
					_skipTimer.cancel();
				_skipTimer = new Timer();
				TimerTask ttRepeatTask = new TimerTask() {
					@Override
					public void run() {
						_activity.runOnUiThread(_UpdateSkipText);
						// 在这进行每个一秒要对UI主控件要做的事件
					}
				};

				_UpdateSkipText = new Runnable() {
					long _skipTime = 0;
					long _playTime = 0;
					long _maxTime = 0;

					@Override
					public void run() {
						// A tick queued before a teardown finds the views gone.
						if (_layout == null)
							return;

						long timeNow = System.currentTimeMillis();
						// Deadlines are fixed on the first tick. Example: at time T, with
						// minPlaySeconds 5 and a 30000 ms video, the skip deadline is T+5000, the
						// play end is T+30000 and the close is at T+31000.
						if (_maxTime == 0) {

							_skipTime = minPlaySeconds * 1000 + timeNow;
							_playTime = _videoView.getDuration() + timeNow;
							_maxTime = _videoView.getDuration() + timeNow + 1000;
						}

						long SkipTime = _skipTime - timeNow;
						if (SkipTime <= 0) {
							_skipTimeLabel.setText(null );
						} else {

							_skipTimeLabel.setText(null);
						}

						long playTime = _playTime - timeNow;
						if (playTime <= 0) {
							_playTimeLabel.setText(null);
						} else {
							// Integer division truncates the remaining time, so 29500 ms left
							// shows as 29 seconds.
							_playTimeLabel.setText(String.format("注意看，答案就在影片中！影片 %d 秒後結束", playTime/1000));
						}

						long maxTime = _maxTime - timeNow;
						// Once the close deadline passes, the timer stops and onClose removes the
						// overlay and reports StartQuestion.
						if (maxTime <= 0) {
							_playTimeLabel.setText(null);
							_skipTimer.cancel();
							onClose();
						}
					}
				};

				_cancelButton.setVisibility(View.GONE);
				_replayButton.setVisibility(View.GONE);
				// The first tick runs at once (delay 0), then one runs every 1000 ms at a fixed
				// rate.
				_skipTimer.scheduleAtFixedRate(ttRepeatTask, 0, 1000);
			}
		});
		// When called on the UI thread, as the plugin does, runOnUiThread runs the change at once,
		// so the views are visible before playback starts.
		SetVisibility(true);
		_videoView.setVideoURI(Uri.parse(url));
		_videoView.requestFocus();
		_videoView.start();
	}

	/**
	 * A pause stops playback and the timer but keeps the overlay. An unpause removes the whole
	 * overlay on the UI thread instead of resuming, and no onResult message is sent.
	 */
	public void onPause(boolean pause) {
		if (pause) {

			if (_videoView != null && _videoView.isPlaying())
				_videoView.stopPlayback();

			if (_skipTimer != null)
				_skipTimer.cancel();

		} else {

			Runnable runnable = new Runnable() {
				public void run() {
					removeAllViews();
				}
			};
			_activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Runs on the UI thread and assumes _layout and _videoView are still set, that is,
	 * removeAllViews has not run yet.
	 */
	public void SetVisibility(final boolean visibility) {

		Runnable runnable = new Runnable() {
			public void run() {

				if (visibility) {

					_layout.setVisibility(View.VISIBLE);
					_videoView.setVisibility(View.VISIBLE);

					// 設定Video UI 放到最外層
					_videoView.setZOrderMediaOverlay(true);

				} else {

					_layout.setVisibility(View.GONE);
					_videoView.setVisibility(View.GONE);
				}
			}
		};
		_activity.runOnUiThread(runnable);

	}
}
