package mail;

import javax.mail.Flags;

/**
 * A message flag on the server.
 */
public enum MessageState {
    DELETED(Flags.Flag.DELETED),
    SEEN(Flags.Flag.SEEN);

    final Flags.Flag flag;

    MessageState(Flags.Flag flag) {
        this.flag = flag;
    }
}
