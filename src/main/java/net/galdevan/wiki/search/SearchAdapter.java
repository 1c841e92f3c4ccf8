/*
 * Backs a search list with two result caches keyed by site id and query: one holds prefix title
 * suggestions (plain strings) and the other holds full search results (objects with a title and
 * optional snippet). Server data enters through addPrefixResults and addSearchResults, which merge
 * into a cache and then call refresh. Refresh first fills a missing entry for the current query by
 * filtering the longest cached shorter title prefix, then notifies the list. The list methods read
 * the cache of the current mode and add a no-results row, plus a trailing waiting row for queries
 * marked expanded.
 */
package net.galdevan.wiki.search;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.galdevan.wiki.R;
import net.galdevan.wiki.articlelist.ArticleItemViews;
import net.galdevan.wiki.data.WikiInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {

	/**
	 * Prefix suggestions per cache key, each a JSONArray of title strings; addPrefixResults later
	 * extends these arrays in place.
	 */
	HashMap<String, JSONArray> _titleCache = new HashMap<String, JSONArray>();
	/**
	 * Full search results per cache key, each a JSONArray of objects holding "title" and, when
	 * known, "snippet".
	 */
	HashMap<String, JSONArray> _searchCache = new HashMap<String, JSONArray>();
	/**
	 * Cache keys whose list ends with a waiting row; getCount adds one row for each of them.
	 */
	Set<String> _expandedQueries = new HashSet<String>();

	/**
	 * Selects which cache the list shows: true for _searchCache, false for _titleCache.
	 */
	public boolean fullSearch = false;

	String query = "";

	Activity activity;
	public WikiInfo site = null;

	public SearchAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Seeds the current mode's cache from the title cache so the list has rows before the server
	 * answers. Example: with "en:ap" cached as ["Apple","Apricot"], a title-mode query "apr" finds
	 * base key "en:ap" and stores ["Apricot"] under "en:apr". An empty guess is not stored, so the
	 * key stays missing and hasCachedResults keeps returning false.
	 */
	private void filterPrefixResults(String query, boolean fullSearch) {
		
		String searchString = cacheKey(query);

		// A list already in the cache of this mode is never replaced by a guess.
		if (fullSearch) {
			if (_searchCache != null && _searchCache.containsKey(searchString)) {
				return; // OK, cache is in memory.
			}
		} else if (_titleCache.containsKey(searchString)) {
			return;
		}

		try {
			// Picks the longest cached key that is a prefix of this key; the comparison covers the
			// whole key, site id included.
			Iterator<String> iter = _titleCache.keySet().iterator();
			String baseQuery = null;
			while (iter.hasNext()) {
				String key = iter.next();
				if (searchString.startsWith(key)) {
					if (baseQuery == null || baseQuery.length() < key.length()) {
						baseQuery = key;
					}
				}
			}

			if (baseQuery != null) {
				JSONArray guesses = new JSONArray();
				JSONArray guesslist = _titleCache.get(baseQuery);
				for (int i = 0; i < guesslist.length(); i++) {
					String guess = guesslist.getString(i);
					if (fullSearch) {
						// In full mode at most one object is made, and only for a title equal to
						// the query ignoring case.
						if (guesses.length() < 1
								&& guess.equalsIgnoreCase(query)) {
							JSONObject d = new JSONObject();
							d.put("title", guess);
							guesses.put(d);
						}
					} else {
						if (guess.toLowerCase().startsWith(query.toLowerCase())) {
							guesses.put(guess);
						}
					}
				}
				if (guesses.length() > 0) {
					if (fullSearch) {
						_searchCache.put(searchString, guesses);
					} else {
						_titleCache.put(searchString, guesses);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notifies only on an actual change; unlike setQuery, this does not seed a guess for the new
	 * mode.
	 */
	public void setFullSearch(boolean fullSearch) {
		if (this.fullSearch != fullSearch) {
			this.fullSearch = fullSearch;
			this.notifyDataSetChanged();
		}
	}

	public void setExpanded(String query, boolean expanded) {
		String searchString = cacheKey(query);
		if (expanded) {
			_expandedQueries.add(searchString);
		} else {
			_expandedQueries.remove(searchString);
		}
	}

	/**
	 * Goes through refresh so that a guess for the new query and mode is cached before the list
	 * redraws.
	 */
	public void setQuery(String query, boolean fullSearch) {
		this.query = query;
		this.fullSearch = fullSearch;
		refresh();
	}

	@Override
	public int getCount() {
		String searchString = cacheKey(query);
		if (searchString == null) {
			return 0;
		}
		int count = 0;
		JSONArray suggestions = getCachedResults(searchString, query,
				fullSearch);
		if (suggestions != null) {
			// An empty full-search list still counts one row for the no-results view, while an
			// empty title list counts none.
			count += suggestions.length() == 0 & fullSearch ? 1 : suggestions
					.length();
		}

		if (_expandedQueries.contains(searchString)) {
			count += 1;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		JSONArray suggestions = getCachedResults(cacheKey(query), query,
				fullSearch);
		if (suggestions == null) {
			return null;
		}
		try {
			return suggestions.get(position);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row kinds: 3 is the waiting row at the end of an expanded list, 4 the no-results row at
	 * position 0, 1 a string suggestion, and 2 a result object. The waiting check comes first, so
	 * an expanded query with nothing cached yet has a count of 1 and shows only the waiting row.
	 * All values stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		String searchString = cacheKey(query);
		boolean expanded = _expandedQueries.contains(searchString);
		JSONArray suggestions = getCachedResults(cacheKey(query), query,
				fullSearch);
		
		if (expanded && position == getCount() - 1) { // The waiting icon
			return 3;
		} else if (position == 0 && (suggestions == null || suggestions.length()==0)) { // No results.
			return 4;
		} else if (getItem(position) instanceof String) { // Suggestion
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = null;
		View v = convertView;
		String title = "";
		Spanned description = null;

		// A new view is inflated only when no convertView is given; the list passes back only
		// views of the same type for reuse.
		int viewType = getItemViewType(position);
		if (viewType == 3) { // Mark waiting.
			if (v == null) {
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.listitem_waiting_animation, null);
			}

		} else if (viewType == 4) { // No results
			if (v == null) {
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.search_no_results, null);
			}
		} else if (viewType == 2 || viewType == 1) { // Article or suggestion
			if (v == null) {
				if (viewType == 1) {
					inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.search_simple_article, null);
				}
				if (viewType == 2) {
					v = ArticleItemViews.createArticleView(activity);
					// Search results use the shared article view with its footer hidden.
					v.findViewById(R.id.footer).setVisibility(View.GONE);
				}
			}
			Object item = getItem(position);
			if (item != null) {
				if (item instanceof String) {
					title = (String) item;
				} else if (item instanceof JSONObject) {
					try {
						title = ((JSONObject) item).getString("title");
						if (((JSONObject) item).has("snippet")) {
							description = Html
									.fromHtml(((JSONObject) item)
											.getString("snippet"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			TextView titleview = (TextView) v.findViewById(R.id.title);
			titleview.setText(title);
			// Visibility is set in both branches because a reused view may keep the state of an
			// earlier row.
			if (description == null) {
				v.findViewById(R.id.description).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.description).setVisibility(View.VISIBLE);
				TextView descriptionView = (TextView) v.findViewById(R.id.description);
				descriptionView.setText(description);
			}
			// Not every row layout has an image, hence the null check.
			View imageView = v.findViewById(R.id.image);
			if (imageView != null) {
				imageView.setVisibility(View.GONE);
			}
		}
		return v;
	}
	
	/**
	 * Keys look like "en:apple", so one cache can hold several sites without being cleared on
	 * setSite. The key is null while no site is set.
	 */
	private String cacheKey(String query) {
		if (this.site == null) {
			return null;
		}
		return this.site.id + ":" + query;
	}

	/**
	 * When a site is set, the position is read as one past the array index, so position 1 returns
	 * entry 0; a position past the end gives null.
	 */
	public String getTitle(int position) {
		JSONArray results = getCachedResults(cacheKey(query), query, fullSearch);
		if (results == null) {
			return null;
		}
		if (site != null) {
			position--;
		}
		if (results.length() <= position) {
			return null;
		}
		try {
			Object item = results.get(position);
			if (item instanceof String) { // Prefix suggestion
				return (String) item;
			} else if (item instanceof JSONObject) { // Search result
				return ((JSONObject) item).getString("title");
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true only when the site id changes; the caches are kept because their keys carry the
	 * site id.
	 */
	public boolean setSite(WikiInfo wiki) {
		if (site == null || !site.id.equals(wiki.id)) {
			site = wiki;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Expects element 0 to be the query and element 1 the list of titles. New titles are appended
	 * to an existing entry only if no equal string is already there, and the old order is kept:
	 * ["Apple","Apricot"] merged with ["Apple","Apex"] gives ["Apple","Apricot","Apex"]. Refresh
	 * runs even when parsing fails.
	 */
	public void addPrefixResults(JSONArray results) {

		try {
			if (results.length() >= 2) { // if there are any answers.

				String searchString = cacheKey(results.getString(0));
				JSONArray suggestions = results.getJSONArray(1);

				if (_titleCache.containsKey(searchString)) {
					JSONArray oldSuggestions = _titleCache.get(searchString);
					for (int i = 0; i < suggestions.length(); i++) {
						String suggestion = suggestions.getString(i);
						boolean contains = false;

						for (int j = 0; j < oldSuggestions.length(); j++) {
							if (oldSuggestions.getString(j).equals(suggestion)) {
								contains = true;
							}
						}
						if (!contains) {// Add it!
							oldSuggestions.put(suggestion);
						}
					}
				} else {
					_titleCache.put(searchString, suggestions);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refresh();
	}

	/**
	 * Expects {"query":{"search":[...]}}, the shape SearchResultsParser also builds. Results are
	 * merged by exact title, and a known title only gets its snippet updated, which also fills in
	 * a title-only guess from filterPrefixResults. Returns true when the search list was present
	 * and false otherwise or on a JSON error, calling refresh either way.
	 */
	public boolean addSearchResults(String query, JSONObject results) {
		String searchString = cacheKey(query);
		try {
			if (results.has("query")
					&& results.getJSONObject("query").has("search")) {
				JSONArray searchResults = results.getJSONObject("query")
						.getJSONArray("search");

				if (_searchCache.containsKey(searchString)) {
					JSONArray oldSearchResults = _searchCache
							.get(searchString);
					for (int i = 0; i < searchResults.length(); i++) {
						JSONObject result = searchResults.getJSONObject(i);
						boolean contains = false;
						for (int j = 0; j < oldSearchResults.length(); j++) {
							JSONObject oldResult = oldSearchResults
									.getJSONObject(j);
							if (result.getString("title").equals(
									oldResult.getString("title"))) {
								if (result.has("snippet")) {
									oldResult.put("snippet",
											result.getString("snippet"));
								}
								contains = true;
							}
						}
						if (!contains) {
							oldSearchResults.put(result);
						}
					}
				} else {
					_searchCache.put(searchString, searchResults);
				}
				refresh();
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refresh();
		return false;
	}

	public void refresh() {
		// Guessing comes before the notification so the redraw sees any seeded entry.
		filterPrefixResults(query, fullSearch);
		notifyDataSetChanged();
	}

	public boolean hasCachedResults(String query, boolean full) {
		// Entries seeded by filterPrefixResults count as cached too.
		return getCachedResults(cacheKey(query), query, full) != null; 
	}

	private JSONArray getCachedResults(String searchString, String query,
			boolean fullSearch) {
		if (fullSearch) { // Full search
			return _searchCache.get(searchString);
		} else { // Title match
			return _titleCache.get(searchString);
		}
	}
}
