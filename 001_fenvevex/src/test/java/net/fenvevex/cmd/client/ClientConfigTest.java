/*
 * Checks that a hundred put and get rounds on the settings leave fewer than 20 new open
 * descriptors, counted from /proc/self/fd and so only meaningful on Linux. It also checks that
 * setSecurity sets java.security.policy to a file URL whose path is local.policy in the user data
 * directory.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Test;

public class ClientConfigTest {

    @Test
    public void settingsFileIsNotHeldOpenAndPolicyIsAFileUrl() throws Exception {
        ClientConfig.makeDirs();
        ClientConfig.loadSessionData();
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            ClientConfig.put("serverCall", "GW" + i);
            ClientConfig.get("serverCall");
        }
        assertTrue(new File("/proc/self/fd").list().length - before < 20);
        ClientConfig.setSecurity();
        URL policy = new URL(System.getProperty("java.security.policy"));
        assertEquals(new File(ClientConfig.getUserDataDirectory(), "local.policy").getPath(), policy.getPath());
    }
}
