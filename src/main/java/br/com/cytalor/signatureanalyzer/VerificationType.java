package br.com.cytalor.signatureanalyzer;

/**
 * Classe criada para armazenar em constantes o tipo de verificação que deve 
 * ser feita ao analisar o PKCS. Esta classe não tem finalidade de ser 
 * instanciada.
 */
public abstract class VerificationType {
	
	public static final int LCR_ONLINE = 0;
	public static final int LCR_OFFLINE = 1;
	public static final int LCR_ARQUIVO = 2;
	public static final int LCR_DESABILITADA = 3;
	
}
