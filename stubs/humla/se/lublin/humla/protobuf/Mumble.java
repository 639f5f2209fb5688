// Stand-in replacement of the voice library se.lublin.humla: the part of the Mumble control protocol's
// messages that callers see, here the server's Reject (type field 1, reason field 2), decoded by hand.
package se.lublin.humla.protobuf;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public final class Mumble {
    private Mumble() {
    }

    public static final class Reject {
        /** The protocol's reject types, in the order of their numbers (0 to 8). */
        public enum RejectType {
            None, WrongVersion, InvalidUsername, WrongUserPW, WrongServerPW, UsernameInUse, ServerFull, NoCertificate, AuthenticatorFail
        }

        private RejectType type = RejectType.None;
        private String reason;

        private Reject() {
        }

        public static Reject parseFrom(byte[] data) throws IOException {
            Reject r = new Reject();
            CodedInputStream in = CodedInputStream.newInstance(data);
            for (int tag; (tag = in.readTag()) != 0; ) {
                if (tag == 8) {
                    int t = in.readEnum();
                    r.type = t >= 0 && t < RejectType.values().length ? RejectType.values()[t] : RejectType.None;
                } else if (tag == 18) {
                    r.reason = in.readString();
                } else {
                    in.skipField(tag);
                }
            }
            return r;
        }

        public RejectType getType() {
            return type;
        }

        /** The server's reason text, or the type's name when the server gave none. */
        @Override
        public String toString() {
            return reason != null && !reason.isEmpty() ? reason : type.name();
        }
    }
}
