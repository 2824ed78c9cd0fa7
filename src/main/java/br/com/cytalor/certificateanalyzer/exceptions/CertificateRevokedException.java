package br.com.cytalor.certificateanalyzer.exceptions;

import java.util.Date;

/**
 * Exceção verificada: o certificado consta na LCR, revogado na data informada.
 */
public class CertificateRevokedException extends Exception {

	private Date dataDaRevogacao;

	public CertificateRevokedException(String message, Date dataDaRevogacao) {
		super(message);
		this.dataDaRevogacao = dataDaRevogacao;
	}

	public Date getDataDaRevogacao() {
		return dataDaRevogacao;
	}
}
