package br.com.cytalor.certificateanalyzer.core;

import br.com.cytalor.certificateanalyzer.ICPBrasilCertificate;
import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;
import br.com.cytalor.certificateanalyzer.exceptions.CertificateRevokedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Cria o ICPBrasilCertificate de um certificado X.509, consultando ou não a LCR
 * do seu emissor. As LCRs são baixadas por java.net.URL, e assim passam pelo
 * proxy configurado na JVM (ver ProxyAuthenticator).
 */
public class ICPBrasilCertificateFactory {

	private static final ICPBrasilCertificateFactory INSTANCE = new ICPBrasilCertificateFactory();

	private ICPBrasilCertificateFactory() {
	}

	public static ICPBrasilCertificateFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Cria o certificado sem consultar a LCR.
	 */
	public ICPBrasilCertificate createWithoutCRL(X509Certificate cert) throws CertificateCreateException {
		return new ICPBrasilCertificate(cert);
	}

	/**
	 * Cria o certificado consultando a LCR (Online) indicada nos seus pontos de
	 * distribuição: a primeira que puder ser lida.
	 */
	public ICPBrasilCertificate createWithCRL(X509Certificate cert)
			throws CertificateCreateException, CertificateRevokedException {
		ICPBrasilCertificate icpCert = createWithoutCRL(cert);
		CertificateCreateException erro =
			new CertificateCreateException("O certificado n\u00e3o indica ponto de distribui\u00e7\u00e3o de LCR.");

		for (String uri : getCRLDistributionPoints(cert)) {
			X509CRL crl;
			try {
				crl = readCRL(uri);
			} catch (CertificateCreateException e) {
				erro = e;
				continue;
			}
			checkRevocation(cert, crl);
			return icpCert;
		}
		throw erro;
	}

	/**
	 * Cria o certificado consultando a LCR (Offline) no endereço informado.
	 * @param uri A URL da LCR (http:, file:).
	 */
	public ICPBrasilCertificate createWithCRLOffline(X509Certificate cert, String uri)
			throws CertificateCreateException, CertificateRevokedException {
		ICPBrasilCertificate icpCert = createWithoutCRL(cert);
		checkRevocation(cert, readCRL(uri));
		return icpCert;
	}

	/**
	 * Cria o certificado consultando a LCR de um arquivo local.
	 * @param path O caminho do arquivo da LCR.
	 */
	public ICPBrasilCertificate createWithFile(X509Certificate cert, String path)
			throws CertificateCreateException, CertificateRevokedException {
		return createWithCRLOffline(cert, new File(path).toURI().toString());
	}

	private void checkRevocation(X509Certificate cert, X509CRL crl) throws CertificateRevokedException {
		X509CRLEntry entrada = crl.getRevokedCertificate(cert);

		if (entrada != null)
			throw new CertificateRevokedException("Certificado revogado.", entrada.getRevocationDate());
	}

	/**
	 * Lê a LCR (DER ou PEM) do endereço informado.
	 */
	private X509CRL readCRL(String uri) throws CertificateCreateException {
		try (InputStream in = new URL(uri).openStream()) {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} catch (IOException | GeneralSecurityException e) {
			throw new CertificateCreateException("N\u00e3o foi poss\u00edvel obter a LCR em " + uri + ".");
		}
	}

	/**
	 * Os endereços (URI) da extensão CRL Distribution Points (2.5.29.31).
	 */
	private List<String> getCRLDistributionPoints(X509Certificate cert) throws CertificateCreateException {
		List<String> uris = new ArrayList<String>();
		byte[] extensao = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());

		if (extensao == null)
			return uris;

		try {
			CRLDistPoint pontos = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extensao));

			for (DistributionPoint ponto : pontos.getDistributionPoints()) {
				DistributionPointName nome = ponto.getDistributionPoint();
				if (nome == null || nome.getType() != DistributionPointName.FULL_NAME)
					continue;

				for (GeneralName gn : GeneralNames.getInstance(nome.getName()).getNames()) {
					if (gn.getTagNo() == GeneralName.uniformResourceIdentifier)
						uris.add(DERIA5String.getInstance(gn.getName()).getString());
				}
			}
		} catch (IOException e) {
			throw new CertificateCreateException("Erro ao ler os pontos de distribui\u00e7\u00e3o de LCR do certificado.");
		}
		return uris;
	}
}
