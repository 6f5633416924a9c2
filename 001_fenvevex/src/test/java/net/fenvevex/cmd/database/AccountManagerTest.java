/*
 * Exercises AccountManager's account file: adding stations, exact-match lookup, session key
 * updates that persist, and leaving a file it cannot parse untouched.
 */
package net.fenvevex.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AccountManagerTest {

    @Test
    public void findsOnlyExactCallsignAndKeyUpdateRewritesFile() throws Exception {
        File f = new File("target/accounts-test.xml");
        // Deleting the file first makes each run start from an empty account list.
        f.delete();
        AccountManager am = new AccountManager(f.getPath());
        assertTrue(am.addStation("GW1"));
        assertFalse(am.addStation("GW1"));
        // A new station starts with the session key NONE. Lookups are case-sensitive and never
        // match a prefix.
        assertEquals("NONE", am.getStation("GW1").getSessionKey());
        assertNull(am.getStation("gw1"));
        assertNull(am.getStation("GW"));
        assertTrue(am.updateSessionKey("GW1", "k1"));
        assertFalse(am.updateSessionKey("GW2", "k2"));
        // A second manager reads the file back, which proves the key was written.
        assertEquals("k1", new AccountManager(f.getPath()).getStation("GW1").getSessionKey());

        // a file that cannot be read is not replaced by the next write
        Files.writeString(f.toPath(), "<accounts><station>");
        new AccountManager(f.getPath()).addStation("GW2");
        assertEquals("<accounts><station>", Files.readString(f.toPath()));
    }
}
