/*
 * An activator that decides whether to repeat, caps repetitions for each step, checks before and
 * after each repetition, and brackets the repetitions with hooks.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

public interface Repeater extends Activator {
    boolean doRepeat();

    long getRepeatMaximum(Step step);

    void beforeRepetitions(Step step);
    boolean doRepeatCheckBefore(Step step);
    boolean doRepeatCheckAfter(Step step);
    void afterRepetitions(Step step);
}
