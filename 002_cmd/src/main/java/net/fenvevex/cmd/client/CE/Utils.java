/*
 * Stateless static helpers that the command engine uses to shape serial text. They end outgoing
 * commands with a carriage return, name the banners watched for when connecting, wrap long text
 * near 80 columns and strip leading lines from received text. main prints a sample paragraph
 * through dropTwoLines and through fixed 80-character slices.
 */
package net.fenvevex.cmd.client.CE;

import java.util.ArrayList;

import net.fenvevex.cmd.utils.Print;

/**
 * Common utils that can be used by the Command Engine.
 */
public class Utils {
    
    /**
     * Main was used for testing only. 
     * @param args args never used.
     */ 
    public static void main(String[] args) {
        String test = "All new modes should provide significant improvements over existing systems, which must "
                + "not only refer to the maximum throughput and the robustness. Other basic attributes like signal "
                + "bandwidth, required frequency accuracy and compatibility to existing standards also have to be "
                + "taken into consideration. Modulation and encoding methods that supply high throughput rates, e.g. "
                + "16-DESK, normally suffer from a lack of robustness. On the other hand, systems distinguished "
                + "by a high robustness, e.g. DBPSK combined with a rate 1/2 convolutional code, only provide "
                + "a low maximum throughput. Therefore, adaptive digital modes have to be used, that apply "
                + "different modulation and encoding methods depending on the channel quality. Just changing "
                + "the symbol rate however, leads to only little adaptivity and additionally results"
                + " variations of the bandwidth. In order to prevent any spill over in adjacent channels, "
                + "the bandwidth should ideally always remain the same, regardless of whether a robust or a fast "
                + "data transmission is performed. As 500 Hz CW filters are very commonly used and due to the "
                + "usual spacing of the mailbox frequencies on short wave, a maximum bandwidth of 500 Hz should not"
                + " be exceeded. In addition, there should not be too high a demand placed the transceiver used, "
                + "regarding its frequency adjustment and stability. For optimum results, maximum frequency deviations "
                + "similar to FSK modes should be tolerated. This forces the use of powerful tracking methods, which allow a link"
                + " also to be established the deviation is up to +/- 80 Hz. Further, a new mode should be "
                + "backwards compatible an existing standard, preferably with automatic switching, "
                + "in order to prevent a deficiency of QSO partners in the early stage.";
        
        // The sample has no newlines, so split yields one element and this prints an empty string.
        String result = dropTwoLines(test);
        Print.msg(result);
        
        String line = test;
        // Hard slices of exactly 80 characters that may cut words, unlike chopString, which waits
        // for a space.
        while (line.length() > 80) {
            String buffer = line.substring(0, 80);
            Print.msg(buffer);
            line = line.substring(80);
        }
        Print.msg(line);
        
    }

    /**
     * Adds carriage return to a string and returns the string with the carriage 
     * return attached.
     * 
     * @param s The string for which the carriage return is to be attached.
     * @return The string with a carriage return attached.
     */
    public static String tx(String s) {
        String buffer;
        // Example: tx("reset") returns "reset\r".
        buffer = s + "\r";
        return buffer;
    }

    /**
     * A method used to generate the search list array list. This is used to 
     * monitor the serial connection and process the responses received
     * 
     * @return The list of responses to search for.
     */
    public static ArrayList<String> connectSearchList() {
        // A new list is built on each call, so a caller can change its copy without affecting
        // later calls.
        ArrayList<String> L = new ArrayList<>();
        L.add("*** CONNECTED");
        L.add("*** NO RESPONSE");
        return L;
    }
    
    /**
     * Wraps a string into lines by inserting a newline at the first space
     * after every 80 characters.
     * 
     * Avoid words being cut in two in the text edit box. 
     * 
     * @param data The text to wrap.
     * @return The wrapped text, ending with a newline.
     */
    public static String chopString(String data) {
        //The nominal wrap length is hardcoded to 80.
        StringBuilder builder = new StringBuilder();
        int index = 0;
        int ofs = 80;
        char ch;
        // ofs marks the position past which the next space triggers a break, and after each break
        // it moves 80 characters ahead. Example: if the first space beyond column 80 is character
        // 86, a newline follows it and the next break needs a space beyond 166. A run of more than
        // 80 characters with no space is never broken.
        while (index < data.length()) {
            ch = data.charAt(index);
            index++;
            builder.append(ch);
            if (ch == ' ' && index > ofs) {
                builder.append("\n");
                ofs = index + 80;
            }
        }
        // This newline is appended every time, so empty input returns just "\n".
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Removes the first two lines of the text.
     *
     * @param data The text to trim.
     * @return The remaining lines, each ending with a newline.
     */
    public static String dropTwoLines(String data) {
        // split discards trailing empty strings, so trailing blank lines vanish, and any carriage
        // returns stay inside the lines.
        String[] lines = data.split("\n");
        
        StringBuilder builder = new StringBuilder();
        Print.msg("length " + lines.length);
        // Starting at index 2 skips the first two lines, and input with two or fewer lines yields
        // an empty string. Example: "a\nb\nc\nd" becomes "c\nd\n".
        for (int i = 2; i < lines.length; i++) {
            Print.msg("I:" + i + " " + lines[i]);
            builder.append(lines[i]);
            builder.append("\n");
        }
        String mailMsg = builder.toString();
        return mailMsg;
    }

}
