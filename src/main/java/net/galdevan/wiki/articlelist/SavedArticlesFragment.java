/*
 * Shows the saved-articles list and, when an article is tapped, returns it to the calling activity
 * as the result instead of opening it here. The fragment's own root view goes to the adapter,
 * which uses it to switch between the list and the empty placeholder.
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

import java.util.Map;

import net.galdevan.wiki.R;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.FitterFrameLayout;

public class SavedArticlesFragment extends Fragment {

    ListView listView=null;
    SavedArticlesAdapter adapter=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView=inflater.inflate(R.layout.fragment_saved_articles,container,false);
        listView=(ListView)fragmentView.findViewById(R.id.listview);

        adapter=new SavedArticlesAdapter(getActivity(),fragmentView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> item = adapter.getItem(position);
                if (item!=null) {
                    // The chosen article goes back under the extra key article with RESULT_OK, and
                    // the host activity finishes, so the activity is expected to have been started
                    // for a result.
                    PageTitle article = new PageTitle(WikiRepository.getWiki(item.get("wikiid")),item.get("title"));
                    Intent intent=new Intent();
                    intent.putExtra("article",article);
                    getActivity().setResult(Activity.RESULT_OK,intent);
                    getActivity().finish();
                }
            }
        });
        // The footer sits past the last cursor row. Clicking it makes getItem return null, so the
        // click is ignored.
        listView.addFooterView(new FitterFrameLayout(getActivity()));
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
