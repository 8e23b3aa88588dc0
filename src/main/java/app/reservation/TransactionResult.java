package app.reservation;

/**
 * The server's storage use of a folder: storage in KB and message count, each used and limit;
 * -1 where the server reports none.
 */
public class TransactionResult {
    private final float usedStorage;
    private final float totalStorage;
    private final int actualMails;
    private final int maxMails;

    public TransactionResult(float usedStorage, float totalStorage, int actualMails, int maxMails) {
        this.usedStorage = usedStorage;
        this.totalStorage = totalStorage;
        this.actualMails = actualMails;
        this.maxMails = maxMails;
    }

    public float getUsedStorage() {
        return usedStorage;
    }

    public float getTotalStorage() {
        return totalStorage;
    }

    public int getActualMails() {
        return actualMails;
    }

    public int getMaxMails() {
        return maxMails;
    }
}
