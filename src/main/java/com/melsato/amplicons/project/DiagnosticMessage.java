package com.melsato.amplicons.project;

/**
 * When performing diagnostic operations we sometimes want more explanation for
 * a given test result than just a boolean. This pairs a message with a level.
 */
public class DiagnosticMessage {

    /**
     * Severity of a diagnostic message.
     */
    public enum Level {
        /**
         * Ordered by rising severity.
         */
        Info, Warning, Error
    };

    /**
     * Textual information about our diagnostic.
     */
    String message;

    /**
     * How bad is our diagnostic message, if its informative consider using
     * Level.Info, if there is a likely problem but not a definitive one then
     * Level.Warning, and if its a certain problem/bug Level.Error
     */
    Level level;

    /**
     * Creates a message with level Info.
     * 
     * @param message
     *            the message text
     */
    public DiagnosticMessage(String message) {
        // A message created without a level is informational.
        level = Level.Info;
        this.message = message;
    }

    public DiagnosticMessage(String message,Level level) {
        this.level = level;
        this.message = message;
    }    
    
    public final Level getLevel() {
        return level;
    }

    public final void setLevel(Level level) {
        this.level = level;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    public final String toString() {
        // Produces text such as "Warning:low coverage".
        return level + ":" + message;
    }
    
    public static DiagnosticMessage createInfoMessage(String message) {
        return new DiagnosticMessage(message,Level.Info);
    }
    
    public static DiagnosticMessage createWarningMessage(String message) {
        return new DiagnosticMessage(message,Level.Warning);
    }
    
    public static DiagnosticMessage createErrorMessage(String message) {
        return new DiagnosticMessage(message,Level.Error);
    }    

}
