/*
 * Identifies a page by wiki and title and derives display text, URLs and cache keys from it. The
 * constructor stores the title with underscores for spaces and splits off any "#section" part, and
 * the display helpers turn it back into readable text. The cache keys combine the wiki id with the
 * first 20 characters of the title's hash and are what PageData and the caches index by.
 */
package net.galdevan.wiki.page;

import java.io.Serializable;

import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class PageTitle implements Serializable
{
	String title = null;
	public String altUrl = null;
	WikiInfo wiki = null;
	public String section = null;

	public PageTitle(WikiInfo srcWiki, String strTitle)
	{
		wiki = srcWiki;
		// Example: "Foo bar#History" becomes title "Foo_bar" and section "History"; only the first
		// '#' splits.
		String t = strTitle.replace(" ", "_");
		if(t.contains("#"))
		{
			section = t.substring(t.indexOf('#')+1);
			t = t.substring(0, t.indexOf('#'));
		}
		title = t;
	}

	public void setWiki(WikiInfo w)
	{
		wiki = w;
	}

	public String getDisplayTitle()
	{
		return toDisplayTitle(title);
	}

	public String getPageName()
	{
		String result = getDisplayTitle();
		if(result.contains(": "))
		{
			// Drops a namespace, e.g. "Help: Foo bar" becomes "Foo bar"; only the first ": " is
			// used.
			result = result.substring( result.indexOf(": ") + 2 );
		}
		return result.trim();
	}

	public String getTitle()
	{
		return title;
	}

	public String getTargetTitle()
	{
		if(isMainPage())
			return wiki.mainPage;
		return title;
	}

	public String getUrl()
	{
		// altUrl, when set, overrides the title and is passed through rawArticleUrl instead of
		// articleUrl.
		if(altUrl != null) return wiki.rawArticleUrl(altUrl);
		return wiki.articleUrl(title);
	}

	public WikiInfo getWiki()
	{
		return wiki;
	}

	public boolean isMainPage()
	{
		// An empty title also counts as the main page.
		return title != null && (title.equals(wiki.mainPage) || title.equals(""));
	}

	public JSONObject toJson()
	{
		JSONObject obj = null;
		try
		{
			obj = new JSONObject();
			obj.put("title", title);
			obj.put("wiki_id", wiki.id);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	public static String toDisplayTitle(String t)
	{
		// Only the first colon gets a space, e.g. "Help:Foo_bar" becomes "Help: Foo bar".
		if(t.contains(":")) t = t.replaceFirst(":",": ");
		t = t.replace("_", " ");
		return t.trim();
	}

	public boolean isSameTitle(PageTitle otherTitle)
	{
		if(otherTitle == null || otherTitle.title == null) return false;
		// Compares raw titles and wikis only; section and altUrl are ignored.
		if(!otherTitle.title.equals(title)) return false;
		if(!otherTitle.wiki.isSameWiki(wiki)) return false;
		return true;
	}

	public String bodyCacheKey(boolean usesMobileHtml)
	{
		// Mobile and non-mobile bodies get different prefixes so both can be cached side by side.
		int prefix = usesMobileHtml ? 1 : 2;
		return "body_" +
			   prefix + "" + wiki.id +
			   "_" + DeviceUtils.hash(title).substring(0,20);
	}

	public String metaCacheKey()
	{
		return "meta_" + wiki.id +
			   "_" + DeviceUtils.hash(title).substring(0,20);
	}

	public static PageTitle fromJson(JSONObject obj)
	{
		try
		{
			String wikiId = obj.getString("wiki_id");
			String title = obj.getString("title");
			WikiInfo srcWiki = WikiRepository.getWiki(wikiId);
			if(srcWiki != null)
				return new PageTitle(srcWiki, title);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Null when a field is missing or the wiki id is not known to WikiRepository; section and
		// altUrl are not carried through JSON.
		return null;
	}
}
