/*
 * Unchecked exception, so callers need not declare it.
 */
package nortera.com.protocol;

/**
 * Unchecked error raised when a definition or a binary message cannot be parsed.
 */
public class ParserError extends RuntimeException {
    public ParserError(String message) {
        super(message);
    }
}
