/*
 * An activator that can subscribe and unsubscribe itself as an event begin.
 */
package com.lorronor.dela.activator;

public interface Beginner extends Activator {
    void subscribeAsEventBegin();
    void unsubscribeAsEventBegin();
}
