package com.lorronor.dela.run;

/**
 * Step in the wait state is the one that hasn't yet figured out what to do and
 * awaits for a command from the external engine
 */
public interface Wait<S> extends Step {

    /**
     * For example "message" or "user", as the exchange receivers and web completers return.
     */
    String getCategory();

    String getHandler();

    S getSorter();

    String[] getTags();
}
