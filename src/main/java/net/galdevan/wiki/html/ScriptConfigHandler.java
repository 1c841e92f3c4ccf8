/*
 * Collects a script element's text and, when the element closes, reads page facts from it.
 * Categories go into the page list, and the visible title and namespace number into the page
 * state. It first parses the JSON object passed to mw.config.set(. When that object is missing or
 * fails to parse, it scans comma-separated wgNamespaceNumber= assignments instead. Either path
 * ends by calling context.initFlags(), so flags follow the new namespace.
 */
package net.galdevan.wiki.html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

import net.galdevan.wiki.page.PageTitle;

public class ScriptConfigHandler extends HtmlTagHandler {

	StringBuilder scriptText = new StringBuilder();
	
	
	
	public ScriptConfigHandler(HtmlContentParser context) {
		super(context);
	}

	@Override
	public HtmlTagHandler startElement(String uri, String localName, String qName, Attributes attributes) {
		return null;
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Only the close at consumed length 0 triggers parsing; nested closes are ignored.
		if (getConsumedLength() != 0)
			return;
		
		String fullScript = scriptText.toString();
		// text searched by the fallback below; narrowed while reading the config call
		String remaining = fullScript;
		
		
		boolean foundConfig = false;
		if (fullScript.contains("mw.config.set(")) {
			
			String jsOnly = fullScript.trim();
			
			int start = jsOnly.indexOf("mw.config.set(");
			String jsWithTail = jsOnly.substring(start + "mw.config.set(".length());
			remaining = jsWithTail;

			
			// The last "});" marks the end, and end + 1 keeps the closing brace. For example,
			// {"a":1}); yields {"a":1}.
			int end = jsWithTail.lastIndexOf("});");
			
			if (end > -1) {
				String json = jsWithTail.substring(0, end + 1);
				remaining = json;
				
				try {
					JSONObject js = new JSONObject(json);
					
					if (js.has("wgCategories")) {
						JSONArray cats = js.getJSONArray("wgCategories");
						for (int i = 0; i < cats.length(); i++) {
							// Each category is stored with the title made by prefixing "Category:"
							// to its name.
							PageTitle fullTitle = context.article.getWiki().articleByTitle("Category:" + cats.getString(i));
							context.state.pageList.addLinkEntry(cats.getString(i), fullTitle);
						}
						
						
						context.state.hasCategories = true;
					}
					
					if (js.has("wgPageName")) {
						context.state.visibleTitle = js.getString("wgPageName");
					} 
					
					
					if (js.has("wgNamespaceNumber")) {
						try {
							context.state.namespace = Integer.parseInt(js.getString("wgNamespaceNumber"));
						} catch (NumberFormatException e) {
						}
					}
					
					foundConfig = true;
				} catch (JSONException e) {
					// A parse failure leaves foundConfig false, so the fallback below scans the
					// narrowed text.
					e.printStackTrace();
				}
			}
			
			context.initFlags();
		}
		
		
		// fallback: plain wgNamespaceNumber= assignments
		if (!foundConfig && remaining.contains("wgNamespaceNumber=")) {
			String jsOnly = remaining.replace("\n", "");
		
			// Only parts that start with the assignment count: "a=1,wgNamespaceNumber=6" gives 6.
			// "wgNamespaceNumber=6;" fails to parse and leaves the namespace unchanged.
			for (String part: jsOnly.split(",")) {
				if (part.startsWith("wgNamespaceNumber=")) {
					String num = part.substring("wgNamespaceNumber=".length());
					try {
						context.state.namespace = Integer.parseInt(num);
					} catch (NumberFormatException e) {
					}
				}
				
			}
			
			context.initFlags();
		}
		
	}

	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
		scriptText.append(buffer, start, length);
	}
}
