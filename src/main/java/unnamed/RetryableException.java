package unnamed;

import java.io.IOException;

/** A connection failure that ends the attempts at once. */
public class RetryableException extends IOException {
    /**
     * An IOException, so catch blocks for IOException also catch it.
     */
    public RetryableException(String message) {
        super(message);
    }
}
