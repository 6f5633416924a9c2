/*
 * Static string helpers for gateway text, plus a main method that exercises them. chopString wraps
 * text at spaces, dropTwoLines removes the first two lines of a text, and connectSearchList returns
 * "*** CONNECTED" and "*** NO RESPONSE" as a search list.
 */
package net.fenvevex.cmd.client.NG;

import java.util.ArrayList;

import net.fenvevex.cmd.utils.Print;

public class NGUtils {

    
    public static void main(String[] args) {
        String test = "All new modes should provide significant improvements over existing systems, which must not only refer to the maximum throughput and the robustness. Other basic attributes like signal bandwidth, required frequency accuracy and compatibility to existing standards also have to be taken into consideration. Modulation and encoding methods that supply high throughput rates, e.g. 16-DESK, normally suffer from a lack of robustness. On the other hand, systems distinguished by a high robustness, e.g. DBPSK combined with a rate 1/2 convolutional code, only provide a low maximum throughput. Therefore, adaptive digital modes have to be used, that apply different modulation and encoding methods depending on the channel quality. Just changing the symbol rate however, leads to only little adaptivity and additionally results variations of the bandwidth. In order to prevent any spill over in adjacent channels, the bandwidth should ideally always remain the same, regardless of whether a robust or a fast data transmission is performed. As 500 Hz CW filters are very commonly used and due to the usual spacing of the mailbox frequencies on short wave, a maximum bandwidth of 500 Hz should not be exceeded. In addition, there should not be too high a demand placed the transceiver used, regarding its frequency adjustment and stability. For optimum results, maximum frequency deviations similar to FSK modes should be tolerated. This forces the use of powerful tracking methods, which allow a link also to be established the deviation is up to +/- 80 Hz. Further, a new mode should be backwards compatible an existing standard, preferably with automatic switching, in order to prevent a deficiency of QSO partners in the early stage.";
        // The sample text has no newlines, so dropTwoLines sees one line and returns an empty
        // string.
        String result = dropTwoLines(test);
        Print.msg(result);
        
        String line = test;
        // Prints the sample in fixed 80-character slices with no regard for word boundaries, then
        // prints the remainder of 80 or fewer characters.
        while (line.length() > 80) {
            String buffer = line.substring(0, 80);
            Print.msg(buffer);
            line = line.substring(80);
        }
        Print.msg(line);
    }

    public static ArrayList<String> connectSearchList() {
        ArrayList<String> search = new ArrayList<>();
        search.add("*** CONNECTED");
        search.add("*** NO RESPONSE");
        return search;
    }
    
    /**
     * Breaks after the first space found past the current limit, then sets the next limit 80
     * characters further on. A space at position 85 ends the first line there, and the next break
     * needs a space beyond position 165, so lines can be longer than 80 characters. The result
     * always ends with a newline, so empty input gives a single newline.
     */
    public static String chopString(String data) {
        StringBuilder builder = new StringBuilder();
        int ofs = 80;
        int index = 0;
        while (index < data.length()) {
            char ch = data.charAt(index++);
            builder.append(ch);
            if (ch == ' ' && index > ofs) {
                builder.append("\n");
                ofs = index + 80;
            }
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Splits on newlines, skips the first two lines and rejoins the rest, each followed by a
     * newline; for example, "a\nb\nc" gives "c\n". Input with two or fewer lines yields an empty
     * string.
     */
    public static String dropTwoLines(String data) {
        String[] a = data.split("\n");
        StringBuilder b = new StringBuilder();
        Print.msg("length " + a.length);

        for (int i = 2; i < a.length; i++) {
            Print.msg("I:" + i + " " + a[i]);
            b.append(a[i]);
            b.append("\n");
        }
        String mailMsg = b.toString();
        return mailMsg;
    }

}
