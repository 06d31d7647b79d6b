/*
 * Visitor over the three Behavior kinds, one method per class in Behaviors.
 */
package com.melsato.amplicons.cli.engine;

public interface BehaviorVisitor<T> {
	T visitComposite(Behaviors.CompositeBehavior b);

	T visitCreateRecord(Behaviors.CreateRecordBehavior b);

	T visitNotYetImplemented(Behaviors.NotYetImplementedBehavior b);
}
