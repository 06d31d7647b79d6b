/*
 * Pairs a description and a string matcher with the response value it stands for.
 */
package com.melsato.amplicons.cli.engine;

public interface ResponseSpec<T>
{
    String getDescription();

    boolean matches(String s);

    T getResponse();
}
