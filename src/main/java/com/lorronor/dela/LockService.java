/*
 * Contract for locks keyed by a category and an id, with optional timeouts; the lock calls return
 * an object that is later handed back to unlock.
 */
package com.lorronor.dela;

public interface LockService {
    void activate();

    void deactivate();

    Object lockAttempt(String category, String id);
    Object lockAttempt(String category, String id, long timeOut);
    Object lock(String category, String id);
    Object lock(String category, String id, long timeOut);
    void unlock(Object lockObject);
    boolean isLocked(String category, String id);
}
