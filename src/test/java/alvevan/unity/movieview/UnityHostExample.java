package alvevan.unity.movieview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Plays Unity's part, and the device's, for the plug-in; surefire runs it only when asked:
 * mvn -q test -Dtest=UnityHostExample -DgameObject=Quiz -Durl=https://media.example/clip.mp4 -Dseconds=5 -Dduration=3000
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityMoviePlugin plugin = new UnityMoviePlugin();
		plugin.Start(System.getProperty("gameObject", "Quiz"));
		plugin.loadUrl(System.getProperty("url", "https://media.example/clip.mp4"), Integer.getInteger("seconds", 5));

		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup overlay = (ViewGroup) content.getChildAt(0);
		TextView label = (TextView) overlay.getChildAt(2);
		ShadowVideoView video = shadowOf((VideoView) overlay.getChildAt(0));
		video.setDuration(Integer.getInteger("duration", 3000));
		video.getOnPreparedListener().onPrepared(null);
		// Half a second off the timer's ticks, so that each run of the looper finds one.
		for (Thread.sleep(500); content.getChildCount() > 0; Thread.sleep(1000)) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(label.getText());
		}
	}
}
