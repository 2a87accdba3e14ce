package codec;

/**
 * Thrown when hex text cannot be decoded.
 */
public class HexDecodeException extends Exception {

    /**
     * This is the position in the input where decoding failed, as given by whoever throws it.
     */
    public final int index;

    public HexDecodeException(String message, int index) {
        super(message);
        this.index = index;
    }
}
