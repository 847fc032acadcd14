/*
 * A stater that also decides, through doJoin, whether to join.
 */
package com.lorronor.dela.activator;

public interface Joiner extends Stater {
    boolean doJoin();
}
