/*
 * A wiki search screen whose result, on a tap, is the chosen wiki's homepage as a PageTitle under
 * "article". onCreate sets up the sticky-header results list with its WikiSearchAdapter. The
 * search field lives in the toolbar action view built in onCreateOptionsMenu. Its listeners are
 * attached only after AppSettings.awaitReady completes. From then on, each edit runs a non-forced
 * search and the keyboard's search key runs a forced one, both through runSearch into the adapter.
 */
package net.galdevan.wiki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.StatsTracker;
import net.galdevan.wiki.catalog.WikiSearchAdapter;
import net.galdevan.wiki.color.Navigator;
import net.galdevan.wiki.color.SoftKeyboardResizer;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.page.PageTitle;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WikiSearchActivity extends AppCompatActivity {
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, WikiSearchActivity.class);
        // On Up, the launching intent, including this extra, is passed to
        // Navigator.navigateWithCheck.
        intent.putExtra("fromSameTask", true);
        return intent;
    }

    StickyListHeadersListView resultsList = null;
    WikiSearchAdapter resultsAdapter = null;
    EditText searchEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wikisearch);
        UiUtils.applyWindowStyle(this, false);
        Intent intent = getIntent();

        SoftKeyboardResizer.install(this);
        resultsList = (StickyListHeadersListView)findViewById(R.id.listview);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                   public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                       // A position whose adapter item is null is ignored, and the screen stays
                       // open.
                       WikiInfo wiki = resultsAdapter.getItem(position);
                       if (wiki != null) {
                           // The homepage is returned under "article", the key WikiCatalogActivity
                           // reads for request 156. The selection is tracked here with source
                           // "wikisearch", which is why the catalog skips its own tracking for
                           // this path.
                           PageTitle homepage = wiki.openHomepage();
                           Intent returnIntent = new Intent();
                           returnIntent.putExtra("article", homepage);

                           setResult(RESULT_OK, returnIntent);
                           StatsTracker.trackWikiSelect(wiki.id, "wikisearch");
                           finish();
                       }


                   }
               }

        );

        resultsList.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {
            @Override
            public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
                TextView tv = (TextView)header.findViewById(R.id.title);
                if(tv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // fade the header title out as it is pushed away
                    float distPercentage = offset / (header.getHeight() * 0.6f);
                    tv.setAlpha(Math.max(0, 1.0f - distPercentage));

                }
            }
        });

        resultsAdapter = new WikiSearchAdapter(this);
        resultsList.setAdapter(resultsAdapter);

        handleIntent(intent);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    boolean searchReady;

    private void handleIntent(Intent intent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem search = menu.add(0, 3, 8, "search");
        MenuItemCompat.setActionView(search, R.layout.search_layout);
        MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // searchEdit is null only before the first menu build, so waitForReady subscribes once,
        // however often the menu is recreated.
        boolean ready = searchEdit == null;
        searchEdit = (EditText) MenuItemCompat.getActionView(search).findViewById(R.id.search_edit);
        searchEdit.requestFocus();

        if(ready) {
            waitForReady();
        }


        return true;
    }

    private void waitForReady() {
        // Only completion of the settings stream matters; events passed to onNext are ignored.
        AppSettings.awaitReady()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppSettings.SettingsEvent>() {
                    @Override
                    public void onCompleted() {
                        searchReady = true;
                        // This reads the searchEdit field when the stream completes, so it uses
                        // the EditText from the latest menu build at that moment.
                        setupSearchEdit(searchEdit);

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(AppSettings.SettingsEvent settingsEvent) {

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            Navigator.navigateWithCheck(this, getIntent());
        }
        switch(item.getItemId()) {
        }
        return true;
    }

    private void runSearch(boolean force) {
        // The query is trimmed first, so "  wiki " and "wiki" send the same text to the adapter.
        String query = searchEdit.getText().toString().trim();
        resultsAdapter.search(query, force);

    }

    private void setupSearchEdit(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every change to the text starts a non-forced search, so results follow the
                // typing without the user pressing search.
                runSearch(false);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action forces a search, hides the keyboard and returns
                // true to consume the event. Any other action returns false, which leaves it to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(WikiSearchActivity.this.getCurrentFocus().getWindowToken(), 0);
                    return true;
                }
                return false;
            }


        });
    }


}
