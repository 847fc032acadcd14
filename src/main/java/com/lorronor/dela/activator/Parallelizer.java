/*
 * An activator that decides whether to parallelize, caps the parallel count for each step, may
 * skip steps, and gets hooks after each parallel step and after all co-steps.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

import java.util.Collection;

public interface Parallelizer extends Activator {
    boolean doParallelize();

    long getParallelMaximum(Step step);

    boolean doSkipFromParallel(Step step);

    void afterParallel(Step step);
    void afterParallellize(Collection<Step> coSteps);
}
