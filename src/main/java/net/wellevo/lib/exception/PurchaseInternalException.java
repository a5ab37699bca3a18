/*
 * Checked counterpart of PurchaseException that callers must catch or declare; getErrorCode
 * returns null after the message-only constructor.
 */
package net.wellevo.lib.exception;

public class PurchaseInternalException extends Exception {

	private static final long serialVersionUID = 1L;

	ErrorCode errorCode;

	public PurchaseInternalException(String msg) {
		super(msg);
	}

	public PurchaseInternalException(ErrorCode errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
