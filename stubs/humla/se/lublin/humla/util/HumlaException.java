// Stand-in replacement of the voice library se.lublin.humla: why a connection to the voice server ended.
package se.lublin.humla.util;

import se.lublin.humla.protobuf.Mumble;

public class HumlaException extends Exception {
    public enum HumlaDisconnectReason {
        REJECT,
        CONNECTION_ERROR
    }

    private final HumlaDisconnectReason reason;
    private final Mumble.Reject reject;

    public HumlaException(String message, Throwable cause) {
        super(message, cause);
        reason = HumlaDisconnectReason.CONNECTION_ERROR;
        reject = null;
    }

    public HumlaException(Mumble.Reject reject) {
        super(reject.toString());
        reason = HumlaDisconnectReason.REJECT;
        this.reject = reject;
    }

    public HumlaDisconnectReason getReason() {
        return reason;
    }

    /** The server's Reject; set when the reason is REJECT. */
    public Mumble.Reject getReject() {
        return reject;
    }
}
