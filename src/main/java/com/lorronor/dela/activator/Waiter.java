/*
 * A singleton pauser that puts its waits under one category and gives each wait a handler, a typed
 * sorter and tags.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Wait;

public interface Waiter<S> extends Pauser, Activator, Activator.Singleton {
    String getCategory();
    String getHandler(Wait wait);

    S getSorter(Wait wait);
    String[] getTags(Wait wait);
}
