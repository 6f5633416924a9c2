/*
 * Result codes that the NG and CE command workers return as labels and the GUI updaters turn back
 * into codes.
 */
package net.fenvevex.cmd.engine.common;

public enum Code {

    OK("Command completed."),
    FAILED("Command failed."),
    CANCEL("Command cancelled."),
    ABORT("Session aborted."),
    DISCONNECT("Disconnected by the gateway."),
    BADPASSWORD("Bad password or unknown user."),
    NOSERVICE("Gateway is not in service."),
    RETRIES("Exceeded number of retries."),
    TIMEOUT("Timed out."),
    INVALID("Invalid reply or unknown server version."),
    NOINBOX("No inbox on the gateway."),
    NOOUTBOUND("No outbound mail."),
    QRU("No mail waiting."),
    QTC("Mail waiting."),
    NULL("No status.");

    private final String description;

    private Code(String description) {
        this.description = description;
    }

    public String getLabel() {
        return name();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Gives the code whose label is str, or NULL when none matches.
     */
    public static Code getCodeFromLabel(String str) {
        for (Code c : values()) {
            if (c.getLabel().equals(str)) {
                return c;
            }
        }
        return NULL;
    }
}
