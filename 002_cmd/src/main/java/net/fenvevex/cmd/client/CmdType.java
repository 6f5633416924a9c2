/*
 * Eleven command kinds, from ABORT to BOTH, carrying no data.
 */
package net.fenvevex.cmd.client;

public enum CmdType {
    ABORT,
    CONNECT,
    DELETE,
    DISCONNECT,
    LIST,
    READ,
    SEND,
    UPDATE,
    MONITOR,
    INIT,
    BOTH
}
