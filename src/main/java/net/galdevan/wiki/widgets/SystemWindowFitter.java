/*
 * A FrameLayout that pads its top by the system window top inset and measures the toolbar, decor
 * toolbar and status bar heights. fitSystemWindows records new insets, and updateInsets rereads
 * the view heights. scheduleUpdate reruns updateInsets 10 ms later after construction, attach,
 * configuration change and window focus. Whenever a measured value differs from the stored one,
 * padding is reapplied and changeObservable listeners are notified. Fields start at -1, so the
 * first real measurement always counts as a change.
 */
package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.Observable;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.UiUtils;

public class SystemWindowFitter extends FrameLayout {

	/**
	 * Holds the bottom inset only when the navigation bar is translucent, otherwise 0; -1 until
	 * the first fitSystemWindows call.
	 */
	public int bottomInset = -1;
	
	private int statusBarHeight = -1, lastKnownStatusBarHeight = -1, actionBarHeight = -1, topInset = -1;
	
	public int decorHeight = -1;
	
	private Rect windowInsets = null;
	
	public void setActionModeActive(boolean active) {
	}
	
	/**
	 * Observable only notifies after setChanged, so this override sets the flag first, and every
	 * call reaches the observers.
	 */
	public Observable changeObservable = new Observable() {
		@Override
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}
	};
	
	private void notifyChanged() {
		changeObservable.notifyObservers();
	}

	private void updateInsets() {
		boolean changed = false;
		
		Toolbar actionBarView = (Toolbar) findViewById(R.id.toolbar);
		
		int newActionBarHeight = 0;		

		if (actionBarView != null)
			newActionBarHeight = actionBarView.getHeight();
		
		if (newActionBarHeight != actionBarHeight) { actionBarHeight = newActionBarHeight; changed = true;}
		
		// Casts the context to Activity, so this view must be created with an Activity context.
		View toolbar = UiUtils.getToolbar(
		((Activity)getContext()).getWindow());
		if (toolbar != null) {
			if (toolbar.getHeight() != decorHeight)
			{ decorHeight = toolbar.getHeight(); changed = true;}
		}
		
		
		// Reads the platform status bar dimension only while drawing behind system bars without
		// fullscreen, and only once the top inset exceeds the action bar height; with topInset
		// still -1 this is skipped.
		if (AppSettings.isLayoutBehindSystemBars() && !AppSettings.isFullscreen()) {
			if (topInset - actionBarHeight >0) {
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	
				
				if (resourceId > 0) {				
					int newStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
					if (newStatusBarHeight != statusBarHeight) {
						statusBarHeight = newStatusBarHeight;
						
						// Keeps the last positive height, with the first reading accepted even if
						// 0, so a later 0 does not overwrite a known height.
						if (lastKnownStatusBarHeight == -1 || statusBarHeight > 0)
							lastKnownStatusBarHeight = statusBarHeight;
						changed = true;
					}
				}
			}
		} else if (statusBarHeight != 0 || lastKnownStatusBarHeight != 0) {statusBarHeight = 0; lastKnownStatusBarHeight = 0; changed = true;};
		
		if (changed) {
			applyPadding();
			notifyChanged();
		}
	}
	/**
	 * Reruns updateInsets 10 ms later from the view's message queue rather than immediately.
	 */
	private void scheduleUpdate() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updateInsets();
			}
		},10);
	}
	
	
	private boolean applyTopPadding = true;
	
	/**
	 * Only top padding is ever set; padding changes only when it differs, since onLayout calls
	 * this and setPadding requests another layout.
	 */
	private void applyPadding() {
		int paddingTop = 0;
		
		if (applyTopPadding && topInset > 0)
			paddingTop += topInset;
		
		if (getPaddingTop() != paddingTop)
			setPadding(0, paddingTop, 0, 0);
	}

	
	
	/**
	 * Returning true consumes the insets, so child views do not receive them.
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {

		boolean changed = false;
		if (insets.top != topInset) {
			topInset = insets.top;
			changed = true;
		}
		if (windowInsets == null || windowInsets.top != insets.top) {
			windowInsets = insets;
			changed = true;
		}
		int newBottomInset = 0;
		
		if (AppSettings.isTranslucentNavBar()) newBottomInset = insets.bottom;
		if (newBottomInset != bottomInset) changed = true;
		bottomInset = newBottomInset;
		
		// updateInsets may already have notified and padded, so listeners can be notified twice
		// for one inset change.
		if (changed) {
			updateInsets();
			notifyChanged();
			applyPadding();
		}
		
		
		return true;
	}

	public int getActionBarHeight() {
		return actionBarHeight;
	}
	public int getLastKnownStatusBarHeight() {
		return lastKnownStatusBarHeight;
	}

	public int orientation = -1;
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleUpdate();
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		scheduleUpdate();

		// requestFitSystemWindows exists only from API level 16.
		if (Build.VERSION.SDK_INT >= 16)
			requestFitSystemWindows();
	}
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPadding();
	}
	
	
	public void setApplyTopPadding(boolean b) {
		this.applyTopPadding = b;
		applyPadding();
	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			scheduleUpdate();
	}
	
	/**
	 * The second call ORs in the fullscreen-layout flag, so both flags end up set.
	 */
	private void setupWindow() {
		if (AppSettings.isLayoutBehindSystemBars()) {
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			setSystemUiVisibility(getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		orientation = getResources().getConfiguration().orientation;
		scheduleUpdate();
	}

	public SystemWindowFitter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWindow();
	}
	
	public SystemWindowFitter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWindow();
	}

	public SystemWindowFitter(Context context) {
		super(context);
		setupWindow();
	}
}
