/*
 * An activator that, given a step, emits activators to start or further steps, with hooks before
 * emitting and for each emitted step.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

import java.util.Collection;

public interface Emitter extends Activator {
    Collection<? extends Activator> doEmitToStart(Step step);
    Iterable<? extends Step> doEmit(Step step);

    void beforeEmit(Step step);
    void onEmit(Step step, Step emitted);
}
