package com.belritra.recognition;

/**
 * Thrown when the recognition context is in a status that does not allow the operation, such as
 * a refused licence.
 */
public class ContextStatusException extends Exception {

    private final int status;

    public ContextStatusException(int status, String message) {
        super(message);
        // Kept so callers can tell apart the reasons a context refuses the operation.
        this.status = status;
    }

    /**
     * @return the status code of the recognition context
     */
    public int getStatus() {
        return status;
    }
}
