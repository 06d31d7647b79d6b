package com.melsato;

/**
 * Maps one value to another (a generic version of the commons-collections Transformer).
 */
public interface Transformer<I, O> {

    O transform(I in);
}
