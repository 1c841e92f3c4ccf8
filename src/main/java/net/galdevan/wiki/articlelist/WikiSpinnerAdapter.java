/*
 * Fills a spinner with wiki names loaded off the UI thread. In mode 1 the names are the wikis that
 * appear in history; in any other mode they are every known wiki. The WikiInfo list kept in wikis
 * lines up index for index with the adapter's strings, so getWiki turns a spinner position back
 * into a wiki. Null entries stand for the extra all or more item.
 */
package net.galdevan.wiki.articlelist;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;

public class WikiSpinnerAdapter extends ArrayAdapter<String> {

    Spinner spinner;
    List<WikiInfo> wikis=null;
    WikiInfo selectedWiki=null;
    /**
     * A wiki to scroll the spinner to after the next load. The all-wikis load clears it whether or
     * not it was found.
     */
    WikiInfo pendingWiki=null;
    boolean includeAll=false;
    boolean started=false;

    int mode=0;

    public WikiSpinnerAdapter(Context context, int mode, Spinner spinner) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        this.spinner=spinner;
        this.mode=mode;
        // The constructor loads once. After that, setters reload only after start() has set
        // started.
        reloadWikis();
    }

    public void setSelectedWiki(WikiInfo wiki, boolean scrollToWiki) {
        selectedWiki=wiki;
        if (scrollToWiki) {
            pendingWiki=wiki;
        }
        if (started) {
            reloadWikis();
        }
    }

    /**
     * Returns null before the first load finishes, for positions past the end, and for the null
     * entries.
     */
    public WikiInfo getWiki(int position) {
        if (wikis==null) {
            return null;
        }
        if (position>=wikis.size()) {
            return null;
        }
        return wikis.get(position);
    }

    private void reloadWikis() {
        if (mode==1) {
            new LoadHistoryWikisTask().execute();
        } else {
            new LoadAllWikisTask().execute();
        }
    }

    public void setIncludeAll(boolean includeAll) {
        if (this.includeAll!=includeAll) {
            this.includeAll=includeAll;
            if (started) {
                reloadWikis();
            }
        }
    }

    public void start() {
        started=true;
        reloadWikis();
    }

    private class LoadAllWikisTask extends AsyncTask<Void, Void, List<WikiInfo>> {

        @Override
        protected List<WikiInfo> doInBackground(Void... voids) {
            List<WikiInfo> allWikis= WikiRepository.getAllWikis();
            if (allWikis!=null) {
                // A selected wiki that is missing from the repository list is put first, so it can
                // still be shown.
                if (selectedWiki!=null) {
                    if (!allWikis.contains(selectedWiki)) {
                        allWikis.add(0,selectedWiki);
                    }
                }
            }
            // The trailing null becomes the last item and is labelled with the more text.
            if (includeAll && allWikis != null) {
                allWikis.add(null);
            }
            return allWikis;
        }

        @Override
        protected void onPostExecute(List<WikiInfo> allWikis) {
            clear();
            int position=-1;
            for (int i=0;allWikis!=null && i<allWikis.size();i++) {
                WikiInfo w = allWikis.get(i);
                if (w!=null) {
                    // If several entries match, the last one wins; no match leaves the current
                    // selection unchanged.
                    if (pendingWiki!=null && w.isSameWiki(pendingWiki)) {
                        position = i;
                    }
                }
                if (w==null && i==allWikis.size()-1) {
                    add(WikiApplication.appContext.getString(R.string.misc_moredotdot));
                } else {
                    add( w.getDisplayName(false));
                }
            }
            // Assigned after the strings are added, so wikis and the adapter entries have the same
            // length and order.
            wikis= allWikis;
            if (position>-1) {
                spinner.setSelection(position);
            }
            pendingWiki=null;
        }
    }

    private class LoadHistoryWikisTask extends AsyncTask<Void, Void, List<WikiInfo>> {

        @Override
        protected List<WikiInfo> doInBackground(Void... voids) {
            Cursor cursor = SavedArticlesNotifier.getSavedStore().queryHistoryWikiIds(null,null);
            List<WikiInfo> allWikis = new ArrayList<>(cursor.getCount()+1);
            // the leading null entry stands for "all wikis"
            allWikis.add(null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 1 is the wikiid from the grouped history query. Ids that WikiRepository
                // no longer knows are skipped, so the list can be shorter than the cursor.
                WikiInfo w=WikiRepository.getWiki(cursor.getString(1));
                if (w!=null) {
                    allWikis.add(w);
                }
                cursor.move(1);
            }
            cursor.close();
            return allWikis;
        }

        @Override
        protected void onPostExecute(List<WikiInfo> allWikis) {
            clear();
            for (int i=0;i<allWikis.size();i++) {
                WikiInfo w = allWikis.get(i);
                if (w==null) {
                    add(WikiApplication.appContext.getString(R.string.misc_all));
                } else {
                    add(w.getDisplayName(false));
                }
            }
            wikis=allWikis;
        }
    }

}
