package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

import java.util.Collection;

/**
 * An activator that walks a sequence: it names its sequence definition, decides whether to
 * terminate at a step, gives the next and immediate-next activators, and gets hooks on visit,
 * enter, leave and next.
 */
public interface Walker extends Activator {
    Starter  getSequenceDefinition();

    boolean doTerminate(Step step);
    Collection<? extends Activator> getNext(Step step);
    Collection<? extends Activator> getImmediateNext(Step step);

    void onVisit(Step step);
    void onEnter(Step step, Step comeFrom);
    void onLeave(Step step, Step goingTo);
    void onNext(Step step, Step[] nextSteps);
}
