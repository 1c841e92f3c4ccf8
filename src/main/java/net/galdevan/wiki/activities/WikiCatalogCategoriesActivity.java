/*
 * Shows the wiki's files in a list with sticky headers and lets an action-bar spinner filter that
 * list by category. Tapping a file either opens it in the detail screen or, when the activity was
 * started with ACTION_CREATE_SHORTCUT, hands back a home-screen shortcut as its result. onCreate
 * sets shortcutMode, and the click listener reads it later to pick between the two paths. Both
 * paths first open the file in the shared WikiManager instance, which is where later reads such as
 * the title come from.
 */
package net.galdevan.wiki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiManager;
import net.galdevan.wiki.adapters.CatalogListAdapter;
import net.galdevan.wiki.adapters.CategorySpinnerAdapter;
import net.galdevan.wiki.util.ActivityHelper;
import net.galdevan.wiki.widgets.CatalogListWidget;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WikiCatalogCategoriesActivity extends FragmentActivity {
    StickyListHeadersListView listView = null;
    CatalogListAdapter catalogAdapter = null;
    CategorySpinnerAdapter categoryAdapter = null;
    /**
     * 0 means normal browsing and 1 means shortcut creation. It is set only at the end of
     * onCreate, before any click can arrive.
     */
    int shortcutMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.init(this);
        ActivityHelper.setPrimaryFlag(this, false);
        ActivityHelper.setSecondaryFlag(this, false);

        setContentView(R.layout.activity_wikicatalog);

        listView = (StickyListHeadersListView) findViewById(R.id.search_listView);
        // Built from the same WikiManager.getCategories() array that the spinner listener indexes
        // by position, so both rely on one category order.
        catalogAdapter = new CatalogListAdapter(this, listView, WikiManager.getCategories());
        listView.setAdapter(catalogAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileName = catalogAdapter.getFilePath(position);

                // A row without a path, such as a header, does nothing. In normal mode the file
                // opens and the catalog closes, so Back from the detail screen skips it.
                if (fileName == null || fileName.equals("")) {
                    return;
                }
                if (shortcutMode == 0) {
                    // The detail screen is started with only this activity as context and no file
                    // extra, so the opened file reaches it only through WikiManager state.
                    WikiManager.getInstance().openFile(fileName);
                    WikiDetailActivity.openActivity(WikiCatalogCategoriesActivity.this);

                    WikiCatalogCategoriesActivity.this.finish();
                } else {
                    // launched to create a home screen shortcut: return the shortcut description,
                    // titled after the tapped file
                    WikiManager.getInstance().openFile(fileName);
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(WikiCatalogCategoriesActivity.this, R.drawable.ic_launcher));
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, WikiManager.getInstance().getTitle());
                    // The launch intent names only the detail class and carries no file, so the
                    // shortcut starts the detail screen without saying which file.
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(WikiCatalogCategoriesActivity.this, WikiDetailActivity.class));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        listView.b(new CatalogListWidget(this));

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.catalog_title);

        final Intent intent = getIntent();

        // The null checks let a launch with no intent or no action fall through to normal mode.
        if (intent != null && intent.getAction() != null &&
            intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
            shortcutMode = 1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 3, 8, "s");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Spinner spinner = new Spinner(this, null);
        // A new Spinner is made on every call, but the adapter is built only the first time and
        // then reused.
        if (categoryAdapter == null) {
            categoryAdapter = new CategorySpinnerAdapter(getActionBar().getThemedContext(),
                                                  WikiManager.getCategories(),
                                                  spinner);
        }
        spinner.setAdapter(categoryAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into the categories array, so picking the third spinner
                // entry filters by getCategories()[2].
                catalogAdapter.setFilterToAll(WikiManager.getCategories()[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        item.setActionView(spinner);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the Up arrow does anything. Returning true for every item marks all selections as
        // handled, including the spinner item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
