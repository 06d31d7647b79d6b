/*
 * Carries a handler's messages and an optional Behavior; the constructors without a behavior store
 * a NoneImpl, the others wrap the given one in SomeImpl.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.SomeImpl;

import java.util.LinkedList;
import java.util.List;

public final class HandlerResultImpl implements HandlerResult {
	private final List<CliMessage> messages;
	private final Optional<Behavior> optBehavior;
	
	public HandlerResultImpl() {
		this(new LinkedList<CliMessage>());
	}
	
	public HandlerResultImpl(Behavior behavior) {
		this.messages = new LinkedList<CliMessage>();
		this.optBehavior = new SomeImpl<Behavior>(behavior);
	}
	
	/**
	 * The list is stored as passed, not copied; the no-argument constructor supplies a new empty
	 * LinkedList here.
	 */
	public HandlerResultImpl(List<CliMessage> messages) {
		this.messages = messages;
		this.optBehavior = new NoneImpl<Behavior>();
	}
	
	public HandlerResultImpl(List<CliMessage> messages, Behavior behavior) {
		this.messages = messages;
		this.optBehavior = new SomeImpl<Behavior>(behavior);
	}
	
	@Override
	public Optional<Behavior> getBehavior() {
		return this.optBehavior;
	}
	
	@Override
	public List<CliMessage> getMessages() {
		return this.messages;
	}
}
