/*
 * Robolectric tests that drive UnityMoviePlugin and UnityMovieView inside a real Activity and
 * check what appears in its content view. setUp installs the activity as
 * UnityPlayer.currentActivity, and every test then goes through the same helpers: load starts the
 * plugin and loads a URL, and play also fakes a 1000 ms prepared video. idle pumps the main looper
 * over real elapsed time, so countdown ticks get a chance to run. messages collects what
 * UnityPlayer.UnitySendMessage logged under the tag "Unity", as "object.method(message)" strings,
 * so tests can assert exactly which results reached the game object.
 */
package alvevan.unity.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorralor.QueenChamber.Manifest;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class UnityMoviePluginTest {
	private Activity _activity;
	private ViewGroup _content;
	/**
	 * JUnit builds a new test instance for each test method, so every test starts with its own
	 * plugin.
	 */
	private UnityMoviePlugin _plugin = new UnityMoviePlugin();

	@Before
	public void setUp() {
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This must be set before the plugin is started, because the helpers look for the overlay
		// in this activity's content view.
		UnityPlayer.currentActivity = _activity;
		_content = _activity.findViewById(android.R.id.content);
	}

	/**
	 * The overlay is taken as the last child of the content view, which is the view added most
	 * recently.
	 */
	private ViewGroup overlay() {
		return (ViewGroup) _content.getChildAt(_content.getChildCount() - 1);
	}

	private ShadowVideoView load() {
		_plugin.Start("Quiz");
		_plugin.loadUrl("https://media.example/clip.mp4", 5);
		// The overlay's children are used by position: 0 is the VideoView, 2 is the label, 3 is
		// the cancel button and 4 is the replay button.
		return shadowOf((VideoView) overlay().getChildAt(0));
	}

	private ShadowVideoView play() throws InterruptedException {
		ShadowVideoView video = load();
		// A duration of 1000 ms is why the label checked later reads "1" second.
		video.setDuration(1000);
		video.getOnPreparedListener().onPrepared(null);
		idle(100);
		return video;
	}

	private void idle(long millis) throws InterruptedException {
		// The loop runs the queued main-looper work, then sleeps 20 ms, until the wall-clock span
		// is used up; 100 ms gives about five passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	private String label() {
		return ((TextView) overlay().getChildAt(2)).getText().toString();
	}

	private List<String> messages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void startLaysBlackOverlayThatSwallowsTouchesWithHiddenVideoAndButtons() {
		_plugin.Start("Quiz");
		ViewGroup overlay = overlay();
		assertEquals(1, _content.getChildCount());
		assertEquals(Color.BLACK, ((ColorDrawable) overlay.getBackground()).getColor());
		// A return of true means the overlay consumed the touch, so it does not reach the views
		// beneath it.
		assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertEquals(View.GONE, overlay.getChildAt(0).getVisibility());
		String[] icons = { "videoview_icon_cancel", "videoview_icon_repeat" };
		for (int i = 0; i < icons.length; i++) {
			int id = _activity.getResources().getIdentifier(icons[i], "drawable", _activity.getPackageName());
			assertNotEquals(0, id);
			// Children 3 and 4 must take their backgrounds from the cancel and repeat drawables,
			// in that order.
			assertEquals(id, shadowOf(overlay.getChildAt(3 + i).getBackground()).getCreatedFromResId());
			assertEquals(View.GONE, overlay.getChildAt(3 + i).getVisibility());
		}
	}

	@Test
	public void loadUrlCountsDownThenLeavesNoOverlayAndSendsStartQuestionOnce() throws Exception {
		ShadowVideoView video = play();
		assertEquals("https://media.example/clip.mp4", video.getVideoURIString());
		assertEquals(View.VISIBLE, overlay().getChildAt(0).getVisibility());
		assertEquals("注意看，答案就在影片中！影片 1 秒後結束", label());
		idle(3500);
		assertEquals(0, _content.getChildCount());
		assertEquals(List.of("Quiz.onResult(StartQuestion)"), messages());
		// Terminate after the overlay is already gone must add no second message.
		_plugin.Terminate();
		assertEquals(List.of("Quiz.onResult(StartQuestion)"), messages());
	}

	@Test
	public void playbackErrorSendsFailedToStartsObjectAndRemovesOverlay() throws Exception {
		ShadowVideoView video = play();
		Thread.sleep(1000);
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(List.of("Quiz.onResult(Failed)"), messages());
		assertEquals(0, _content.getChildCount());
		// Queued work still runs after the overlay is removed, and any exception it throws would
		// fail the test.
		idle(100);
	}

	@Test
	public void terminateRemovesOverlay() {
		load();
		_plugin.Terminate();
		assertEquals(0, _content.getChildCount());
	}

	@Test
	public void pauseStopsPlaybackAndCountdownThenResumeRemovesOverlay() throws Exception {
		// Resuming before anything is loaded must be harmless.
		_plugin.onPause(false);
		ShadowVideoView video = play();
		_plugin.onPause(true);
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		// After 1200 ms paused the label still says 1, which shows the countdown did not tick.
		idle(1200);
		assertEquals("注意看，答案就在影片中！影片 1 秒後結束", label());
		_plugin.onPause(false);
		assertEquals(0, _content.getChildCount());
		assertEquals(List.of(), messages());
	}

	@Test
	public void closeButtonRemovesOverlayAndSendsStartQuestion() {
		load();
		overlay().getChildAt(3).performClick();
		assertEquals(0, _content.getChildCount());
		assertEquals(List.of("Quiz.onResult(StartQuestion)"), messages());
	}

	@Test
	public void replayButtonStartsVideoAgain() throws Exception {
		ShadowVideoView video = load();
		// Replay must restart playback even while paused, and after 3500 ms paused the overlay
		// stays with no message sent.
		_plugin.onPause(true);
		overlay().getChildAt(4).performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnPreparedListener().onPrepared(null);
		overlay().getChildAt(4).performClick();
		video.getOnPreparedListener().onPrepared(null);
		_plugin.onPause(true);
		idle(3500);
		assertEquals(1, _content.getChildCount());
		assertEquals(List.of(), messages());
	}

	@Test
	public void setVisibilityShowsAndHidesOverlayAndVideo() {
		UnityMovieView view = new UnityMovieView(_activity);
		view.SetVisibility(true);
		assertEquals(View.VISIBLE, overlay().getChildAt(0).getVisibility());
		view.SetVisibility(false);
		assertEquals(View.GONE, overlay().getVisibility());
		assertEquals(View.GONE, overlay().getChildAt(0).getVisibility());
	}

	@Test
	public void viewOnContextThatIsNoActivitySendsFailed() {
		// An application context is not an Activity, so the view reports Failed to its own object
		// name.
		new UnityMovieView(_activity.getApplicationContext());
		assertEquals(List.of("UnityMovieView.onResult(Failed)"), messages());
	}

	@Test
	public void manifestDeclaresC2dMessagePermission() throws Exception {
		assertEquals("com.lorralor.QueenChamber",
				_activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}
}
