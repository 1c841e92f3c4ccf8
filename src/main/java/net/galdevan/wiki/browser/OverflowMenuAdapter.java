/*
 * Supplies the three rows of the browser's overflow popup: a row of action buttons, a share row,
 * and a plain text row for finding text in the page. getItemId maps positions to ids 0, 1 and 3,
 * and these ids decide both the view type and the row text. Each getView call rebinds listeners
 * and state onto the new or recycled view. Button actions work on the shared web view and then
 * close the popup when one is present. Whether the current article is saved is checked on a
 * background task, which then shows either the save or the unsave button.
 */
package net.galdevan.wiki.browser;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.articlelist.SavedArticlesNotifier;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.share.ShareHelper;
import net.galdevan.wiki.widgets.WikiWebView;

public class OverflowMenuAdapter extends BaseAdapter {

	BrowserActivity activity;
	/**
	 * May be null; the button handlers close it only when it is set.
	 */
	ListPopupWindow popup;
	WikiWebView webView;

	public OverflowMenuAdapter(BrowserActivity activity, WikiWebView webView, ListPopupWindow popup) {
		this.activity = activity;
		this.webView = webView;
		this.popup = popup;
	}

	private void setupButtons(final View v) {
	    View.OnClickListener onRefresh = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reloadArticle(true);
				if (popup != null) {
					popup.dismiss();
				}
			}
	        
	    };
	    View.OnClickListener onBookmark = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageTitle currentArticle = webView.getCurrentArticle();
				if (currentArticle != null) {
					// The toast appears at once, without waiting for the save to finish; with no
					// current article nothing is saved, but the popup still closes.
					SavedArticlesNotifier.saveArticle(currentArticle, webView.getCurrentArticleMeta(), true);
					Toast.makeText(activity, R.string.save_saving, Toast.LENGTH_SHORT).show();
				}
				if (popup != null) {
					popup.dismiss();
				}
			}
	        
	    };
	    View.OnClickListener onUnbookmark = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageTitle currentArticle = webView.getCurrentArticle();
				if (currentArticle != null) {
					SavedArticlesNotifier.removeArticle(currentArticle);
					// The "$1" placeholder in the message is replaced with the removed article's
					// page name.
					Toast.makeText(activity, activity.getString(R.string.save_removed).replace("$1", currentArticle.getPageName()), Toast.LENGTH_SHORT).show();
				}
				if (popup != null) {
					popup.dismiss();
				}
			}
	        
	    };

	    v.findViewById(R.id.overflow_button_refresh).setOnClickListener(onRefresh);
		v.findViewById(R.id.overflow_button_bookmark).setOnClickListener(onBookmark);
		v.findViewById(R.id.overflow_button_unbookmark).setOnClickListener(onUnbookmark);

		// With no forward history the forward icon is tinted grey and made unclickable; SRC_IN
		// keeps the icon's shape and changes only its colour.
		if (webView.canGoForward()) {
			 ((ImageButton)v.findViewById(R.id.overflow_button_forward)).setClickable(true);
			 ((ImageButton)v.findViewById(R.id.overflow_button_forward)).setColorFilter(AppSettings.isDarkTheme() ? 0xffeeeeee : 0xff333333, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		else {
			 ((ImageButton)v.findViewById(R.id.overflow_button_forward)).setClickable(false);
			 ((ImageButton)v.findViewById(R.id.overflow_button_forward)).setColorFilter(AppSettings.isDarkTheme() ? 0xff888888 : 0xffaaaaaa, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		View.OnClickListener onForward = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
				if (popup != null) {
					popup.dismiss();
				}
			}
		};

		v.findViewById(R.id.overflow_button_forward).setOnClickListener(onForward);
		// setting a listener makes a view clickable, so the state set above is set again
		v.findViewById(R.id.overflow_button_forward).setClickable(webView.canGoForward());

		// The saved-store lookup runs off the UI thread. A null current article returns false, so
		// the save button is shown.
		new AsyncTask<PageTitle,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(PageTitle... params) {
				PageTitle title = params[0];
				if (title == null) return false;
				return SavedArticlesNotifier.getSavedStore().isSaved(title);
			}
			@Override protected void onPostExecute(Boolean saved) {
				// The popup may have closed before the result arrives, so the buttons change only
				// while the view is still attached. isAttachedToWindow exists only from API 19, so
				// older versions skip that check.
				if (v != null && (Build.VERSION.SDK_INT < 19 || v.isAttachedToWindow())) {
					if (saved) {
						v.findViewById(R.id.overflow_button_bookmark).setVisibility(View.GONE);
						v.findViewById(R.id.overflow_button_unbookmark).setVisibility(View.VISIBLE);
					}
					else {
						v.findViewById(R.id.overflow_button_bookmark).setVisibility(View.VISIBLE);
						v.findViewById(R.id.overflow_button_unbookmark).setVisibility(View.GONE);
					}
				}
			}
		}.execute(webView.getCurrentArticle());

	}

	/**
	 * Sets the row label. Then, only on screens 420 dp wide or less that have a current article,
	 * it shows the icon of the activity last used for sharing, read from preferences, as a one-tap
	 * share button.
	 */
	private void setupShareItem(final View v) {
		((TextView)v.findViewById(android.R.id.text1)).setText(activity.getString(R.string.share_article));
		if (webView == null) return;
		if (v == null) return;
		if (webView.getCurrentArticle() == null) return;
		// Any early return leaves the image's visibility and click listener as an earlier binding
		// of this recycled view left them.
		if (UiUtils.getScreenWidthDp() > 420) return;
		// The image is hidden first so it stays hidden when no stored target or icon is found.
		v.findViewById(R.id.image).setVisibility(View.GONE);

		// NameNotFoundException is thrown when the stored app or activity no longer exists; the
		// image then stays hidden.
		try {
			String packageName = AppSettings.prefs.getString("lastArticleSharePackageName", null);
			String activityClass = AppSettings.prefs.getString("lastArticleShareActivityClass", null);
			if (packageName != null && activityClass != null) {
				Drawable icon = activity.getPackageManager().getActivityIcon(new ComponentName(packageName, activityClass));
				if (icon != null) {
					v.findViewById(R.id.image).setVisibility(View.VISIBLE);
					((ImageButton)v.findViewById(R.id.image)).setImageDrawable(icon);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The preferences are read again at click time, so the share goes to the stored target as
		// it is when the image is tapped.
		v.findViewById(R.id.image).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String packageName = AppSettings.prefs.getString("lastArticleSharePackageName", null);
				String activityClass = AppSettings.prefs.getString("lastArticleShareActivityClass", null);
				if (packageName != null && activityClass != null) {
					ShareHelper.shareFrom(activity, webView.getCurrentArticle(), packageName, activityClass);
				}				
				popup.dismiss();
			}
		});
	}

	/**
	 * Ids 0 and 1 have their own layouts; every other id, including 3 and the 100 fallback, uses
	 * the plain text type.
	 */
	@Override
	public int getItemViewType(int position) {
		long id = getItemId(position);
		if (id == 0) return 0;
		if (id == 1) return 1;
		return 2;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType returns, so that ListView
		// recycles each view only into rows of the same type.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int id = getItemViewType(position);

		String item = null;

		if (id == 0) {
			if (convertView == null) {
				// The layout is chosen by theme at inflation, so a recycled view keeps the theme
				// it was inflated with.
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						AppSettings.isDarkTheme() ? R.layout.browser_overflow_buttons_dark : R.layout.browser_overflow_buttons_light, parent, false);
			}
			setupButtons(convertView);
		} else if (id == 1) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.overflow_share, parent, false);
			}
			setupShareItem(convertView);
		} else {
			item = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_simple_spinner_dropdown_item,
						parent, false);
			}
			((TextView)convertView.findViewById(android.R.id.text1)).setText(item);
		}
		return convertView;
	}

	@Override
	public String getItem(int position) {
		// Ids other than 3 give an empty string; rows 0 and 1 never use this text.
		String item = "";
		long id = getItemId(position);
		if (id == 3) {
			item = activity.getString(R.string.find_in_page);
		}
		return item;
	}

	@Override
	public int getCount() {
		// With three rows, getItemId's fallback of 100 is never reached from a list position.
		return 3;
	}

	@Override
	public long getItemId(int position) {
		// Position 2 maps to id 3, not 2, and getItem and getItemViewType both work from that id.
		if (position == 0) return 0;
		if (position == 1) return 1;
		if (position == 2) return 3;
		return 100;
	}

}
