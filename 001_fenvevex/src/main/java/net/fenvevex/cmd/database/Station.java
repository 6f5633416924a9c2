/*
 * Pairs a callsign, stored as the XML attribute callsign, with a session key stored as the child
 * element sessionkey, which stays "NONE" until set.
 */
package net.fenvevex.cmd.database;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "station")

/**
 * This class is for combining station name with a session key.
 */
public class Station {
    @Attribute(name = "callsign")
    private String callsign;

    public Station(){}

    @Element(name = "sessionkey")
    private String sessionKey="NONE";

    public Station(@Attribute(name = "callsign") String callsign)
    {
        this.callsign=callsign;
    }

    public String getCallsign()
    {
        return callsign;
    }
    public String getSessionKey()
    {
        return sessionKey;
    }
    public void setSessionKey(String val)
    {
        sessionKey=val;
    }

    @Override
    public String toString()
    {
        // Joins callsign and key with a comma, for example "ABC,NONE".
        StringBuilder sb=new StringBuilder();
        String del=",";
        sb.append(callsign);
        sb.append(del);
        sb.append(sessionKey);
        return sb.toString();

    }
    
}
