package org.briteria.framework;

/**
 * Unchecked exception thrown by the framework when a step fails that callers are not expected to
 * recover from.
 */
public class AppRuntimeException extends RuntimeException {

    /**
     * Fixed because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public AppRuntimeException(String message) {
        super(message);
    }

    public AppRuntimeException(Throwable cause) {
        super(cause);
    }

}
