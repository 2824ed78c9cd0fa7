/*
 * Exercises SignatureAnalyzer against documents, certificates and CRLs built at run time by
 * TestPki, covering each verification type, the content, certificate and report getters, and
 * rejection of malformed input. Online and offline CRLs come from TestPki's shared local HTTP
 * server, which is stopped once after all tests.
 */
package br.com.cytalor.signatureanalyzer;

import static br.com.cytalor.signatureanalyzer.TestPki.*;
import static org.junit.Assert.*;

import br.com.cytalor.certificateanalyzer.ICPBrasilCertificate;
import br.com.cytalor.signatureanalyzer.exception.PKCS7FormatException;
import br.com.cytalor.signatureanalyzer.exception.PKCS7ParseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERInteger;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureAnalyzerTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Whole seconds from TestPki.agora, so the signing time read back from the document equals
	 * this Date in the report check.
	 */
	private final Date agora = new Date(agora());

	@AfterClass
	public static void pararServidor() {
		parar();
	}

	/**
	 * Builds an analyzer with no proxy authenticator and returns its overall verdict.
	 */
	private static boolean verifica(byte[] documento, int tipo, String uri) throws Exception {
		return new SignatureAnalyzer(documento, tipo, uri, null).verifyAllSignatures();
	}

	@Test
	public void lcrDesabilitadaVerificaAssinaturaEValidadeNaDataDaAssinatura() throws Exception {
		assertTrue(verifica(documento(agora, titular("VALIDO", null, null)), VerificationType.LCR_DESABILITADA, null));

		// Expired yesterday while the document is signed now, so the validity check at signing
		// time fails even with CRLs disabled.
		X509Certificate expirado = titular("EXPIRADO", null, new Date(agora() - DIA));
		assertFalse(verifica(documento(agora, expirado), VerificationType.LCR_DESABILITADA, null));
	}

	@Test
	public void lcrArquivoRecusaCertificadoRevogadoAntesDaAssinatura() throws Exception {
		X509Certificate revogado = titular("REVOGADO", null, null);
		File lcr = pasta.newFile("ac.crl");
		Files.write(lcr.toPath(), lcr(new Date(agora() - DIA), revogado));

		assertFalse(verifica(documento(agora, revogado), VerificationType.LCR_ARQUIVO, lcr.getPath()));
		assertTrue(verifica(documento(agora, titular("VALIDO", null, null)), VerificationType.LCR_ARQUIVO, lcr.getPath()));
		// A missing CRL file makes verification return false rather than throw.
		assertFalse(verifica(documento(agora, revogado), VerificationType.LCR_ARQUIVO, lcr.getPath() + ".inexistente"));
	}

	@Test
	public void lcrOfflineAceitaRevogacaoPosteriorAAssinatura() throws Exception {
		X509Certificate cert = titular("REVOGADO DEPOIS", null, null);
		String uri = servir("offline.crl", lcr(new Date(agora() - DIA), cert));

		// Signed two days ago and revoked yesterday, so the signature predates the revocation and
		// is accepted; the same certificate signing now is rejected.
		assertTrue(verifica(documento(new Date(agora() - 2 * DIA), cert), VerificationType.LCR_OFFLINE, uri));
		assertFalse(verifica(documento(agora, cert), VerificationType.LCR_OFFLINE, uri));
	}

	@Test
	public void lcrOnlineUsaOPontoDeDistribuicaoDoCertificado() throws Exception {
		// With null data servir only returns the URL, so the certificate can carry it before the
		// CRL listing that certificate's serial is published at the same path on the next line.
		X509Certificate revogado = titular("REVOGADO", servir("online.crl", null), null);
		servir("online.crl", lcr(new Date(agora() - DIA), revogado));
		byte[] valido = documento(agora, titular("VALIDO", servir("online.crl", null), null));

		assertTrue(new SignatureAnalyzer(valido).verifyAllSignatures());
		assertTrue(verifica(valido, VerificationType.LCR_ONLINE, null));
		assertFalse(new SignatureAnalyzer(documento(agora, revogado)).verifyAllSignatures());
		// An unpublished path answers 401, and a certificate without a distribution point has
		// nowhere to look; both fail.
		assertFalse(verifica(documento(agora, titular("INALCANCAVEL", servir("inexistente.crl", null), null)),
				VerificationType.LCR_ONLINE, null));
		assertFalse(verifica(documento(agora, titular("SEM LCR", null, null)), VerificationType.LCR_ONLINE, null));
	}

	@Test
	public void entregaConteudoCertificadosERelatorio() throws Exception {
		// The second signer has no CN and no otherName, so its certificate yields a null CPF and
		// the placeholder name.
		SignatureAnalyzer analisador = new SignatureAnalyzer(
				documento(agora, titular("FULANO DE TAL", null, null), titular(null, null, null)),
				VerificationType.LCR_DESABILITADA, null, null);

		assertArrayEquals(CONTEUDO, analisador.getContent());
		ICPBrasilCertificate fulano = (ICPBrasilCertificate) analisador.getCertificates().get(0);
		assertEquals("FULANO DE TAL", fulano.getNome());
		// Values cut by position from TestPki.DADOS_PF: CPF is characters 8 to 19, RG 30 to 45
		// with trailing spaces trimmed, birth date 0 to 8.
		assertEquals("12345678901", fulano.getCPF());
		assertEquals("MG1234567", fulano.getRG());
		assertEquals("15031980", fulano.getDtNasc());
		assertNull(((ICPBrasilCertificate) analisador.getCertificates().get(1)).getCPF());

		String relatorio = analisador.getSignedData().getSignature(0).toString();
		assertTrue(relatorio, relatorio.contains("Nome: FULANO DE TAL\nRG: MG1234567\nCPF: 12345678901"));
		assertTrue(relatorio, relatorio.contains("Algoritmo da assinatura: SHA256"));
		assertTrue(relatorio, relatorio.contains("Hor\u00e1rio da assinatura: " + agora));
		assertTrue(analisador.getSignedData().getSignature(1).toString().contains("Nome: SEM DADOS\nRG: null"));

		// An INTEGER in the otherName cannot be read as a string, so no ICPBrasilCertificate is
		// built and the report's certificate field stays empty.
		Signature ilegivel = new SignatureAnalyzer(documento(agora, titular("ILEGIVEL", null, null, new DERInteger(42))),
				VerificationType.LCR_DESABILITADA, null, null).getSignedData().getSignature(0);
		assertTrue(ilegivel.toString().contains("Certificado: \nAlgoritmo da assinatura: SHA256"));
	}

	@Test
	public void umaAssinaturaInvalidaInvalidaODocumento() throws Exception {
		X509Certificate expirado = titular("EXPIRADO", null, new Date(agora() - DIA));
		// One valid and one expired signer: the expired one alone makes the whole document fail.
		byte[] documento = documento(agora, titular("VALIDO", null, null), expirado);

		assertFalse(verifica(documento, VerificationType.LCR_DESABILITADA, null));
	}

	@Test
	public void recusaDocumentoQueNaoEPKCS7() throws Exception {
		// PEM armor around non-CMS bytes gives a parse error; text with no armor fails earlier, as
		// a format error.
		byte[] naoCms = pem("isto n\u00e3o \u00e9 CMS".getBytes(StandardCharsets.UTF_8));
		assertThrows(PKCS7ParseException.class, () -> new SignatureAnalyzer(naoCms));

		byte[] semArmadura = "texto qualquer".getBytes(StandardCharsets.UTF_8);
		Exception e = assertThrows(PKCS7FormatException.class, () -> new SignatureAnalyzer(semArmadura));
		assertEquals("Erro ao decodificar o PKCS#7.", e.getMessage());
	}
}
