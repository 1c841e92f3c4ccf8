/*
 * Runs a find-in-page bar over a WebView and reports the bar's visibility to observers. show
 * builds the bar once, wires its query field, arrow buttons and keyboard, and opens a support
 * action mode that hosts the bar. Every text edit goes through search, which starts a find on the
 * WebView. Match counts come back either at once from findAll or later through the WebView's find
 * listener, and both paths end in tintNavButtons. Ending the action mode calls close, which reads
 * the query field that show sets, so show must run first.
 */
package net.galdevan.wiki.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.lang.reflect.Method;
import java.util.Observable;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.activities.BrowserActivity;

/**
 * Observers are notified with no argument and only when findBarVisible actually flips; they read
 * isFindBarVisible to learn the new value.
 */
public class FindInPage extends Observable {
    BrowserActivity activity;
    WebView webView;
    TextWatcher queryWatcher = null;

    public FindInPage(BrowserActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The same instance is returned on every call, which lets show remove it before adding it
     * again, so repeated show calls never attach it twice.
     */
    private TextWatcher getQueryWatcher() {
        if (queryWatcher != null) {
            return queryWatcher;
        }
        queryWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            // Deletions search too, so erasing the last character greys the arrows through
            // search's empty-query path.
            public void afterTextChanged(Editable s) {
                final String query = s.toString();
                search(query);
            }
        };
        return queryWatcher;
    }

    /**
     * These stay null until the first show; tintNavButtons skips null buttons so it can run before
     * then.
     */
    ImageButton nextButton = null;
    ImageButton prevButton = null;
    View findBar = null;
    EditText queryField = null;
    WebView.FindListener findListener = null;

    /**
     * The listener acts only on the final callback of a count. Example: query "foo" with 3 matches
     * restores the arrows, 0 matches greys them, and an emptied field greys them whatever the
     * count.
     */
    private void attachFindListener() {
        if (findListener != null) {
            return;
        }
        WebView.FindListener listener = new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                if (! isDoneCounting) {
                    return;
                }
                if (queryField == null || queryField.getText().toString().length() == 0) {
                    tintNavButtons(true);
                    return;
                }
                if (numberOfMatches > 0) {
                    tintNavButtons(false);
                } else {
                    tintNavButtons(true);
                }
            }
        };
        webView.setFindListener(listener);
    }

    public void show() {

        // The bar and its buttons are inflated on the first show only, so the listeners set below
        // replace the earlier ones on the same views.
        if (findBar == null) {
            findBar = activity.getLayoutInflater().inflate(R.layout.find_in_page, null);
            nextButton = (ImageButton) findBar.findViewById(R.id.search_next);
            prevButton = (ImageButton) findBar.findViewById(R.id.search_prev);
        }

        queryField = (EditText) findBar.findViewById(R.id.search_edit);
        TextWatcher queryWatcher = getQueryWatcher();
        // Detaching the watcher around setText("") keeps the clearing from running a search.
        queryField.removeTextChangedListener(queryWatcher);
        queryField.setText("");
        queryField.addTextChangedListener(queryWatcher);
        // Any editor action, such as the keyboard's search key, is consumed by returning true and
        // toggles the soft keyboard.
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
        });
        tintNavButtons(true);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(false);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(true);
            }
        });

        // focus the input field
        queryField.requestFocus();
        // Posted 10 ms later, so it runs after show has returned and the action mode below has
        // started; focus is requested again at that point.
        queryField.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    imm.showSoftInput(queryField, InputMethodManager.SHOW_IMPLICIT);
                }
                queryField.requestFocus();
                queryField.requestFocusFromTouch();
            }
        }, 10);

        // The mode adds no menu items, so onPrepareActionMode and onActionItemClicked report
        // nothing handled.
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Returning true here marks the bar visible. Ending the mode through `onDestroyActionMode` closes
            // the search.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                setFindBarVisible(true);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                close();
            }
        }).setCustomView(findBar);
    }

    /**
     * Repeated true or false values, such as close after the bar has already hidden, reach no
     * observer.
     */
    private void setFindBarVisible(boolean b) {
        if (findBarVisible != b) {
            findBarVisible = b;
            setChanged();
            notifyObservers();
        }
    }

    private void search(String query) {
        if (query.length() == 0) {
            tintNavButtons(true);
            return;
        }
        // below API 17, switch on the WebView's hidden find mode through reflection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final Method[] m = WebView.class.getDeclaredMethods();
                for (Method declaredMethod : m) {
                    if (declaredMethod.getName().equals("setFindIsUp")) {
                        declaredMethod.setAccessible(true);
                        // Any exception from the lookup or the call is swallowed, and the search
                        // below still runs.
                        declaredMethod.invoke(webView, true);
                        break;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        // API 16 and up searches asynchronously and tints from the listener; older versions block
        // on findAll and tint here from the returned count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            attachFindListener();
            webView.findAllAsync(query);
        } else {
            final int matches = webView.findAll(query);
            if (matches > 0) {
                tintNavButtons(false);
            } else {
                tintNavButtons(true);
            }
        }
    }

    boolean findBarVisible = false;

    public boolean isFindBarVisible() {
        return findBarVisible;
    }

    /**
     * true applies a gray SRC_IN filter, painting every opaque pixel of the icon gray; false
     * removes the filter so the icon shows its own colors.
     */
    private void tintNavButtons(boolean isEmpty) {
        for (ImageButton button : new ImageButton[] { nextButton, prevButton }) {
            if (button == null) {
                continue;
            }
            if (isEmpty) {
                AppSettings.applyTheme();
                button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            } else {
                AppSettings.applyTheme();
                button.setColorFilter(null);
            }
        }
    }

    /**
     * Reached both directly and from onDestroyActionMode; setFindBarVisible keeps the second call
     * from notifying observers again.
     */
    public void close() {
        webView.clearMatches();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
        queryField.clearFocus();
        setFindBarVisible(false);
    }
}
