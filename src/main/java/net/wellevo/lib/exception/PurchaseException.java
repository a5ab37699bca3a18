/*
 * Unchecked purchase error with an optional ErrorCode; the message-only constructor leaves it
 * null, so getErrorCode can return null.
 */
package net.wellevo.lib.exception;

public class PurchaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	ErrorCode errorCode;

	public PurchaseException(String msg) {
		super(msg);
	}
	
	public PurchaseException(ErrorCode errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
