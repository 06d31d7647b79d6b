package com.melsato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Unchecked exception that carries several messages for the user, e.g. one per failed item.
 */
public class MultiMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Collection<String> messages;

    public MultiMessageException(Collection<String> messages) {
        // The message is all messages joined by line feeds, so getMessage shows every one.
        super(join(messages));
        // A copy, so later changes to the caller's collection do not alter this exception.
        this.messages = Collections.unmodifiableList(new ArrayList<String>(messages));
    }

    /**
     * The messages, in the order given.
     */
    public Collection<String> getMessages() {
        return messages;
    }

    private static String join(Collection<String> messages) {
        StringBuilder sb = new StringBuilder();
        for (String message : messages) {
            // The separator goes only between messages, so there is no trailing line feed; an
            // empty collection gives an empty message.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(message);
        }
        return sb.toString();
    }
}
