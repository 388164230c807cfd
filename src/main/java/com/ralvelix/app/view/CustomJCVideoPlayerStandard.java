/*
 * Video player view that keeps the standard player's controls in one fixed layout: no fullscreen
 * button, the back button and bottom controls shown, and the top bar and thin bottom progress bar
 * hidden.
 */
package com.ralvelix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import fm.jiecao.jcvideoplayer_lib.JCUtils;

public class CustomJCVideoPlayerStandard extends JCVideoPlayerStandard {

    public CustomJCVideoPlayerStandard(Context context) {
        super(context);
    }

    public CustomJCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        fullscreenButton.setVisibility(GONE);
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        // These calls come after super.setUp so that they override the visibility the base class
        // sets.
        backButton.setVisibility(VISIBLE);
        bottomProgressBar.setVisibility(GONE);
        bottomContainer.setVisibility(VISIBLE);
        topContainer.setVisibility(GONE);
    }

    /**
     * Replaces the base completion handling and saves a position of 0 for the url, so the next
     * playback of the same video starts from the beginning.
     */
    @Override
    public void onAutoCompletion() {
        Runtime.getRuntime().gc();
        Log.i("JieCaoVideoPlayer", "onAutoCompletion  [" + this.hashCode() + "] ");
        onEvent(6);
        dismissVolumeDialog();
        dismissProgressDialog();
        dismissBrightnessDialog();
        cancelProgressTimer();
        setUiWitStateAndScreen(5);
        JCUtils.saveProgress(getContext(), url, 0);
    }

    @Override
    public void setAllControlsVisible(int topCon, int bottomCon, int startBtn, int loadingPro,
                                      int thumbImg, int coverImg, int bottomProg) {
        // Visibility is set again after each base call so that every state change keeps the same
        // layout.
        super.setAllControlsVisible(topCon, bottomCon, startBtn, loadingPro, thumbImg, coverImg, bottomProg);
        bottomContainer.setVisibility(View.VISIBLE);
        bottomProgressBar.setVisibility(View.GONE);
        topContainer.setVisibility(GONE);
    }
}
