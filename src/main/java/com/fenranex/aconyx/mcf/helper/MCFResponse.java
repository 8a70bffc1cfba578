package com.fenranex.aconyx.mcf.helper;

/**
 * Result of a request that answers with a code and a text: 200 with the server's success text,
 * otherwise an error code with the error text.
 */
public class MCFResponse {

	private final int code;
	private final String message;

	public MCFResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
