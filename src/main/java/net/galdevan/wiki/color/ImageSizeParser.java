/*
 * Reads an image tag's width and height, first from its width and height attributes and then from
 * pixel values in its inline style, and returns them as a pair of doubles. splitStyle normalises
 * the style text so the prefix checks in parseSize can match.
 */
package net.galdevan.wiki.color;

import android.util.Pair;

import org.xml.sax.Attributes;

public class ImageSizeParser {
	/** Return the width and height specified in an image tag (null is returned when
	 * a size is not specified or not a number). */
	public static Pair<Double, Double> parseSize(Attributes atts) {
		Double width = null, height = null;
		String widthStr = atts.getValue("width"), heightStr = atts.getValue("height");
		// The style is consulted only when at least one attribute is missing, and it never
		// overrides an attribute that is present.
		if ((widthStr == null || heightStr == null) && atts.getValue("style") != null) {
			String[] styles = splitStyle(atts.getValue("style"));
			if (styles != null) {
				for (int i = 0; i < styles.length; i++) {
					// Example: style "width: 120px; height:80px" becomes "width:120px" and
					// "height:80px", giving strings "120" and "80".
					if (widthStr == null && styles[i].startsWith("width:") && styles[i].endsWith("px"))
						widthStr = styles[i].substring(6, styles[i].length() - 2);
					if (heightStr == null && styles[i].startsWith("height:") && styles[i].endsWith("px"))
						heightStr = styles[i].substring(7, styles[i].length() - 2);
					// TODO: support 'ex'
					if (widthStr == null && styles[i].startsWith("width:") && styles[i].endsWith("ex"))
						{}
					if (heightStr == null && styles[i].startsWith("height:") && styles[i].endsWith("ex"))
						{}
				}
			}
		}
		// A value that does not parse leaves that side null, independently of the other side.
		try {
			if (widthStr != null)
				width = Double.valueOf(widthStr);
		}
		catch (NumberFormatException e) {}
		try {
			if (heightStr != null)
				height = Double.valueOf(heightStr);
		}
		catch (NumberFormatException e) {}
		return new Pair<Double, Double>(width, height);
	}
	
	public static String[] splitStyle(String style) {
		if (style == null)
			return null;
		String[] styles = style.split(";");
		for (int i = 0; i < styles.length; i++) {
			styles[i] = styles[i].trim();
			int pos = styles[i].indexOf(":");
			// Removes one space after the first colon, so "width: 10px" becomes "width:10px"; each
			// entry is also trimmed.
			if (pos > -1 && styles[i].length() > pos+1 && styles[i].charAt(pos+1) == ' ')
				styles[i] = styles[i].replaceFirst(": ", ":");
		}
		return styles;
	}
}
