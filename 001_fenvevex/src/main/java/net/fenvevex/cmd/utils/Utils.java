/*
 * String helpers shared by the NG and CE command workers.
 */
package net.fenvevex.cmd.utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Utils {

    /**
     * Splits str at any of the delimiter characters; empty tokens are dropped, so "A::B" with
     * ":" gives A and B.
     */
    public static ArrayList<String> SplitUsingTokenizer(String str, String delim) {
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(str, delim);
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }
        return tokens;
    }
}
