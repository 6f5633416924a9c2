/*
 * Keeps an in-memory list of Station records in step with an XML file that Simple's Persister
 * reads and writes. The constructor loads the file through init, and every method that changes the
 * list then rewrites the whole file with write. Lookups match callsigns exactly, with case
 * counting.
 */
package net.fenvevex.cmd.database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Keeps the station accounts and their session keys in an XML file.
 */
final public class AccountManager {
    
    String xmlFile;
    Station station;
    Accounts accounts;
    /**
     * Starts empty and is replaced by the list read from the file. write wraps this same list in a
     * new Accounts, so changes made here are exactly what gets saved.
     */
    ArrayList<Station> stations;
    File AccountFile;
    /**
     * Set when a non-empty accounts file could not be read; write then leaves that file alone.
     */
    boolean unreadable;

    /**
     *
     * @param xmlFile path of the accounts file
     */
    public AccountManager(String xmlFile)
    {
        this.xmlFile=xmlFile;
        stations=new ArrayList<Station>();
        AccountFile=new File(xmlFile);
        init();
       

    }

    /**
     * Creates the accounts file if missing and loads the stations from it.
     */
    public void init()
    {
        // A freshly created file is empty, so the read below fails and init keeps the empty list
        // from the constructor. The next write then fills the file.
        if(!AccountFile.exists())
        {
            try {
                Print.msg("Creating new file. "+xmlFile);
                AccountFile.createNewFile();
            } catch (IOException ex) {
                Print.msg("Unable to create file.");
                Logger.getLogger(AccountManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
            try {
                Serializer serializer = new Persister();
                accounts=serializer.read(Accounts.class, AccountFile);

            } catch (Exception ex) {
                Print.msg("Empty Table - nothing to read");
                // Returning here leaves stations as it was. Only an empty file counts as holding
                // no stations; one that cannot be parsed is never overwritten by write.
                unreadable = AccountFile.length() > 0;
                return;
            }
            stations=accounts.getStations();
    }

    /**
     *
     * @param callsign
     * @return the matching Station, or null if there is none.
     */
    public Station getStation(String callsign)
    {
        if(stations.isEmpty())
        {
            return null;
        }

        Iterator<Station> iter=stations.iterator();

        while(iter.hasNext())
        {
           Station s=iter.next();
           if(s.getCallsign().equals(callsign))
           {
               return s;
           }
        }
        return null;
    }

    /**
     * Rejects a callsign already present, and a new station keeps the default key "NONE". Errors
     * in write are only logged, so true means the list changed, not that the file was saved.
     */
    public boolean addStation(String callsign)
    {
        Station s=getStation(callsign);
        if(s!=null)
        {
            return false;
        }
        Station stn=new Station(callsign);
        stations.add(stn);
        write();
        return true;
    }

    public boolean addStation(String callsign, String sessionKey)
    {
        Station s=getStation(callsign);
        if(s!=null)
        {
            return false;
        }
        Station stn=new Station(callsign);
        stn.setSessionKey(sessionKey);

        stations.add(stn);
        write();
        return true;
    }

    public void write()
    {
        if (unreadable) {
            Print.msg("Accounts file could not be read, so it is not overwritten: "+xmlFile);
            return;
        }
        accounts=new Accounts();
        accounts.putStations(stations);

        Serializer serializer = new Persister();
        AccountFile=new File(xmlFile);
        Print.msg("Writing to: "+xmlFile);
                try {

                    serializer.write(accounts,AccountFile);

                } catch (Exception ex) {
                    Logger.getLogger(AccountManager.class.getName()).log(Level.SEVERE, null, ex);
                }
    }

    /**
     * Removes every station with a matching callsign and rewrites the file after each removal.
     * Returns true if any station was removed.
     */
    public boolean deleteStation(String callsign)
    {
        boolean flag=false;

        Iterator<Station> iter=stations.iterator();

        while(iter.hasNext())
        {
           if(iter.next().getCallsign().equals(callsign))
           {
               iter.remove();
               write();
               flag=true;
           }
        }
        return flag;

    }
    /**
     * Changes only the first match, then stops searching.
     */
    public boolean updateSessionKey(String callsign,String sessionKey)
    {
        boolean flag=false;
        Iterator<Station> iter=stations.iterator();

        while(iter.hasNext())
        {
           Station myStation=iter.next();
           if(myStation.getCallsign().equals(callsign))
           {
               myStation.setSessionKey(sessionKey);
               write();
               flag=true;
               break;
           }
        }
        return flag;
        
    }

}
