/*
 * Shows the history list with a wiki selector as its header, and returns the picked article to the
 * calling activity. onCreateView builds a new HistoryAdapter each time, while the spinner adapter
 * is kept when the view is recreated. Choosing a wiki in the spinner calls setWiki on the adapter,
 * which reloads the list for that wiki. Tapping an article row puts a PageTitle into the result
 * intent with RESULT_OK and finishes the activity.
 */
package net.galdevan.wiki.articlelist;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import net.galdevan.wiki.R;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.FitterFrameLayout;

public class HistoryFragment extends Fragment {
    ListView listView = null;
    HistoryAdapter adapter = null;
    /**
     * Created once per fragment instance, so it is reused when onCreateView runs again.
     */
    WikiSpinnerAdapter spinnerAdapter = null;

    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        listView = (ListView) v.findViewById(R.id.search_listView);
        adapter = new HistoryAdapter(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The header view holds position 0, so list position i maps to adapter item i-1;
                // for example, tapping position 3 opens item 2.
                if (i==0) {
                    // Wiki selector
                    return;
                }
                Map<String, String> itemMap = adapter.getItem(i-1);
                // getItem returns null before the cursor is loaded or for an out-of-range
                // position, so such taps do nothing.
                if (itemMap!=null) {
                    PageTitle title = new PageTitle(WikiRepository.getWiki(itemMap.get("wikiid")), itemMap.get("title"));
                    Intent intent = new Intent();
                    intent.putExtra("article", title);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });

        View actionBarSpinner = getActivity().getLayoutInflater().inflate(R.layout.listitem_spinner, null);
        Spinner wikiSpinner = (Spinner) actionBarSpinner.findViewById(R.id.spinner);
        if (spinnerAdapter == null) {
            spinnerAdapter = new WikiSpinnerAdapter(getActivity(), 1, wikiSpinner);
        }

        wikiSpinner.setAdapter(spinnerAdapter);
        wikiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection, including the one the spinner reports when it is first laid out,
                // reloads the adapter's cursor for that wiki.
                WikiInfo wiki = spinnerAdapter.getWiki(i);
                adapter.setWiki(wiki);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The header shifts every adapter row down by one list position, which the click handler
        // above undoes.
        listView.addHeaderView(actionBarSpinner);

        listView.setAdapter(adapter);
        listView.addFooterView(new FitterFrameLayout(getActivity()));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
