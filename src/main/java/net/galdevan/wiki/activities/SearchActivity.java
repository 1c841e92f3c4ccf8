package net.galdevan.wiki.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import net.galdevan.wiki.DebugCommands;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.R;
import net.galdevan.wiki.StatsTracker;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.search.SearchAdapter;
import net.galdevan.wiki.search.SearchResultsParser;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Searches the articles of one wiki (the "wikiid" extra): suggestions while typing, a full-text
 * search on the keyboard's search action. Started by the browser for a result, or by a wiki's
 * search shortcut (ACTION_SEARCH), which opens the pick in the browser.
 */
public class SearchActivity extends AppCompatActivity {

    public static Intent newIntent(android.content.Context context, WikiInfo wiki) {
        return new Intent(context, SearchActivity.class).putExtra("wikiid", wiki.id);
    }

    WikiInfo wiki;
    SearchAdapter adapter;
    EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        wiki = WikiRepository.getWiki(getIntent().getStringExtra("wikiid"));
        if (wiki == null) {
            wiki = WikiRepository.getDefaultWiki();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getLayoutInflater().inflate(R.layout.search_layout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        adapter = new SearchAdapter(this);
        adapter.setSite(wiki);
        ListView list = (ListView) findViewById(R.id.listview);
        // the header row names the wiki; SearchAdapter.getTitle counts it
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.listitem_message, list, false);
        header.setText(wiki.getDisplayName(true));
        list.addHeaderView(header, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title = adapter.getTitle(position);
                if (title != null) {
                    open(title);
                }
            }
        });

        searchEdit = (EditText) toolbar.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                suggest(s.toString().trim());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /** a request for a reply as text (fetchJson makes it JSON), always from the network and not cached */
    private static Downloader.DownloadRequest replyRequest(String url) {
        Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);
        request.resultType = 2;
        request.forceNetwork = true;
        request.skipSave = true;
        return request;
    }

    void suggest(final String term) {
        adapter.setQuery(term, false);
        if (term.length() == 0 || adapter.hasCachedResults(term, false)) {
            return;
        }
        Downloader.fetchString(replyRequest(wiki.openSearchUrl(term)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String reply) {
                        try {
                            adapter.addPrefixResults(new JSONArray(reply));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    void search(final String term) {
        if (term.length() == 0 || DebugCommands.handleDebugCommand(term)) {
            return;
        }
        adapter.setQuery(term, true);
        adapter.setExpanded(term, true);
        adapter.refresh();
        rx.Observable<JSONObject> results;
        if (wiki.searchMethod.equals("htmlparser")) {
            String url;
            try {
                url = wiki.script + "?search=" + URLEncoder.encode(term, "utf-8") + "&fulltext=1";
            } catch (Exception e) {
                return;
            }
            results = Downloader.fetchString(replyRequest(url)).map(new Func1<String, JSONObject>() {
                @Override
                public JSONObject call(String page) {
                    return new SearchResultsParser(wiki).parse(new ByteArrayInputStream(page.getBytes()));
                }
            });
        } else {
            results = Downloader.fetchJson(replyRequest(wiki.searchUrl(term)));
        }
        results.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject json) {
                        adapter.setExpanded(term, false);
                        adapter.addSearchResults(term, json);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        adapter.setExpanded(term, false);
                        adapter.refresh();
                    }
                });
    }

    void open(String title) {
        PageTitle article = wiki.articleByTitle(title);
        StatsTracker.trackSearch(wiki.id, title, adapter.fullSearch);
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getUrl()), this, BrowserActivity.class);
            intent.putExtra("wikiid", wiki.id);
            startActivity(intent);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("article", article));
        }
        finish();
    }
}
