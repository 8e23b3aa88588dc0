package jp.norvemex.mb.mail.ui;

/**
 * Mail screen settings.
 */
public class MailSettings {
    /**
     * Server-mail retrieval is followed through its transaction's status row, which the receive
     * transaction always writes.
     */
    public static boolean isServerStatusMonitoringEnabled() {
        return true;
    }
}
