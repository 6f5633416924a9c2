/*
 * Lists the client's three modes, each with a fixed index, a label and a version number; toString
 * returns only the label. getVersionFromLabel turns window text back into a constant and builds an
 * index-to-constant map on its first call.
 */
package net.fenvevex.cmd.client;

import java.util.HashMap;
import java.util.Map;

public enum Version {
    
    PACTOR      (0, "PACTOR", "2.0"),
    PACKET      (1, "PACKET", "3.0"),
    CE          (2, "CE", "0.1");

    private final int index;
    private final String label;
    private final String number;
    private static Map<Integer, Version> indexToVersionMapping;

    private Version(int index, String label, String number) {
            this.index = index;
            this.label = label;
            this.number = number;
    }

    public int getIndex() {
            return index;
    }

    public String getLabel() {
            return label;
    }

    public String getNumber() {
            return number;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        return sb.toString();
    }

    private static  void initMapping() {
            indexToVersionMapping = new HashMap<>();
            for (Version s : values()) {
                    indexToVersionMapping.put(s.index, s);
            }
    }

    /**
     * Exact, case-sensitive match on the label: any text that matches none, such as packet, yields
     * CE, and a null str throws NullPointerException.
     */
    public static Version getVersionFromLabel(String str) {
            if (indexToVersionMapping == null) {
                    initMapping();
            }
            Version result = CE;
            for (Version v : Version.values()) {
                if (str.equals(v.getLabel())) {
                    result = v;
                }
            }
            return result;
    }
}
