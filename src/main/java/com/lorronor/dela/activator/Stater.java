/*
 * An activator that decides through doState whether to act as a state, with hooks on state,
 * unstate and proceed.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

public interface Stater extends Activator {
    boolean doState();

    void onState(Step step);
    void onUnstate(Step step);
    void onProceed(Step step);
}
