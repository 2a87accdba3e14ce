/*
 * Checked exception that only carries a message, passed to Exception.
 */
package unnamed;

public final class ProcessingException extends Exception {
    public ProcessingException(String messsge) {
        super(messsge);
    }
}
