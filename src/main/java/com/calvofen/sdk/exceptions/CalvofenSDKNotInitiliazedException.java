/*
 * Unchecked IllegalStateException thrown when an action needs the SDK initialized first. Every
 * constructor except the cause-only one uses the fixed initialization hint as its message.
 */
package com.calvofen.sdk.exceptions;

public class CalvofenSDKNotInitiliazedException extends IllegalStateException {

    private static final String ERROR_MESSAGE = "The SDK is not initialized. Please use CalvofenSDK.initialize() to perform actions";

    public CalvofenSDKNotInitiliazedException() {
        super(ERROR_MESSAGE);
    }

    public CalvofenSDKNotInitiliazedException(String detailMessage) {
        super(ERROR_MESSAGE+ " " + detailMessage);
    }

    public CalvofenSDKNotInitiliazedException(String message, Throwable cause) {
        super(ERROR_MESSAGE, cause);
    }

    /**
     * Per Throwable, the message becomes the cause's toString, without the hint.
     */
    public CalvofenSDKNotInitiliazedException(Throwable cause) {
        super(cause);
    }
}
