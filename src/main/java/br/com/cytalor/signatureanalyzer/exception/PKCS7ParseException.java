/*
 * Checked exception for PKCS7 parsing failures, carrying a message and, optionally, the underlying
 * cause.
 */
package br.com.cytalor.signatureanalyzer.exception;

public class PKCS7ParseException extends Exception {
	public PKCS7ParseException(String message) {
		super(message);
	}

	public PKCS7ParseException(String message, Throwable e) {
		super(message, e);
	}
}
