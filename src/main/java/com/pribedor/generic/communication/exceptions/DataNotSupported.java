/*
 * Checked throwable for data that is not supported; it extends Throwable directly, so handlers
 * that catch Exception will not catch it.
 */
package com.pribedor.generic.communication.exceptions;

public class DataNotSupported extends Throwable {

	private static final long serialVersionUID = 1L;

	public DataNotSupported() {
		super();
	}

	public DataNotSupported(String message, Throwable cause) {
		super(message, cause);
	}

	public DataNotSupported(String message) {
		super(message);
	}

	public DataNotSupported(Throwable cause) {
		super(cause);
	}

}
