/*
 * Positions the action bar and an anchored view from the page's scroll offset, and fades the
 * overlay view and the status bar colour as the bar moves away. Scroll events enter
 * onScrollChanged, which derives a bar offset from a scroll-up anchor, clamps it to a floor and
 * hands it to showBarAt. Pinning, scroll-fraction and find-bar changes go through
 * recomputeTargets, which sets that floor (targetBarPos) or an animation goal (pendingBarPos),
 * starts a stepped animation on the bar view's message queue and then replays the last scroll.
 * setFadeView must be called before the first scroll event, because the window is reached through
 * the fade view's context.
 */
package net.galdevan.wiki.color;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.browser.FindInPage;
import net.galdevan.wiki.widgets.SystemWindowFitter;

/**
 * moves the action bar and the anchored view with page scrolling, and fades the overlays and
 * status bar to match; it listens to the window fitter and the find bar through WeakObserver.
 */
public class ActionBarScrollHider implements Observer {
	View barView = null;
	View fadeView = null;
	View anchoredView = null;
	int anchorOffset = 0;

	int lastScrollY = 0;
	/**
	 * Scroll offset at which the bar sits at 0; -1 means the bar is scrolled fully away and is
	 * re-anchored on the next upward scroll.
	 */
	int scrollUpAnchor = 0;
	int actionBarHeight = 0;
	int statusBarHeight = 0;
	/**
	 * Distance beyond the bar height over which the overlays fade, 60 dp converted to pixels in
	 * the constructor.
	 */
	int extraTopHideDist = -1;
	int lastOrientation = -1;
	/**
	 * Time in ms before which an upward scroll does not re-anchor the bar; -1 lets anchoring start
	 * at once.
	 */
	long anchorTimeout = -1L;

	Activity activity;
	SystemWindowFitter windowFitter = null;

	FindInPage findInPage = null;
	boolean pinned = false;
	boolean keepShown = false;
	float scrollFraction = -1.0f;
	/**
	 * Time in ms until which the bar is held visible after unpinning; -1 when no hold is running.
	 */
	long hideDeadline = -1;
	/**
	 * Integer.MIN_VALUE means no floor; otherwise onScrollChanged never places the bar above this
	 * offset.
	 */
	int targetBarPos = Integer.MIN_VALUE; // bar pos for animation
	int pendingBarPos = Integer.MIN_VALUE; // bar pos the animation moves towards
	boolean animating = false;

	/**
	 * Starting at -100 with needsRedraw set makes the first showBarAt call always apply its
	 * position.
	 */
	int barPos = -100;
	boolean needsRedraw = true;

	public ActionBarScrollHider(Activity activity, View barView) {
		this.activity = activity;
		extraTopHideDist = (int)(AppSettings.density*60.0);
		this.barView = barView;
		windowFitter = (SystemWindowFitter)activity.findViewById(R.id.systemwindowfitter);
		// Metric changes reported by the fitter arrive in update, which recomputes the targets.
		if (windowFitter != null)
			windowFitter.changeObservable.addObserver(new WeakObserver(this));
	}
	
	/**
	 * Passing false sets the window's full-screen flag and passing true clears it.
	 */
	private void setFullscreen(boolean on) {
		if (!on)
			((Activity)fadeView.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			((Activity)fadeView.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void refreshLayoutMetrics() {
		if (windowFitter == null)
			return;
		if (windowFitter.getActionBarHeight() != actionBarHeight) {
			actionBarHeight = windowFitter.getActionBarHeight();
			needsRedraw = true;
		}
		// The status bar height only counts when the bar is drawn over it; otherwise it is 0.
		int newStatusBarHeight = AppSettings.isStatusBarOverlaid() ? windowFitter.getLastKnownStatusBarHeight() : 0;
		if (newStatusBarHeight != statusBarHeight) {
			statusBarHeight = newStatusBarHeight;
			needsRedraw = true;
		}
		// check if orientation or similar has changed
		if (lastOrientation != windowFitter.orientation) {
			lastOrientation = windowFitter.orientation;
			// reset the anchoring and wait 1.5 seconds before anchoring again
			scrollUpAnchor = 0;
			lastScrollY = 0;
			// Until this time passes, the re-anchoring check in onScrollChanged is skipped.
			anchorTimeout = System.currentTimeMillis() + 1500L;
		}
	}

	public void setFadeView(View fadeView) { this.fadeView = fadeView; }

	@Override
	public void update(Observable observable, Object data) {
		recomputeTargets();
		// A second pass 100 ms later reads the layout metrics again.
		barView.postDelayed(new Runnable() { @Override public void run() {
			recomputeTargets();
		}}, 100L);
	}

	public void setAnchoredView(View view, int offset) {
		anchoredView = view;
		anchorOffset = offset;
	}

	private void positionAnchoredView(int barScrollOffset) {
		if (anchoredView == null)
			return;
		// Example: offset -30, status bar 24, bar height 56, anchorOffset 0 puts the view at y =
		// 50; decorHeight stands in when the bar height is still 0.
		int barPos = barScrollOffset + statusBarHeight + (actionBarHeight > 0 ? actionBarHeight : windowFitter.decorHeight) +
				anchorOffset;
		if (Build.VERSION.SDK_INT >= 14) {
			anchoredView.setY(barPos);
		}
		else {
			// Below API 14 the position goes into the top margin instead of setY.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)anchoredView.getLayoutParams();
			params.setMargins(params.leftMargin, barPos, params.rightMargin, params.bottomMargin);
		}
	}

	public void setFindInPage(FindInPage findInPage) {
		this.findInPage = findInPage;
		findInPage.addObserver(new WeakObserver(this));
		recomputeTargets();
	}

	public void onScrollChanged(int scrollY) {
		refreshLayoutMetrics();
		if (AppSettings.autoHideActionBar()) {
			// Re-anchor on upward scroll: with bar height 56, extra 60 and a previous scroll of
			// 1000, scrolling to 990 sets the anchor to 884, so barPos becomes -106 and the bar
			// starts to slide in.
			if (scrollUpAnchor == -1 && scrollY < lastScrollY && anchorTimeout < System.currentTimeMillis()) {
				scrollUpAnchor = Math.max(0, lastScrollY - actionBarHeight - extraTopHideDist);
			}
			lastScrollY = scrollY;
			int barPos = Math.max(scrollUpAnchor, 0) - scrollY;
			if (scrollUpAnchor != -1) {
				// check if time to unhide
				if (barPos < -actionBarHeight - extraTopHideDist) {
					scrollUpAnchor = -1;
				}
				else if (barPos > 0) { // check if time to pin back
					scrollUpAnchor = Math.max(0, lastScrollY);
					barPos = 0;
				}
			}
			System.out.println("flotest: bartest2: scrollUpAnchor: " + scrollUpAnchor + "; barPos: " + barPos);
			// An active floor from recomputeTargets wins; otherwise the bar never goes further up
			// than fully hidden, where the overlays are fully faded.
			if (targetBarPos != Integer.MIN_VALUE)
				barPos = Math.max(barPos, targetBarPos);
			else
				barPos = Math.max(barPos, -(actionBarHeight + extraTopHideDist));
			showBarAt(barPos);
		}
		else {
			// Without auto-hide the bar rests right under the status bar, or at 0 in full screen.
			if (AppSettings.overlayActionBar()) {
				int barPos = AppSettings.isFullscreen() ? 0 : statusBarHeight;
				barView.setY(barPos);
			}
			positionAnchoredView(0);
			setFullscreen(AppSettings.keepStatusBarVisible());
		}
	}

	private void startAnimation() {
		if (pendingBarPos == Integer.MIN_VALUE)
			return;
		final Runnable step = new Runnable() {
			public void run() {
				// check if there is actually a new target bar position
				if (pendingBarPos == Integer.MIN_VALUE) {
					animating = false;
					return;
				}
				// moves bar towards pending position
				animating = true;
				// Each frame moves halfway: with goal 0 and the bar at -116, targets go -58, -29,
				// -14 … and reach 0 as integer halving rounds toward zero.
				int newTarget = targetBarPos = pendingBarPos + barPos/2;
				recomputeTargets();
				if (newTarget == pendingBarPos) {
					// While a hold is running the chain keeps polling every 100 ms, so the
					// recompute after the deadline clears the goal and ends the chain.
					if (hideDeadline > 0)
						barView.postDelayed(this, 100L);
					else
						animating = false;
				}
				else
					barView.postDelayed(this, 16L);
			}
		};
		// The animating flag keeps at most one step chain scheduled at a time.
		if (!animating) {
			targetBarPos = barPos;
			animating = true;
			barView.postDelayed(step, 10L);
		}
	}

	private void showBarAt(int barPos) {
		System.out.println("flotest: bartest: showBarAt: barPos: " + barPos + "; currentBarPos: " + this.barPos);
		// Skips all work when the offset is unchanged and no metric changed.
		if (barPos == this.barPos && !needsRedraw)
			return;
		needsRedraw = false;
		this.barPos = barPos;
		if (AppSettings.overlayActionBar())
			barView.setY(statusBarHeight + barPos);
		positionAnchoredView(barPos);
		if (!AppSettings.isFullscreen() && !AppSettings.keepStatusBarVisible()) {
			// compute alpha (fraction of bar start/end point first)
			float alpha = 1.0f;
			if (!AppSettings.fadeActionBar() && !AppSettings.hideStatusBarOnScroll())
				alpha = 1.0f;
			else {
				System.out.println("flotest: bartest: barPos: " + barPos + "; actionBarHeight: " +
						actionBarHeight + "; extraTopHideDist: " + extraTopHideDist);
				// With bar height 56 and extra 60: offset -56 gives 1.0, -86 gives 0.5, -116 gives
				// 0; offsets above -56 exceed 1 and are clamped.
				alpha = 1.0f - (float)(-barPos-actionBarHeight)/(float)extraTopHideDist;
				// The lower bound of 0.15 applies only when the bar fades below API 21.
				alpha = Math.max((AppSettings.fadeActionBar() && Build.VERSION.SDK_INT < 21) ? 0.15f : 0.0f, Math.min(1.0f, alpha));
			}
			// make status bar color mostly transparent, 
			// matching the transparency of the overlays under the status bar when the view is scrolled
			if (Build.VERSION.SDK_INT >= 21) {
				float[] color = new float[3];
				// mix in the status bar color differently depending on night mode
				if (AppSettings.isDarkTheme())
					Color.RGBToHSV(0, 0, 0, color);
				else
					Color.RGBToHSV(93, 64, 55, color);
				color[2] *= alpha;
				// The status bar colour keeps an alpha of at least 85 of 255 however far the
				// overlays have faded.
				int statusBarAlpha = Math.max(85, (int)(255*alpha));
				activity.getWindow().setStatusBarColor(
						Color.HSVToColor(statusBarAlpha, color));
				// From API 21 the status bar colour carries the fade, so the fade view is kept
				// fully transparent.
				fadeView.setAlpha(0.0f);
			}
			else {
				fadeView.setAlpha(alpha);
			}
			// hide the status bar once the overlays have mostly faded
			if (AppSettings.hideStatusBarOnScroll() && alpha < 0.5)
				setFullscreen(false);
			else
				setFullscreen(true);
		}
		else {
			setFullscreen(AppSettings.keepStatusBarVisible());
		}
	}

	public void setPinned(boolean pinned) {
		if (pinned == this.pinned)
			return;
		this.pinned = pinned;
		// Unpinning holds the bar visible for another 300 ms before it may scroll away.
		if (!pinned)
			hideDeadline = System.currentTimeMillis() + 300;
		recomputeTargets();
	}

	public void setScrollFraction(float scrollFraction) {
		if (scrollFraction == this.scrollFraction)
			return;
		this.scrollFraction = scrollFraction;
		recomputeTargets();
	}
	
	public void recomputeTargets() {
		// Each condition below raises this floor; Integer.MIN_VALUE means nothing holds the bar.
		int fadeFinish = Integer.MIN_VALUE;
		boolean anim = false;
		if (pinned || hideDeadline > System.currentTimeMillis()) {
			fadeFinish = Math.max(fadeFinish, 0);
		}
		if (keepShown)
			fadeFinish = Math.max(fadeFinish, 0);
		if (scrollFraction > 0) {
			anim = true;
			// Reveal runs over scroll fractions 0.15 to 0.4: at 0.2 the fraction is 0.8, so with
			// bar 56 and status bar 24 the floor is -64; from 0.4 on it is 0.
			double fraction = 1.0 - Math.min(1.0, (scrollFraction - 0.15)*4);
			double startHeight = actionBarHeight + statusBarHeight;
			fadeFinish = Math.max(fadeFinish, (int)(-startHeight * fraction));
		}
		// keep the action bar visible while the find bar is visible
		if (findInPage != null && findInPage.isFindBarVisible())
			fadeFinish = Math.max(fadeFinish, 0);
		
		if (fadeFinish != Integer.MIN_VALUE) {
			// A scroll-fraction floor is applied directly; the others become the goal that the
			// stepped animation moves toward.
			if (anim)
				targetBarPos = fadeFinish;
			else
				pendingBarPos = fadeFinish;
		}
		else {
			// Clearing both ends the animation at its next step and cancels any pending hold.
			pendingBarPos = Integer.MIN_VALUE;
			targetBarPos = Integer.MIN_VALUE;
			hideDeadline = -1L;
		}
		startAnimation();
		// Replays the last scroll so the new floor takes effect right away.
		onScrollChanged(lastScrollY);
	}
}
