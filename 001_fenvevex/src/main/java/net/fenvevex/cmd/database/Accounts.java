/*
 * Simple XML root element "accounts". Because the list is inline, each Station appears as a
 * station element directly inside it, with no wrapper element.
 */
package net.fenvevex.cmd.database;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "accounts")
public class Accounts
{
	@ElementList(inline=true)
	ArrayList<Station> Stations=new ArrayList<Station>();

        public ArrayList<Station> getStations()
        {
            return Stations;
        }
        /**
         * Keeps the given list itself, not a copy, so clearStations also empties the caller's
         * list.
         */
        public void putStations(ArrayList<Station> list)
        {
            this.Stations=list;
        }
        public void clearStations()
        {
            this.Stations.clear();
        }
        
}
