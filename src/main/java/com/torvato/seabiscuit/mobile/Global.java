package com.torvato.seabiscuit.mobile;

/**
 * This class defines important constants that are used all over this app.
 */
public abstract class Global {

    /**
     * Prefix for log tags, e.g. "sr_mobile:ConfigActivity".
     */
    public static final String PID = "sr_mobile";
}
