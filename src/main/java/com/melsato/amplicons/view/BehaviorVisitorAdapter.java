/*
 * Base behavior visitor in which every visit returns the result of a default supplier, so
 * subclasses override only the behaviors they handle; visitNotYetImplemented is final and always
 * yields the default.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.cli.engine.BehaviorVisitor;
import com.melsato.amplicons.cli.engine.Behaviors;

public abstract class BehaviorVisitorAdapter<T> implements BehaviorVisitor<T> {
    private final F0<T> defaultF;
    
    /**
     * Wraps a fixed value in a supplier that hands back that same value on every call.
     */
    public BehaviorVisitorAdapter(final T defaultReturnValue) {
        this(new F0<T>() {
            @Override public T call() {
                return defaultReturnValue;
            }
        });
    }
    
    public BehaviorVisitorAdapter(final F0<T> defaultF) {
        this.defaultF = defaultF;
    }

    @Override
    public final T visitNotYetImplemented(Behaviors.NotYetImplementedBehavior b) {
        return defaultF.call();
    }

    @Override
    public T visitCreateRecord(Behaviors.CreateRecordBehavior b) {
        return defaultF.call();
    }

    @Override
    public T visitComposite(Behaviors.CompositeBehavior b) {
        return defaultF.call();
    }

}
