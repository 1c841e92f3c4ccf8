/*
 * Per-page state that observers watch (status, error code, download progress, collected page lists
 * and image sources), kept in a small static in-memory cache keyed by the title's metaCacheKey.
 * saveCache serialises dirty entries to session files and then evicts them from memory. load and
 * loadAsync look in memory first, then in the session file, and put what they read back into the
 * cache. Observable is not Serializable, so registered observers are never written, and a
 * deserialised instance starts with none.
 */
package net.galdevan.wiki.page;

import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.cache.ArticleCache;

public class PageData extends Observable implements Serializable
{
	public PageList pageList;
	/**
	 * Maps an image cache hash to the list of candidate URLs for that image.
	 */
	private HashMap<String, String[]> imageSources;

	public PageTitle title;
	public String description = null;
	/**
	 * Only dirty entries are written and evicted by saveCache.
	 */
	public boolean dirty = false;

	public boolean secondPartRendered = false;
	public String visibleTitle = null;
	public String subtitle = null;
	public String headerTitle = null;
	public boolean darkBackground = false;
	public int namespace = -1;

	public String image = null;
	public boolean isSaved = false;
	public boolean hasCategories = false;
	public int status = 0;
	public long progress = -1;
	public int errorCode = 0;

	public PageData( PageTitle t)
	{
		pageList = new PageList();
		imageSources = new HashMap<String, String[]>();
		dirty = false;
		title = t;
	}

	public void addImageSource(String hash, String[] urls)
	{
		imageSources.put(hash, urls);
	}


	public void setStatus(int newStatus)
	{
		if(status != newStatus)
		{
			// Observers are notified only when the value actually changes; setting the same status
			// twice is silent.
			status = newStatus;
			setChanged();
			notifyObservers();
		}
	}

	public Map<String, String[]> getImageSources()
	{
		return imageSources;
	}

	public void setErrorCode(int newCode)
	{
		if(errorCode != newCode)
		{
			errorCode = newCode;
			setChanged();
			notifyObservers();
		}
	}

	private  static PageData getCached(PageTitle t)
	{
		synchronized (cache)
		{
			return cache.get(t.metaCacheKey());
		}
	}

	public static void saveCache()
	{
		synchronized (cache)
		{

			Iterator<Map.Entry<String, PageData>> it = cache.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, PageData> entry = it.next();
				if(entry.getValue().dirty)
				{
					// If no session file can be obtained, the save stops at once and the remaining
					// entries stay in memory.
					File f = ArticleCache.sessionFile(entry.getKey());
					if(f == null) return;
					try (FileOutputStream fileOut = new FileOutputStream( f ))
					{
						ObjectOutputStream out = new ObjectOutputStream(fileOut);
						out.writeObject(entry.getValue());
						out.close();
						// The entry is removed only after a successful write, so one that failed
						// stays cached and dirty and is retried on the next save.
						it.remove();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	public void setProgress(long newProgress, long newSize)
	{
		// Only the progress value is tracked; newSize is not stored.
		if(progress != newProgress)
		{
			progress = newProgress;
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Shared across threads; every access goes through synchronized (cache).
	 */
	static HashMap<String, PageData> cache = new HashMap<>(4);


	public static PageData load(PageTitle title)
	{
		PageData r = getCached(title);
		if(r != null) return r;

		File f = ArticleCache.sessionFile(title.metaCacheKey());
		// Returns null when the page was never saved, as well as on any read or cast failure
		// below.
		if(!f.exists()) return null;
		try (FileInputStream fileIn = new FileInputStream(f))
		{
			ObjectInputStream in = new ObjectInputStream(fileIn);
			PageData data = (PageData) in.readObject();
			in.close();
			putCached(title, data);
			return data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static void loadAsync(final PageTitle title, final Message reply)
	{
		// return from cache (immediately)
		PageData r = getCached(title);
		if(r != null)
		{
			// arg1 is 1 when a PageData is returned and 0 when none was found; obj holds the
			// result or null.
			reply.arg1 = 1;
			reply.obj = r;
			reply.sendToTarget();
			return;
		}

		Runnable task = new Runnable()
		{
			@Override public void run()
			{
				// The background thread goes through load again, so a cache entry added in the
				// meantime is still found.
				PageData result = load(title);
				reply.arg1 = result != null ? 1 : 0;
				reply.obj = result;
				reply.sendToTarget();
			}
		};
		WikiApplication.backgroundExecutor.execute(task);
	}

	public static void putCached(PageTitle title, PageData data)
	{
		synchronized (cache)
		{
			cache.put(title.metaCacheKey(), data);
		}
	}
}
