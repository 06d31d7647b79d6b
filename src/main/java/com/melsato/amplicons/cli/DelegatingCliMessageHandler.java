package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;

import java.util.List;

/**
 * <p>
 * A {@link CliMessageHandler} that can be extended to pass through functionality to a delegate.
 * <p>
 *
 */
public class DelegatingCliMessageHandler implements CliMessageHandler {
	
	/**
	 * <p>
	 * The handler to which all functionality (e.g. {@link #getAccumulated()})
	 * is passed through to by this class.
	 * </p>
	 */
	protected final CliMessageHandler _delegate;
	
	/**
	 * <p>
	 * Sole constructor. Records the {@link #_delegate}.
	 * <p>
	 * 
	 * @param delegate The delegate to pass functionality through to.
	 */
	public DelegatingCliMessageHandler(CliMessageHandler delegate) {
		_delegate = delegate;
	}

	/**
	 * Every method is final and forwards to the delegate, so subclasses can add methods but cannot
	 * change how messages are handled.
	 */
	@Override
	public final List<CliMessage> getAccumulated() {
		return _delegate.getAccumulated();
	}

	@Override
	public final void handleMessages(List<CliMessage> messages) {
		_delegate.handleMessages(messages);
	}

	@Override
	public final boolean handleTerminatingMessages(Context context,
			List<CliMessage> messages, CliMessage last) {
		return _delegate.handleTerminatingMessages(context, messages, last);
	}

	@Override
	public final CliMessageHandler newHandler(
			InputDescription inputDescription, String errorText) {
		return _delegate.newHandler(inputDescription, errorText);
	}

	@Override
	public final void show(CliMessage message) {
		_delegate.show(message);
	}

}
