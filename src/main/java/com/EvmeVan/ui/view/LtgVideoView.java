/*
 * Shows web video content in a WebView that stays transparent over a black background until ready,
 * and starts playback by dispatching a synthetic tap at its centre. YouTube watch-style links are
 * rewritten to the embed form before loading. The first onPageFinished marks the view ready and
 * either runs a play() request that came earlier or makes the WebView visible. A headless fragment
 * added to the hosting Activity forwards resume, pause and destroy to the WebView, and a
 * wrap_content height is replaced by a 16:9 height taken from the width.
 */
package com.EvmeVan.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LtgVideoView extends FrameLayout {

    private WebView videoWebView;

    private boolean videoReady = false;
    private boolean needToPlay = false;

    public LtgVideoView(Context context) {
        super(context);
        initView(context);
    }

    public LtgVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LtgVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        setBackgroundColor(Color.BLACK);

        videoWebView = new WebView(context);
        videoWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Transparent background and alpha 0 let the black container show until the page has
        // loaded.
        videoWebView.setBackgroundColor(0);
        videoWebView.setAlpha(0);

        addView(videoWebView);
        videoWebView.getSettings().setJavaScriptEnabled(true);

        videoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                videoReady = true;
                if (needToPlay) {
                    needToPlay = false;
                    play();
                } else {
                    videoWebView.setAlpha(1f);
                }
                // The client is removed after the first finished page, so later loads neither
                // reset the ready state nor trigger play() again.
                videoWebView.setWebViewClient(null);
            }
        });

        // The context must be an Activity; otherwise the cast fails, the error is logged and the
        // WebView gets no lifecycle calls. Each view adds another fragment tagged video.
        try {
            VideoFragment fragment = new VideoFragment(videoWebView);
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(fragment, "video");
            transaction.commit();
        } catch (ClassCastException e) {
            Log.e("LTG", "Context must be an activity");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: width 1280 gives height 720. Once a numeric height is set the layout is no
        // longer WRAP_CONTENT, so this happens only on the first size change.
        if (w != oldw || h != oldh) {
            ViewGroup.LayoutParams layout = getLayoutParams();
            if (layout.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                layout.height = w * 9 / 16;
                setLayoutParams(layout);
            }
        }
    }

    public void setUrl(String url) {
        if (url.contains("www.youtube.com")) {
            String videoId = getYoutubeVideoId(url);
            if (videoId != null) {
                url = "https://www.youtube.com/embed/" + videoId;
            }
        }
        videoWebView.loadUrl(url);
    }

    public void play() {
        // Before the page has finished, the request is only recorded and replayed from
        // onPageFinished.
        if (videoReady) {
            long delta = 100;

            long downTime = SystemClock.uptimeMillis();
            // The WebView fills this view, so its left and top are 0 and these are its centre in
            // its own coordinates.
            final float x = videoWebView.getLeft() + videoWebView.getWidth() / 2;
            final float y = videoWebView.getTop() + videoWebView.getHeight() / 2;

            final MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime + delta, MotionEvent.ACTION_DOWN, x, y, 0);
            // The up event is timed 100 ms after the down event and dispatched 100 ms later,
            // forming a short tap; the WebView becomes visible 2 s after the up event.
            final MotionEvent motionEvent2 = MotionEvent.obtain(downTime + delta + 1, downTime + delta * 2, MotionEvent.ACTION_UP, x, y, 0);

            videoWebView.post(new Runnable() {
                public void run() {
                    videoWebView.dispatchTouchEvent(motionEvent);
                }
            });

            videoWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoWebView.dispatchTouchEvent(motionEvent2);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoWebView.setAlpha(1f);
                        }
                    }, 2000);
                }
            }, delta);
        } else {
            needToPlay = true;
        }
    }

    private String getYoutubeVideoId(String ytUrl) {
        String vId = null;
        // Captures the text after youtu.be/, v/, u/ plus one word character and a slash, embed/ or
        // watch?v=, up to the next #, & or ?; for example .../watch?v=abc123&t=10 gives abc123.
        // Returns null when nothing matches.
        Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()){
            vId = matcher.group(1);
        }
        return vId;
    }

    public static class VideoFragment extends Fragment {

        private WebView videoWebView;

        /**
         * The no-argument constructor is used when the framework recreates the fragment; the
         * WebView is then null, which the null checks below allow for.
         */
        public VideoFragment() {}

        public VideoFragment(WebView webView) {
            videoWebView = webView;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (videoWebView != null) {
                videoWebView.onResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            if (videoWebView != null) {
                videoWebView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (videoWebView != null) {
                // The blank page replaces the video page and loading is stopped before the WebView
                // is released.
                videoWebView.loadUrl("about:blank");
                videoWebView.stopLoading();
                videoWebView.destroy();
            }
        }
    }
}
