/*
 * Swallows an element and everything inside it: opening tags, closing tags and text all produce no
 * output. isHiddenElement decides which elements DivHandler sends here. The rules are the
 * configured remove list, the catlinks block once the page list has type-3 entries, and scripts
 * when javascript is forbidden.
 */
package net.galdevan.wiki.html;

import org.xml.sax.Attributes;

public class HiddenHandler extends HtmlTagHandler {

	public HiddenHandler(HtmlContentParser context) {
		super(context);
	}

	
	public static boolean isHiddenElement(HtmlContentParser context, String localName, Attributes attributes) {

		for (int i = 0; i < context.config.removeTags.length; i++) {
			// Each removeTags entry matches either a class token or the exact id.
			if (hasClass(attributes.getValue("class"), context.config.removeTags[i]) ||
					(attributes.getValue("id") != null && attributes.getValue("id").equals(context.config.removeTags[i])))
				return true;
		}
		
		
		// remove catlinks div
		if (attributes.getValue("id") != null && attributes.getValue("id").equals("catlinks") &&
			context.state.pageList.hasEntriesOfType(3)) 
			return true;
		

		
		if (context.config.forbidJavascript && localName.equals("script"))
			return true;
		
		
		return false;
	}
	
	
	@Override
	public HtmlTagHandler startElement(String uri, String name, String qName, Attributes attributes) {
		return null;
	}
	

	@Override
	public void endElement(String uri, String localName, String qName) {
	}

	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
	}
}
