/*
 * Exercises LocalLockService, which locks per pair of category and id: lock blocks until the pair
 * is free, lockAttempt returns null instead of waiting, unlock takes the object a lock call
 * returned, and the forms with a third argument release themselves after that many milliseconds.
 * JUnit creates a new instance for each test method by default, so each test gets a freshly
 * activated service, which the AfterEach method deactivates.
 */
package com.lorronor.dela.service.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LocalLockServiceTest {

    private final LocalLockService _locks = new LocalLockService();

    {
        // An instance initializer runs at construction, so activation comes before any test method
        // of that instance.
        _locks.activate();
    }

    @AfterEach
    void deactivate() {
        _locks.deactivate();
    }

    @Test
    void aLockIsHeldUntilUnlockedAndOnlyPerCategoryAndId() {
        // The returned object is kept because unlock takes it, not the category and id.
        Object lock = _locks.lock("sequence", "a");
        assertTrue(_locks.isLocked("sequence", "a"));
        assertFalse(_locks.isLocked("sequence", "b"));
        assertFalse(_locks.isLocked("timer", "a"));
        // A held pair refuses an attempt with null, while the same id in another category is
        // independent.
        assertNull(_locks.lockAttempt("sequence", "a"));
        assertNotNull(_locks.lockAttempt("timer", "a"));

        _locks.unlock(lock);
        assertFalse(_locks.isLocked("sequence", "a"));
        assertNotNull(_locks.lockAttempt("sequence", "a"));
    }

    @Test
    void aSecondLockWaitsForTheUnlock() throws Exception {
        Object first = _locks.lock("sequence", "a");
        // The second lock runs on another thread because lock blocks its caller until the first is
        // released.
        CompletableFuture<Object> second = CompletableFuture.supplyAsync(() -> _locks.lock("sequence", "a"));
        try {
            // No result within 200 ms is taken as the second caller waiting; a result would mean
            // the pair was granted twice.
            second.get(200, TimeUnit.MILLISECONDS);
            throw new AssertionError("locked twice");
        } catch (TimeoutException expected) {
            // still held by the first
        }
        _locks.unlock(first);
        assertNotNull(second.get(5, TimeUnit.SECONDS));
        // After the handover the pair stays locked, now by the second caller.
        assertTrue(_locks.isLocked("sequence", "a"));
    }

    @Test
    void threadsTakingTurnsAtOneLockNeverWaitForAnUnlockThatHasPassed() throws Exception {
        Runnable turns = () -> {
            // Four threads each taking 20,000 quick turns make an unlock between another thread's
            // check and its wait likely; a wake-up that got lost shows as the 30 second get timing
            // out.
            for (int i = 0; i < 20_000; i++) {
                _locks.unlock(_locks.lock("sequence", "a"));
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        CompletableFuture<?>[] threads = new CompletableFuture<?>[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = CompletableFuture.runAsync(turns, pool);
        }
        CompletableFuture.allOf(threads).get(30, TimeUnit.SECONDS);
        pool.shutdown();
    }

    @Test
    void timedLocksAreReleasedByThemselves() throws Exception {
        // Both timed locks last 100 ms; the 400 ms sleep below leaves room for their release.
        assertNotNull(_locks.lock("timer", "a", 100));
        assertNotNull(_locks.lockAttempt("timer", "b", 100));
        // Within its 100 ms, timer:b refuses a second attempt.
        assertNull(_locks.lockAttempt("timer", "b", 100));
        Thread.sleep(400);
        assertFalse(_locks.isLocked("timer", "a"));
        assertFalse(_locks.isLocked("timer", "b"));
    }

    @Test
    void anEarlyUnlockedTimedLockLeavesAnotherThreadsLaterLockHeld() throws Exception {
        // The timed lock is unlocked at once; its 200 ms release must not free the plain lock
        // another thread takes afterwards, checked after 400 ms.
        _locks.unlock(_locks.lockAttempt("timer", "a", 200));
        assertNotNull(CompletableFuture.supplyAsync(() -> _locks.lock("timer", "a")).get(5, TimeUnit.SECONDS));
        Thread.sleep(400);
        assertTrue(_locks.isLocked("timer", "a"));
    }
}
