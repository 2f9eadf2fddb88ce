/*
 * Carries a server error as a throwable, holding the error message, where it came from and the
 * HTTP failure behind it in public fields that a catcher reads directly.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

public class ServerErrorException extends Throwable {
    public ServerErrorOrigin origin = ServerErrorOrigin.UNDEFINED;
    public ServerErrorMessage error = new ServerErrorMessage();
    public HttpException httpException;

    private ServerErrorException() {
    }

    public ServerErrorException(ServerErrorMessage error, ServerErrorOrigin origin, HttpException httpException) {
        this();
        // Assigned without checks, so a null argument replaces the non-null defaults from the
        // field initializers.
        this.error = error;
        this.origin = origin;
        this.httpException = httpException;
    }
}
