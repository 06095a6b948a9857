/*
 * A ParserError subtype whose only content is the message passed up.
 */
package nortera.com.protocol;

public class InputError extends ParserError{
    public InputError(String message) {
        super(message);
    }
}
