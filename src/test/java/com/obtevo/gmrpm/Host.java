package com.obtevo.gmrpm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part for tests: starts MainActivity under Robolectric, opens the bridge the way
 * cordova.js does (gap_init through the WebChromeClient's prompt), sends cordova.exec calls through
 * the _cordovaNative interface and reads back the bridge messages.
 */
public final class Host {
    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final List<String> pending = new ArrayList<>();

    public Host() {
        // as on a phone with Bluetooth on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    public PluginManager pluginManager() throws ReflectiveOperationException {
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((org.apache.cordova.CordovaWebView) appView.get(activity)).getPluginManager();
    }

    /** What cordova.exec does: hands the call to the PluginManager through the bridge. */
    public void exec(String service, String action, String callbackId, String argsJson) throws Exception {
        unpack(bridge.exec(secret, service, action, callbackId, argsJson), pending);
    }

    /** Runs the main looper, then takes every queued message: "S|F keep status callbackId payload". */
    public List<String> messages() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(pending);
        pending.clear();
        String packed;
        while ((packed = bridge.retrieveJsMessages(secret, false)) != null && !packed.isEmpty()) {
            unpack(packed, out);
        }
        return out;
    }

    /** Splits the bridge's "<length> <message>" sequence. */
    private static void unpack(String packed, List<String> out) {
        int i = 0;
        while (packed != null && i < packed.length()) {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            out.add(packed.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
    }

    /** Collects messages for up to waitMs, while background threads finish their work. */
    public List<String> messagesWithin(long waitMs) throws Exception {
        List<String> out = new ArrayList<>();
        long end = System.currentTimeMillis() + waitMs;
        do {
            out.addAll(messages());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        out.addAll(messages());
        return out;
    }
}
