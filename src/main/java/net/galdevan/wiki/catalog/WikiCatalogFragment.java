/*
 * Shows one catalog of wikis for a language and optional category in a list with sticky section
 * headers. onCreate reads the arguments set by newInstance, onCreateView builds the list with its
 * click handling, header fade and footer, and onStart starts the load whose results replace the
 * adapter. A tapped row's home page goes to the host activity, which must be a
 * WikiCatalogActivity.
 */
package net.galdevan.wiki.catalog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.galdevan.wiki.R;
import net.galdevan.wiki.activities.WikiCatalogActivity;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.FitterFrameLayout;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WikiCatalogFragment extends Fragment {
    StickyListHeadersListView listView = null;
    StickyCatalogAdapter adapter = null;
    Subscription subscription = null;
    String language = null;
    String category = null;

    /**
     * category is stored only when given, so onCreate can tell a missing category from a set one
     * by key presence.
     */
    public static WikiCatalogFragment newInstance(String language, String category, int mode) {
        WikiCatalogFragment f = new WikiCatalogFragment();
        Bundle args = new Bundle();
        args.putString("language", language);
        if (category != null)
            args.putString("category", category);
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment reloads the catalog for the current
        // language.
        loadWikis(language);
    }


    /**
     * Can be called from outside to switch language; the new value is kept so the next onStart
     * loads it too.
     */
    public void loadWikis(String language) {
        this.language = language;

        // Results are observed on the main thread because onNext touches listView. Every emission
        // builds a fresh adapter. onStop cancels the load, and the next onStart loads again.
        subscription = WikiRepository.loadCatalog(language, category)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WikiRepository.PageData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Load errors are only logged; the list keeps whatever adapter it already
                        // had.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(WikiRepository.PageData pages) {
                        adapter = new StickyCatalogAdapter(getActivity(), listView, pages);
                        listView.setAdapter(adapter);
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (subscription != null) {
            // subscription is still null if the fragment stops before its first start.
            subscription.unsubscribe();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle a = getArguments();
        language = a.getString("language");
        if (a.containsKey("category")) category = a.getString("category");
        if (a.containsKey("mode")) a.getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wikicatalog_wikis, container, false);

        listView = (StickyListHeadersListView) v.findViewById(R.id.sticky_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer below the rows, and a tap before the first load, have no page.
                PageTitle article = adapter == null || position >= adapter.getCount() ? null : adapter.getPageAt(position);
                if (article != null) {
                    WikiCatalogActivity a = (WikiCatalogActivity) getActivity();
                    a.deliverArticle(article, true);
                }
            }
        });
        listView.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener(){
            @Override
            public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
                TextView textView = (TextView)header.findViewById(R.id.title);
                if (textView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Fades the header title as it is pushed up, only on Ice Cream Sandwich and
                    // later: alpha is 1 minus offset over 60% of the header height, floored at 0.
                    // For a 100 px header, offset 30 gives 0.5 and offset 60 or more gives 0.
                    textView.setAlpha(Math.max(0f, 1f - offset / (header.getHeight() * 0.6f)));
                }
            }
        });

        // The footer is the one position past the adapter's rows that the click handler filters
        // out.
        listView.addFooterView(new FitterFrameLayout(getActivity()));

        return v;
    }
}
