/*
 * A stater that decides, for each step, whether co-dependant pauses are waited on and whether they
 * are replenished upon proceed.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

public interface Pauser extends Stater {
    boolean waitCoDependantPausesInsteadOfProceed(Step step);
    boolean replenishCoDependantPausesUponProceed(Step step);
}
