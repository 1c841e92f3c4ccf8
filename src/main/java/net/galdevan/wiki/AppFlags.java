/*
 * Holds one process-wide mutable switch, off until some code sets it.
 */
package net.galdevan.wiki;

public class AppFlags {

    public static boolean enabled = false;

}
