/*
 * Stand-in for the ViewBadger library's BadgeView, which no registry serves: a TextView badge
 * shown over a target view. Only the members the app calls.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	private static final int[] POSITION_GRAVITY = { Gravity.TOP | Gravity.LEFT,
			Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	/**
	 * Puts the target and the hidden badge together in a frame, in the target's place.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);
		FrameLayout frame = new FrameLayout(context);
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(frame, index, params);
		}
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, POSITION_GRAVITY[1]));
	}

	/**
	 * 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
	 */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = POSITION_GRAVITY[position - 1];
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
