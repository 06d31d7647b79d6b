/*
 * Holds a fixed message text and a level that starts at Info and can be changed later; toString
 * joins them with a colon, so a Warning "disk full" prints "Warning: disk full".
 */
package com.melsato.ui.table;

/**
 * Plain status message; its level is {@link StatusMessageInterface.Level#Info} until set.
 */
public class StatusMessage implements StatusMessageInterface {

    private final String message;
    private Level level = Level.Info;

    public StatusMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
