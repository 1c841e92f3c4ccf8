/*
 * Fills a language spinner from the codes the wiki database lists, showing each as its display
 * name in the device locale, sorted by that name. The constructor starts a background load at
 * once. When it finishes, the list is swapped in on the main thread, the spinner is pointed at the
 * preferred code or else at "en", and the host activity rebuilds its options menu. Until that load
 * ends the adapter reports no rows.
 */
package net.galdevan.wiki.catalog;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.galdevan.wiki.R;
import net.galdevan.wiki.data.WikiRepository;

public class LanguageSpinnerAdapter extends BaseAdapter {
    /**
     * Each pair holds a language code first and its display name second; null until the first load
     * finishes.
     */
    List<Pair<String, String>> languages = null;
    /**
     * Cleared at the end of the first finished load whichever way the selection went, so later
     * calls to loadLanguages keep the user's current choice.
     */
    boolean pendingSelection = true;
    String preferredLanguage;
    Spinner spinner;
    AppCompatActivity activity;

    public LanguageSpinnerAdapter(AppCompatActivity activity, String language, Spinner spinner) {
        preferredLanguage = language;
        this.spinner = spinner;
        this.activity = activity;
        loadLanguages();
    }

    /**
     * False both before the load finishes and when the database listed no languages.
     */
    public boolean hasLanguages() {
        return languages != null && languages.isEmpty() == false;
    }

    /**
     * Positions match the spinner's, so a selected position maps back to a code such as "de".
     */
    public String getLanguageCode(int position) {
        if (languages == null) {
            return null;
        }
        Pair<String, String> item = languages.get(position);
        if (item == null) return null;
        return item.first;
    }

    @Override
    public int getCount() {
        return languages == null ? 0 : languages.size();
    }

    @Override
    public String getItem(int position) {
        return languages == null ? null : languages.get(position).second;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.support_simple_spinner_dropdown_item, viewGroup, false);
        }

        final TextView text = (TextView)view.findViewById(android.R.id.text1);
        text.setText(getItem(i));

        // Before Honeycomb the text is forced to black.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            text.setTextColor(Color.BLACK);
        }

        return view;
    }

    /**
     * Reads in the background and publishes in onPostExecute on the main thread, where the spinner
     * and the adapter may be touched.
     */
    private class LanguageLoadTask extends AsyncTask<Void, Void, List<Pair<String, String>>> {

        @Override
        protected List<Pair<String, String>> doInBackground(Void... params) {
            Cursor cursor = WikiRepository.getDatabase().queryLanguages();
            List<Pair<String, String>> langs = new ArrayList<Pair<String, String>>(cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String lang = cursor.getString(0);
                // The display name comes from the default locale, so on an English device "de"
                // shows as "German".
                Locale loc = new Locale(lang);
                langs.add(new Pair<String, String>(lang, loc.getDisplayLanguage()));
                cursor.move(1);
            }
            cursor.close();
            // Sorting by display name rather than by code means the spinner order depends on the
            // device language.
            Collections.sort(langs, new Comparator<Pair<String, String>>() {
                @Override
                public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                    return lhs.second.compareTo(rhs.second);
                }
            });
            return langs;
        }

        @Override
        protected void onPostExecute(List<Pair<String, String>> codeName) {
            List<Pair<String, String>> filtered = new ArrayList<Pair<String, String>>(codeName.size());

            filtered.clear();

            for (int i = 0; i < codeName.size(); i++) {
                filtered.add(codeName.get(i));
                // Index i is also the row's position in filtered, which copies codeName in the
                // same order.
                if (pendingSelection) {
                    if (codeName.get(i).first.equals(preferredLanguage)) {
                        spinner.setSelection(i);
                        pendingSelection = false;
                    }
                }
            }
            // Fallback when the preferred code was absent: select the "en" row if there is one.
            if (pendingSelection) {
                for (int i = 0; i < codeName.size(); i++) {
                    if (codeName.get(i).first.equals("en")) {
                        spinner.setSelection(i);
                    }
                }

                pendingSelection = false;
            }
            // Only from here does getCount report rows; notifyDataSetChanged makes the spinner
            // redraw them.
            languages = filtered;
            notifyDataSetChanged();

            // Lets the activity's menu query hasLanguages again now that the load is done.
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Each call runs a new task that, once done, replaces the whole list.
     */
    public void loadLanguages() {
        LanguageLoadTask task = new LanguageLoadTask();
        task.execute();
    }
}
