/*
 * Holds one signer of a CMS/PKCS#7 signed-data structure together with its certificate, and takes
 * the digest algorithm name and the signing-time attribute from it when constructed. Four verify
 * methods check the signature with the "BC" provider and check the certificate through the
 * ICP-Brasil factory: with no revocation data, with an online CRL, with a CRL file, or with an
 * offline CRL. Each CRL variant first runs the no-CRL check and then its own revocation lookup.
 * The shared valid flag starts false, is cleared by every caught failure, and is read by isValid
 * and toString, so it means "valid" only after a verify method has returned true.
 */
package br.com.cytalor.signatureanalyzer;

import br.com.cytalor.certificateanalyzer.CertificateAnalyzer;
import br.com.cytalor.certificateanalyzer.ICPBrasilCertificate;
import br.com.cytalor.certificateanalyzer.core.ICPBrasilCertificateFactory;
import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;
import br.com.cytalor.certificateanalyzer.exceptions.CertificateRevokedException;
import br.com.cytalor.signatureanalyzer.core.AlgorithmName;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;

/**
 * Classe criada para encapsular os dados e métodos referentes à cada
 * assinatura em um PKCS#7.
 */
public class Signature {
	
	/**
	 * Signing time from the signed attributes, or null when the signer carries none. When null,
	 * certificate validity is not checked against a date, and any revocation found rejects the
	 * signature.
	 */
	private Date signTime;
	private String signatureAlgorithm;
	private X509Certificate certificate;
	/**
	 * Used only to run certificate checks. Its return values are discarded; a check fails by
	 * throwing.
	 */
	private ICPBrasilCertificateFactory icpCF;
	private SignerInformation signerInfo;
	/**
	 * Set true only by a verify method whose checks all succeed; stays false until one has run.
	 */
	private boolean valid;
	
	public Signature(SignerInformation signerInfo, X509Certificate cert) {
		// Returns null when the signer has no signed attributes, hence the null check before the
		// lookup below.
		AttributeTable attr = signerInfo.getSignedAttributes();	
		Attribute attribute = null;
		
		setCertificate(cert);
		// The stored name comes from the signer's digest algorithm OID, not from its signature
		// algorithm OID.
		setSignatureAlgorithm(AlgorithmName.getAlgName(signerInfo.getDigestAlgOID()));
		
		this.signerInfo = signerInfo;
		this.valid = false;
		this.icpCF = ICPBrasilCertificateFactory.getInstance();
			
		
		if (attr != null) {
			attribute = attr.get(CMSAttributes.signingTime);
		}
		if (attribute != null) {
			// Reads only the first value of the signingTime attribute. Time accepts both UTCTime
			// and GeneralizedTime encodings.
			Time time = Time.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
			setSignTime(time.getDate());
		} else {
			setSignTime(null);
		}
	}

	/**
	 * Verifica a validade da assinatura.
	 * @return valid Se a assinatura foi considerada válida.
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Verifica a assinatura sem consultar a CRL.
	 * @return boolean Informa se a assinatura é válida ou não.
	 */
	public boolean verifySignatureWithoutCRL() throws CertificateCreateException,
			CertificateExpiredException, CMSException, NoSuchProviderException, NoSuchAlgorithmException,
			CertificateNotYetValidException {	
		// This runs before the try block. An expired or not-yet-valid certificate therefore
		// propagates with its original exception and leaves valid as it was. With no signing time,
		// the validity window is not checked at all.
		if (signTime != null)
			certificate.checkValidity(signTime);
		
		try {
			// The created certificate is not kept; only an exception matters here.
			icpCF.createWithoutCRL(certificate);
			// Verifies the signer's signature against this certificate's public key. The "BC"
			// provider must already be registered with the JCA.
			this.valid = signerInfo.verify(certificate, "BC");
			return valid;
		} catch (CertificateCreateException e) {
			this.valid = false;
			throw new CertificateCreateException("Erro ao criar o certificado.");
		} catch (CertificateNotYetValidException e) {
			this.valid = false;
			throw new CertificateNotYetValidException("Certificado ainda n\u00e3o era v\u00e1lido no momento da assinatura.");
		} catch (NoSuchAlgorithmException e) {
			this.valid = false;
			throw new NoSuchAlgorithmException("Algoritmo desconhecido.");
		} catch (NoSuchProviderException e) {
			this.valid = false;
			throw new NoSuchProviderException("Provedor desconhecido.");
		} catch (CMSException e) {
			this.valid = false;
			throw new CMSException("Erro ao processar o arquivo CMS.");
		} catch (CertificateExpiredException e) {
			this.valid = false;
			throw new CertificateExpiredException("Certificado expirado no momento da assinatura.");
		}
	}
	
	/**
	 * Verifica a assinatura consultando a CRL Online.
	 * @return boolean	Informa se a assinatura é válida ou não.
	 */
	public boolean verifySignatureCRLOnline() throws Exception {
		boolean validYetVerification = false;
		
		try {
			// This call already sets valid and checks the signature once. Because of &&, the
			// second verify below runs only if the first returned true.
			validYetVerification = verifySignatureWithoutCRL();
			validYetVerification = validYetVerification && signerInfo.verify(certificate, "BC");

			try {
				// A revocation is tolerated when the signature predates it. For example, signed on
				// day 5 and revoked on day 10: after() is false, so the exception is swallowed and
				// the result stands. Signed on day 12: the signature is rejected.
				icpCF.createWithCRL(certificate);
			} catch (CertificateRevokedException e) {
				if (this.signTime == null || this.signTime.after(e.getDataDaRevogacao())) {
					this.valid = false;
					// CertificateRevokedException is not caught below, so it leaves the method
					// with valid already false.
					throw new CertificateRevokedException("Certificado revogado.", e.getDataDaRevogacao());
				}
			}

			// Reached only when no revocation rejected the certificate. It overwrites whatever the
			// nested call stored.
			this.valid = validYetVerification;
			return validYetVerification;
		} catch (CertificateCreateException e) {
			this.valid = false;
			throw new CertificateCreateException("Erro ao criar o certificado.");
		} catch (CertificateNotYetValidException e) {
			this.valid = false;
			throw new CertificateNotYetValidException("Certificado ainda n\u00e3o era v\u00e1lido no momento da assinatura.");
		} catch (NoSuchAlgorithmException e) {
			this.valid = false;
			throw new NoSuchAlgorithmException("Algoritmo desconhecido.");
		} catch (NoSuchProviderException e) {
			this.valid = false;
			throw new NoSuchProviderException("Provedor desconhecido.");
		} catch (CMSException e) {
			this.valid = false;
			throw new CMSException("Erro ao processar o arquivo CMS.");
		} catch (CertificateExpiredException e) {
			this.valid = false;
			throw new CertificateExpiredException("Certificado expirado no momento da assinatura.");
		}
	}
	
	/**
	 * Verifica a assinatura de um PKCS#7 consultando uma CRL baixada em arquivo.
	 * @param file O path da CRL.
	 * @return boolean Informa a validade da assinatura.
	 */
	public boolean verifySignatureFile(String file) throws CertificateCreateException,
			CertificateExpiredException, CMSException, NoSuchProviderException, NoSuchAlgorithmException,
			CertificateNotYetValidException, CertificateRevokedException {
		boolean validYetVerification = false;
		
		try {
			validYetVerification = verifySignatureWithoutCRL();
			validYetVerification = validYetVerification && signerInfo.verify(certificate, "BC");

			try {
				icpCF.createWithFile(certificate, file);
			} catch (CertificateRevokedException e) {
				// Same revocation-date rule as the online variant, but the CRL is read from the
				// file path given.
				if (this.signTime == null || this.signTime.after(e.getDataDaRevogacao())) {
					this.valid = false;
					throw new CertificateRevokedException("O certificado foi revogado antes da assinatura ser gerada.", e.getDataDaRevogacao());
				}
			}

			this.valid = validYetVerification;
			return validYetVerification;
		} catch (CertificateCreateException e) {
			this.valid = false;
			throw new CertificateCreateException("Erro ao criar o certificado.");
		} catch (CertificateNotYetValidException e) {
			this.valid = false;
			throw new CertificateNotYetValidException("Certificado ainda n\u00e3o era v\u00e1lido no momento da assinatura.");
		} catch (NoSuchAlgorithmException e) {
			this.valid = false;
			throw new NoSuchAlgorithmException("Algoritmo desconhecido.");
		} catch (NoSuchProviderException e) {
			this.valid = false;
			throw new NoSuchProviderException("Provedor desconhecido.");
		} catch (CMSException e) {
			this.valid = false;
			throw new CMSException("Erro ao processar o arquivo CMS.");
		} catch (CertificateExpiredException e) {
			this.valid = false;
			throw new CertificateExpiredException("Certificado expirado no momento da assinatura.");
		}
	}
	
	/**
	 * Verifica a assinatura de um PKCS#7 consultando uma CRL Offline.
	 * @param uri O endereço da CRL.
	 * @return boolean Informa a validade da assinatura.
	 */
	public boolean verifySignatureCRLOffline(String uri) throws CertificateCreateException,
			CertificateExpiredException, CMSException, NoSuchProviderException, NoSuchAlgorithmException,
			CertificateNotYetValidException, CertificateRevokedException {
		boolean validYetVerification = false;
		
		try {
			validYetVerification = verifySignatureWithoutCRL();
			validYetVerification = validYetVerification && signerInfo.verify(certificate, "BC");

			try {
				// Same revocation-date rule, using the offline CRL at the given URI.
				icpCF.createWithCRLOffline(certificate, uri);
			} catch (CertificateRevokedException e) {
				if (this.signTime == null || this.signTime.after(e.getDataDaRevogacao())) {
					this.valid = false;
					throw new CertificateRevokedException("O certificado foi revogado antes da assinatura ser gerada.", e.getDataDaRevogacao());
				}
			}

			this.valid = validYetVerification;
			return validYetVerification;
		} catch (CertificateCreateException e) {
			this.valid = false;
			throw new CertificateCreateException("Erro ao criar o certificado.");
		} catch (CertificateNotYetValidException e) {
			this.valid = false;
			throw new CertificateNotYetValidException("Certificado ainda n\u00e3o era v\u00e1lido no momento da assinatura.");
		} catch (NoSuchAlgorithmException e) {
			this.valid = false;
			throw new NoSuchAlgorithmException("Algoritmo desconhecido.");
		} catch (NoSuchProviderException e) {
			this.valid = false;
			throw new NoSuchProviderException("Provedor desconhecido.");
		} catch (CMSException e) {
			this.valid = false;
			throw new CMSException("Erro ao processar o arquivo CMS.");
		} catch (CertificateExpiredException e) {
			this.valid = false;
			throw new CertificateExpiredException("Certificado expirado no momento da assinatura.");
		}
	}
	
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	
	/**
	 * Lets callers mark the signature invalid when a verify method throws and its outcome is
	 * discarded.
	 */
	public void setInvalid() {
		this.valid = false;
	}

	private void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public Date getSignTime() {
		return signTime;
	}

	private void setSignTime(Date signTime) {
		this.signTime = signTime;
	}

	/**
	 * Builds a new ICPBrasilCertificate on every call, skipping CRL and date checks. Any failure
	 * yields null instead of an exception.
	 */
	public ICPBrasilCertificate getCertificate() {
		try {
			return CertificateAnalyzer.getCertificateWithoutCRLAndDate(certificate);
		} catch (Exception e) {
			return null;
		}
	}

	private void setCertificate(X509Certificate cert) {
		this.certificate = cert;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Null here skips all personal-data fields below, but the header line is still written.
		ICPBrasilCertificate icpCert = getCertificate();
		
		sb.append("\nAssinatura \u00e9 v\u00e1lida: ");
		sb.append(this.isValid());
		sb.append("\nCertificado: ");
		if (icpCert != null) {
			sb.append("\nNome: ");
			sb.append(icpCert.getNome());
			sb.append("\nRG: ");
			sb.append(icpCert.getRG());
			sb.append("\nCPF: ");
			sb.append(icpCert.getCPF());
			sb.append("\nData de Nasc.: ");
			sb.append(icpCert.getDtNasc());
		}
		sb.append("\nAlgoritmo da assinatura: ");
		sb.append(this.signatureAlgorithm);
		// The signing time line is omitted entirely when the signer had no signingTime attribute.
		if (this.signTime != null) {
			sb.append("\nHor\u00e1rio da assinatura: ");
			sb.append(this.signTime);
		}
		
		return sb.toString();
	}

}
