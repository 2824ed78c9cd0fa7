package br.com.cytalor.certificateanalyzer;

import br.com.cytalor.certificateanalyzer.exceptions.CertificateCreateException;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Certificado X.509 lido como certificado ICP-Brasil: o nome do titular e os
 * dados de pessoa física que o certificado traz.
 */
public class ICPBrasilCertificate {

	/** OID do otherName com os dados de pessoa física do titular. */
	private static final String OID_PESSOA_FISICA = "2.16.76.1.3.1";

	private String nome;
	private String dtNasc;
	private String cpf;
	private String rg;

	/**
	 * Lê o certificado, sem consultar a LCR nem verificar o seu prazo de validade.
	 * @param cert O certificado X.509.
	 * @throws CertificateCreateException
	 */
	public ICPBrasilCertificate(X509Certificate cert) throws CertificateCreateException {
		try {
			setNome(cert);
			setDadosPessoaFisica(cert);
		} catch (Exception e) {
			throw new CertificateCreateException("Erro ao ler os dados do certificado.");
		}
	}

	/**
	 * O nome do titular: o CN, que nos certificados de pessoa física é
	 * "NOME DO TITULAR:CPF".
	 */
	private void setNome(X509Certificate cert) throws Exception {
		Vector cns = PrincipalUtil.getSubjectX509Principal(cert).getValues(X509Name.CN);

		if (!cns.isEmpty()) {
			String cn = (String) cns.get(0);
			int separador = cn.indexOf(':');
			this.nome = separador < 0 ? cn : cn.substring(0, separador);
		}
	}

	/**
	 * Lê, por posição, o otherName 2.16.76.1.3.1 do SubjectAlternativeName: data de
	 * nascimento (1-8), CPF (9-19), NIS (20-30) e RG (31-45).
	 */
	private void setDadosPessoaFisica(X509Certificate cert) throws Exception {
		byte[] extensao = cert.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());

		if (extensao == null)
			return;

		GeneralNames nomes = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(extensao));

		for (GeneralName nome : nomes.getNames()) {
			if (nome.getTagNo() != GeneralName.otherName)
				continue;

			ASN1Sequence otherName = ASN1Sequence.getInstance(nome.getName());
			if (!OID_PESSOA_FISICA.equals(DERObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId()))
				continue;

			DERObject valor = ASN1TaggedObject.getInstance(otherName.getObjectAt(1)).getObject();
			String dados = valor instanceof ASN1OctetString
					? new String(((ASN1OctetString) valor).getOctets(), StandardCharsets.ISO_8859_1)
					: ((DERString) valor).getString();

			this.dtNasc = campo(dados, 0, 8);
			this.cpf = campo(dados, 8, 19);
			this.rg = campo(dados, 30, 45);
		}
	}

	private static String campo(String dados, int inicio, int fim) {
		if (dados.length() <= inicio)
			return null;

		return dados.substring(inicio, Math.min(fim, dados.length())).trim();
	}

	public String getNome() {
		return nome;
	}

	public String getDtNasc() {
		return dtNasc;
	}

	public String getCPF() {
		return cpf;
	}

	public String getRG() {
		return rg;
	}
}
