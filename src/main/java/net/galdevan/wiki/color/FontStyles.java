/*
 * Maps a numeric font preference to a CSS font-family declaration, tells whether the running
 * Android API level can show that font, and names preference 5 as the default.
 */
package net.galdevan.wiki.color;

import android.os.Build;

public class FontStyles {
	public static String getFontFamilyCss(int fontPref) {
		if (fontPref == 1)
			return "font-family: sans-serif-light; font-weight: 100;";
		else if (fontPref == 3) {
			// Below API 21 preference 3 also gets weight 100; from 21 on it uses the plain family.
			if (Build.VERSION.SDK_INT < 21)
				return "font-family: sans-serif; font-weight: 100;";
			else
				return "font-family: sans-serif;";	
		}
		else if (fontPref == 2)
			return "font-family: serif; font-weight: 100;";
		else if (fontPref == 4)
			return "font-family: sans-serif-thin; font-weight: 100;";
		else if (fontPref == 5)
			return "font-family: 'Roboto Slab', serif;";
		else
			return null;
	}
	
	/**
	 * Preferences 1 and 4 need API 16 and 5 needs API 14; all other values are reported as
	 * supported.
	 */
	public static boolean isFontSupported(int fontPref) {
		if (fontPref == 1 && Build.VERSION.SDK_INT < 16) // Jelly Bean and up
			return false;
		else if (fontPref == 4 && Build.VERSION.SDK_INT < 16) // Jelly Bean and up
			return false;
		else if (fontPref == 5 && Build.VERSION.SDK_INT < 14) // ICS and up
			return false;
		else
			return true;
	}
	
	public static final int getDefaultFont() { return 5; }
}
