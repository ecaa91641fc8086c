/*
 * A Button whose show and hide scale it to full size or to nothing over Constants.FAB_ANIM_TIME,
 * cancelling any scale already under way first.
 */
package fendania.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import fendania.btcontrollereditor.Constants;

/**
 * Floating action button: a button that scales in on show() and out on hide(), over
 * Constants.FAB_ANIM_TIME.
 */
public class ActionButton extends Button {

	public ActionButton(Context context) {
		super(context);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void show() {
		// Made visible before scaling so the growth can be seen after a finished hide left it
		// invisible.
		setVisibility(View.VISIBLE);
		animate().cancel();
		animate().scaleX(1f).scaleY(1f).setDuration(Constants.FAB_ANIM_TIME).start();
	}

	public void hide() {
		animate().cancel();
		animate().scaleX(0f).scaleY(0f).setDuration(Constants.FAB_ANIM_TIME).withEndAction(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE rather than GONE, so the button keeps its place in the layout.
				setVisibility(View.INVISIBLE);
			}
		}).start();
	}
}
