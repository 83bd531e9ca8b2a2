/*
 * Hosts an HTML game from the app's assets inside a WebView and passes Activity lifecycle events
 * to JavaScript functions on that page. onCreate reads index.html, strips its splash element and
 * loads the markup, then registers a bridge object that the page can call as "android". Any call
 * that needs the page goes through runWhenReady. runWhenReady queues the action in pendingActions
 * until the WebChromeClient reports full progress and sets pageLoaded, and runs it at once after
 * that.
 */
package com.pelravio.tinyreligion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Game extends Activity {

    WebView webView;
    /**
     * Set once when progress reaches 100 and never reset. onPause and onSaveInstanceState read it
     * directly and skip their script calls rather than queue them.
     */
    boolean pageLoaded = false;
    /**
     * Filled only before loading finishes, then drained and cleared in onProgressChanged.
     */
    List<ReadyAction> pendingActions = new ArrayList<>();

    /**
     * Decodes the whole asset as UTF-8 and throws IOException if it can't be opened.
     */
    String readAsset(String path) throws IOException {
        final StringBuilder builder = new StringBuilder();
        final InputStream stream = getAssets().open(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        String line;
        // readLine drops line terminators, so each line gets its newline back.
        while ((line = reader.readLine()) != null)
            builder.append(line).append('\n');

        reader.close();

        return builder.toString();
    }

    interface ReadyAction { void execute(); }

    // Runs the action now if the page has finished loading, otherwise queues it until then.
    void runWhenReady(ReadyAction action) {
        if (pageLoaded) action.execute();
        else pendingActions.add(action);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        webView = findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // On any later report of 100 the list is already empty, so each queued action runs
                // only once.
                if (newProgress >= 100) {
                    pageLoaded = true;
                    for (ReadyAction pendingAction : pendingActions) {
                        pendingAction.execute();
                    }
                    pendingActions.clear();
                }
            }
        });

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMinimumFontSize(1);
        settings.setMinimumLogicalFontSize(1);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void updateStatusTint(final int color) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Forces full alpha on the colour from the page, so 0x336699 becomes
                    // 0xFF336699.
                    final int opaqueColor = 0xFF << 24 | color;
                    // JavaScript interface methods are called on a background thread, so the
                    // window changes are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            getWindow().setStatusBarColor(opaqueColor);
                            getWindow().setNavigationBarColor(opaqueColor);
                            String label = getString(R.string.app_name);
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            // Gives the recents-screen entry the same colour, along with the app
                            // label and launcher icon.
                            setTaskDescription(new ActivityManager.TaskDescription(label, icon, opaqueColor));
                        }
                    });
                }
            }

        }, "android");

        try {
            String index = readAsset("game/index.html")
                            .replace("<div class=\"splash\"></div>", "");

            // With this base URL, relative script, style and media paths load from the game asset
            // folder.
            webView.loadDataWithBaseURL("file:///android_asset/game/", index,
                    "text/html", "utf-8", "");
        } catch (IOException e) {
            // If the read fails, no page is loaded, pageLoaded stays false and queued actions
            // never run.
            e.printStackTrace();
        }

        // The parent's background shows behind the transparent WebView until the page is ready,
        // and is removed once it is.
        runWhenReady(new ReadyAction() {
            @Override
            public void execute() {
                ((View)webView.getParent()).setBackground(null);
            }
        });
    }

    @Override
    protected void onPause() {
        // pause() is not queued, so nothing is paused before the page exists.
        if (pageLoaded)
            webView.evaluateJavascript("pause()", null);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After recreation the page may still be loading when restore happens, so restoreTemp
        // waits for it.
        runWhenReady(new ReadyAction() {
            @Override
            public void execute() {
                webView.evaluateJavascript("restoreTemp()", null);
            }
        });
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, so resume() is queued until the page loads.
        runWhenReady(new ReadyAction() {
            @Override
            public void execute() {
                webView.evaluateJavascript("resume()", null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // outState gets nothing from this method; only the page's saveTemp() runs, and only once
        // the page has loaded.
        if (pageLoaded)
            webView.evaluateJavascript("saveTemp()", null);
        super.onSaveInstanceState(outState);
    }
}
