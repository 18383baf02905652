/*
 * Robolectric tests of the static RCLMainActivity helpers that the native game calls: web and
 * video views, the browser intent, the clipboard, screen metrics, sound, battery, thermal, network
 * and keyboard state. Each test builds a fresh MainActivity. Most calls go through game(), which
 * runs them on a worker thread while the main looper is drained. Android interfaces whose calls
 * must be seen are replaced for one call by a proxy that logs into recorded, then put back.
 */
package com.eldeto.rcl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.obdemex.pristontalem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class RCLMainActivityHelpersTest {

    private MainActivity activity;
    private final List<String> recorded = new ArrayList<>();

    @Before
    public void start() {
        // NativeEngine.calls is static, so entries from an earlier test would otherwise remain.
        NativeEngine.calls.clear();
        // setup() takes the activity through create, start and resume, so its layout exists before
        // each test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task due on the main looper. The test itself runs on the main thread, so
        // posted work waits until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls as the native game does, from a thread of its own, while the UI thread runs what is posted. */
    private static <T> T game(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) idle();
        // One more pass runs anything the call posted without waiting for it, so the asserts below
        // see its effect.
        idle();
        // get rethrows anything the call threw, wrapped in ExecutionException, so the test fails.
        return task.get();
    }

    private static void game(Runnable call) throws Exception {
        // Runs a void call the same way, with null as its result.
        game(Executors.callable(call));
    }

    /** An Android interface that records each call made on it. */
    private Object recorder(Class<?> type) {
        // Each call is logged as its name plus its argument list, such as setInitialScale[150].
        // Every method returns null, so this suits only interfaces whose recorded methods return
        // void or an object; a primitive return would throw.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, args) -> {
                    recorded.add(m.getName() + Arrays.toString(args));
                    return null;
                });
    }

    private static void assertFrame(View view, int x, int y, int width, int height) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The four values are compared as one list, so a failure shows all of them.
        assertEquals(List.of(x, y, width, height), List.of(p.leftMargin, p.topMargin, p.width, p.height));
    }

    @Test
    public void webViewIsPlacedDrivenAndRemoved() throws Exception {
        // x, y, width and height become the leftMargin, topMargin, width and height of the view's
        // layout params.
        WebView view = (WebView) game(() -> RCLMainActivity.create_web_view(10, 20, 300, 400));
        assertSame(activity.findViewById(R.id.main_layout), view.getParent());
        assertFrame(view, 10, 20, 300, 400);

        game(() -> RCLMainActivity.move_web_view(view, 1, 2, 30, 40));
        assertFrame(view, 1, 2, 30, 40);
        game(() -> RCLMainActivity.show_or_hide_web_view(view, false));
        // false hides the view with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The sample holds a non-ASCII letter, '#', '%' and '?', which loadData cannot take as
        // plain text; base64 carries them unchanged.
        game(() -> RCLMainActivity.load_html_string(view, "<p>é #1 100% ?</p>".getBytes(UTF_8)));
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        assertEquals("<p>é #1 100% ?</p>", new String(Base64.getDecoder().decode(data.data), UTF_8));
        assertEquals(List.of("text/html; charset=UTF-8", "base64"), List.of(data.mimeType, data.encoding));
        game(() -> RCLMainActivity.load_url(view, "file:///android_asset/notice.html"));
        assertEquals("file:///android_asset/notice.html", shadowOf(view).getLastLoadedUrl());
        game(() -> RCLMainActivity.set_web_view_scroll_position(view, 55));
        assertEquals(55, view.getScrollY());

        // The provider is swapped for a recorder for this one call and put back before the assert,
        // so destroy_web_view below runs against the real one.
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", recorder(WebViewProvider.class));
        game(() -> RCLMainActivity.set_web_view_initial_scale(view, 150));
        ReflectionHelpers.setField(view, "mProvider", provider);
        assertEquals("[setInitialScale[150]]", recorded.toString());

        game(() -> RCLMainActivity.destroy_web_view(view));
        // Destroying the view takes it out of main_layout.
        assertNull(view.getParent());
    }

    @Test
    public void videoViewIsPlacedPlayedHiddenShownAndRemoved() throws Exception {
        // Placed like the web view: the same mapping from x, y, width and height to the layout
        // params.
        VideoView view = (VideoView) game(() -> RCLMainActivity.create_video_view(5, 6, 70, 80));
        assertSame(activity.findViewById(R.id.main_layout), view.getParent());
        assertFrame(view, 5, 6, 70, 80);
        game(() -> RCLMainActivity.move_video_view(view, 7, 8, 90, 100));
        assertFrame(view, 7, 8, 90, 100);

        // Playing sets the path and starts the video.
        game(() -> RCLMainActivity.play_video(view, "/sdcard/intro.mp4"));
        ShadowVideoView video = shadowOf(view);
        assertEquals("/sdcard/intro.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Hiding also suspends playback, and showing again restarts it: first INVISIBLE with
        // SUSPEND, then VISIBLE with START.
        game(() -> RCLMainActivity.show_or_hide_video_view(view, false));
        assertEquals(List.of(View.INVISIBLE, ShadowVideoView.SUSPEND), List.of(view.getVisibility(), video.getCurrentVideoState()));
        game(() -> RCLMainActivity.show_or_hide_video_view(view, true));
        assertEquals(List.of(View.VISIBLE, ShadowVideoView.START), List.of(view.getVisibility(), video.getCurrentVideoState()));

        game(() -> RCLMainActivity.destroy_video_view(view));
        assertNull(view.getParent());
    }

    @Test
    public void openFullWebviewStartsAViewIntentAndSurvivesWhenNoAppTakesIt() throws Exception {
        // With Robolectric's default setting the started intent is only recorded, not resolved.
        game(() -> RCLMainActivity.open_full_webview("http://127.0.0.1/notice"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "http://127.0.0.1/notice"), List.of(intent.getAction(), intent.getDataString()));

        // No app takes it: startActivity throws ActivityNotFoundException on the UI thread, which is caught.
        shadowOf(activity.getApplication()).checkActivities(true);
        game(() -> RCLMainActivity.open_full_webview("http://127.0.0.1/notice"));
    }

    @Test
    public void clipboardGivesBackWhatWasSetAndBlankWhenEmpty() throws Exception {
        // An empty clipboard gives "" rather than null.
        assertEquals("", game(RCLMainActivity::get_utf8string_from_clipboard));
        // The sample mixes ASCII, a Latin-1 letter and a symbol outside Latin-1 to check UTF-8 in
        // both directions.
        game(() -> RCLMainActivity.set_utf8string_to_clipboard("héllo ☃ 123"));
        assertEquals("héllo ☃ 123", game(RCLMainActivity::get_utf8string_from_clipboard));
    }

    @Test
    @Config(qualifiers = "ko-rKR-w400dp-h600dp-xhdpi")
    public void screenFollowsDisplayMetricsAndLanguageIsLanguageDashCountry() {
        // xhdpi is 320 dpi, a density of 2, so 400 by 600 dp gives 800 by 1200 pixels. These
        // getters are called directly, without game().
        assertEquals(320.0, RCLMainActivity.get_screen_ppi(), 0);
        assertEquals(800, RCLMainActivity.get_screen_width());
        assertEquals(1200, RCLMainActivity.get_screen_height());
        // The ko-rKR qualifier gives the language "ko" and the country "KR", joined with a dash.
        assertEquals("ko-KR", RCLMainActivity.get_user_language());
    }

    @Test
    public void playSoundPlaysAFileCatchesAMissingOneAndTheKeyClickPlays() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The shadow of each MediaPlayer is collected in creation order, so players.get(0) belongs
        // to the first sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 500 ms duration, so the sound ends once the looper clock moves
        // 500 ms below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        File sound = new File(activity.getFilesDir(), "click.ogg");
        // 64 zero bytes are enough, because the shadow player takes its media info from the
        // provider above.
        Files.write(sound.toPath(), new byte[64]);

        game(() -> RCLMainActivity.play_sound(sound.getPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The file is closed once handed over, and the player is released when the sound ends.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(sound.getCanonicalPath(), fd.getCanonicalPath());
        }
        // Moves the clock on by the 500 ms duration, so completion fires and the player ends up in
        // END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        game(() -> RCLMainActivity.play_sound(sound.getPath() + ".missing"));
        // Still one player: no second player was created for the missing file, and game() returned
        // without an exception.
        assertEquals(1, players.size());

        // The recorder is placed in AudioManager's static sService field for the click call.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", recorder(IAudioService.class));
        game(RCLMainActivity::play_input_click_sound);
        // Cleared right after, so the recorder does not stay in the static field.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
        // The expected click is FX_KEYPRESS_STANDARD at volume 1.0.
        assertEquals("[playSoundEffectVolume[" + AudioManager.FX_KEYPRESS_STANDARD + ", 1.0]]", recorded.toString());
    }

    @Test
    public void deviceStateFollowsBatteryThermalNetworksAndKeyboard() throws Exception {
        // Before any broadcast Robolectric reports the battery as full. This read is made
        // directly.
        assertEquals(1.0f, RCLMainActivity.get_battery_charge_level(), 0);
        // Level 45 on a scale of 100 gives 45 / 100 = 0.45, checked to within 1e-6.
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the broadcast to the registered battery receiver before the read.
        idle();
        assertEquals(0.45f, game(RCLMainActivity::get_battery_charge_level), 1e-6f);

        // The game thread waits for the UI thread's read of the headroom.
        float headroom = activity.getSystemService(PowerManager.class).getThermalHeadroom(20);
        // The helper's result must equal exactly the value read straight from PowerManager with
        // 20.
        assertEquals(headroom, game(RCLMainActivity::get_thermal_headroom), 0);

        // Robolectric's mobile network is connected and its Wi-Fi level is the top one.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build())).build());
        idle();
        // With the connected mobile network and that signal, the expected answer is 2.
        assertEquals(2, (int) game(() -> RCLMainActivity.get_wireless_connection_info(4)));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Once a connected Wi-Fi network is registered, the expected answer becomes -3.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(-3, (int) game(() -> RCLMainActivity.get_wireless_connection_info(4)));
        // With both infos removed, the answer expected is 4, the same number that was passed in.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(4, (int) game(() -> RCLMainActivity.get_wireless_connection_info(4)));

        // The default Robolectric configuration is expected to report no hardware keyboard.
        assertFalse(game(RCLMainActivity::has_hardware_keyboard));
    }
}
