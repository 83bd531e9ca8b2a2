/*
 * Robolectric tests run the launcher's activity through its lifecycle and check what it does to
 * its WebView: the page it loads, the scripts it evaluates and the colours set through the
 * "android" JavaScript bridge. A recording shadow keeps each evaluated script in a static list,
 * which is cleared before every test. Setup resolves the launch intent, start builds the activity,
 * and progress feeds load progress to the client the activity installed.
 */
package com.pelravio.tinyreligion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.RecordingWebView.class)
public class GameTest {

    // Keeps every evaluated script, where ShadowWebView keeps only the last.
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so tests can read it without a handle to the shadow instance; fromLauncher clears
         * it, since it outlives each test.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is never invoked, so the activity never receives a script result here.
            scripts.add(script);
        }
    }

    List<String> scripts = RecordingWebView.scripts;
    ActivityController<? extends Activity> controller;
    Activity game;
    WebView webView;

    @Before
    public void fromLauncher() throws Exception {
        scripts.clear();
        // The activity class comes from the manifest's launcher entry, so the tests follow
        // whatever activity launches; the first test then checks that it is Game.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelravio.tinyreligion");
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    void start(Bundle savedState) {
        // A non-null Bundle makes setup a restored start, which restoreRunsBeforeResume relies on.
        game = (savedState == null ? controller.setup() : controller.setup(savedState)).get();
        webView = game.findViewById(R.id.webView);
    }

    void progress(int percent) {
        // Stands in for the page reporting load progress, which is what releases the activity's
        // queued scripts.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, percent);
    }

    @Test
    public void launcherStartsGameWithThePageLoaded() throws Exception {
        start(null);
        assertTrue(game instanceof Game);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/game/", load.baseUrl);
        String page = Files.readString(Paths.get("src/main/assets/game/index.html"));
        assertTrue(page.contains("<div class=\"splash\"></div>"));
        // The loaded HTML must equal the asset file with only the splash div removed.
        assertEquals(page.replace("<div class=\"splash\"></div>", ""), load.data);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void pageReadyRunsTheQueueOnceAt100() {
        start(null);
        View parent = (View) webView.getParent();
        // At 99 nothing is released; at 100 the background is cleared and the queued resume runs;
        // a second 100 after re-setting the background leaves it and the script list unchanged, so
        // the ready step runs once.
        progress(99);
        assertNotNull(parent.getBackground());
        assertTrue(scripts.isEmpty());
        progress(100);
        assertNull(parent.getBackground());
        assertEquals(Arrays.asList("resume()"), scripts);
        parent.setBackgroundColor(0xFF000000);
        progress(100);
        assertNotNull(parent.getBackground());
        assertEquals(Arrays.asList("resume()"), scripts);
    }

    @Test
    public void pauseAndSaveAreDroppedBeforeLoadAndRelayedAfter() {
        start(null);
        // Before load completes, pause and save add no scripts, and they are not replayed later:
        // only the queued resume appears after progress 100.
        controller.pause().saveInstanceState(new Bundle());
        assertTrue(scripts.isEmpty());
        progress(100);
        controller.pause().saveInstanceState(new Bundle()).resume();
        assertEquals(Arrays.asList("resume()", "pause()", "saveTemp()", "resume()"), scripts);
    }

    @Test
    public void restoreRunsBeforeResume() {
        start(new Bundle());
        progress(100);
        assertEquals(Arrays.asList("restoreTemp()", "resume()"), scripts);
    }

    @Test
    public void statusTintColoursTheBarsAndTheTask() throws Exception {
        start(null);
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        Method updateStatusTint = bridge.getClass().getMethod("updateStatusTint", int.class);
        // The argument has no alpha byte, yet the assertions expect 0xFF336699, so the colour must
        // come out opaque.
        updateStatusTint.invoke(bridge, 0x336699);
        assertEquals(0xFF336699, game.getWindow().getStatusBarColor());
        assertEquals(0xFF336699, game.getWindow().getNavigationBarColor());
        // The activity keeps the task description only in this private field, so it is read by
        // reflection.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(game, "mTaskDescription");
        assertEquals(game.getString(R.string.app_name), task.getLabel());
        assertEquals(0xFF336699, task.getPrimaryColor());
        assertTrue(task.getIcon().sameAs(BitmapFactory.decodeResource(game.getResources(), R.mipmap.ic_launcher)));
    }
}
