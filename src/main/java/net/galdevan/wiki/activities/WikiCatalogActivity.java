/*
 * Lets the user pick a wiki from a catalog, filtered by language and optionally by category, and
 * hands the choice back to the caller as a RESULT_OK intent. When started with
 * ACTION_CREATE_SHORTCUT, the result is a home screen shortcut instead of an article. onCreate
 * reads the extras and calls switchLanguage, which shows a WikiCatalogFragment at once for a
 * category, or first waits for WikiRepository.countWikis. The options menu holds a language
 * spinner, whose selections go back through switchLanguage, and a search item that opens
 * WikiSearchActivity. Articles from the catalog or from search end up in deliverArticle, which
 * acts on the mode chosen in onCreate.
 */
package net.galdevan.wiki.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.StatsTracker;
import net.galdevan.wiki.catalog.LanguageSpinnerAdapter;
import net.galdevan.wiki.catalog.WikiCatalogFragment;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.data.Categories;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class WikiCatalogActivity extends AppCompatActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, WikiCatalogActivity.class);
    }

    /**
     * Both extras are read back in onCreate: "language" picks the starting language and "category"
     * fixes the catalog to one category and sets the toolbar title.
     */
    public static Intent newIntent(Context context, String language, String category) {
        Intent intent = new Intent(context, WikiCatalogActivity.class);
        intent.putExtra("language", language);
        intent.putExtra("category", category);
        return intent;

    }

    Toolbar toolbar;
    LanguageSpinnerAdapter languageAdapter = null;
    Spinner languageSpinner = null;
    // 0: pick an article, 1: create a home screen shortcut
    private int mode = 0;
    private Fragment fragment = null;
    String languageCode = null;
    String categoryName = null;


    /**
     * The early return means picking the language that is already shown does not replace the
     * fragment. languageCode is set before any async work starts, so the callback in loadCategory
     * can tell whether it is still current.
     */
    private void switchLanguage(String code) {
        if(languageCode != null && languageCode.equals(code)) return;
        languageCode = code;
        if(categoryName != null) {
            showCatalogFragment(code, categoryName);
        } else {
            loadCategory(code);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // 156 is the request code used when the search item starts WikiSearchActivity. The
            // search screen already calls trackWikiSelect for its pick, so trackSelect is false
            // here to avoid a second record.
            case 156:
                if (result == RESULT_OK) {
                    PageTitle article = (PageTitle)data.getExtras().getSerializable("article");
                    if(article != null)
                        deliverArticle(article,false);
                }
                break;
            // For request 104, a successful result is forwarded unchanged as this screen's own
            // result, and the screen closes.
            case 104:
                if (result == RESULT_OK) {
                    setResult(RESULT_OK,data);
                    finish();
                }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        UiUtils.setTranslucentNavigation(this,false);
        UiUtils.applyWindowStyle(this, false);
        setContentView(R.layout.activity_wikicatalog);
        Intent intent = getIntent();
        String langCode = null;
        if(intent != null) {
            if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
                mode = 1;
            }

            if(intent.hasExtra("language")) {
                langCode = intent.getStringExtra("language");
            }

            if(intent.hasExtra("category")) {
                categoryName = intent.getStringExtra("category");
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(categoryName == null ? getString(R.string.catalog_title) : Categories.categoryName(this, categoryName));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The Up arrow is shown only in article-picking mode; in shortcut mode there is no caller
        // screen to return to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(mode == 0);

        // With no "language" extra, the language stored through AppSettings is used. The spinner
        // listener updates that stored value, so it is the last language the user picked.
        switchLanguage(langCode == null ? AppSettings.getLanguage() : langCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is added only once the adapter reports languages. On the first menu
        // build the adapter does not exist yet, so no search item appears then.
        if(languageAdapter != null && languageAdapter.hasLanguages()) {
            MenuItem search = menu.add(0, 4, 7, "search");
            search.setIcon(R.drawable.ic_action_search);
            MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem languages = menu.add(0, 3, 8, "s");
        MenuItemCompat.setShowAsAction(languages, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(languages, AppSettings.isDarkTheme()
                ? R.layout.toolbar_languagespinner_dark
                : R.layout.toolbar_languagespinner_light);
        // Each menu build inflates a new spinner, but the adapter is created only once and reused.
        // The old spinner's position is carried over so the visible selection survives the
        // rebuild.
        int sel = -1;
        if(languageSpinner != null)
            sel = languageSpinner.getSelectedItemPosition();
        languageSpinner = (Spinner) MenuItemCompat.getActionView(languages).findViewById(R.id.spinner);
        if(languageAdapter == null)
            languageAdapter = new LanguageSpinnerAdapter(this, languageCode, languageSpinner);
        languageSpinner.setAdapter(languageAdapter);
        if(sel > -1) languageSpinner.setSelection(sel);
        if(!languageAdapter.hasLanguages()) {
            languageSpinner.setVisibility(View.GONE);
        } else {
            languageSpinner.setVisibility(View.VISIBLE);
        }
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null code from the adapter leaves the language, the stored setting and the
                // fragment unchanged.
                String code = languageAdapter.getLanguageCode(position);
                if(code != null) {
                    AppSettings.setLanguage(code);
                    switchLanguage(code);
                    ((TextView)view.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller receives no article.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }


        // Item 4 is the search item added in onCreateOptionsMenu. Its result returns through
        // onActivityResult under request 156.
        if(item.getItemId() == 4) {
            startActivityForResult(WikiSearchActivity.newIntent(this), 156);
        }

        return true;
    }

    /**
     * In mode 0 the article goes back under the "article" extra and the activity closes. In mode 1
     * the wiki's shortcut is built asynchronously and delivered on the main thread as a shortcut
     * result intent. If building fails, the stack trace is printed and the screen stays open.
     */
    public void deliverArticle(PageTitle article, boolean trackSelect) {
        if(mode == 0) {
            if (trackSelect) {
                StatsTracker.trackWikiSelect(article.getWiki().id, "catalog");
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("article", article);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if(mode == 1) {
            article.getWiki().buildShortcut(this,true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ShortcutInfoCompat>() {
                        @Override
                        public void call(ShortcutInfoCompat shortcutInfo) {
                            Intent resultIntent = ShortcutManagerCompat.createShortcutResultIntent(WikiCatalogActivity.this, shortcutInfo);
                            setResult(RESULT_OK, resultIntent);
                            finish();

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            System.out.println("kimtest: completed");
                        }
                    });
        }
    }

    /**
     * Shows the full catalog only after countWikis emits. For example, if the user picks "de" and
     * then "fr" before the "de" count arrives, the "de" callback finds languageCode equal to "fr"
     * and does nothing.
     */
    private void loadCategory(final String lang) {
        WikiRepository.countWikis(lang)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // ignore results for a language that is no longer selected
                        if(!languageCode.equals(lang)) return;
                        showCatalogFragment(lang, null);

                    }
                });


    }

    /**
     * Replaces the fragment in the container, so a new language or a recreated screen shows one
     * catalog.
     */
    private void showCatalogFragment(String lang, String category) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment receives the mode, so both picking and shortcut creation go through the
            // same catalog fragment.
            fragment = WikiCatalogFragment.newInstance(lang, category, mode);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
    }
}
