/*
 * Checked exception with no message; only its type matters.
 */
package ru.symedor.filetonet.exception;

public class RepeatUploadNetworkException extends Exception {
	private static final long serialVersionUID = 1L;
}
