/*
 * String helpers shared by the NG and CE command workers.
 */
package net.fenvevex.cmd.utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Utils {

    /**
     * Splits str at any of the delimiter characters and keeps empty fields, so "A::B" with ":"
     * gives A, "" and B; NGList reads a header's blank sender or subject this way.
     */
    public static ArrayList<String> SplitUsingTokenizer(String str, String delim) {
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(str, delim, true);
        String field = "";
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (delim.contains(t)) {
                tokens.add(field);
                field = "";
            } else {
                field = t;
            }
        }
        tokens.add(field);
        return tokens;
    }
}
