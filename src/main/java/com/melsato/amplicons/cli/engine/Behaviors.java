/*
 * Holds the concrete Behavior classes. Each accept calls the one BehaviorVisitor method for its
 * own class, so visitors branch on behavior kind without instanceof checks.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.List;

/**
 * Implementations of the Behavior a handler may return to describe the state changing behavior of the previous
 * command.
 */
public final class Behaviors {
	/**
	 * Has no state; a visitor learns only its kind.
	 */
	public static final class NotYetImplementedBehavior implements Behavior {
		@Override
		public <T> T accept(BehaviorVisitor<T> v) {
			return v.visitNotYetImplemented(this);
		}
	}

	public static final class CreateRecordBehavior implements Behavior {
		private final ProjectDataRecord record;

		public CreateRecordBehavior(ProjectDataRecord record) {
			this.record = record;
		}

		@Override
		public <T> T accept(BehaviorVisitor<T> v) {
			return v.visitCreateRecord(this);
		}

		public ProjectDataRecord getRecord() {
			return record;
		}
	}

	public static final class CompositeBehavior implements Behavior {
		private final List<Behavior> behaviors;

		/**
		 * Keeps the given list itself rather than a copy, so later additions to that list show
		 * through getBehaviors.
		 */
		public CompositeBehavior(List<Behavior> behaviors) {
			this.behaviors = behaviors;
		}

		@Override
		public <T> T accept(BehaviorVisitor<T> v) {
			return v.visitComposite(this);
		}

		public List<Behavior> getBehaviors() {
			return behaviors;
		}
	}
}
