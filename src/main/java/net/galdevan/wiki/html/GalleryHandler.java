/*
 * Rebuilds galleries and slideshows as a plain run of thumbnail divs. galleryKind picks a kind
 * from the class list. GalleryHandler drops everything but list items and gallery-item elements.
 * Each GalleryItemHandler collects one image, an optional link and a caption, and writes them as
 * one thumb div at finish. Images are registered in the page state under a hashed URL. They are
 * written with a fixed inline src plus data-image and onload attributes carrying that hash.
 */
package net.galdevan.wiki.html;

import org.xml.sax.Attributes;

import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.BitmapDrawer;
import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.color.ImageFetcher;

public class GalleryHandler extends HtmlTagHandler {

	/**
	 * One of galleryKind's nonzero values, passed on to each item handler.
	 */
	int kind = 0; 
	
	public GalleryHandler(HtmlContentParser context, DivHandler parent, int kind) {
		super(context);
		
		this.kind = kind;
	}

	// 0 = no gallery, 1 = slideshow, 2 = gallery, 3 = traditional gallery
	public static int galleryKind(String tag, String cls) {
		// A null class gives 0. Classes are matched as whole space-separated tokens in priority
		// order: slideshow gives 1, gallery gives 2, then the traditional or plain gallery class
		// gives 3. For example, "gallery mw-gallery-traditional" gives 3.
		if (cls == null)
			return 0;
		
		String[] classes = cls.split(" ");
		
		String slideshow = "wikia-slideshow";
		String gallery = "wikia-gallery";
		String oGallery = "mw-gallery-traditional";
		
		if (DeviceUtils.arrayContains(classes, slideshow))
			return 1;
		
		if (DeviceUtils.arrayContains(classes, gallery)) 
			return 2;
		
		if (DeviceUtils.arrayContains(classes, oGallery)) 
			return 3;
		
		if (DeviceUtils.arrayContains(classes, "gallery")) 
			return 3;
		
		return 0;
	}
	
	@Override
	public HtmlTagHandler startElement(String uri, String localName, String name, Attributes attributes) {
		// Anything that isn't an item is dropped, text included, since writeCharacters does
		// nothing here.
		if (localName == "li" || hasAnyClass(attributes.getValue("class"), new String[] { "wikia-gallery-item" }))
			return new GalleryItemHandler(context, kind);
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

	}


	@Override
	public void writeCharacters(char[] buffer, int start, int length, String s) {
	}
	
	
	private class GalleryItemHandler extends HtmlTagHandler {

		/**
		 * thumbHtml stays null unless an image resolved; in that case finish writes nothing.
		 */
		StringBuilder thumbHtml = null;
		String caption = null;
		String link = null;
		StringBuilder captionBuffer = null;
		
		
		int kind;
		
		public GalleryItemHandler(HtmlContentParser context, int kind) {
			super(context);
			
			this.kind = kind;
		}

		@Override
		public HtmlTagHandler startElement(String uri, String localName, String name, Attributes attributes) {
			// Caption containers go to a DivHandler with its own buffer, which onChildClosed keeps
			// as the caption. lightbox-caption counts only for kind 2.
			if (hasClass(attributes.getValue("class"), "gallerytext") ||
				(kind == 2 && hasClass(attributes.getValue("class"), "lightbox-caption"))) {
					DivHandler result = new DivHandler(context, false);
					result.buffer = new StringBuilder();
					return result;
			}
			
			String[] imageClass = { "thumbimage", "image" };
			// For kind 3 any img is taken; for other kinds it needs a thumbimage or image class.
			if (localName.equals("img") && (hasAnyClass(attributes.getValue("class"), imageClass) || kind == 3)) {
				int[] widthAndHeight = BitmapDrawer.imageSizes(attributes);
						
				
				// Resolving, reading and clearing imageFetcher.sources all happen inside the lock.
				synchronized (ImageFetcher.lock) {
				
					if (imageFetcher.resolve(attributes, widthAndHeight[0], context.article, false)) {
						// Only the first source is hashed; all sources are stored under that key.
						String hashedUrl = ArticleCache.hashKey(imageFetcher.sources[0]);
						context.state.addImageSource(hashedUrl, imageFetcher.sources);
						imageFetcher.sources = null;
						
						thumbHtml = new StringBuilder();
						thumbHtml.append("<img src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3QsdDwUeO/OVGQAAAB1pVFh0Q29tbWVudAAAAAAAQ3JlYXRlZCB3aXRoIEdJTVBkLmUHAAAADUlEQVQI12NgYGCQAQAAIQAd2pRxNQAAAABJRU5ErkJggg==' ");
						thumbHtml.append("data-image=\""+hashedUrl + "\"");
						thumbHtml.append(" onload='javascript:loadWikiImage(\""+hashedUrl+"\",event)'");
												
						// imageSizes gives the resolve width at index 0, the written width at
						// index 2 and the height at index 3. The height is left out when it is -1.
						thumbHtml.append(" width='" + widthAndHeight[2]+ "'");
						if (widthAndHeight[3] != -1)
							thumbHtml.append(" height='" + widthAndHeight[3]+ "'");
						thumbHtml.append(">");
						
						// A data-caption value takes priority over any caption container at
						// finish.
						if (attributes.getValue("data-caption") != null)
							caption = attributes.getValue("data-caption");
					}
				}
			}
			
			// For kinds 2 and 3, an image link's href is resolved against the article and wraps
			// the thumbnail.
			if ((kind == 3 || kind == 2) && localName.equals("a") && hasClass(attributes.getValue("class"), "image") &&
				attributes.getValue("href") != null) {
				String s = DeviceUtils.resolveUrl(attributes.getValue("href"), context.article);
				link = s;
			}
			
			return null;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
		}
		
		@Override
		public void finish() {
			// Writes a thumb div holding the image, inside a link if one was found, and then an
			// optional thumbcaption div.
			if (thumbHtml != null) {
				appendText("<div class='thumb'>");
				if (link != null) {
					appendText("<a href='");
					appendText(link);
					appendText("'>");
					 
					appendBuilder(thumbHtml);
					appendText("</a>");
				} else {
					appendBuilder(thumbHtml);
				}
				if (caption != null || captionBuffer != null) {
					appendText("<div class='thumbcaption'>");
					if (caption != null)
						appendText(caption);
					else
						appendBuilder(captionBuffer);
					appendText("</div>");
				}
				appendText("</div>");
			}
		}

		@Override
		public void onChildClosed(HtmlTagHandler tag) {
			// Any DivHandler child replaces the caption buffer, so the last one reported wins.
			if (tag instanceof DivHandler)
				captionBuffer = ((DivHandler) tag).buffer;
		}
		
		@Override
		public void writeCharacters(char[] buffer, int start, int length, String s) {
		}
	}
	
	
}
