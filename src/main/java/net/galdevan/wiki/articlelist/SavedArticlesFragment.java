package net.galdevan.wiki.articlelist;

import android.app.Activity;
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

/**
 * Page 0 of ArticlesPagerAdapter. Tapping a row ends the activity and returns the chosen article
 * as its result.
 */
public class SavedArticlesFragment extends a.i.a.c_2 {

    ListView listView=null;
    SavedArticlesAdapter adapter=null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView=inflater.inflate(R.layout.fragment_saved_articles,container,false);
        listView=(ListView)fragmentView.findViewById(R.id.listview);

        adapter=new SavedArticlesAdapter(d(),fragmentView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer position has no cursor row, so getItem returns null and the tap is
                // ignored.
                Map<String, String> item = adapter.getItem(position);
                if (item!=null) {
                    PageTitle article = new PageTitle(WikiRepository.getWiki(item.get("wikiid")),item.get("title"));
                    Intent intent=new Intent();
                    // The caller reads the chosen article from the "article" extra.
                    intent.putExtra("article",article);
                    d().setResult(Activity.RESULT_OK,intent);
                    d().finish();
                }
            }
        });
        listView.addFooterView(new FitterFrameLayout(d()));
        return fragmentView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
