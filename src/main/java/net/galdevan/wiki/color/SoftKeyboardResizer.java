package net.galdevan.wiki.color;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * shrinks the content frame's first child to the visible area while the soft keyboard is up; the
 * layout listener keeps the instance alive, so install needs no reference.
 */
public class SoftKeyboardResizer {
	private View contentChild;
	private int lastVisibleHeight;
	private FrameLayout.LayoutParams contentParams;

	private SoftKeyboardResizer(Activity activity) {
		contentChild = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() { public void onGlobalLayout() { resizeContent(); } } );
		contentParams = (FrameLayout.LayoutParams)contentChild.getLayoutParams();
	}

	private void resizeContent() {
		int newVisibleHeight = getVisibleBottom();
		// reduce view height for keyboard display only
		if (newVisibleHeight != lastVisibleHeight) {
			int displayHeight = contentChild.getRootView().getHeight();
			int keyboardHeight = displayHeight - newVisibleHeight;
			// treat it as a keyboard if more than a quarter of the screen is hidden
			if (keyboardHeight > displayHeight/4)
				contentParams.height = displayHeight - keyboardHeight;
			else
				contentParams.height = displayHeight;
			contentChild.requestLayout();
			lastVisibleHeight = newVisibleHeight;
		}
	}

	/**
	 * Attaches a ViewTreeObserver to the activity's content view to automatically shrink the main content
	 * whenever the soft keyboard is shown.  
	 */
	public static void install(Activity activity) {
		new SoftKeyboardResizer(activity);
	}

	private int getVisibleBottom() {
		// gets height between top of screen and bottom visible on screen - accounts for status bar & keyboard if visible
		Rect r = new Rect();
		contentChild.getWindowVisibleDisplayFrame(r);
		return r.bottom;
	}
}
