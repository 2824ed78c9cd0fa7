package br.com.cytalor.signatureanalyzer;

import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;
import br.com.cytalor.signatureanalyzer.exception.PKCS7FormatException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignedData {
	
	private final String PROVIDER = "BC";
	private byte[] content;
	private Signature[] signatures;
	
	public SignedData(byte[] pkcs7PemBytes) throws CMSException,
			NoSuchAlgorithmException, CertificateCreateException, PKCS7FormatException {
		
		setProvider();
		try {
			byte[] derBytes = convertToDerFormat(pkcs7PemBytes);
			setSignatures(new CMSSignedData(derBytes));
		} catch (IllegalArgumentException e) {
			throw new PKCS7FormatException("Erro ao obter conte\u00fado assinado.", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7FormatException("Erro ao obter o provider.", e);
		} catch (CRLException e) {
			e.printStackTrace();
		}
	}

	public SignedData(byte[] pkcs7PemBytes, int tipoDeVerificacao, String uri)
			throws CMSException, NoSuchAlgorithmException,
			CertificateCreateException, PKCS7FormatException {
		
		setProvider();
		try {
			byte[] derBytes = convertToDerFormat(pkcs7PemBytes);

			switch (tipoDeVerificacao) {
			case VerificationType.LCR_OFFLINE:
				setSignaturesCRLOffline(new CMSSignedData(derBytes), uri);
				break;

			case VerificationType.LCR_ARQUIVO:
				setSignaturesCRLFile(new CMSSignedData(derBytes), uri);
				break;
			}
		} catch (IllegalArgumentException e) {
			throw new PKCS7FormatException("Erro ao obter conte\u00fado assinado.",
					e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7FormatException("Erro ao obter o provider.", e);
		} catch (CRLException e) {
			e.printStackTrace();
		}
	}
	
	public SignedData(byte[] pkcs7PemBytes, int tipoDeVerificacao) throws CMSException,
			NoSuchAlgorithmException, CertificateCreateException,
			PKCS7FormatException {
		
		setProvider();
		try {
			byte[] derBytes = convertToDerFormat(pkcs7PemBytes);

			switch (tipoDeVerificacao) {
			case VerificationType.LCR_ONLINE:
				setSignaturesCRLOnline(new CMSSignedData(derBytes));
				break;
				
			case VerificationType.LCR_DESABILITADA:
				setSignaturesCRLFile(new CMSSignedData(derBytes), null);
				break;
			}
		} catch (IllegalArgumentException e) {
			throw new PKCS7FormatException("Erro ao obter conte\u00fado assinado.", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7FormatException("Erro ao obter o provider.", e);
		} catch (CRLException e) {
			e.printStackTrace();
		}
	}

	private byte[] extractContent(CMSSignedData signedData) {
		try {
			return (byte[]) signedData.getSignedContent().getContent();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Obtém o conteúdo extraído do PKCS#7
	 * @return O conteúdo extraído do PKCS#7
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Seta o conteúdo extraído do PKCS#7
	 * @param content O conteúdo em bytes
	 */
	private void setContent(byte[] content) {
		this.content = content;
	}
	
	/**
	 * Obtém as assinaturas.
	 * @return Array de assinaturas.
	 */
	public Signature[] getSignatures() {
		return this.signatures;
	}
	
	/**
	 * Obtém uma assinatura de acordo com o parâmetro informado.
	 * @param index Índice do array
	 * @return Assinatura informada.
	 */
	public Signature getSignature(int index) {
		return signatures[index];
	}
	
	/**
	 * Trata as assinaturas com a Lista Online.
	 * @param signedData Dado assinado.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateCreateException
	 */
	private void setSignatures(CMSSignedData signedData)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
				CertificateCreateException, CRLException {
		setSignaturesCRLOnline(signedData);
	}
	
	/**
	 * Seta as assinaturas de acordo com a consulta da LCR
	 * @param signedData The signed data.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateCreateException
	 */
	private void setSignaturesCRLOnline(CMSSignedData signedData)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
			CertificateCreateException, CRLException {
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER);
		SignerInformationStore signers = signedData.getSignerInfos();

		try {
			setContent(extractContent(signedData));

			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			setSignatures(new Signature[c.size()]);

			for (int i= 0; it.hasNext(); i++) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				signatures[i] = new Signature(signer, cert);

				try {
					signatures[i].verifySignatureCRLOnline();
				} catch (Exception ex) {
					signatures[i].setInvalid();
				}
			}

		} catch (CertStoreException e) {
			throw new CertificateCreateException("Erro ao obter os certificados.");
		}
	}
	
	/**
	 * Seta as assinaturas de acordo com a consulta do LCR em arquivo.
	 * @param signedData O dado assinado.
	 * @param uri Caminho do arquivo da CRL
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateCreateException
	 */
	private void setSignaturesCRLFile(CMSSignedData signedData, String uri)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
			CertificateCreateException, CRLException {
		
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER);
		SignerInformationStore signers = signedData.getSignerInfos();
		
		try {
			setContent(extractContent(signedData));
			
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			setSignatures(new Signature[c.size()]);
		
			for (int i=0; it.hasNext(); i++) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
	
				signatures[i] = new Signature(signer, cert);
				
				try {
					if (uri == null)
						signatures[i].verifySignatureWithoutCRL();
					else
						signatures[i].verifySignatureFile(uri);
				} catch(Exception e) {
					signatures[i].setInvalid();
				}
			}
		} catch(CertStoreException e) {
			throw new CertificateCreateException("Erro ao obter os certificados.");
		}
	}
	
	/**
	 * Seta as assinaturas de acordo com a consulta do LCR Offline.
	 * @param signedData O dado assinado.
	 * @param uri Caminho da rede.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateCreateException
	 */
	private void setSignaturesCRLOffline(CMSSignedData signedData, String uri)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
				CertificateCreateException, CRLException {
		
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER);
		SignerInformationStore signers = signedData.getSignerInfos();
		
		try {
			setContent(extractContent(signedData));
			
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			setSignatures(new Signature[c.size()]);
		
			for (int i=0; it.hasNext(); i++) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
	
				signatures[i] = new Signature(signer, cert);
				
				try {
					signatures[i].verifySignatureCRLOffline(uri);
				} catch(Exception e) {
					signatures[i].setInvalid();
				}
			}
		} catch(CertStoreException e) {
			throw new CertificateCreateException("Erro ao obter o(s) certificado(s).");
		}
	}
		
	/**
	 * Seta as assinaturas encontradas e verificadas no objeto signedData.
	 * @param signatures
	 */
	private void setSignatures(Signature[] signatures) {
		this.signatures = signatures;
	}
		
	/**
	 * Adiciona o provider do Bouncy Castle.
	 */
	private void setProvider() {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Converte o bloco PEM para DER.
	 * @param pemBytes
	 * @return O bloco PEM em formato DER.
	 * @throws PKCS7FormatException
	 */
	private byte[] convertToDerFormat(byte[] pemBytes) throws PKCS7FormatException {

		try {
			final String PKCS7_FOOTER = "-----END PKCS7-----";
			final String PKCS7_HEADER = "-----BEGIN PKCS7-----";
			String pem = new String(pemBytes);
			int indexBegin = pem.indexOf(PKCS7_HEADER);
			int indexEnd = pem.indexOf(PKCS7_FOOTER);

			if (indexBegin < 0 || indexEnd < 0)
				throw new PKCS7FormatException("Erro ao decodificar o PKCS#7.");
			
			return Base64.getMimeDecoder().decode(pem.substring(indexBegin + PKCS7_HEADER.length(), indexEnd));
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new PKCS7FormatException("Erro ao decodificar o PKCS#7.", e);
		}
	}
}
