/*
 * Holds one process-wide on/off flag, false until set. It lives in a singleton that the
 * holder-class idiom creates on the first getInstance call.
 */
package jp.norvemex.mb.mail.transaction;

class TransactionFlag {
    private TransactionFlag() {
    }

    private static class InstanceHolder {
        private static final TransactionFlag INSTANCE = new TransactionFlag();
    }

    static TransactionFlag getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean enabled = false;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
