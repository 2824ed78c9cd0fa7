/*
 * Builds a throwaway PKI for the tests: one RSA key pair signs every certificate, CRL and PKCS#7
 * signature under a single issuer name, so CRL entries match certificates by serial number.
 * titular makes holder certificates with an optional CRL distribution point and person-data
 * otherName, lcr revokes the given certificates, and documento signs the fixed content and wraps
 * it in PEM. servir publishes bytes on a lazily started loopback HTTP server and records request
 * headers the tests inspect; parar stops it.
 */
package br.com.cytalor.signatureanalyzer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * PKI de teste montada em tempo de execução: uma AC, certificados de titular
 * ICP-Brasil, LCRs e documentos PKCS#7 em PEM. As LCRs online são servidas em
 * 127.0.0.1.
 */
final class TestPki {

	static final long DIA = 24L * 3600 * 1000;
	/** Data de nascimento, CPF, NIS, RG, órgão emissor e UF, por posição. */
	static final String DADOS_PF = "15031980" + "12345678901" + "00000000000" + "MG1234567      " + "SSPMG";
	static final byte[] CONTEUDO = "Contrato de teste".getBytes(StandardCharsets.UTF_8);

	private static final X500Principal AC = new X500Principal("CN=AC Teste, O=ICP-Brasil, C=BR");
	/**
	 * Built in a static initializer that also registers the BouncyCastle provider the "BC" calls
	 * below need.
	 */
	private static final KeyPair CHAVES = chaves();
	/**
	 * Paths the HTTP server serves; concurrent because the server reads it on its own thread while
	 * tests write to it.
	 */
	private static final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer servidor;
	/**
	 * Incremented per certificate so each one has a distinct serial, which is what CRL entries
	 * name.
	 */
	private static long serial;
	/** O cabeçalho Via da última requisição recebida pelo servidor de LCRs. */
	static volatile String ultimoVia;
	/** O cabeçalho Authorization da última requisição recebida pelo servidor de LCRs. */
	static volatile String ultimaAutorizacao;

	private TestPki() {
	}

	private static KeyPair chaves() {
		Security.addProvider(new BouncyCastleProvider());
		try {
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			gerador.initialize(2048);
			return gerador.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long agora() {
		// Drops milliseconds, e.g. 1700000000123 becomes 1700000000000, so a Date encoded as
		// signingTime at second precision compares equal after decoding.
		return System.currentTimeMillis() / 1000 * 1000;
	}

	/**
	 * Certificado de titular emitido pela AC, válido de 30 dias atrás até notAfter.
	 * @param cn O CN do titular, sem o otherName de pessoa física quando null.
	 */
	static X509Certificate titular(String cn, String crlUri, Date notAfter) throws Exception {
		// The default otherName value is DADOS_PF as an ASCII octet string.
		return titular(cn, crlUri, notAfter, new DEROctetString(DADOS_PF.getBytes(StandardCharsets.US_ASCII)));
	}

	/** Como acima, com o valor informado no otherName de pessoa física. */
	static X509Certificate titular(String cn, String crlUri, Date notAfter, ASN1Encodable dadosPf) throws Exception {
		X509V3CertificateGenerator gerador = new X509V3CertificateGenerator();
		gerador.setSerialNumber(BigInteger.valueOf(++serial));
		gerador.setIssuerDN(AC);
		// CN takes the NAME:CPF form that ICPBrasilCertificate cuts at the colon; a null cn gives
		// a fixed placeholder and no alternative name.
		gerador.setSubjectDN(new X500Principal("CN=" + (cn == null ? "SEM DADOS" : cn + ":12345678901") + ", O=ICP-Brasil, C=BR"));
		// Valid from 30 days back, so documents signed two days ago still fall inside the validity
		// period.
		gerador.setNotBefore(new Date(agora() - 30 * DIA));
		gerador.setNotAfter(notAfter == null ? new Date(agora() + 30 * DIA) : notAfter);
		gerador.setPublicKey(CHAVES.getPublic());
		gerador.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (cn != null) {
			// The otherName is the OID followed by the value under explicit tag 0, the two
			// elements ICPBrasilCertificate reads.
			ASN1EncodableVector otherName = new ASN1EncodableVector();
			otherName.add(new DERObjectIdentifier("2.16.76.1.3.1"));
			otherName.add(new DERTaggedObject(true, 0, dadosPf));
			gerador.addExtension(X509Extensions.SubjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(otherName))));
		}
		if (crlUri != null) {
			// A full-name URI distribution point, the only form ICPBrasilCertificateFactory
			// collects.
			GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUri));
			gerador.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
		}
		return gerador.generate(CHAVES.getPrivate(), "BC");
	}

	/** LCR (DER) da AC, com os certificados revogados na data informada. */
	static byte[] lcr(Date revogacao, X509Certificate... revogados) throws Exception {
		X509V2CRLGenerator gerador = new X509V2CRLGenerator();
		gerador.setIssuerDN(AC);
		gerador.setThisUpdate(new Date(agora() - DIA));
		gerador.setNextUpdate(new Date(agora() + DIA));
		gerador.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for (X509Certificate cert : revogados)
			gerador.addCRLEntry(cert.getSerialNumber(), revogacao, CRLReason.keyCompromise);
		return gerador.generate(CHAVES.getPrivate(), "BC").getEncoded();
	}

	/** Documento PKCS#7 em PEM, assinado em signingTime por cada titular. */
	static byte[] documento(Date signingTime, X509Certificate... titulares) throws Exception {
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		AttributeTable atributos = new AttributeTable(new DERSet(
				new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime)))));
		for (X509Certificate cert : titulares) {
			// Every signer uses the shared private key with SHA-256 and the same signed
			// signingTime attribute.
			gerador.addSigner(CHAVES.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA256, atributos, null);
			certs.add(cert);
		}
		// Signer certificates are embedded so the analyzer can find them in the document itself.
		gerador.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "BC"));
		// Passing true encapsulates CONTEUDO in the document, which getContent later returns.
		byte[] der = gerador.generate(new CMSProcessableByteArray(CONTEUDO), true, "BC").getEncoded();
		return pem(der);
	}

	static byte[] pem(byte[] der) {
		// MIME encoding breaks the Base64 into 76-character lines between the PKCS7 armor lines.
		return ("-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END PKCS7-----\n").getBytes(StandardCharsets.US_ASCII);
	}

	/** Serve os bytes em 127.0.0.1; um caminho não servido pede autenticação (401). */
	static synchronized String servir(String caminho, byte[] dados) throws Exception {
		if (servidor == null) {
			// Port 0 lets the system pick a free loopback port; the server is created once and
			// shared across tests until parar.
			servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			servidor.createContext("/", troca -> {
				// Recorded on every request, before the path lookup, so tests also see the headers
				// of refused requests.
				ultimoVia = troca.getRequestHeaders().getFirst("Via");
				ultimaAutorizacao = troca.getRequestHeaders().getFirst("Authorization");
				byte[] corpo = arquivos.get(troca.getRequestURI().getPath());
				if (corpo == null)
					troca.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"lcr\"");
				// Unknown paths get 401 with a Basic challenge and no body (length -1); known ones
				// get 200 with the stored bytes.
				troca.sendResponseHeaders(corpo == null ? 401 : 200, corpo == null ? -1 : corpo.length);
				if (corpo != null)
					troca.getResponseBody().write(corpo);
				troca.close();
			});
			servidor.start();
		}
		// Null data stores nothing but still returns the URL, which lets a test embed a URL before
		// publishing or point at a path that answers 401.
		if (dados != null)
			arquivos.put("/" + caminho, dados);
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/" + caminho;
	}

	static synchronized void parar() {
		if (servidor != null)
			servidor.stop(0);
		// Cleared so the next servir starts a new server; paths already stored in arquivos stay.
		servidor = null;
	}
}
