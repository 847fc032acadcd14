/*
 * An activator that decides whether to fork, with hooks before, during and after the fork of a
 * step.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

public interface Forker extends Activator {
    boolean doFork();

    void beforeFork(Step step);
    void inFork(Step step);
    void afterFork(Step step);
}
