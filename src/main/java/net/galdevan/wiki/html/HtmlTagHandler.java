/*
 * Base for per-element handlers that turn parsed article HTML into the markup the app shows. A
 * handler writes into its own buffer when one is set and otherwise straight into the shared
 * HtmlContentParser. Subclasses use the helpers here to re-emit attributes: styles are edited so
 * floats, fixed widths and column counts stop applying, and colours are lightness-inverted when
 * the page background and the app theme disagree. Images are registered in the page state under a
 * cache hash and given a placeholder source. One static ImageFetcher is shared by all handlers, so
 * its use is guarded by ImageFetcher.lock.
 */
package net.galdevan.wiki.html;

import android.graphics.Color;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.browser.ArticleHtmlBuilder;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.BitmapDrawer;
import net.galdevan.wiki.color.ImageFetcher;
import net.galdevan.wiki.color.ImageSizeParser;
import net.galdevan.wiki.color.NamedColors;

import org.xml.sax.Attributes;

public abstract class HtmlTagHandler
{
	protected HtmlContentParser context;
	/**
	 * When non-null, all output from the append helpers is collected here instead of going to the
	 * parser.
	 */
	public StringBuilder buffer = null;
	/**
	 * Parser depth when this handler was created; getConsumedLength measures from it.
	 */
	public int start;
	/**
	 * Shared by every handler instance; resolve() leaves its result in the fetcher's sources
	 * field, so callers must read it under ImageFetcher.lock.
	 */
	protected static ImageFetcher imageFetcher = new ImageFetcher();

	public HtmlTagHandler(HtmlContentParser ctx)
	{
		context = ctx;
		start = context.depth;
	}

	public HtmlTagHandler startElement(String ns, String name, String qName, Attributes attrs)
	{
		// Returning null means this handler creates no child handler for the nested element.
		return null;
	}

	public void endElement(String ns, String name, String qName)
	{
		// Closes with the local name, not qName, so a prefixed element is closed without its
		// prefix.
		appendText("</"+name+">");
	}

	public void onChildClosed(HtmlTagHandler child)
	{
	}

	public void finish()	{ }

	protected String convertColor(String input)
	{
		if(input == null || input.length() == 0) return "";
		if(input.equals("none")) return "none";
		try
		{
			int c = parseColor(input.trim().toLowerCase());
			// A result of 0 means the value could not be parsed, so the original text is kept as
			// is.
			if(c == 0) return input;
			int inR = Color.red(c);
			int inG = Color.green(c);
			int inB = Color.blue(c);
			// invert the lightness in Lab space
			double[] cLab = BitmapDrawer.rgbToLab(inR, inG, inB);
			// Mirrors the L channel around 256 and clamps it at 0, so light colours come out dark
			// and dark ones light.
			cLab[0] = Math.max(0, 256.0f - cLab[0]);
			inR = BitmapDrawer.labToRgb(cLab);
			// Masking to the low 24 bits drops alpha, so the result is always a six-digit hex
			// colour such as "#1A1A1A".
			return String.format("#%06X", (0xFFFFFF & inR));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return input;
	}

	protected String sanitizeStyle(String style)
	{
		if(style == null) return null;
		// Rewrites each declaration whose property can carry a colour and passes the rest through
		// unchanged. For example, "color:red; width:5px" becomes "color:" + convertColor("red") +
		// " ;width:5px;", so every kept declaration ends in a semicolon.
		String parts[] = style.split(";");
		String result = "";
		for(int i=0; i < parts.length; ++i)
		{
			String tok = parts[i].trim();
			boolean done = false;
			String prefixes[] = {
				"border:", "border-right:", "border-left:", "border-top:", "border-bottom:",
				"background-color:", "background:", "color:", "border-top-color:",
				"border-bottom-color:", "border-color:", "border-left-color:", "border-right-color:"
			};
			for(String prefix : prefixes)
			{
				if(tok.startsWith(prefix))
				{
					result += prefix;
					// Each space-separated word goes through convertColor, so in "border:1px solid
					// red" only "red" is turned into a colour. Words that are not colours, such as
					// "1px", come back unchanged.
					String sp[] = tok.substring(prefix.length()).split(" ");
					for(String s : sp)
					{
						result += convertColor(s) + " ";
					}
					done = true;
				}
			}
			// No early break is needed because the listed prefixes all end in ':' and so at most
			// one of them can match a token.
			if(!done) result += tok;
			result += ";";
		}
		return result;
	}

	protected int parseColor(String input)
	{
		if(input == null) return 0;
		if(input.length() == 0) return 0;

		int c;
		c = 0;
		// Handles the "rgb(r,g,b)" form by skipping the first four characters; fewer or more than
		// three parts, or non-integers, leave c at 0.
		if( input.startsWith("rgb") && input.endsWith(")") )
		{
			String inner = input.substring(4, input.length() - 1);
			String sp[] = inner.split(",");
			if(sp.length == 3)
			{
				try
				{
					int ir = Integer.parseInt( sp[0].trim() );
					int ig = Integer.parseInt( sp[1].trim() );
					int ib = Integer.parseInt( sp[2].trim() );
					c = Color.rgb(ir, ig, ib);
				}
				catch(NumberFormatException e)
				{
				}
			}
		}

		// Named colours are looked up only for values that are not hex.
		if (c == 0 && input.charAt(0) != '#')
		{
			c = NamedColors.getColor(input);
		}
		try
		{
			if (c == 0 && input.charAt(0) == '#' && input.length() == 4)
			{
				// Expands short hex to full form, e.g. "#abc" becomes "#aabbcc", before
				// Color.parseColor sees it.
				input = "#" + input.charAt(1) + input.charAt(1) + input.charAt(2) + input.charAt(2) + input.charAt(3) + input.charAt(3);
			}

			if (c == 0)
			{
				// Color.parseColor throws on unknown input; the empty catch then leaves c at 0,
				// which callers treat as "not a colour".
				c = Color.parseColor(input);
			}
		}
		catch (Exception e){}
		return c;
	}

	protected void appendChars(char[] data, int s, int len)
	{
		if(buffer != null) buffer.append(data, s, len);
		else context.append(data, s, len);
	}

	public void writeCharacters(char[] data, int s, int len, String text)
	{
		appendChars(data, s, len);
	}

	protected int getConsumedLength()
	{
		// Number of parser levels entered since this handler was constructed.
		return context.depth - start;
	}

	protected void appendText(String str)
	{
		if (buffer != null) buffer.append(str);
		else context.append(str);
	}

	protected void appendBuilder(StringBuilder sb)
	{
		if (buffer != null) buffer.append(sb);
		else context.append(sb);
	}

	protected void writeAttributes(String qName, Attributes a, Map<String, String> extraAttributes, boolean skipTableCrushing)
	{
		// Width crushing applies only when the parser has it on and the caller has not asked to
		// skip it.
		boolean crushWidths = !skipTableCrushing && context.crushTables;

		String cls = a.getValue("class");
		// Links with "&redlink=1" in their href get the "redlink" class through extraAttributes.
		// That value then replaces the element's own class attribute in the loop below rather than
		// being merged with it.
		if(qName != null && qName.equals("a") && a.getValue("href") != null && a.getValue("href").contains("&redlink=1"))
		{
			if (extraAttributes == null) extraAttributes = new HashMap<String, String>();
			if(extraAttributes.containsKey("class"))
				extraAttributes.put("class", extraAttributes.get("class") + " redlink");
			else
				extraAttributes.put("class", "redlink");
		}

		for(int i=0; i<a.getLength(); ++i)
		{
			String aname = a.getQName(i);
			String val = a.getValue(i);
			// An entry in extraAttributes overrides the element's attribute. A non-null value is
			// removed from the map so it is not written a second time at the end. A null value
			// turns into the "_" marker, which is never written, so the attribute is dropped.
			if (extraAttributes != null && extraAttributes.containsKey(aname))
			{
				// a null replacement drops the attribute
				if (extraAttributes.get(aname) == null)
					val = "_";
				else
					val = extraAttributes.remove(aname);
			}

			if (aname.equals("style"))
			{
				// Adding an "XX" prefix turns the property into an unknown name that CSS ignores,
				// so the declaration stays in the markup without applying.
				if (crushWidths) val = val.replace("width:", "XXwidth:");

				// Right floats lose their float, width and left margin together, so the element
				// sits in the normal flow at full width.
				if (val.contains("float:right") ||  val.contains("float: right") ||
						cls != null && cls.equals("float-right"))
				{
					val = val.replace("float:", "XXfloat:").replace("width:", "XXwidth:").replace("margin-left:", "XXmargin-left:");
				}
				if (val.contains("column-count:"))
				{
					val = val.replace("column-count:", "XXcolumn-count:");
				}

				// Colours are converted only when exactly one of page background and app theme is
				// dark; if both match, the original colours already suit the display.
				if(context.state.darkBackground ^ AppSettings.isDarkTheme())
				{
					val = sanitizeStyle(val);
				}
			}
			if(context.state.darkBackground ^ AppSettings.isDarkTheme())
			{
				if (aname.equals("bgcolor")) val = convertColor(val);
				if (aname.equals("fgcolor")) val = convertColor(val);
				if (qName != null && qName.equals("font") && aname.equals("color")) val = convertColor(val);
			}
			// A source value of exactly "_" is also dropped, the same as an attribute removed
			// through extraAttributes.
			if(!val.equals("_"))
			{
				appendText(" " + aname + "=\"" + escapeAttributeValue(val) + "\"");
			}
		}

		// What remains in the map is attributes the element did not have; entries with null values
		// were only meant for removal and are skipped.
		if (extraAttributes == null) return;
		for (String key : extraAttributes.keySet())
		{
			if (extraAttributes.get(key) == null) continue;
			appendText(" " + key + "=\"");
			appendText(escapeAttributeValue(extraAttributes.get(key)) + "\"");
		}
	}

	private static String escapeAttributeValue(String value)
	{
		if (value == null) return null;
		// Only '&' and '"' are escaped, which is enough inside the double-quoted attribute values
		// written here.
		return value.replace("&", "&amp;").replace("\"", "&quot;");
	}

	public static boolean hasAnyClass(String classes, String[] class_array)
	{
		if(classes == null) return false;
		if(class_array == null) return false;
		// Class lists are split on single spaces, so a double space gives an empty token, which
		// never matches a non-empty class name.
		String sp[] = classes.split(" ");
		for(int i=0; i<class_array.length; ++i)
		{
			for(int j=0; j<sp.length; ++j)
			{
				if( class_array[i].equals(sp[j]) ) return true;
			}
		}
		return false;
	}

	protected void writeImage(String url, String style, int width)
	{
		// The URL is registered under its cache hash so the page can later load the real image by
		// that hash from the data attributes.
		String hash = ArticleCache.hashKey(url);
		context.state.addImageSource( hash, new String[] { url } );

		appendText("<img ");
		if(width > 0) appendText("width='"+width+"' ");
		// The style is appended as raw text, so the caller must pass a complete attribute string
		// with its own leading name and quotes.
		if(style != null) appendText(style);

		appendBuilder( ImageTags.dataAttributes(hash) );

		appendText( ImageTags.pngPlaceholderSrc() );
		appendText(">");
	}

	public static boolean hasAllClasses(String classes, String[] class_array)
	{
		if(classes == null) return false;
		if(class_array == null) return false;
		// Every requested class must appear; for example, "thumb tright" contains all of {"thumb"}
		// but not all of {"thumb", "left"}.
		String sp[] = classes.split(" ");
		for(int i=0; i<class_array.length; ++i)
		{
			boolean found = false;
			for(int j=0; j<sp.length; ++j)
			{
				if( class_array[i].equals(sp[j]) ){ found=true; break; }
			}
			if(!found) return false;
		}
		return true;
	}

	public static boolean hasClass(String classes, String c)
	{
		if(classes == null) return false;
		// A space-separated argument means all of those classes, so hasClass(cls, "a b") needs
		// both "a" and "b".
		return hasAllClasses(classes, c.split(" "));
	}

	protected boolean writeThumbnail(Attributes attrs, String style, boolean isUrlHead)
	{
		// Resized images are used only on the main page of wikis whose id ends in "wikipedia" or
		// "wikivoyage".
		boolean useThumbor = (context.article.isMainPage() && (context.article.getWiki().id.endsWith("wikipedia") || context.article.getWiki().id.endsWith("wikivoyage")));
		Map<String, String> extraAttributes = new HashMap<String, String>(2);

		Pair<Double, Double> action = ImageSizeParser.parseSize(attrs);
		int sWidth = -1;
		boolean hasFloatStyle = false;
		if(sWidth == -1 && action.first != null)
		{
			// Only images wider or taller than 70 in the parsed size take the resized path;
			// smaller ones keep the plain density-scaled width.
			if(useThumbor && ((action.first > 70) || (action.second != null && action.second > 70)))
			{
				int[] sizes = BitmapDrawer.imageSizes(attrs);
				sWidth = sizes[0];
				if(sWidth != -1)
				{
					extraAttributes.put("width", sizes[2] + "");
					if(sizes[3] != -1)
						extraAttributes.put("height", sizes[3] + "");

					int spacing = ArticleHtmlBuilder.getSpacing();
					// Example with spacing 16 and contentWidth 380: sizes[2]=400 gives
					// m=min(16,36)=16, a 16px negative left margin. sizes[2]=300 gives m=-64, so
					// the style becomes a right margin of min(16,64)=16px.
					int m = Math.min(spacing, sizes[2] - AppSettings.contentWidth + spacing);
					if(m > 0)
						style = "clear:both; margin-left:-" + m + "px;";
					else
						style = "clear:both; margin-right: " + Math.min( spacing,-m ) + "px;";

					// True only when the full spacing was pulled into the left margin; it is
					// passed to loadWikiImage.
					hasFloatStyle = m == spacing;
				}
			}
			// Fallback width in device pixels, e.g. a parsed width of 220 at density 2.0 gives
			// 440.
			if(sWidth == -1) sWidth = (int) Math.floor(action.first * AppSettings.density);
		}

		// resolve() stores its result in the shared fetcher's sources array, so the call and the
		// reads that follow must stay in one locked block.
		synchronized (ImageFetcher.lock)
		{

			if (imageFetcher.resolve(attrs, sWidth, context.article, isUrlHead))
			{
				// The first resolved source keys the whole source list in the page state.
				String hash = ArticleCache.hashKey(imageFetcher.sources[0]);
				context.state.addImageSource(hash, imageFetcher.sources);

				extraAttributes.put("data-image", hash);
				extraAttributes.put("onload", "javascript:loadWikiImage('" + hash + "',event," + hasFloatStyle + ");");

				// placeholder pixel until the real image is loaded
				String src =
						"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3QsdDwUeO/OVGQAAAB1pVFh0Q29tbWVudAAAAAAAQ3JlYXRlZCB3aXRoIEdJTVBkLmUHAAAADUlEQVQI12NgYGCQAQAAIQAd2pRxNQAAAABJRU5ErkJggg==";
				extraAttributes.put("src", src);
				// A null value makes writeAttributes drop the element's srcset, so the browser
				// cannot load a different candidate before the placeholder is swapped.
				extraAttributes.put("srcset", null);
			}
		}

		if (style != null)
			extraAttributes.put("style", style);

		// A null qName leaves out the anchor and font specific handling in writeAttributes.
		writeAttributes(null, attrs, extraAttributes, false);

		// Always reports success, whether or not the image could be resolved.
		return true;
	}

}
