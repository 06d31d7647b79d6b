/*
 * Answers questions about an Optional by passing it an anonymous visitor. The held value is
 * reached only in the visitSome branch, so no casts or instanceof tests are needed.
 */
package com.melsato;

/**
 * Default {@link OptionalUtils}.
 */
public class OptionalUtilsImpl implements OptionalUtils {

    public OptionalUtilsImpl() {
    }

    @Override
    public <T> boolean isSome(Optional<T> o) {
        Boolean result = o.accept(new OptionalVisitor<Boolean, T>() {
            @Override
            public Boolean visitNone(None<T> none) {
                return Boolean.FALSE;
            }

            @Override
            public Boolean visitSome(Some<T> some) {
                return Boolean.TRUE;
            }
        });
        return result.booleanValue();
    }

    @Override
    public <T> void onSome(Optional<T> o, final Closure<? super T> c) {
        o.accept(new OptionalVisitor<Void, T>() {
            @Override
            public Void visitNone(None<T> none) {
                return null;
            }

            @Override
            public Void visitSome(Some<T> some) {
                // The closure runs only for a present value; the null returns are what the Void
                // result type needs.
                c.execute(some.object());
                return null;
            }
        });
    }
}
