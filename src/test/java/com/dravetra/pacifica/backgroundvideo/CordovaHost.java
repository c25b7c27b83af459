/*
 * Builds what a Cordova activity would: a CordovaWebViewImpl inside a FrameLayout in the
 * activity's window, with plug-ins registered from plugin.xml. Results the plug-ins send are kept
 * in answers by callback id instead of reaching JavaScript. exec gives each call a fresh id, runs
 * it through the plugin manager, idles the main looper and then looks up the answer.
 */
package com.dravetra.pacifica.backgroundvideo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Does CordovaActivity's part: builds the web view in a window, loads the plug-ins that
 * plugin.xml registers, hands on JavaScript's calls and keeps the answers sent back.
 */
class CordovaHost {
    /**
     * Only constructed, not driven through its lifecycle; its window manager is used directly.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    /**
     * Keyed by callback id; a later result for the same id replaces the earlier one.
     */
    final Map<String, PluginResult> answers = new HashMap<>();
    final CordovaWebViewImpl webView;
    final FrameLayout frame;
    /**
     * Makes each callback id unique within this host.
     */
    private int callbackIds = 0;

    CordovaHost() throws Exception {
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                answers.put(callbackId, result);
            }
        };
        frame = new FrameLayout(activity);
        frame.addView(webView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attaching to a window lets layout size the views and lets surface callbacks fire.
        activity.getWindowManager().addView(frame, new WindowManager.LayoutParams());
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        // The path is relative to the working directory the tests run in.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), preferences);
        // Lets posted start-up work, such as surface creation and preparation, finish before the
        // constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a call as the JavaScript bridge does and returns its answer, or null when none is sent. */
    PluginResult exec(String action, String rawArgs) {
        // Ids run "BackgroundVideo1", "BackgroundVideo2", and so on.
        String callbackId = "BackgroundVideo" + (++callbackIds);
        webView.getPluginManager().exec("BackgroundVideo", action, callbackId, rawArgs);
        // Answers sent from posted work arrive only after this idle, so the lookup must follow it.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(callbackId);
    }

    CDVBackgroundVideo plugin() {
        // The cast fails if "BackgroundVideo" is registered to another class.
        return (CDVBackgroundVideo) webView.getPluginManager().getPlugin("BackgroundVideo");
    }
}
