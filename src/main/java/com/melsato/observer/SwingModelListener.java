/*
 * Wraps a listener so that it runs only on the Swing event thread, which lets a hub fire events
 * from worker threads while the delegate touches Swing components. Each callback is wrapped in a
 * Runnable and sent through onSwingThread, and the event object itself is handed on. When a call
 * is queued, the firing thread moves on before the delegate runs, so the hub's per-listener
 * try/catch does not catch exceptions thrown by the queued call.
 */
package com.melsato.observer;

import javax.swing.SwingUtilities;

/**
 * Passes every callback on to a delegate on the Swing event thread: directly when called on that
 * thread, otherwise queued with invokeLater (which keeps the order of the callbacks).
 */
public class SwingModelListener<T> implements ModelListener<T> {

    private final ModelListener<T> delegate;

    public SwingModelListener(ModelListener<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * A call made on the event thread runs before this returns, and a call from any other thread
     * returns at once. So a call from the event thread can overtake earlier calls still queued
     * from other threads.
     */
    private static void onSwingThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public void receiveAddition(final AdditionEvent<T> event) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.receiveAddition(event);
            }
        });
    }

    @Override
    public void receiveRemoval(final RemovalEvent<T> event) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.receiveRemoval(event);
            }
        });
    }

    @Override
    public void receiveChange(final ChangeEvent<T> event) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.receiveChange(event);
            }
        });
    }

    @Override
    public void receiveMoving(final MoveEvent<T> event) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.receiveMoving(event);
            }
        });
    }

    @Override
    public void receiveReset(final ResetEvent<T> event) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.receiveReset(event);
            }
        });
    }

    @Override
    public void batchingStarted() {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.batchingStarted();
            }
        });
    }

    @Override
    public void batchingStopped() {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                delegate.batchingStopped();
            }
        });
    }
}
