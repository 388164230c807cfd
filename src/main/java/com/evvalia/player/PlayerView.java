/*
 * Layout container that creates one GLFrameSurface filling and centred in itself, exposes it
 * through getSurface, and forwards screen-size updates to it.
 */
package com.evvalia.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evvalia.player.view.GLFrameSurface;

public class PlayerView extends RelativeLayout {

	private GLFrameSurface mSurface = null;

	public PlayerView(Context context) {
		this(context, null);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}
	private void init(Context context, AttributeSet attrs, int defStyle) {
		mSurface = new GLFrameSurface(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mSurface.setLayoutParams(lp);
		addView(mSurface);
	}

	public GLFrameSurface getSurface() {
		return mSurface;
	}

	/**
	 * Passes the size straight to the surface; all three constructors reach init, so the surface
	 * exists once construction finishes.
	 */
	public void updateScreenSize(int width, int height) {
		if(mSurface != null) {
			mSurface.updateScreenSize(width, height);
		}
	}


}
