/*
 * Builds img attribute fragments: a data-image attribute and an onload call, both carrying a
 * hashed URL, plus fixed inline data URL src values. dataAttributesFor also stores the image's
 * sources in the page under that hash. The key written into the HTML therefore matches a stored
 * entry.
 */
package net.galdevan.wiki.html;

import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.page.PageData;

public class ImageTags {

	public static StringBuilder dataAttributes(String hashedUrl) {
		StringBuilder attr = new StringBuilder();
		attr.append(" data-image=\""+hashedUrl + "\"");
		attr.append(" onload='javascript:loadWikiImage(\""+hashedUrl+"\",event)'");
		
		return attr;
	}
	
	
	/**
	 * Only image[0] is hashed; the whole array is stored under that key.
	 */
	public static StringBuilder dataAttributesFor(String[] image, PageData page) {
		String hashedUrl = ArticleCache.hashKey(image[0]);
		page.addImageSource(hashedUrl, image);
		return dataAttributes(hashedUrl);
	}
	
	public static StringBuilder dataAttributesWith(String image, PageData page) {
		// Wraps a single source in a one-element array, so it is hashed and stored the same way.
		return dataAttributesFor(new String[] { image }, page);
	}
	
	public static String pngPlaceholderSrc() {
		return " src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3QsdDwUeO/OVGQAAAB1pVFh0Q29tbWVudAAAAAAAQ3JlYXRlZCB3aXRoIEdJTVBkLmUHAAAADUlEQVQI12NgYGCQAQAAIQAd2pRxNQAAAABJRU5ErkJggg=='";
	}

	public static String gifPlaceholderSrc() {
		return " src='data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7'";
	}
}
