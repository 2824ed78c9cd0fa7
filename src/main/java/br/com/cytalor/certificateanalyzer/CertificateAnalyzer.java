package br.com.cytalor.certificateanalyzer;

import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;

import java.security.cert.X509Certificate;

/**
 * Leitura de certificados ICP-Brasil. Esta classe não tem finalidade de ser
 * instanciada.
 */
public abstract class CertificateAnalyzer {

	/**
	 * Lê o certificado sem consultar a LCR e sem verificar o seu prazo de validade.
	 * @param cert O certificado X.509.
	 * @return O certificado ICP-Brasil.
	 * @throws CertificateCreateException
	 */
	public static ICPBrasilCertificate getCertificateWithoutCRLAndDate(X509Certificate cert)
			throws CertificateCreateException {
		return new ICPBrasilCertificate(cert);
	}
}
