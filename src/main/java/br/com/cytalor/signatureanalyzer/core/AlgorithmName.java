package br.com.cytalor.signatureanalyzer.core;

import java.util.Map;

import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * Nomes dos algoritmos de resumo (digest) usados nas assinaturas. Esta classe
 * não tem finalidade de ser instanciada.
 */
public abstract class AlgorithmName {

	private static final Map<String, String> NOMES = Map.of(
			CMSSignedGenerator.DIGEST_MD5, "MD5",
			CMSSignedGenerator.DIGEST_SHA1, "SHA1",
			CMSSignedGenerator.DIGEST_SHA224, "SHA224",
			CMSSignedGenerator.DIGEST_SHA256, "SHA256",
			CMSSignedGenerator.DIGEST_SHA384, "SHA384",
			CMSSignedGenerator.DIGEST_SHA512, "SHA512",
			CMSSignedGenerator.DIGEST_RIPEMD160, "RIPEMD160");

	/**
	 * Nome do algoritmo de resumo.
	 * @param oid O OID do algoritmo.
	 * @return O nome do algoritmo, ou o próprio OID quando não é conhecido.
	 */
	public static String getAlgName(String oid) {
		return NOMES.getOrDefault(oid, oid);
	}
}
