/*
 * Encodes a short string to Base64 with Bouncy Castle and prints it, then decodes a fixed encoded
 * string with MyBase64.decode and prints the result as text.
 */
package net.fenvevex.cmd.client.NG;

import net.fenvevex.cmd.utils.MyBase64;
import net.fenvevex.cmd.utils.Print;

import org.bouncycastle.util.encoders.Base64;

public class Test {

    public static void main(String[] args) {
        String myString = "hi therer man";
        String b64 = new String(Base64.encode(myString.getBytes()));
        Print.msg(b64);

        // gzip mode
        b64 = "H4sIAAAAAAAAAFWOzQrCMAzHz32LvMBG121OYYwdBE+eJniuW5yFbhltpvTtrQqih5AQfv+PTBy1sbBHa+7oAnTBM05QL+R50vF2rcd+dejRRSCdkRvxpT1rXj3MxOZqes2GZqFkViaySFQuVJ5LJQ6018MQoB4ogg4XG9qRhtcv7WlqxBlt3AhMcMbLFPv8mmSyKLe56HiFo+H+htZC7XltH5UJKbmxEYyezTz+qaqdKt6iNxtHfbqf/thtIrOYUG2eDyKpMQgBAAA=";
        String PT = new String(MyBase64.decode(b64));

        Print.msg(PT);
    }
}
