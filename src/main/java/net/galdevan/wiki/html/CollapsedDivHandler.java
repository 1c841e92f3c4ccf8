/*
 * Redirects a DivHandler's output into its own collapsedHtml buffer, so a box met before the
 * article text starts can be held back. Its outer element is rewritten with a bordered,
 * smaller-font inline style whose border colour follows the app theme. At finish the buffer
 * becomes the parent's sink. The parent's flushPending then writes it ahead of its pending blocks.
 */
package net.galdevan.wiki.html;

import org.xml.sax.Attributes;

import net.galdevan.wiki.AppSettings;

public class CollapsedDivHandler extends DivHandler {

	StringBuilder collapsedHtml = new StringBuilder(1000);
	
	DivHandler parent;
	
	public CollapsedDivHandler(HtmlContentParser context, DivHandler parent) {
		super(context, context.hasLeadHandler());		
		this.parent = parent;
	}

	@Override
	public HtmlTagHandler startElement(String uri, String localName, String qName, Attributes attributes) {
		// ignore whole-body divs
		if (getConsumedLength() == 0) {
			String stl = "<" + localName + " style='font-size:85%; padding: 4px; border: 1px solid "+ (AppSettings.isDarkTheme() ? "#444444" : "#dddddd") +"; position:relative; top:0px; left:0px;'>";
			appendText(stl);
		} else {
			super.startElement(uri, localName, qName, attributes);
		}
		return null;
	}
	
	/**
	 * Only hands the buffer over. Nothing reaches the output until the parent runs flushPending,
	 * either at its first heading or at its own finish.
	 */
	@Override
	public void finish() {
		// swap out the destination
		parent.sink = collapsedHtml;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (getConsumedLength() == 0)
			appendText("</" + localName + ">");
		else
			super.endElement(uri, localName, qName);
	}

	@Override
	protected void appendText(String s) {
		collapsedHtml.append(s);
	}
	
	@Override
	protected void appendChars(char[] chars, int start, int length) { 
		collapsedHtml.append(chars, start, length);
	}
	
	@Override
	protected void appendBuilder(StringBuilder other) {
		collapsedHtml.append(other);
	}
}
