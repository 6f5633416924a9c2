/*
 * Runs three main methods with System.out captured and checks what they print or change: NGUtils
 * slicing text into 80-column lines, the NG Test program printing its decoded literal, and
 * ClientConfig.main restoring the default serverCall.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import net.fenvevex.cmd.client.NG.NGUtils;

/** The small mains run and print their results. */
public class SmallProgramsTest {

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, so a main that
     * throws still leaves standard output in place.
     */
    static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void ngUtilsPrintsTextInEightyColumnSlices() {
        String[] lines = run(() -> NGUtils.main(new String[0])).split("\n");
        // The third printed line must be a full 80-character slice, and the last may be shorter.
        assertEquals(80, lines[2].length());
        assertTrue(lines[lines.length - 1].length() <= 80);
    }

    @Test
    public void ngTestDecodesItsGzippedLiteral() {
        String out = run(() -> net.fenvevex.cmd.client.NG.Test.main(new String[0]));
        // the second printout is the unzipped text: tab-separated header records
        assertTrue(out.split("\n", 2)[1].contains("\t"));
    }

    @Test
    public void clientConfigMainRestoresDefaults() throws Exception {
        ClientConfig.makeDirs();
        ClientConfig.loadSessionData();
        // A changed value, so the test can only pass if main writes the default "WHX" back.
        ClientConfig.put("serverCall", "GW1");
        ClientConfig.main(new String[0]);
        assertEquals("WHX", ClientConfig.get("serverCall"));
    }
}
