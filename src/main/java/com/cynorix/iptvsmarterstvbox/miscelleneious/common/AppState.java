package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

/** State the screens share while the app runs. */
public class AppState {
    public static boolean isMultiUser = false;
    public static boolean isAddingUser = false;
    public static boolean refreshNeeded = false;
    public static boolean streamActive = true;
    public static String portal = "";
}
