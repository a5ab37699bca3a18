/*
 * Thrown by SelfDiagnostician when the application's setup is incomplete.
 */
package net.wellevo.lib.exception;

public class PurchaseConfigurationException extends PurchaseException {

	private static final long serialVersionUID = 1L;

	public PurchaseConfigurationException(String msg) {
		super(msg);
	}
}
