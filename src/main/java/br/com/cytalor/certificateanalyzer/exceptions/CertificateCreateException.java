package br.com.cytalor.certificateanalyzer.exceptions;

/**
 * Exceção verificada: o certificado não pôde ser lido, ou a LCR que o verifica
 * não pôde ser obtida.
 */
public class CertificateCreateException extends Exception {

	public CertificateCreateException(String message) {
		super(message);
	}
}
