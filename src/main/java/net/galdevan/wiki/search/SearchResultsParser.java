/*
 * Reads a search results HTML page with the TagSoup SAX parser and builds the same
 * {"query":{"search":[...]}} object that SearchAdapter.addSearchResults reads, with one object per
 * result holding "title" and an optional "snippet". Depth counters follow the element nesting.
 * Results start inside an element of class "mw-search-results" or at an li of class "result", and
 * each outer li there becomes one item. The item's first link gives the title, and text outside
 * skipped regions becomes the snippet. Each counter holds the depth where its region opened, or -1
 * while it is closed.
 */
package net.galdevan.wiki.search;

import org.ccil.cowan.tagsoup.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.data.WikiInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchResultsParser extends DefaultHandler {
	JSONArray results = new JSONArray();
	int depth = 0;
	int resultsDepth = -1;
	int linkDepth = -1;
	int itemDepth = -1;
	/**
	 * Depth of an element whose text is kept out of the snippet: the title link, a nested list, or
	 * a result-data block.
	 */
	int skipDepth = -1;
	StringBuilder snippetText = null;
	WikiInfo site = null;

	public SearchResultsParser(WikiInfo site) {
		this.site = site;
	}
	
	JSONObject currentItem = null;

	/**
	 * Parse errors are only printed, so items completed before an error are still returned; null
	 * comes back only if building the wrapper fails.
	 */
	public JSONObject parse(InputStream in) {

		InputSource inputSource = new InputSource(in);

		try {
			Parser reader = new Parser();
			reader.setContentHandler(this);
			reader.parse(inputSource);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject query = new JSONObject();
			query.put("search", this.results);
			JSONObject response = new JSONObject();
			response.put("query", query);
			return response;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void characters(char[] ch, int start, int length) {

		if (skipDepth > -1) {
			return;
		}
		
		if (snippetText != null) {
			String str = new String(ch, start, length);
			snippetText.append(str);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		// Depth is lowered first, so an element opened at depth d counts as closed once depth
		// drops below d.
		depth--;
		if (depth <= linkDepth) {
			linkDepth = -1;
		}

		// Closing tags nested inside a skipped region end nothing else; the region ends when its
		// own element closes.
		if (skipDepth > -1) {
			if (depth >= skipDepth) {
				return;
			}
			skipDepth = -1;
		}

		if (depth < resultsDepth) {
			resultsDepth = -1;
		}

		if (depth < itemDepth) {
			itemDepth = -1;
			// Items that got no title from a link are dropped, and a blank snippet is left out.
			if (currentItem != null) {
				if (currentItem.has("title")) {
					try {
						if (snippetText != null) {
							String snippet = snippetText.toString().trim();
							if (snippet.length() > 0) {
								currentItem.put("snippet", snippet);
							}
						}
						results.put(currentItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				currentItem = null;
				snippetText = null;
			}
		}
		// Ending any link closes linkDepth, so only the first link in an item can set the title.
		if (localName.equals("a")) {
			linkDepth = -1;
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		depth++;
		String clazz = "";

		if (attributes.getValue("class") != null) {
			clazz = attributes.getValue("class");
		}

		if (clazz.equals("mw-search-results")
				|| localName.equals("li") && (clazz.equals("result"))) {
			resultsDepth = depth;
		}

		if (resultsDepth == -1) {
			return;
		}

		// Only an li outside an open item starts a new one; nested li elements stay part of it.
		if (localName.equals("li") && itemDepth == -1) {
			itemDepth = depth;
			linkDepth = depth;
			currentItem = new JSONObject();
			snippetText = new StringBuilder();
		}

		if (currentItem == null) {
			return;
		}

		if (clazz.equals("mw-search-result-data") && skipDepth == -1) {
			skipDepth = depth;
		}

		if (localName.equals("ul") && skipDepth == -1) {
			skipDepth = depth;
		}

		if (skipDepth > -1 && depth >= skipDepth) {
			return;
		}

		// The link text is skipped so the title does not reappear in the snippet. The href is
		// resolved against the site, URL-decoded, and has underscores turned to spaces. A link
		// under site.articleBase yields the remainder as the title: articleBase followed by
		// "Red_fox" gives "Red fox".
		if (currentItem != null && localName.equals("a") && linkDepth > 0) {
			if (skipDepth == -1) {
				skipDepth = depth;
			}
			if (attributes.getValue("href") != null) {

				String href = DeviceUtils.resolveUrl(attributes.getValue("href"), site);
				try {
					href = URLDecoder.decode(href, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				href = href.replace("_", " ");
				if (href.startsWith(site.articleBase)) {
					try {
						currentItem.put("title",
								href.substring(site.articleBase.length())
										.trim());
					} catch (JSONException e) {
					}
				}
			}
		}
	}
}
