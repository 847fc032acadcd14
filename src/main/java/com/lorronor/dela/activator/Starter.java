/*
 * Singleton activator that defines a sequence by its code: it gives the default and event begins,
 * the waits to add on beginning, and hooks for start, finish and cancel.
 */
package com.lorronor.dela.activator;

import com.lorronor.dela.run.Step;

import java.util.List;

public interface Starter extends Activator, Activator.Singleton {
    String getCode();

    List<? extends Activator> getDefaultBegin();
    List<? extends Activator> getEventBegin();
    List<? extends Activator> getWaitsUponBegin(List<? extends Activator> subscribers);

    void onStart(Step step);
    void onFinish(Step step);
    void onCancel(Step step);
}
