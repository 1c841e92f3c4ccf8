/*
 * Builds, when the class is first initialized, a fixed table of 238 named colors kept in two
 * parallel arrays, where colorNames[i] names the packed color in colorValues[i], and resolves a
 * name to its color through getColor. The static block fills both arrays in listing order and
 * advances colorCount after each pair. colorCount therefore ends as the number of filled slots and
 * is the only bound the lookup scans to. getColor lowercases its argument and returns the value at
 * the first index whose stored name equals it, or 0 when none does. All three fields are public,
 * static and non-final, so every caller shares and can change the same table.
 */
package net.galdevan.wiki.color;

import android.graphics.Color;

/**
 * Has only static members, and nothing in the shown code creates an instance, so the table and the
 * lookup are reached through the class name.
 */
public class NamedColors {
	/**
	 * Holds packed ARGB ints as returned by Color.rgb, which puts 0xFF in the alpha byte; rgb(255,
	 * 250, 250) at index 0, for example, packs to 0xFFFAFAFA. The capacity is 257 but the static
	 * block fills 238 slots, so indices 238 to 256 stay 0, and getColor never reads them because
	 * it stops at colorCount. Appending more than 19 entries would throw
	 * ArrayIndexOutOfBoundsException inside the static block, which reaches callers as an
	 * ExceptionInInitializerError.
	 */
	public static int colorValues[] = new int[257];
	/**
	 * Parallel to colorValues: the name at index i describes the value at index i, so both arrays
	 * must be written at the same index before colorCount moves on. Slots 238 to 256 stay null.
	 * getColor does not touch them because its bound is colorCount, and a loop bound raised to the
	 * array length would make colorNames[i].equals throw NullPointerException on the first empty
	 * slot.
	 */
	public static String colorNames[] = new String[257];
	/**
	 * Starts at 0 and serves as the write cursor while the static block runs, then as the count of
	 * valid entries (238) afterwards. Because it is public and mutable, a caller that changes it
	 * changes how far getColor searches; setting it to 26, for instance, would limit the scan to
	 * indices 0 through 25 and hide black and every entry after it.
	 */
	public static int colorCount=0;
	
	static {
		// Each entry is a value store followed by a name store at the current colorCount, with
		// colorCount++ on the name line. The increment must come after both stores, or the name
		// and the value would land in different slots and every later pairing would shift by one.
		// The order of this block is also the search order, so an earlier entry wins over a later
		// one with the same name.
		colorValues[colorCount]=Color.rgb(255, 250, 250);
		// new String creates a separate String object with the same characters. getColor compares
		// with equals, so object identity plays no part in matching.
		colorNames[colorCount]=new String("snow");colorCount++;
		colorValues[colorCount]=Color.rgb(248, 248, 255);
		colorNames[colorCount]=new String("ghostwhite");colorCount++;
		colorValues[colorCount]=Color.rgb(245, 245, 245);
		colorNames[colorCount]=new String("whitesmoke");colorCount++;
		colorValues[colorCount]=Color.rgb(220, 220, 220);
		colorNames[colorCount]=new String("gainsboro");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 250, 240);
		colorNames[colorCount]=new String("floralwhite");colorCount++;
		colorValues[colorCount]=Color.rgb(253, 245, 230);
		colorNames[colorCount]=new String("oldlace");colorCount++;
		colorValues[colorCount]=Color.rgb(250, 240, 230);
		colorNames[colorCount]=new String("linen");colorCount++;
		colorValues[colorCount]=Color.rgb(250, 235, 215);
		colorNames[colorCount]=new String("antiquewhite");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 239, 213);
		colorNames[colorCount]=new String("papayawhip");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 235, 205);
		colorNames[colorCount]=new String("blanchedalmond");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 228, 196);
		colorNames[colorCount]=new String("bisque");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 218, 185);
		colorNames[colorCount]=new String("peachpuff");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 222, 173);
		colorNames[colorCount]=new String("navajowhite");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 228, 181);
		colorNames[colorCount]=new String("moccasin");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 248, 220);
		colorNames[colorCount]=new String("cornsilk");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 255, 240);
		colorNames[colorCount]=new String("ivory");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 250, 205);
		colorNames[colorCount]=new String("lemonchiffon");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 245, 238);
		colorNames[colorCount]=new String("seashell");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 255, 240);
		colorNames[colorCount]=new String("honeydew");colorCount++;
		colorValues[colorCount]=Color.rgb(245, 255, 250);
		colorNames[colorCount]=new String("mintcream");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 255, 255);
		colorNames[colorCount]=new String("azure");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 248, 255);
		colorNames[colorCount]=new String("aliceblue");colorCount++;
		colorValues[colorCount]=Color.rgb(230, 230, 250);
		colorNames[colorCount]=new String("lavender");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 240, 245);
		colorNames[colorCount]=new String("lavenderblush");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 228, 225);
		colorNames[colorCount]=new String("mistyrose");colorCount++;
		// white, at index 25, packs to 0xFFFFFFFF, which as a signed Java int is -1. A negative
		// result from getColor is therefore an ordinary color and not an error signal.
		colorValues[colorCount]=Color.rgb(255, 255, 255);
		colorNames[colorCount]=new String("white");colorCount++;
		// black, at index 26, packs to 0xFF000000 and not to 0, because Color.rgb sets full alpha.
		// That keeps a found black distinct from getColor's not-found result of 0.
		colorValues[colorCount]=Color.rgb(0, 0, 0);
		colorNames[colorCount]=new String("black");colorCount++;
		colorValues[colorCount]=Color.rgb(47, 79, 79);
		colorNames[colorCount]=new String("darkslategrey");colorCount++;
		colorValues[colorCount]=Color.rgb(105, 105, 105);
		colorNames[colorCount]=new String("dimgrey");colorCount++;
		colorValues[colorCount]=Color.rgb(112, 128, 144);
		colorNames[colorCount]=new String("slategrey");colorCount++;
		colorValues[colorCount]=Color.rgb(119, 136, 153);
		colorNames[colorCount]=new String("lightslategrey");colorCount++;
		// This grey is 190 per channel (0xFFBEBEBE), unlike the numbered greyN shades and the
		// darkgrey entry near the end at 169. A lookup of "grey" returns this entry and none of
		// the numbered ones, since names must match exactly.
		colorValues[colorCount]=Color.rgb(190, 190, 190);
		colorNames[colorCount]=new String("grey");colorCount++;
		colorValues[colorCount]=Color.rgb(211, 211, 211);
		colorNames[colorCount]=new String("lightgrey");colorCount++;
		colorValues[colorCount]=Color.rgb(25, 25, 112);
		colorNames[colorCount]=new String("midnightblue");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 0, 128);
		colorNames[colorCount]=new String("navyblue");colorCount++;
		colorValues[colorCount]=Color.rgb(100, 149, 237);
		colorNames[colorCount]=new String("cornflowerblue");colorCount++;
		colorValues[colorCount]=Color.rgb(72, 61, 139);
		colorNames[colorCount]=new String("darkslateblue");colorCount++;
		colorValues[colorCount]=Color.rgb(106, 90, 205);
		colorNames[colorCount]=new String("slateblue");colorCount++;
		colorValues[colorCount]=Color.rgb(123, 104, 238);
		colorNames[colorCount]=new String("mediumslateblue");colorCount++;
		colorValues[colorCount]=Color.rgb(132, 112, 255);
		colorNames[colorCount]=new String("lightslateblue");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 0, 205);
		colorNames[colorCount]=new String("mediumblue");colorCount++;
		colorValues[colorCount]=Color.rgb(65, 105, 225);
		colorNames[colorCount]=new String("royalblue");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 0, 255);
		colorNames[colorCount]=new String("blue");colorCount++;
		colorValues[colorCount]=Color.rgb(30, 144, 255);
		colorNames[colorCount]=new String("dodgerblue");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 191, 255);
		colorNames[colorCount]=new String("deepskyblue");colorCount++;
		colorValues[colorCount]=Color.rgb(135, 206, 235);
		colorNames[colorCount]=new String("skyblue");colorCount++;
		colorValues[colorCount]=Color.rgb(135, 206, 250);
		colorNames[colorCount]=new String("lightskyblue");colorCount++;
		colorValues[colorCount]=Color.rgb(70, 130, 180);
		colorNames[colorCount]=new String("steelblue");colorCount++;
		colorValues[colorCount]=Color.rgb(176, 196, 222);
		colorNames[colorCount]=new String("lightsteelblue");colorCount++;
		colorValues[colorCount]=Color.rgb(173, 216, 230);
		colorNames[colorCount]=new String("lightblue");colorCount++;
		colorValues[colorCount]=Color.rgb(176, 224, 230);
		colorNames[colorCount]=new String("powderblue");colorCount++;
		colorValues[colorCount]=Color.rgb(175, 238, 238);
		colorNames[colorCount]=new String("paleturquoise");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 206, 209);
		colorNames[colorCount]=new String("darkturquoise");colorCount++;
		colorValues[colorCount]=Color.rgb(72, 209, 204);
		colorNames[colorCount]=new String("mediumturquoise");colorCount++;
		colorValues[colorCount]=Color.rgb(64, 224, 208);
		colorNames[colorCount]=new String("turquoise");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 255, 255);
		colorNames[colorCount]=new String("cyan");colorCount++;
		colorValues[colorCount]=Color.rgb(224, 255, 255);
		colorNames[colorCount]=new String("lightcyan");colorCount++;
		colorValues[colorCount]=Color.rgb(95, 158, 160);
		colorNames[colorCount]=new String("cadetblue");colorCount++;
		colorValues[colorCount]=Color.rgb(102, 205, 170);
		colorNames[colorCount]=new String("mediumaquamarine");colorCount++;
		colorValues[colorCount]=Color.rgb(127, 255, 212);
		colorNames[colorCount]=new String("aquamarine");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 100, 0);
		colorNames[colorCount]=new String("darkgreen");colorCount++;
		colorValues[colorCount]=Color.rgb(85, 107, 47);
		colorNames[colorCount]=new String("darkolivegreen");colorCount++;
		colorValues[colorCount]=Color.rgb(143, 188, 143);
		colorNames[colorCount]=new String("darkseagreen");colorCount++;
		colorValues[colorCount]=Color.rgb(46, 139, 87);
		colorNames[colorCount]=new String("seagreen");colorCount++;
		colorValues[colorCount]=Color.rgb(60, 179, 113);
		colorNames[colorCount]=new String("mediumseagreen");colorCount++;
		colorValues[colorCount]=Color.rgb(32, 178, 170);
		colorNames[colorCount]=new String("lightseagreen");colorCount++;
		colorValues[colorCount]=Color.rgb(152, 251, 152);
		colorNames[colorCount]=new String("palegreen");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 255, 127);
		colorNames[colorCount]=new String("springgreen");colorCount++;
		colorValues[colorCount]=Color.rgb(124, 252, 0);
		colorNames[colorCount]=new String("lawngreen");colorCount++;
		// This green is full-intensity 0, 255, 0 (0xFF00FF00), while darkgreen earlier is 0, 100,
		// 0. Each name resolves only to its own entry.
		colorValues[colorCount]=Color.rgb(0, 255, 0);
		colorNames[colorCount]=new String("green");colorCount++;
		colorValues[colorCount]=Color.rgb(127, 255, 0);
		colorNames[colorCount]=new String("chartreuse");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 250, 154);
		colorNames[colorCount]=new String("mediumspringgreen");colorCount++;
		colorValues[colorCount]=Color.rgb(173, 255, 47);
		colorNames[colorCount]=new String("greenyellow");colorCount++;
		colorValues[colorCount]=Color.rgb(50, 205, 50);
		colorNames[colorCount]=new String("limegreen");colorCount++;
		colorValues[colorCount]=Color.rgb(154, 205, 50);
		colorNames[colorCount]=new String("yellowgreen");colorCount++;
		colorValues[colorCount]=Color.rgb(34, 139, 34);
		colorNames[colorCount]=new String("forestgreen");colorCount++;
		colorValues[colorCount]=Color.rgb(107, 142, 35);
		colorNames[colorCount]=new String("olivedrab");colorCount++;
		colorValues[colorCount]=Color.rgb(189, 183, 107);
		colorNames[colorCount]=new String("darkkhaki");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 230, 140);
		colorNames[colorCount]=new String("khaki");colorCount++;
		colorValues[colorCount]=Color.rgb(238, 232, 170);
		colorNames[colorCount]=new String("palegoldenrod");colorCount++;
		colorValues[colorCount]=Color.rgb(250, 250, 210);
		colorNames[colorCount]=new String("lightgoldenrodyellow");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 255, 224);
		colorNames[colorCount]=new String("lightyellow");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 255, 0);
		colorNames[colorCount]=new String("yellow");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 215, 0);
		colorNames[colorCount]=new String("gold");colorCount++;
		colorValues[colorCount]=Color.rgb(238, 221, 130);
		colorNames[colorCount]=new String("lightgoldenrod");colorCount++;
		colorValues[colorCount]=Color.rgb(218, 165, 32);
		colorNames[colorCount]=new String("goldenrod");colorCount++;
		colorValues[colorCount]=Color.rgb(184, 134, 11);
		colorNames[colorCount]=new String("darkgoldenrod");colorCount++;
		colorValues[colorCount]=Color.rgb(188, 143, 143);
		colorNames[colorCount]=new String("rosybrown");colorCount++;
		colorValues[colorCount]=Color.rgb(205, 92, 92);
		colorNames[colorCount]=new String("indianred");colorCount++;
		colorValues[colorCount]=Color.rgb(139, 69, 19);
		colorNames[colorCount]=new String("saddlebrown");colorCount++;
		colorValues[colorCount]=Color.rgb(160, 82, 45);
		colorNames[colorCount]=new String("sienna");colorCount++;
		colorValues[colorCount]=Color.rgb(205, 133, 63);
		colorNames[colorCount]=new String("peru");colorCount++;
		colorValues[colorCount]=Color.rgb(222, 184, 135);
		colorNames[colorCount]=new String("burlywood");colorCount++;
		colorValues[colorCount]=Color.rgb(245, 245, 220);
		colorNames[colorCount]=new String("beige");colorCount++;
		colorValues[colorCount]=Color.rgb(245, 222, 179);
		colorNames[colorCount]=new String("wheat");colorCount++;
		colorValues[colorCount]=Color.rgb(244, 164, 96);
		colorNames[colorCount]=new String("sandybrown");colorCount++;
		colorValues[colorCount]=Color.rgb(210, 180, 140);
		colorNames[colorCount]=new String("tan");colorCount++;
		colorValues[colorCount]=Color.rgb(210, 105, 30);
		colorNames[colorCount]=new String("chocolate");colorCount++;
		colorValues[colorCount]=Color.rgb(178, 34, 34);
		colorNames[colorCount]=new String("firebrick");colorCount++;
		colorValues[colorCount]=Color.rgb(165, 42, 42);
		colorNames[colorCount]=new String("brown");colorCount++;
		colorValues[colorCount]=Color.rgb(233, 150, 122);
		colorNames[colorCount]=new String("darksalmon");colorCount++;
		colorValues[colorCount]=Color.rgb(250, 128, 114);
		colorNames[colorCount]=new String("salmon");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 160, 122);
		colorNames[colorCount]=new String("lightsalmon");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 165, 0);
		colorNames[colorCount]=new String("orange");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 140, 0);
		colorNames[colorCount]=new String("darkorange");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 127, 80);
		colorNames[colorCount]=new String("coral");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 128, 128);
		colorNames[colorCount]=new String("lightcoral");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 99, 71);
		colorNames[colorCount]=new String("tomato");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 69, 0);
		colorNames[colorCount]=new String("orangered");colorCount++;
		// red sits at index 109 and packs to 0xFFFF0000, which is -65536 as a signed int. The scan
		// reaches it after 110 comparisons.
		colorValues[colorCount]=Color.rgb(255, 0, 0);
		colorNames[colorCount]=new String("red");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 105, 180);
		colorNames[colorCount]=new String("hotpink");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 20, 147);
		colorNames[colorCount]=new String("deeppink");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 192, 203);
		colorNames[colorCount]=new String("pink");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 182, 193);
		colorNames[colorCount]=new String("lightpink");colorCount++;
		colorValues[colorCount]=Color.rgb(219, 112, 147);
		colorNames[colorCount]=new String("palevioletred");colorCount++;
		colorValues[colorCount]=Color.rgb(176, 48, 96);
		colorNames[colorCount]=new String("maroon");colorCount++;
		colorValues[colorCount]=Color.rgb(199, 21, 133);
		colorNames[colorCount]=new String("mediumvioletred");colorCount++;
		colorValues[colorCount]=Color.rgb(208, 32, 144);
		colorNames[colorCount]=new String("violetred");colorCount++;
		colorValues[colorCount]=Color.rgb(208, 32, 144);
		colorNames[colorCount]=new String("VioletRed");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 0, 255);
		colorNames[colorCount]=new String("magenta");colorCount++;
		colorValues[colorCount]=Color.rgb(238, 130, 238);
		colorNames[colorCount]=new String("violet");colorCount++;
		colorValues[colorCount]=Color.rgb(221, 160, 221);
		colorNames[colorCount]=new String("plum");colorCount++;
		colorValues[colorCount]=Color.rgb(218, 112, 214);
		colorNames[colorCount]=new String("orchid");colorCount++;
		colorValues[colorCount]=Color.rgb(186, 85, 211);
		colorNames[colorCount]=new String("mediumorchid");colorCount++;
		colorValues[colorCount]=Color.rgb(153, 50, 204);
		colorNames[colorCount]=new String("darkorchid");colorCount++;
		colorValues[colorCount]=Color.rgb(148, 0, 211);
		colorNames[colorCount]=new String("darkviolet");colorCount++;
		colorValues[colorCount]=Color.rgb(138, 43, 226);
		colorNames[colorCount]=new String("blueviolet");colorCount++;
		colorValues[colorCount]=Color.rgb(160, 32, 240);
		colorNames[colorCount]=new String("purple");colorCount++;
		colorValues[colorCount]=Color.rgb(147, 112, 219);
		colorNames[colorCount]=new String("mediumpurple");colorCount++;
		colorValues[colorCount]=Color.rgb(216, 191, 216);
		colorNames[colorCount]=new String("thistle");colorCount++;
		// From here to grey100 the numbered shades run in order, grey0 at index 130 through
		// grey100 at index 230, so greyN sits at index 130 + N. Each has equal red, green and blue
		// components rising from 0 to 255. grey0 repeats black's value and grey100 repeats
		// white's, but they are separate names, so each lookup still finds its own entry.
		colorValues[colorCount]=Color.rgb(0, 0, 0);
		colorNames[colorCount]=new String("grey0");colorCount++;
		colorValues[colorCount]=Color.rgb(3, 3, 3);
		colorNames[colorCount]=new String("grey1");colorCount++;
		colorValues[colorCount]=Color.rgb(5, 5, 5);
		colorNames[colorCount]=new String("grey2");colorCount++;
		colorValues[colorCount]=Color.rgb(8, 8, 8);
		colorNames[colorCount]=new String("grey3");colorCount++;
		colorValues[colorCount]=Color.rgb(10, 10, 10);
		colorNames[colorCount]=new String("grey4");colorCount++;
		colorValues[colorCount]=Color.rgb(13, 13, 13);
		colorNames[colorCount]=new String("grey5");colorCount++;
		colorValues[colorCount]=Color.rgb(15, 15, 15);
		colorNames[colorCount]=new String("grey6");colorCount++;
		colorValues[colorCount]=Color.rgb(18, 18, 18);
		colorNames[colorCount]=new String("grey7");colorCount++;
		colorValues[colorCount]=Color.rgb(20, 20, 20);
		colorNames[colorCount]=new String("grey8");colorCount++;
		colorValues[colorCount]=Color.rgb(23, 23, 23);
		colorNames[colorCount]=new String("grey9");colorCount++;
		colorValues[colorCount]=Color.rgb(26, 26, 26);
		colorNames[colorCount]=new String("grey10");colorCount++;
		colorValues[colorCount]=Color.rgb(28, 28, 28);
		colorNames[colorCount]=new String("grey11");colorCount++;
		colorValues[colorCount]=Color.rgb(31, 31, 31);
		colorNames[colorCount]=new String("grey12");colorCount++;
		colorValues[colorCount]=Color.rgb(33, 33, 33);
		colorNames[colorCount]=new String("grey13");colorCount++;
		colorValues[colorCount]=Color.rgb(36, 36, 36);
		colorNames[colorCount]=new String("grey14");colorCount++;
		colorValues[colorCount]=Color.rgb(38, 38, 38);
		colorNames[colorCount]=new String("grey15");colorCount++;
		colorValues[colorCount]=Color.rgb(41, 41, 41);
		colorNames[colorCount]=new String("grey16");colorCount++;
		colorValues[colorCount]=Color.rgb(43, 43, 43);
		colorNames[colorCount]=new String("grey17");colorCount++;
		colorValues[colorCount]=Color.rgb(46, 46, 46);
		colorNames[colorCount]=new String("grey18");colorCount++;
		colorValues[colorCount]=Color.rgb(48, 48, 48);
		colorNames[colorCount]=new String("grey19");colorCount++;
		colorValues[colorCount]=Color.rgb(51, 51, 51);
		colorNames[colorCount]=new String("grey20");colorCount++;
		colorValues[colorCount]=Color.rgb(54, 54, 54);
		colorNames[colorCount]=new String("grey21");colorCount++;
		colorValues[colorCount]=Color.rgb(56, 56, 56);
		colorNames[colorCount]=new String("grey22");colorCount++;
		colorValues[colorCount]=Color.rgb(59, 59, 59);
		colorNames[colorCount]=new String("grey23");colorCount++;
		colorValues[colorCount]=Color.rgb(61, 61, 61);
		colorNames[colorCount]=new String("grey24");colorCount++;
		colorValues[colorCount]=Color.rgb(64, 64, 64);
		colorNames[colorCount]=new String("grey25");colorCount++;
		colorValues[colorCount]=Color.rgb(66, 66, 66);
		colorNames[colorCount]=new String("grey26");colorCount++;
		colorValues[colorCount]=Color.rgb(69, 69, 69);
		colorNames[colorCount]=new String("grey27");colorCount++;
		colorValues[colorCount]=Color.rgb(71, 71, 71);
		colorNames[colorCount]=new String("grey28");colorCount++;
		colorValues[colorCount]=Color.rgb(74, 74, 74);
		colorNames[colorCount]=new String("grey29");colorCount++;
		colorValues[colorCount]=Color.rgb(77, 77, 77);
		colorNames[colorCount]=new String("grey30");colorCount++;
		colorValues[colorCount]=Color.rgb(79, 79, 79);
		colorNames[colorCount]=new String("grey31");colorCount++;
		colorValues[colorCount]=Color.rgb(82, 82, 82);
		colorNames[colorCount]=new String("grey32");colorCount++;
		colorValues[colorCount]=Color.rgb(84, 84, 84);
		colorNames[colorCount]=new String("grey33");colorCount++;
		colorValues[colorCount]=Color.rgb(87, 87, 87);
		colorNames[colorCount]=new String("grey34");colorCount++;
		colorValues[colorCount]=Color.rgb(89, 89, 89);
		colorNames[colorCount]=new String("grey35");colorCount++;
		colorValues[colorCount]=Color.rgb(92, 92, 92);
		colorNames[colorCount]=new String("grey36");colorCount++;
		colorValues[colorCount]=Color.rgb(94, 94, 94);
		colorNames[colorCount]=new String("grey37");colorCount++;
		colorValues[colorCount]=Color.rgb(97, 97, 97);
		colorNames[colorCount]=new String("grey38");colorCount++;
		colorValues[colorCount]=Color.rgb(99, 99, 99);
		colorNames[colorCount]=new String("grey39");colorCount++;
		colorValues[colorCount]=Color.rgb(102, 102, 102);
		colorNames[colorCount]=new String("grey40");colorCount++;
		colorValues[colorCount]=Color.rgb(105, 105, 105);
		colorNames[colorCount]=new String("grey41");colorCount++;
		colorValues[colorCount]=Color.rgb(107, 107, 107);
		colorNames[colorCount]=new String("grey42");colorCount++;
		colorValues[colorCount]=Color.rgb(110, 110, 110);
		colorNames[colorCount]=new String("grey43");colorCount++;
		colorValues[colorCount]=Color.rgb(112, 112, 112);
		colorNames[colorCount]=new String("grey44");colorCount++;
		colorValues[colorCount]=Color.rgb(115, 115, 115);
		colorNames[colorCount]=new String("grey45");colorCount++;
		colorValues[colorCount]=Color.rgb(117, 117, 117);
		colorNames[colorCount]=new String("grey46");colorCount++;
		colorValues[colorCount]=Color.rgb(120, 120, 120);
		colorNames[colorCount]=new String("grey47");colorCount++;
		colorValues[colorCount]=Color.rgb(122, 122, 122);
		colorNames[colorCount]=new String("grey48");colorCount++;
		colorValues[colorCount]=Color.rgb(125, 125, 125);
		colorNames[colorCount]=new String("grey49");colorCount++;
		// grey50 is 127 per channel and packs to 0xFF7F7F7F. Neighbouring shades step by 2 or 3,
		// as from grey49 at 125 to grey50 at 127 and then grey51 at 130.
		colorValues[colorCount]=Color.rgb(127, 127, 127);
		colorNames[colorCount]=new String("grey50");colorCount++;
		colorValues[colorCount]=Color.rgb(130, 130, 130);
		colorNames[colorCount]=new String("grey51");colorCount++;
		colorValues[colorCount]=Color.rgb(133, 133, 133);
		colorNames[colorCount]=new String("grey52");colorCount++;
		colorValues[colorCount]=Color.rgb(135, 135, 135);
		colorNames[colorCount]=new String("grey53");colorCount++;
		colorValues[colorCount]=Color.rgb(138, 138, 138);
		colorNames[colorCount]=new String("grey54");colorCount++;
		colorValues[colorCount]=Color.rgb(140, 140, 140);
		colorNames[colorCount]=new String("grey55");colorCount++;
		colorValues[colorCount]=Color.rgb(143, 143, 143);
		colorNames[colorCount]=new String("grey56");colorCount++;
		colorValues[colorCount]=Color.rgb(145, 145, 145);
		colorNames[colorCount]=new String("grey57");colorCount++;
		colorValues[colorCount]=Color.rgb(148, 148, 148);
		colorNames[colorCount]=new String("grey58");colorCount++;
		colorValues[colorCount]=Color.rgb(150, 150, 150);
		colorNames[colorCount]=new String("grey59");colorCount++;
		colorValues[colorCount]=Color.rgb(153, 153, 153);
		colorNames[colorCount]=new String("grey60");colorCount++;
		colorValues[colorCount]=Color.rgb(156, 156, 156);
		colorNames[colorCount]=new String("grey61");colorCount++;
		colorValues[colorCount]=Color.rgb(158, 158, 158);
		colorNames[colorCount]=new String("grey62");colorCount++;
		colorValues[colorCount]=Color.rgb(161, 161, 161);
		colorNames[colorCount]=new String("grey63");colorCount++;
		colorValues[colorCount]=Color.rgb(163, 163, 163);
		colorNames[colorCount]=new String("grey64");colorCount++;
		colorValues[colorCount]=Color.rgb(166, 166, 166);
		colorNames[colorCount]=new String("grey65");colorCount++;
		colorValues[colorCount]=Color.rgb(168, 168, 168);
		colorNames[colorCount]=new String("grey66");colorCount++;
		colorValues[colorCount]=Color.rgb(171, 171, 171);
		colorNames[colorCount]=new String("grey67");colorCount++;
		colorValues[colorCount]=Color.rgb(173, 173, 173);
		colorNames[colorCount]=new String("grey68");colorCount++;
		colorValues[colorCount]=Color.rgb(176, 176, 176);
		colorNames[colorCount]=new String("grey69");colorCount++;
		colorValues[colorCount]=Color.rgb(179, 179, 179);
		colorNames[colorCount]=new String("grey70");colorCount++;
		colorValues[colorCount]=Color.rgb(181, 181, 181);
		colorNames[colorCount]=new String("grey71");colorCount++;
		colorValues[colorCount]=Color.rgb(184, 184, 184);
		colorNames[colorCount]=new String("grey72");colorCount++;
		colorValues[colorCount]=Color.rgb(186, 186, 186);
		colorNames[colorCount]=new String("grey73");colorCount++;
		colorValues[colorCount]=Color.rgb(189, 189, 189);
		colorNames[colorCount]=new String("grey74");colorCount++;
		colorValues[colorCount]=Color.rgb(191, 191, 191);
		colorNames[colorCount]=new String("grey75");colorCount++;
		colorValues[colorCount]=Color.rgb(194, 194, 194);
		colorNames[colorCount]=new String("grey76");colorCount++;
		colorValues[colorCount]=Color.rgb(196, 196, 196);
		colorNames[colorCount]=new String("grey77");colorCount++;
		colorValues[colorCount]=Color.rgb(199, 199, 199);
		colorNames[colorCount]=new String("grey78");colorCount++;
		colorValues[colorCount]=Color.rgb(201, 201, 201);
		colorNames[colorCount]=new String("grey79");colorCount++;
		colorValues[colorCount]=Color.rgb(204, 204, 204);
		colorNames[colorCount]=new String("grey80");colorCount++;
		colorValues[colorCount]=Color.rgb(207, 207, 207);
		colorNames[colorCount]=new String("grey81");colorCount++;
		colorValues[colorCount]=Color.rgb(209, 209, 209);
		colorNames[colorCount]=new String("grey82");colorCount++;
		colorValues[colorCount]=Color.rgb(212, 212, 212);
		colorNames[colorCount]=new String("grey83");colorCount++;
		colorValues[colorCount]=Color.rgb(214, 214, 214);
		colorNames[colorCount]=new String("grey84");colorCount++;
		colorValues[colorCount]=Color.rgb(217, 217, 217);
		colorNames[colorCount]=new String("grey85");colorCount++;
		colorValues[colorCount]=Color.rgb(219, 219, 219);
		colorNames[colorCount]=new String("grey86");colorCount++;
		colorValues[colorCount]=Color.rgb(222, 222, 222);
		colorNames[colorCount]=new String("grey87");colorCount++;
		colorValues[colorCount]=Color.rgb(224, 224, 224);
		colorNames[colorCount]=new String("grey88");colorCount++;
		colorValues[colorCount]=Color.rgb(227, 227, 227);
		colorNames[colorCount]=new String("grey89");colorCount++;
		colorValues[colorCount]=Color.rgb(229, 229, 229);
		colorNames[colorCount]=new String("grey90");colorCount++;
		colorValues[colorCount]=Color.rgb(232, 232, 232);
		colorNames[colorCount]=new String("grey91");colorCount++;
		colorValues[colorCount]=Color.rgb(235, 235, 235);
		colorNames[colorCount]=new String("grey92");colorCount++;
		colorValues[colorCount]=Color.rgb(237, 237, 237);
		colorNames[colorCount]=new String("grey93");colorCount++;
		colorValues[colorCount]=Color.rgb(240, 240, 240);
		colorNames[colorCount]=new String("grey94");colorCount++;
		colorValues[colorCount]=Color.rgb(242, 242, 242);
		colorNames[colorCount]=new String("grey95");colorCount++;
		colorValues[colorCount]=Color.rgb(245, 245, 245);
		colorNames[colorCount]=new String("grey96");colorCount++;
		colorValues[colorCount]=Color.rgb(247, 247, 247);
		colorNames[colorCount]=new String("grey97");colorCount++;
		colorValues[colorCount]=Color.rgb(250, 250, 250);
		colorNames[colorCount]=new String("grey98");colorCount++;
		colorValues[colorCount]=Color.rgb(252, 252, 252);
		colorNames[colorCount]=new String("grey99");colorCount++;
		colorValues[colorCount]=Color.rgb(255, 255, 255);
		colorNames[colorCount]=new String("grey100");colorCount++;
		// darkgrey and darkgray are two names for one value, 169 per channel (0xFFA9A9A9). Each
		// spelling needs its own pair because the lookup folds case but nothing else.
		colorValues[colorCount]=Color.rgb(169, 169, 169);
		colorNames[colorCount]=new String("darkgrey");colorCount++;
		colorValues[colorCount]=Color.rgb(169, 169, 169);
		colorNames[colorCount]=new String("darkgray");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 0, 139);
		colorNames[colorCount]=new String("darkblue");colorCount++;
		colorValues[colorCount]=Color.rgb(0, 139, 139);
		colorNames[colorCount]=new String("darkcyan");colorCount++;
		colorValues[colorCount]=Color.rgb(139, 0, 139);
		colorNames[colorCount]=new String("darkmagenta");colorCount++;
		colorValues[colorCount]=Color.rgb(139, 0, 0);
		colorNames[colorCount]=new String("darkred");colorCount++;
		// lightgreen is the last entry, written at index 237, after which colorCount is 238. New
		// entries go after it and use up the 19 remaining free slots.
		colorValues[colorCount]=Color.rgb(144, 238, 144);
		colorNames[colorCount]=new String("lightgreen");colorCount++;
	}
	
	// Case-insensitive lookup by color name; returns 0 for unknown names.
	public static int getColor(String name) {
		// Lowercasing the argument lets mixed-case input such as "DarkBlue" match the stored
		// "darkblue". Only the argument is changed; stored names are compared as written. A null
		// name throws NullPointerException here, before any search.
		name=name.toLowerCase();
		// Scans the filled prefix from 0 to colorCount - 1, in the order the static block wrote
		// it. A miss costs 238 comparisons, and so does "lightgreen", which matches only on the
		// last slot. The loop returns on the first match, so when a name appears more than once
		// the earlier index wins.
		for (int i=0;i<colorCount;i++) {
			// equals is exact after lowercasing, so surrounding spaces or any other extra
			// characters, as in " red", match nothing and the search falls through to return 0.
			if (colorNames[i].equals(name))
				return colorValues[i];
		}
		// 0 is black with zero alpha. Every stored value was built by Color.rgb with alpha 0xFF,
		// so 0 can never equal a found color, and callers can compare the result with 0 to detect
		// an unknown name.
		return 0;
	}
}
