/*
 * Drives the BackgroundVideo plug-in through a CordovaHost the way JavaScript calls would, then
 * checks the view tree, MediaPlayer states, stored preferences and frames posted to the blur
 * surface. setUp fixes every player's media info and video size before the host is built, and
 * records each MediaPlayer created so that player() sees the newest one. Blur fades run on the
 * plug-in's own threads, so tests that pause, play or toggle the blur call settle() to join them
 * before counting frames. The main looper is idled after calls and window changes, because surface
 * creation and player preparation arrive as posted messages.
 */
package com.dravetra.pacifica.backgroundvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravetra.pacifica.backgroundvideo.stubs.SurfaceViewStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CDVBackgroundVideoTest {
    /**
     * Compared as an exact URI string against the source the plug-in falls back to.
     */
    private static final String DEFAULT_VIDEO = "android.resource://com.dravetra.pacifica/2131755012";
    private static final String VIDEO = "https://videos.example/sea.mp4";
    /**
     * setUp gives this source a 1000 ms preparation delay, so its player stays PREPARING until the
     * looper advances that far.
     */
    private static final String SLOW_VIDEO = "https://videos.example/slow.mp4";

    /**
     * Filled by the create listener in creation order; the last entry is taken as the player the
     * plug-in is using now.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;
    private SharedPreferences preferences;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The plug-in reads the same preferences on start, so writes made here before a new
        // CordovaHost decide what that host restores.
        preferences = context.getSharedPreferences("pacificaBGVideoPreferences", Context.MODE_PRIVATE);
        // Built from the Uri so the provider below can match it by equals against the source each
        // player is given.
        DataSource slow = DataSource.toDataSource(context, Uri.parse(SLOW_VIDEO));
        // Every source lasts 90999 ms; only SLOW_VIDEO waits 1000 ms to prepare, and the others
        // have no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90999, source.equals(slow) ? 1000 : 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Each player reports 1920x1080, the size that the 835-wide video view in the layout
            // test is derived from.
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
            players.add(player);
        });
        // Built last, because building the host starts the plug-in, whose first player must pass
        // through the listener above.
        host = new CordovaHost();
    }

    // Job 1
    @Test
    public void startPutsThePlayingVideoBehindTheWebView() {
        View webView = host.webView.getView();
        // The web view stays on top at index 1, and the plug-in's container sits beneath it at
        // index 0.
        assertTrue(host.frame.getChildAt(1) instanceof SystemWebView);
        FrameLayout container = container();
        assertSame(container, host.frame.getChildAt(0));
        // The container holds the video view at index 0 and the blur surface at index 1, the
        // indices videoView() and frames() read.
        assertEquals(2, container.getChildCount());
        // Both the frame and the web view must be transparent for the video beneath to show.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) host.frame.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, shadowOf((WebView) webView).getBackgroundColor());
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertTrue(player().isLooping());
        assertEquals(DEFAULT_VIDEO, shadowOf(player()).getSourceUri().toString());
        // 1920x1080 in a web view 470 high: 470 * 1920 / 1080 = 835.
        assertEquals(470, webView.getHeight());
        assertEquals(835, videoView().getWidth());
        assertEquals(470, videoView().getHeight());
        // The single frame is the clear drawn when the blur surface is created; playing draws no
        // blur.
        assertEquals(1, frames());
    }

    // Job 2
    @Test
    public void playResumesAndFadesTheBlurOut() throws Exception {
        pauseAt(12345);
        assertOk(host.exec("play", "[]"));
        settle();
        assertEquals(State.STARTED, shadowOf(player()).getState());
        // 1 clear at start, 30 frames fading the blur in on pause, then 30 fading it out on play.
        assertEquals(1 + 30 + 30, frames());
        // A play before the blur has faded in stops it and fades it out, so no blur stays.
        host.exec("pause", "[]");
        host.exec("play", "[]");
        settle();
        // A null croppedBlurImage after settling means the blurred frame was dropped.
        assertNull(ReflectionHelpers.getField(host.plugin(), "croppedBlurImage"));
    }

    // Job 3
    @Test
    public void pauseFadesInTheBlurredFrame() throws Exception {
        pauseAt(12345);
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        // 1 clear at start plus 30 frames of the fade-in.
        assertEquals(1 + 30, frames());
    }

    // Job 4
    @Test
    public void setVideoSwitchesStoresAndRebuilds() {
        FrameLayout oldContainer = container();
        MediaPlayer oldPlayer = player();
        // The blur name is given in mixed case and is stored upper-cased.
        assertOk(host.exec("setVideo", "[\"" + VIDEO + "\",\"Dark\"]"));
        // The old player is released (END) when the view is rebuilt.
        assertEquals(State.END, shadowOf(oldPlayer).getState());
        assertNotSame(oldContainer, container());
        // The frame still holds exactly two children: the new container and the web view.
        assertEquals(2, host.frame.getChildCount());
        assertEquals(VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertEquals(VIDEO, preferences.getString("lastDisplayedBGVideo", null));
        assertEquals("DARK", preferences.getString("blurTypeBGVideo", null));

        // No arguments plays the default video and removes both keys instead of storing the
        // default.
        assertOk(host.exec("setVideo", "[]"));
        assertEquals(DEFAULT_VIDEO, shadowOf(player()).getSourceUri().toString());
        assertFalse(preferences.contains("lastDisplayedBGVideo"));
        assertFalse(preferences.contains("blurTypeBGVideo"));
    }

    // Job 5
    @Test
    public void getVideoDurationAnswersWholeSeconds() {
        // 90999 ms is truncated to 90 whole seconds, not rounded to 91.
        assertEquals("90", host.exec("getVideoDuration", "[]").getMessage());
    }

    // Job 6
    @Test
    public void getVideoPositionAnswersWholeSeconds() {
        // Advancing the looper by 12999 ms advances the playing position; 12999 ms truncates to
        // "12".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12999));
        assertEquals("12", host.exec("getVideoPosition", "[]").getMessage());
    }

    // Job 7
    @Test
    public void setBlurEnabledClearsStopsAndRedrawsTheBlur() throws Exception {
        pauseAt(12345);
        assertOk(host.exec("setBlurEnabled", "[false]"));
        settle();
        // Disabling the blur while it is shown fades it out: 1 + 30 + 30.
        assertEquals(1 + 30 + 30, frames());
        host.exec("play", "[]");
        host.exec("pause", "[]");
        settle();
        // While the blur is disabled, a further pause posts no frames.
        assertEquals(1 + 30 + 30, frames());
        assertOk(host.exec("setBlurEnabled", "[true]"));
        settle();
        // Re-enabling the blur while paused fades it in again, adding 30 frames.
        assertEquals(1 + 30 + 30 + 30, frames());
    }

    // Job 8
    @Test
    public void isBlurAvailableAnswersTrue() {
        PluginResult answer = host.exec("isBlurAvailable", "[]");
        assertOk(answer);
        assertEquals("true", answer.getStrMessage());
    }

    // Job 9
    @Test
    public void anyOtherActionAnswersSuccess() {
        assertOk(host.exec("rewind", "[]"));
        assertEquals(State.STARTED, shadowOf(player()).getState());
    }

    // Job 10
    @Test
    public void nextStartPlaysTheStoredVideoWithItsBlur() throws Exception {
        host.exec("setVideo", "[\"" + VIDEO + "\",\"dark\"]");
        // A new host re-reads the stored preferences, as on a fresh start.
        host = new CordovaHost();
        assertEquals(VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals("DARK", blurMethod());
        MediaPlayer restored = player();
        host.exec("setVideo", "[\"" + VIDEO + "\",\"dark\"]");
        // Asking again for the restored video and blur keeps the same player.
        assertSame(restored, player());

        // Although "DARK" is still stored, start ignores a stored resource source other than the
        // default and uses the default video with LIGHT.
        preferences.edit().putString("lastDisplayedBGVideo", "android.resource://com.dravetra.pacifica/42").commit();
        host = new CordovaHost();
        assertEquals(DEFAULT_VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals("LIGHT", blurMethod());

        // An unknown stored blur name still restores the video, but the blur falls back to LIGHT.
        preferences.edit().putString("lastDisplayedBGVideo", VIDEO).putString("blurTypeBGVideo", "PURPLE").commit();
        host = new CordovaHost();
        assertEquals(VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals("LIGHT", blurMethod());
    }

    // Job 11
    @Test
    public void lostSurfaceReleasesThePlayerAndANewOneResumesThePause() throws Exception {
        pauseAt(12345);
        MediaPlayer oldPlayer = player();
        // Removing the frame detaches the surface views, whose shadow reports surfaceDestroyed;
        // idling lets the plug-in finish releasing the player.
        host.activity.getWindowManager().removeView(host.frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, shadowOf(oldPlayer).getState());
        // The new player is at position 0, so its blurred frame comes from the frame registered at
        // time 0.
        ShadowMediaMetadataRetriever.addFrame(context, Uri.parse(DEFAULT_VIDEO), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565));
        // Re-attaching posts surface creation again; the idle below runs it.
        host.activity.getWindowManager().addView(host.frame, new WindowManager.LayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldPlayer, player());
        // The paused state carries over to the new player.
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        settle();
        // The blur surface is cleared again when it comes back, then the new player's frame fades in.
        assertEquals(1 + 30 + 1 + 30, frames());
    }

    // Job 12
    @Test
    public void hostDestroyReleasesAndResetRecreatesThePlayer() {
        MediaPlayer first = player();
        // A reset while the host is alive keeps the existing player.
        host.webView.getPluginManager().onReset();
        assertSame(first, player());
        host.webView.handleDestroy();
        assertEquals(State.END, shadowOf(first).getState());
        // The state is read without idling the looper: the new player has its source but has not
        // yet been prepared.
        host.webView.getPluginManager().onReset();
        assertNotSame(first, player());
        assertEquals(State.INITIALIZED, shadowOf(player()).getState());
    }

    // Job 13
    @Test
    public void unreadableSourceFallsBackToTheDefaultVideo() {
        // Makes setDataSource throw for VIDEO, so the plug-in falls back to the default.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(VIDEO)), new IOException("unreadable"));
        host.exec("setVideo", "[\"" + VIDEO + "\"]");
        assertEquals(DEFAULT_VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals(State.STARTED, shadowOf(player()).getState());
        // The failed source is not stored.
        assertFalse(preferences.contains("lastDisplayedBGVideo"));
    }

    @Test
    public void callsBeforePreparationDoNothing() {
        host.exec("setVideo", "[\"" + SLOW_VIDEO + "\"]");
        assertEquals(State.PREPARING, shadowOf(player()).getState());
        // While the player is PREPARING, duration and position both answer 0.
        assertEquals("0", host.exec("getVideoDuration", "[]").getMessage());
        assertEquals("0", host.exec("getVideoPosition", "[]").getMessage());
        // The pause is answered OK but ignored: once the 1000 ms delay passes, the player starts
        // anyway.
        assertOk(host.exec("pause", "[]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void setVideoRules() {
        // A resource source plays but is not stored.
        host.exec("setVideo", "[\"android.resource://com.dravetra.pacifica/42\",\"dark\"]");
        assertEquals("android.resource://com.dravetra.pacifica/42", shadowOf(player()).getSourceUri().toString());
        assertFalse(preferences.contains("lastDisplayedBGVideo"));
        // The same video and blur again: nothing is rebuilt.
        host.exec("setVideo", "[\"" + VIDEO + "\",\"light\"]");
        MediaPlayer shown = player();
        // "LIGHT" matches the earlier "light", so blur names compare without regard to case.
        assertOk(host.exec("setVideo", "[\"" + VIDEO + "\",\"LIGHT\"]"));
        assertSame(shown, player());
        // Another blur for the same video is shown and stored.
        host.exec("setVideo", "[\"" + VIDEO + "\",\"dark\"]");
        assertEquals("DARK", preferences.getString("blurTypeBGVideo", null));
        shown = player();
        host.exec("setVideo", "[\"" + VIDEO + "\",\"dark\"]");
        assertSame(shown, player());
        // An unknown blur name switches the video and keeps the blur.
        host.exec("setVideo", "[\"" + SLOW_VIDEO + "\",\"purple\"]");
        assertEquals(SLOW_VIDEO, shadowOf(player()).getSourceUri().toString());
        assertEquals("DARK", preferences.getString("blurTypeBGVideo", null));
    }

    @Test
    public void setBlurEnabledWithoutItsArgumentAnswersAnError() {
        PluginResult answer = host.exec("setBlurEnabled", "[]");
        // getStatus returns an int, so the expected status is compared by ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("Error setting blur enabled.", answer.getStrMessage());
    }

    /**
     * Plays for the given time, registers the frame at that position, pauses, and waits for the
     * fade-in to finish.
     */
    private void pauseAt(int milliseconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        // Frame times are in microseconds: 12345 ms becomes 12345000.
        ShadowMediaMetadataRetriever.addFrame(context, Uri.parse(DEFAULT_VIDEO), milliseconds * 1000L, Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565));
        assertOk(host.exec("pause", "[]"));
        settle();
    }

    /** Waits, with a bound, for the plug-in's blur and clear threads to end. */
    private void settle() throws InterruptedException {
        for (String name : new String[] {"blurThread", "clearThread"}) {
            // Read by reflection; null means the thread was never started.
            Thread thread = ReflectionHelpers.getField(host.plugin(), name);
            if (thread != null) {
                // The join is bounded at 5000 ms, so a thread that never ends fails the test
                // instead of hanging it.
                thread.join(5000);
                assertFalse(name + " still running", thread.isAlive());
            }
        }
    }

    private static void assertOk(PluginResult answer) {
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
    }

    private String blurMethod() {
        // toString gives the blur's name, such as "DARK".
        return ReflectionHelpers.getField(host.plugin(), "blurMethod").toString();
    }

    private MediaPlayer player() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private FrameLayout container() {
        return (FrameLayout) host.frame.getChildAt(0);
    }

    private SurfaceView videoView() {
        return (SurfaceView) container().getChildAt(0);
    }

    private int frames() {
        // Shadow.extract returns the blur view's shadow, which counts each unlockCanvasAndPost
        // call.
        SurfaceViewStandIn blurSurface = Shadow.extract(container().getChildAt(1));
        return blurSurface.getPostedFrames();
    }
}
