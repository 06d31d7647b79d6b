/*
 * ResponseSpec whose description, predicate and response are final fields set once in the
 * constructor; matches delegates to the predicate's evaluate, and getResponse returns the stored
 * value.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;

public final class ResponseSpecImpl<T>
    implements ResponseSpec<T>
{
    private final String _description;
    private final Predicate<String> _matcher;
    private final T _response;

    public ResponseSpecImpl(String description,
                            Predicate<String> matcher,
                            T response)
    {
        _description = description;
        _matcher = matcher;
        _response = response;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public boolean matches(String s)
    {
        return _matcher.evaluate(s);
    }

    @Override
    public T getResponse()
    {
        return _response;
    }
}
