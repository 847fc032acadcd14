/*
 * Grants exclusive in-process locks named by a category and an id, and returns a Locker as the
 * token that unlock takes. Locks live in a two-level map: one inner map per category, created on
 * first use and then kept, which holds one Locker per held id. A lock is held exactly while its
 * entry exists. Blocked callers wait on the current Locker's monitor and retry once unlock removes
 * the entry and notifies. The timed variants schedule unlock on the executor that activate
 * creates, so activate must run before them.
 */
package com.lorronor.dela.service.lock;

import com.lorronor.dela.LockService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalLockService implements LockService {

    private final static Logger LOG = LoggerFactory.getLogger(LocalLockService.class);

    private final transient Map<String, Map<String, Locker>> _locks = new ConcurrentHashMap<>(); // read without its monitor by unlock and isLocked
    private transient ScheduledExecutorService _scheduledExecutor;

    /**
     * Only a Locker's identity matters: it tells one holding of a key apart from a later holding
     * of the same key.
     */
    public class Locker {

        private final String _category;
        private final String _key;

        private Locker(String category, String key) {
            _category = category;
            _key = key;
        }
    }

    @Override
    public synchronized void activate() {
        if (_scheduledExecutor != null) {
            return;
        }
        _scheduledExecutor = Executors.newScheduledThreadPool(10, new ThreadFactory() {
            private long _num = 0;

            @Override
            public Thread newThread(Runnable r) {
                _num++;
                // The counter only reaches MIN_VALUE by overflowing past MAX_VALUE, and it then
                // restarts at 0.
                if (_num == Long.MIN_VALUE) {
                    _num = 0;
                }
                return new Thread(r, "DelaUnlocker-" + _num);
            }
        });
        LOG.info("Local Lock Service activated");
    }

    @Override
    public void deactivate() {
        if (_scheduledExecutor == null) {
            return;
        }
        try {
            // Under the executor's default policy, delayed unlocks that are already scheduled
            // still run after shutdown, and the wait gives them up to three minutes.
            _scheduledExecutor.shutdown();
            _scheduledExecutor.awaitTermination(3, TimeUnit.MINUTES);
        } catch (Exception e) {
        }
        _scheduledExecutor = null;
        LOG.info("Local Lock Service deactivated");
    }

    private Locker _lock(String category, String lockId, boolean attempt) {
        final Map<String, Locker> lockMap;
        // Inner maps are created under the _locks monitor so that two first users of a category
        // share one map.
        synchronized (_locks) {
            var ret = _locks.get(category);
            if (ret == null) {
                ret = new HashMap<>();
                _locks.put(category, ret);
            }
            lockMap = ret;
        }

        Locker lock;
        // Each pass claims a free id, gives up in attempt mode, or waits for the holder and loops
        // again, because another waiter may claim the id first after the wake-up.
        while (true) {
            synchronized (lockMap) {
                lock = lockMap.get(lockId);
                if (lock == null) {
                    lock = new Locker(category, lockId);
                    lockMap.put(lockId, lock);
                    break;
                } else if (attempt) {
                    lock = null;
                    break;
                }
            }
            // well, it WAS locked, lets wait for it, and then try again
            synchronized (lock) {
                try {
                    boolean held; // unless unlocked meanwhile, when its notify came before this wait
                    synchronized (lockMap) {
                        held = lockMap.get(lockId) == lock;
                    }
                    if (held) {
                        // Holders are not tracked by thread, so a thread that locks an id it
                        // already holds also waits here.
                        lock.wait();
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        return lock;
    }

    @Override
    public void unlock(Object lock) {
        // Tokens that are not a Locker, null included, are ignored.
        if (lock instanceof Locker) {
            var locker = (Locker) lock;
            var lockMap = _locks.get(locker._category);
            if (lockMap != null) {
                boolean removed;
                synchronized (lockMap) {
                    removed = lockMap.remove(locker._key, locker); // only this lock, not a later holder's
                }
                // Notifying only on a real removal makes a second unlock of the same token a
                // no-op, for example a timed unlock that runs after a manual one.
                if (removed) {
                    synchronized (locker) {
                        locker.notifyAll();
                    }
                }
            }
        }
    }

    @Override
    public Object lockAttempt(String category, String lockId) {
        return _lock(category, lockId, true);
    }

    @Override
    public Object lock(String category, String lockId) {
        return _lock(category, lockId, false);
    }

    @Override
    public boolean isLocked(
            String category, String lockId) {
        var lockMap = _locks.get(category);
        if (lockMap != null) {
            synchronized (lockMap) {
                return lockMap.containsKey(lockId);
            }
        }
        return false;
    }

    @Override
    public Object lockAttempt(String category, String lockId, final long lockForMilliseconds) {
        // The delayed unlock runs even if the caller unlocked first, and its identity check leaves
        // any newer holder's lock in place.
        var locker = lockAttempt(category, lockId);
        if (locker == null) {
            return null;
        }
        _scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                unlock(locker);
            }
        }, lockForMilliseconds, TimeUnit.MILLISECONDS);
        return locker;
    }

    @Override
    public Object lock(String category, String lockId, final long lockForMilliseconds) {
        // This call blocks until the lock is acquired, so the delay counts from acquisition.
        var locker = lock(category, lockId);
        _scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (_locks) {
                    unlock(locker);
                }
            }
        }, lockForMilliseconds, TimeUnit.MILLISECONDS);
        return locker;
    }
}
