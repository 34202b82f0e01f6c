/*
 * Builds its WebView in code rather than from a layout and forwards the activity's pause, resume
 * and destroy to it. Playback therefore stops when the screen is hidden, and the WebView is
 * released when the screen closes.
 */
package com.mitevel.intensify.activity.youtube;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitevel.intensify.activity.base.RootActivity;

/**
 * Plays an event's trailer: YouTube's embedded player page for the "videoId" extra that
 * Utility.playYouTubeInApp passes, in a full-screen WebView. Back closes it.
 */
public class YouTubePlayerPreviewActivity extends RootActivity {

    public static final String TAG = "YouTubePlayerPreviewActivity";
    private static final String YOUTUBE_EMBED_URL = "https://www.youtube.com/embed/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        // The embedded player runs on JavaScript; links inside it stay in this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets autoplay=1 start the video without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(YOUTUBE_EMBED_URL + getIntent().getStringExtra("videoId") + "?autoplay=1");
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, while the activity is still alive.
        webView.destroy();
        super.onDestroy();
    }
}
