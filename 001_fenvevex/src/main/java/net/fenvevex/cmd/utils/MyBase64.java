/*
 * Base64 for mail blocks and mailbox files, handed on to net.iharder.Base64: decode also
 * inflates data that was gzipped before encoding.
 */
package net.fenvevex.cmd.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.iharder.Base64;

public class MyBase64 {

    public static byte[] decode(String s) {
        try {
            return Base64.decode(s);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void encodeFileToFile(String infile, String outfile) throws IOException {
        Base64.encodeFileToFile(infile, outfile);
    }

    public static void decodeFileToFile(String infile, String outfile) throws IOException {
        Base64.decodeFileToFile(infile, outfile);
    }

    /**
     * Reads Base64 text from in and gives the decoded bytes; options 0 means decode.
     */
    public static class InputStream extends Base64.InputStream {

        public InputStream(java.io.InputStream in, int options) {
            super(in, options);
        }
    }
}
