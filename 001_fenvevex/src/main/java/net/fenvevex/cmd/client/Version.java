/*
 * Lists the client software kinds, each with a numeric index, a label and a version number string;
 * toString returns just the label. getVersionFromLabel finds a kind by its exact label and falls
 * back to CE.
 */
package net.fenvevex.cmd.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum with all the Versions of client software. (gui) 
 */
public enum Version {
    
    PACTOR(0, "PACTOR", "2.0"), 
    PACKET(1, "PACKET", "3.0"), 
    CE(2, "CE", "0.1"), 
    NG(3, "NG", "2.0");

    private final int index;
    private final String label;
    private final String number;
    private Version(int index, String label, String number) {
        this.index = index;
        this.label = label;
        this.number = number;
    }
    
    // accessors
    public int getIndex() { return index; }
    public String getLabel() { return label; }
    public String getNumber() { return number; }
    @Override
    public String toString() { 
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        return sb.toString();
    }
    
    
    /**
     * Index-to-Version table, built on first use of getVersionFromLabel.
     */
    private static Map<Integer, Version> indexToVersionMapping;

    private static void initMapping() {
        indexToVersionMapping = new HashMap<>();
        for (Version s : values()) {
            indexToVersionMapping.put(s.index, s);
        }
    }

    /**
     * Matching is exact and case-sensitive; a null label throws NullPointerException at equals.
     */
    public static Version getVersionFromLabel(String str)
    {
        if (indexToVersionMapping == null) {
            initMapping();
        }
        // CE is returned when no label matches, e.g. "pactor" in lower case.
        Version result = CE;
        for (Version v: values() )
                if (str.equals(v.getLabel()))
                        result = v;
        return result;
    }
    
}
