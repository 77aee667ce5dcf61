/*
 * Stand-in for the ERP platform's unchecked exception.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}
}
