/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.exception.GeneralException (not in this
 * repository): a failed call to the navigation service, either a binder failure or a reply Bundle
 * carrying an error text under "exception".
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;

public class GeneralException extends Exception {

	public GeneralException(Throwable cause) {
		super(cause);
	}

	public GeneralException(Bundle reply) {
		super(reply.getString("exception"));
	}
}
