/*
 * Manual checks for the accounts store. main loads the accounts file at a fixed path, prints the
 * entry for one callsign and reports when its key is still the default. It then sets a new key on
 * another callsign, which rewrites the file if that station exists. addData writes a two-station
 * file directly through Persister, replacing whatever the file held.
 */
package net.fenvevex.cmd.database;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class AccountsTest {

    /**
     *
     * @param args
     */
    public static void main(String [] args)
    {
        try{
            String xmlFile="/home/user/commander/db/accounts.xml";
            AccountManager am=new AccountManager(xmlFile);
            Station s=am.getStation("N0CALL");
            if(s!=null)
            {
                Print.msg(s.toString());
                // "NONE" is the value Station gives sessionKey by default, so it means no key has
                // been set yet.
                if(s.getSessionKey().equals("NONE"))
                {
                    Print.msg("No Session Key");
                }
            }
            else
            {
                Print.msg("Record not found.");
            }

            boolean updated=am.updateSessionKey("NNN0LES", "hi there");
            if(updated)
            {
                Print.msg("Station updated");
            }
            else
            {
                Print.msg("Station not found. Not updated.");
            }
        }
    catch (Exception ex) {
            Logger.getLogger(AccountsTest.class.getName()).log(Level.SEVERE, null, ex);
        }


    }
    public static void addData(String xmlFile)
    {
         Serializer serializer = new Persister();
         File StationFile=new File(xmlFile);

        ArrayList<Station> stations=new ArrayList<Station>();

        Accounts accounts=new Accounts();
        Station station=new Station("NNN0EMG");
        station.setSessionKey("adsfasdfdfa");
        // Adds straight to the package-visible Stations field, which bypasses AccountManager's
        // duplicate check.
        accounts.Stations.add(station);

        station=new Station("NNN0LES");
        station.setSessionKey("adsfasdfdfa");
        accounts.Stations.add(station);


                for(Station s: stations)
                {
                    Print.msg(s.getCallsign());
                }

                try {
                    serializer.write(accounts,StationFile);
                } catch (Exception ex) {
                    Logger.getLogger(AccountsTest.class.getName()).log(Level.SEVERE, null, ex);
                }





    }
}
