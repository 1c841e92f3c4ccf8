/*
 * Turns an inline math fallback element into one img tag written into its own buffer. Any style
 * has its background properties renamed so they no longer apply. Later text and inner closing tags
 * go into the same buffer. At finish the buffer goes to the parent's pendingBlocks if the parent
 * is lead text not yet started and the context is collecting; otherwise it is appended to the
 * context directly.
 */
package net.galdevan.wiki.html;

import org.xml.sax.Attributes;

public class FallbackImageHandler extends HtmlTagHandler {

	private DivHandler parent;

	public FallbackImageHandler(HtmlContentParser context, DivHandler parent) {
		super(context);
		this.parent = parent;
		// Each instance gets its own buffer, so the finished tag can be handed to the parent as
		// one block.
		buffer = new StringBuilder();
	}

	@Override
	public HtmlTagHandler startElement(String uri, String localName, String qName, Attributes attributes) {
		String cls = attributes.getValue("class");			
		String style = attributes.getValue("style");
		
		String dataSrc = null;
		if (attributes.getValue("data-src") != null)
			dataSrc = attributes.getValue("data-src");
		else if (attributes.getValue("src") != null)
			dataSrc = attributes.getValue("src");

		// Every property containing background is renamed, for example background-color becomes
		// XXbackground-color.
		if (style != null)
			style = style.replace("background", "XXbackground");
		
		appendText("<img ugh='agh' class='mwe-math-fallback-image-inline' ");
		writeThumbnail(attributes, style, false);
		appendText(">");
			
		return null;
	}
	
	
	/**
	 * A math image seen before the article's text has started is held by the parent
	 * and written out later; otherwise it is written out directly.
	 */
	@Override
	public void finish() {
		if (context.collecting && !parent.contentStarted && parent.lead) {
			parent.pendingBlocks.add(buffer);	
		} else
			context.append(buffer);
	}


	@Override
	public void endElement(String uri, String localName, String qName) {
		if (getConsumedLength() == 0)
			return;
		
		super.endElement(uri, localName, qName);
	}

	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
		appendChars(buffer, start, length);
	}
}
