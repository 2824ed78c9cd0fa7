package br.com.cytalor.signatureanalyzer;

import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;
import br.com.cytalor.signatureanalyzer.exception.PKCS7FormatException;
import br.com.cytalor.signatureanalyzer.exception.PKCS7ParseException;
import br.com.cytalor.util.ProxyAuthenticator;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSException;

/**
 * Verifica assinaturas e certificados contidos em um arquivo PKCS#7, de
 * acordo com o tipo de verificação solicitado.
 */
public class SignatureAnalyzer {

	private SignedData signedData;
	
	/**
	 * Construtor padrão da classe. Através deste é possível indicar o tipo de verificação,
	 * sendo necessário, indicar o endereço da CRL (Offline) ou o caminho do arquivo (File), e indicar
	 * o proxy sendo usado mesmo sendo com autenticação ou não.
	 * @param pkcs7Bytes O PKCS#7 em bytes.
	 * @param tipoDeVerificacao Tipo de verificação a ser feito após a análise da assinatura.
	 * @param uri Endereço da CRL (CRL Offline), ou o caminho do arquivo da CRL (CRL File).
	 * @param autenticador O proxy e sua autenticação informados pelo usuário.
	 * @throws PKCS7ParseException
	 * @throws CertificateCreateException
	 * @throws PKCS7FormatException
	 * @throws NoSuchAlgorithmException
	 * @throws CMSException
	 */
	public SignatureAnalyzer(byte[] pkcs7Bytes, int tipoDeVerificacao,
			String uri, ProxyAuthenticator autenticador)
			throws PKCS7ParseException,	CertificateCreateException,
			PKCS7FormatException, NoSuchAlgorithmException, CMSException {
		
		if (autenticador != null)
			autenticador.setProxy();
		
		switch (tipoDeVerificacao) {
		case VerificationType.LCR_ONLINE:
			signedData = new SignedData(pkcs7Bytes, VerificationType.LCR_ONLINE);
			break;
			
		case VerificationType.LCR_OFFLINE:
			signedData = new SignedData(pkcs7Bytes, VerificationType.LCR_OFFLINE, uri);
			break;
			
		case VerificationType.LCR_ARQUIVO:
			signedData = new SignedData(pkcs7Bytes, VerificationType.LCR_ARQUIVO, uri);
			break;
			
		case VerificationType.LCR_DESABILITADA:
			signedData = new SignedData(pkcs7Bytes, VerificationType.LCR_DESABILITADA);
			break;
		}
	}
	
	/**
	 * Construtor padrão da classe, sem autenticação e utilizando LCR Online.
	 * @param pkcs7Bytes O PKCS#7 em bytes.
	 * @throws PKCS7ParseException
	 * @throws CertificateCreateException
	 * @throws PKCS7FormatException
	 */
	public SignatureAnalyzer(byte[] pkcs7Bytes) throws PKCS7ParseException,
			CertificateCreateException, PKCS7FormatException {
		
		try {
			signedData = new SignedData(pkcs7Bytes);
		} catch (PKCS7FormatException e) {
			throw e;
		} catch (CMSException e) {
			throw new PKCS7ParseException("Erro ao obter os campos do documento assinado.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7ParseException("O algoritmo contido no documento n\u00e3o pode ser encontrado.", e);
		}
	}
	
	/**
	 * Construtor padrão da classe, com autenticação e utilizando LCR Online.
	 * @param pkcs7Bytes O PKCS#7 em bytes.
	 * @param proxyUser Usuário do proxy.
	 * @param proxyPass Senha do proxy.
	 * @param proxyURL URL do proxy.
	 * @param proxyPort Porta do proxy.
	 * @throws PKCS7ParseException
	 * @throws CertificateCreateException
	 * @throws PKCS7FormatException
	 */
	public SignatureAnalyzer(byte[] pkcs7Bytes, String proxyUser, String proxyPass,
			String proxyURL, String proxyPort) throws PKCS7ParseException, CertificateCreateException,
			PKCS7FormatException {
		
		try {
			ProxyAuthenticator autenticador =
				new ProxyAuthenticator(proxyURL,proxyPort, proxyURL,proxyPort, proxyUser, proxyPass);
			
			autenticador.setProxy();
			signedData = new SignedData(pkcs7Bytes, VerificationType.LCR_ONLINE);
		} catch (PKCS7FormatException e) {
			throw e;
		} catch (CMSException e) {
			throw new PKCS7ParseException("Erro ao obter os campos do documento assinado.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7ParseException("O algoritmo contido no documento n\u00e3o pode ser encontrado.", e);
		}
	}
	
	/**
	 * Conteúdo do arquivo assinado.
	 * @return O conteúdo do arquivo assinado, em bytes.
	 * @throws PKCS7ParseException
	 */
	public byte[] getContent() throws PKCS7ParseException {
		return signedData.getContent();
	}
	
	/**
	 * Dados assinados.
	 * @return SignedData Dados assinados.
	 * @throws PKCS7ParseException
	 */
	public SignedData getSignedData() throws PKCS7ParseException {
		return this.signedData;
	}
	
	/**
	 * Conjunto de certificados empregados na assinatura.
	 * @return certs A Lista de certificados digitais.
	 */
	public List getCertificates() {
		int signatures = signedData.getSignatures().length;
		List certs = new ArrayList(signatures);	
		
		for (int i=0; i<signatures; i++)
			certs.add(signedData.getSignature(i).getCertificate());
		
		return certs;
	}		
	
	/**
	 * Verifica se todas as assinaturas são válidas.
	 * @return boolean Se todas as assinaturas são válidas ou não.
	 */
	public boolean verifyAllSignatures() {
		try {
			for (int i=0; i<signedData.getSignatures().length; i++) {
				if (!signedData.getSignature(i).isValid())
					return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
}
