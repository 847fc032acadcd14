/*
 * Runs submitted tasks through an ExecutorCompletionService and returns their results in the order
 * they finish, not the order they were submitted. _count holds how many submitted results have not
 * yet been handed out. hasNext is true while it is positive, and each successful next lowers it by
 * one. Tasks should be submitted before iterating, because iterators read the same counter.
 */
package com.zenlanex.utilities;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletionIterator<T> implements Iterable<T> {

    private int _count = 0;
    private final CompletionService<T> _completer;
    private final long _timeout;

    /**
     * timeoutless iterator
     *
     * @param executor
     */
    public CompletionIterator(final ExecutorService executor) {
        _completer = new ExecutorCompletionService<T>(executor);
        // Long.MAX_VALUE marks blocking mode; iterator() tests for that exact value, so passing it
        // to the other constructor also gives blocking behaviour.
        _timeout = Long.MAX_VALUE;
    }

    /**
     * timeout has the same semantic as Future.get(timeout) - no empty iteration
     * for an empty executor - it waits until some task completes
     *
     * @param executor
     * @param timeout
     */
    public CompletionIterator(final ExecutorService executor, final long timeout) {
        _completer = new ExecutorCompletionService<T>(executor);
        _timeout = timeout;
    }

    public void submit(final Callable<T> task) {
        _completer.submit(task);
        _count++;
    }

    @Override
    public Iterator<T> iterator() {

        if (_timeout == Long.MAX_VALUE) { // timeoutless version
            return new Iterator<T>() {

                @Override
                public boolean hasNext() {
                    return _count > 0;
                }

                @Override
                public T next() {
                    try {
                        // take() waits without limit for the next finished task. A task that threw
                        // surfaces as a RuntimeException wrapping the ExecutionException, and in
                        // that case _count is not lowered.
                        T ret = _completer.take().get(); // it is guaranteed to be completed already since it is a future            
                        _count--;
                        return ret;
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };
        } else { // timeout
            return new Iterator<T>() {

                @Override
                public boolean hasNext() {
                    return _count > 0;
                }

                @Override
                public T next() {
                    try {
                        // The timeout applies to each next call separately, not to the whole
                        // iteration.
                        Future<T> completed = _completer.poll(_timeout, TimeUnit.MILLISECONDS);
                        if (completed == null) { // none completed in time
                            throw new TimeoutException();
                        }
                        T ret = completed.get(); // it is completed already
                        _count--;
                        return ret;
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    } catch (TimeoutException ex) {
                        // A timeout still counts one task as consumed and returns null. For
                        // example, with tasks finishing at 10 ms, 20 ms and 5000 ms and a 1000 ms
                        // timeout, next yields two results, then null after waiting 1000 ms, and
                        // hasNext then becomes false.
                        _count--;
                        return null;
                    }
                }
            };
        }

    }

}
