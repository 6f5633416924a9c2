/*
 * Session-wide values pushed in by ClientConfig: the tooltip flag and the gateway session key.
 */
package net.fenvevex.cmd.engine.common;

public class Globals {

    private static String toolTip = "True";
    private static String sessionKey = "";

    public static void setToolTip(String val) {
        toolTip = val;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }
}
