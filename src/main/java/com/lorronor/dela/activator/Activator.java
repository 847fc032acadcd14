/*
 * Base contract for an object that acts for one model item, with hooks before activation, on
 * activation and on deactivation; Singleton is an empty marker interface.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.model.Item;

import java.io.Serializable;

public interface Activator extends Serializable {
    Item getItem();

    void beforeActivate();
    void onActivate();
    void onDeactivate();

    interface Singleton {}
}
