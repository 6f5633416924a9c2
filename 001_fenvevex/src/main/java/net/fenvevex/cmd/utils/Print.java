/*
 * Console trace used throughout the clients and the comserver classes.
 */
package net.fenvevex.cmd.utils;

public class Print {

    public static void msg(String s) {
        System.out.println(s);
    }
}
