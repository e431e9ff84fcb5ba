package com.cyredor.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the WebView for AppHost: keeps every script that the app evaluates on it. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static void clear() {
        SCRIPTS.clear();
    }
}
