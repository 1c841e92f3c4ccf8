/*
 * Copies the article's HTML element by element. Each opening tag either goes to a specialised
 * handler (hidden, thumbnail, math image, gallery, collapsed box, nested div) or is rewritten and
 * written here. Boxes and math images met in lead text before the first heading are parked in sink
 * and pendingBlocks. They are released when a heading starts the content, when a later paragraph
 * or list closes, or at finish. Heading anchors go to the page list, and the first stretch of lead
 * text becomes the page description.
 */
package net.galdevan.wiki.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.page.ParserConfig;

public class DivHandler extends HtmlTagHandler {

	/**
	 * Becomes true at the first heading whose id or class is not siteSub. Until then, lead-section
	 * boxes and math images are deferred.
	 */
	public boolean contentStarted = false;

	/**
	 * Filled by child FallbackImageHandlers. Written in order by flushPending, or one at a time
	 * after a paragraph or list closes.
	 */
	public List<StringBuilder> pendingBlocks = new ArrayList<StringBuilder>();
	
	/**
	 * Set when a p, ul or ol closes while blocks are pending. One block is then released at the
	 * next close seen at consumed length 1, which may be that same close.
	 */
	boolean flushOnBlock;

	/**
	 * Holds a CollapsedDivHandler's buffer. While it is non-null, no further collapsed box is
	 * started.
	 */
	public StringBuilder sink = null;
	
	/**
	 * Cleared after the first tag this handler writes, so only a bare div met first is wrapped in
	 * a new DivHandler.
	 */
	boolean atStart = true;
	
	/**
	 * Level of the open heading, or -1 when none. headingText gathers its text and headingId takes
	 * the id of its mw-headline child.
	 */
	int headingLevel = -1;
	String headingId = null;
	StringBuilder headingText = null;
	
	
	/**
	 * First text seen at the shallowest consumed length. Appending stops once it reaches 500
	 * chars, and it becomes the page description at finish.
	 */
	StringBuilder leadText = null;
	int leadDepth = -1;
	
	
	/**
	 * Writes the held collapsed box first, then the pending blocks in order. Both are emptied so
	 * nothing is written twice.
	 */
	private void flushPending() {
		if (sink != null) {
			appendBuilder(sink);
			sink = null;
		}
		for (StringBuilder s : pendingBlocks) {
			appendBuilder(s);
		}
		pendingBlocks.clear();
	}
	
	
	/**
	 * Marks lead text. It gates collapsing boxes, deferring math images, collecting the
	 * description and calling context.flushBuffer().
	 */
	public boolean lead;
	
	public DivHandler(HtmlContentParser context, boolean lead) {
		super(context);
		this.lead = lead;
	}

	@Override
	public HtmlTagHandler startElement(String uri, String localName, String qName, Attributes attributes) {
		String cls = attributes.getValue("class");	
		String dataCls = attributes.getValue("data-class");	
		String id = attributes.getValue("id");	
		String style = attributes.getValue("style");	
		
		// Id is preferred over class when matching configured tag names; the result is empty when
		// neither is set.
		String clsId = (id != null) ? id : (cls != null) ? cls : "";
		
		
		ParserConfig config = context.article.getWiki().parserConfig;
		
		
		// ignore whole-body divs
		if (getConsumedLength() == 0)
			return null;		
		
		
		
		// Hidden checks come first, so a removed element never reaches the handlers below.
		if (HiddenHandler.isHiddenElement(context, localName, attributes))
			return new HiddenHandler(context);

		
		
		
		if (localName.equals("form") || localName.equals("math"))
			return new HiddenHandler(context);

		
		if (hasAnyClass(cls, new String[] { "thumb", "article-thumb" }) &&
			hasAnyClass(cls, new String[] { "tright", "tleft", "tnone" }))
			return new ThumbnailTagHandler(context, this, false);

		
		
		
		// hide inline MathML
		if (hasAnyClass(cls, new String[] { "mwe-math-mathml-inline" }))
			return new HiddenHandler(context);

		
		if (hasAnyClass(cls, new String[] { "mwe-math-fallback-image-inline" }) ||
			hasAnyClass(dataCls, new String[] { "mwe-math-fallback-image-inline" }))
			return new FallbackImageHandler(context, this);

		
		
		int galleryKind = GalleryHandler.galleryKind(localName, cls);
		if (galleryKind != 0)
			return new GalleryHandler(context, this, galleryKind);

		// A box is collapsed only in lead text before content starts, when no collapsed box is
		// held and tables are not crushed. For example, a table styled float:right ahead of the
		// first heading is collapsed.
		if (lead && !contentStarted && 
				(hasAnyClass(cls, new String[] { "taxobox", "infobox", "wikitable", "float-right", "qbRightDiv", "infobox-interior"  }) || 
						(attributes.getValue("align") != null && attributes.getValue("align").equals("right")) ||
						(localName.equals("table") && attributes.getValue("style") != null && attributes.getValue("style").contains("float:right")))
				&& sink == null && !context.crushTables) 
			return new CollapsedDivHandler(context, this);

		
	
		if (config.ignoreTextTags != null && (hasAnyClass(cls, config.ignoreTextTags) || DeviceUtils.arrayContains(config.ignoreTextTags, clsId)))
			return new DivHandler(context, lead);

		
		// always have at least one DivHandler
		if (atStart && localName.equals("div") && attributes.getLength() == 0)
			return new DivHandler(context, lead);
		
		
		
		// take first main text tag we see on first level
		if (!lead && getConsumedLength() == 1 && config.mainTextTags != null && (DeviceUtils.arrayContains(config.mainTextTags, clsId) || hasAnyClass(cls, config.mainTextTags)))
			return new DivHandler(context, true);
		

		// A two-letter tag starting with h, such as h2, gives level 2. A name like hr fails
		// parsing and sets the level to -1.
		if (localName.length() == 2 && localName.charAt(0) == 'h') {
			try {
				headingLevel = Integer.parseInt(localName.substring(1));
				headingText = new StringBuilder();
				headingId = null;
			} catch (NumberFormatException e) {
				headingLevel = -1;
			}
			// The first heading releases the deferred boxes and blocks ahead of itself; a siteSub
			// heading does not count.
			if (!contentStarted && !clsId.equals("siteSub")) {
				contentStarted = true;
				flushPending();
			}
		}


		// The heading's id comes from an mw-headline element inside it. Without one, the heading
		// is not added to the page list.
		if (headingLevel != -1 && hasClass(cls, "mw-headline") && id != null)
			headingId = id;
		
		
		// remove margins
		if (localName.equals("div") && style != null)
			style = style.replace("margin-right:", "XXmargin-right:").replace("margin:", "XXmargin:").replace("margin-left:", "XXmargin-left:");
		
		
		// remove stray position: attributes
		if (!lead && style != null)
			style = style.replace("position:", "XXposition:");
		
		
		// A placeholder is replaced by an img tag built from its attributes, and its content is
		// hidden.
		if (hasAnyClass(clsId, new String[] { "lazy-image-placeholder" })) {
			appendText("<img ");
			writeThumbnail(attributes, style, false);
			appendText(">");
			return new HiddenHandler(context);
		}		
		
		// in this mode, table parts are written as plain blocks
		Map<String, String> overrides = null;
		// With crushTables set, table, tr and td are written as div. rowspan and colspan are
		// mapped to null in the overrides, and height and margin are neutralised.
		if (context.crushTables && ((localName.equals("table") || localName.equals("tr") || localName.equals("td")))) {
			appendText("<div");
			overrides = new HashMap<String, String>();
			overrides.put("rowspan", null);
			overrides.put("colspan", null);
			if (style != null)
				style = style.replace("height:", "XXheight:").replace("margin:", "XXmargin:");
		} else if (context.crushTables && !localName.equals("img") && attributes.getValue("style") != null) {
			if (style != null)
				style = style.replace("height:", "XXheight:").replace("margin:", "XXmargin:");
			appendText("<" + localName);
		} else {
			appendText("<" + localName);
		}
		
	
		// For an img, writeThumbnail is tried first. When it returns false, the attributes are
		// written as for any other tag.
		if (localName.equals("img") && writeThumbnail(attributes, style, false)) {
			System.out.println("flotest: imgtest: dealing with image: data-class: " + dataCls);
		} else {
			// write the changed style attribute instead of the original one
			if (style != null && !attributes.getValue("style").equals(style)) {
				if (overrides == null)
					overrides = new HashMap<String, String>(1);
				overrides.put("style", style);
			}
			
			
			writeAttributes(localName, attributes, overrides, false);
		}
		
		
		appendText(">");
		
		atStart = false;
		
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		// ignore whole-page divs
		if (getConsumedLength() == 0)
			return;
		
		
		// Mirrors startElement: a crushed table part closes as a div and skips the heading and
		// block steps below.
		if (context.crushTables && ((localName.equals("table") || localName.equals("tr") || localName.equals("td")))) {
			super.endElement(uri, "div", "div");
			return;
		}
		super.endElement(uri, localName, qName);		
		

		
		if (localName.length() == 2 && localName.charAt(0) == 'h' &&
			headingLevel != -1 && headingText != null && headingId != null) {
			// Adds the heading as level plus "#" + id, with its text. For example, an h3 with
			// headline id History gives level 3 and "#History". The heading state is then reset.
			context.state.pageList.addTypedEntry(headingLevel, "#" + headingId, headingText.toString());
			headingLevel = -1;
			headingText = null;
			headingId = null;
		}
		
		
		if ((localName.equals("p") || localName.equals("ul") || localName.equals("ol")) && pendingBlocks.size() > 0)
			flushOnBlock = true;
		
		
		// Releases the oldest pending block once a flagged paragraph or list has closed and the
		// close is at consumed length 1.
		if (flushOnBlock && pendingBlocks.size() > 0 && getConsumedLength() == 1) {
			appendBuilder(pendingBlocks.remove(0));
			flushOnBlock = false;
		}
		
		
		// Each close of a lead-content element at consumed length 1 calls context.flushBuffer().
		if (getConsumedLength() == 1 && lead && contentStarted) {
			context.flushBuffer();
		}
	}

	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
		super.writeCharacters(buffer, start, length, s);
		
		// While a heading is open, all of its text is gathered, including text of nested elements.
		if (headingText != null)
			headingText.append(s);
		

		
		// While no description is set, text at a shallower consumed length than any seen before
		// restarts leadText. Because the 500 check runs before appending, a 100-char chunk at
		// length 490 gives 590.
		if (lead && context.state.description == null) {
			if (leadDepth == -1 || getConsumedLength() < leadDepth || leadText == null) {
				leadText = new StringBuilder();
				leadDepth = getConsumedLength();
			}
			if (leadText.length() < 500)
				leadText.append(s);
		}
	}

	
	@Override
	public void finish() {
		
		// Releases anything still deferred, so boxes and images are kept on a page with no
		// heading.
		flushPending();

		
		if (leadText != null) {
			// Newlines become spaces and double spaces are replaced in one pass. So "a\n\n b" has
			// three spaces and ends as "a" and "b" joined by two spaces.
			String s = leadText.toString().replace("\n", " ").replace("  ", " ").trim();
			if (s.length() > 0)
				context.state.description = s;
		}
	}
}
