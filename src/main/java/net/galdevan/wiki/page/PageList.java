/*
 * Collects the lists shown alongside a page, grouped by entry kind and built up while a page
 * loads, and notifies observers on each addition or state change. By how the adders build entries,
 * kind 1 is typed entries, kind 2 is text entries and kind 3 is link entries. initial, loading and
 * finished together decide whether the list counts as ready, non-empty or needing a refresh.
 */
package net.galdevan.wiki.page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class PageList extends Observable implements Serializable
{
	public HashMap<Integer, ArrayList<Entry>> entries;
	public boolean initial = true;
	public boolean loading = false;
	private boolean finished = false;

	public ArrayList<Entry> getEntries(int type)
	{
		return entries.get(type);
	}

	public PageList()
	{
		entries = new HashMap<Integer, ArrayList<Entry>>();
	}

	public void setLoading(boolean l)
	{
		loading = l;
		setChanged();
		notifyObservers();
	}

	public boolean isReady()
	{
		if(initial) return true;
		// Before the first load everything counts as ready; after that, only once a text entry
		// (kind 2) exists.
		return hasEntriesOfType(2);
	}

	public void addTypedEntry(int kind, String url, String label)
	{
		// The entry kind is always 1; the kind argument is stored in the entry's namespace field.
		addEntry(new PageList.Entry(1, kind, url, label.trim()));
	}

	public static class Entry implements Serializable
	{
		public int kind;
		public int namespace;
		public String url;
		public String label;

		public Entry(int newKind, int newNS, String newUrl, String newLabel)
		{
			kind = newKind;
			namespace = newNS;
			url = newUrl;
			label = newLabel;
		}
	}

	public void addEntry(PageList.Entry e)
	{
		// Lists are created on first use, so a kind with no entries has no key at all, which
		// hasEntriesOfType relies on.
		ArrayList<PageList.Entry> list = getEntries(e.kind);
		if(list == null)
		{
			list = new ArrayList<PageList.Entry>();
			entries.put(e.kind, list);
		}
		list.add(e);
		setChanged();
		notifyObservers();
	}

	public boolean needsRefresh(boolean includeTextEntries)
	{
		// A refresh is needed while text entries are still loading, or whenever link entries (kind
		// 3) are present.
		if(includeTextEntries && loading && !finished) return true;
		return hasEntriesOfType(3);
	}
	public boolean hasEntries()
	{
		if(entries.size() > 0) return true;
		if(loading && !finished) return true;
		// An untouched list and one still loading both count as having entries, so callers keep
		// showing it.
		if(initial) return true;
		return false;
	}

	public boolean hasEntriesOfType(int type)
	{
		if(entries.containsKey(type)) return true;
		return false;
	}

	public void addTextEntry(String text, String label)
	{
		addEntry(new PageList.Entry(2, 0, text, label));
	}

	public void addLinkEntry(String text, PageTitle pt)
	{
		addEntry(new PageList.Entry(3, 0, pt.getUrl(), text));
	}

	public void markFinished()
	{
		finished = true;
		setChanged();
		notifyObservers();
	}
}
