package nortera.com;

/**
 * Thrown when a CRC integrity check fails.
 */
public class CRCError extends RuntimeException {

    /**
     * Constructor.
     * @param s Error message describing the CRC failure.
     */
    public CRCError(String s) {
        // Unchecked, so decode steps can throw it undeclared; Protocol.decode catches it and
        // prints the message.
        super(s);
    }
}
