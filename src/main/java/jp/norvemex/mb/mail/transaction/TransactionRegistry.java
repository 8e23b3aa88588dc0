/*
 * Process-wide map from UUID to Transaction plus an active flag, created lazily on the first
 * getInstance call. Neither the map nor the flag is synchronized here.
 */
package jp.norvemex.mb.mail.transaction;

import java.util.HashMap;
import java.util.UUID;

/**
 * Singleton registry of active transactions.
 */
class TransactionRegistry {

    /**
     * 活動中のトランザクションを持つマップ
     */
    private final HashMap<UUID, Transaction> transactions = new HashMap<UUID, Transaction>();

    private boolean active = false;

    private TransactionRegistry() {
    }

    Transaction get(UUID id) {
        return transactions.get(id);
    }

    static TransactionRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    boolean isActive() {
        return active;
    }

    boolean isEmpty() {
        return transactions.isEmpty();
    }

    void put(UUID id, Transaction transaction) {
        transactions.put(id, transaction);
    }

    void remove(UUID id) {
        transactions.remove(id);
    }

    void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Loaded on the first getInstance call, so class initialization builds the single instance
     * exactly once.
     */
    private static class InstanceHolder {
        private static final TransactionRegistry INSTANCE = new TransactionRegistry();
    }
}
