/*
 * Picks handlers for elements outside the article text and sets page state from the body tag.
 * Configured start divs open a DivHandler. Footers are hidden, two fixed class names get a
 * non-lead DivHandler, and scripts go to ScriptConfigHandler. The body element can set the dark
 * background flag, or set namespace 14 and re-run context.initFlags(). It writes no text, since
 * endElement and writeCharacters do nothing.
 */
package net.galdevan.wiki.html;

import org.xml.sax.Attributes;

import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.page.ParserConfig;

public class BodyHandler extends HtmlTagHandler {

	public BodyHandler(HtmlContentParser context) {
		super(context);
	}

	@Override
	public HtmlTagHandler startElement(String uri, String localName, String name, Attributes attributes) {
		// The id wins over the class when both are set. With neither, cls stays empty, so the
		// contains checks below are false.
		String cls = "";
		if (attributes.getValue("id") != null)
			cls = attributes.getValue("id");
		else if (attributes.getValue("class") != null)
			cls = attributes.getValue("class");

		
		if (localName.equals("body")) {
			if (cls.contains("oasis-dark-theme") && context.config.background == null)
				context.state.darkBackground = true;
			
			// Matches only when ns-14 is followed by a space in the value.
			if (cls.contains("ns-14 ")) {
				context.state.namespace = 14;
				context.initFlags();
			}
			
		}
		
		
		ParserConfig config = context.article.getWiki().parserConfig;
		
		
		
		if (localName == "div" && cls != null && DeviceUtils.arrayContains(config.startTags, cls)) {
			// A start div counts as lead text when no main text tags are configured, or when its
			// own id or class is one of them.
			boolean lead = config.mainTextTags == null ||
					(DeviceUtils.arrayContains(config.mainTextTags, attributes.getValue("id")) || DeviceUtils.arrayContains(config.mainTextTags, attributes.getValue("class")));
			return new DivHandler(context, lead);			
		}

		// don't parse footers
		if (localName.equals("footer"))
			return new HiddenHandler(context);

		
		if (cls != null && DeviceUtils.arrayContains(new String[] { "WikiaArticleBottomAd", "CorporateFooter" }, cls))
			return new DivHandler(context, false);
		
		
		
		if (localName.equals("script"))
			return new ScriptConfigHandler(context);
		
		
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
	}

	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
	}
}
