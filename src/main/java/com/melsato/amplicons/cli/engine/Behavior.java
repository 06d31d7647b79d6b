package com.melsato.amplicons.cli.engine;

/**
 * A handler may return a Behavior to describe the state changing behavior of the previous
 * command.
 */
public interface Behavior {
	<T> T accept(BehaviorVisitor<T> v);
}
