package com.melsato;

/**
 * An action run on one value (a generic version of the commons-collections Closure).
 */
public interface Closure<T> {

    /**
     * Called once per element by forAllDo, including for null elements.
     */
    void execute(T t);
}
