/*
 * A ParserError subtype whose only content is the message passed up.
 */
package nortera.com.protocol;

public class FormatError extends ParserError{
    public FormatError(String message) {
        super(message);
    }
}
