/*
 * Checked exception for documents that are not in PEM (Base64) format.
 */
package br.com.cytalor.signatureanalyzer.exception;

public class PKCS7FormatException extends Exception {

	public PKCS7FormatException() {
		// The no-argument form supplies a fixed Portuguese message saying the document is not PEM
		// (Base64).
		super("O documento especificado não está no formato PEM (Base64).");
	}

	public PKCS7FormatException(String message) {
		super(message);
	}

	public PKCS7FormatException(Throwable e) {
		super(e);
	}

	public PKCS7FormatException(String message, Throwable e) {
		super(message, e);
	}
}
