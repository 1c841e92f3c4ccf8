/*
 * Holds a wiki's parsing settings read from a JSON object: start tag names, tags to remove or
 * treat as main or ignored text, namespaces where table widths are crushed, and a few flags.
 * "start_tag" and "remove_tags" are read without a presence check; the rest are optional and keep
 * their defaults when absent.
 */
package net.galdevan.wiki.page;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserConfig implements Serializable
{
	public String[] startTags;
	public String[] removeTags;
	public String[] mainTextTags = null;
	public int[] tableCrusherNamespaces;
	public String[] ignoreTextTags = null;
	public boolean forbidJavascript = false;
	public boolean useThumbor = false;
	public boolean useThumborMain = false;
	public String background = null;


	public ParserConfig( JSONObject json )
	{
		try
		{
			// The start tags come as one comma-separated string; every other list is a JSON array.
			startTags = json.getString("start_tag").split(",");
			JSONArray arr = json.getJSONArray("remove_tags");
			removeTags = new String[arr.length()];
			for(int i=0; i<arr.length(); ++i)
				removeTags[i] = arr.getString(i);

			if(json.has("main_text_tags"))
			{
				arr = json.getJSONArray("main_text_tags");
				mainTextTags = new String[arr.length()];
				for(int i=0; i<arr.length(); ++i)
					mainTextTags[i] = arr.getString(i);
			}

			if(json.has("ignore_text_tags"))
			{
				arr = json.getJSONArray("ignore_text_tags");
				ignoreTextTags = new String[arr.length()];
				for(int i=0; i<arr.length(); ++i)
					ignoreTextTags[i] = arr.getString(i);
			}

			if(json.has("table_crusher_namespaces"))
			{
				arr = json.getJSONArray("table_crusher_namespaces");
				tableCrusherNamespaces = new int[arr.length()];
				for(int i=0; i<arr.length(); ++i)
					tableCrusherNamespaces[i] = arr.getInt(i);
			}

			if( json.has("forbid_javascript") )
				forbidJavascript = json.getBoolean("forbid_javascript");

			if( json.has("use_thumbor") )
				useThumbor = json.getBoolean("use_thumbor");

			if( json.has("use_thumbor_main") )
				useThumborMain = json.getBoolean("use_thumbor_main");

			// "unknown" is used as the absent marker, so a background whose value is literally
			// "unknown" is left null too.
			if(!json.optString("background","unknown").equals("unknown"))
				background = json.getString("background");

		}
		catch (JSONException e)
		{
			// A parse error stops reading at that key, so fields after it keep their defaults,
			// null for the arrays.
			e.printStackTrace();
		}
	}

}
