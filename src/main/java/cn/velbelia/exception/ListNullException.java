/*
 * Checked exception that carries an optional message and holds no state of its own.
 */
package cn.velbelia.exception;

public class ListNullException extends Exception {

	public ListNullException() {}

	public ListNullException(String message) {
		super(message);
	}
}
