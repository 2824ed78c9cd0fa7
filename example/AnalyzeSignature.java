/*
 * Command-line example that reads a PEM PKCS#7 file, verifies it with SignatureAnalyzer using the
 * chosen verification type, optional CRL URI and optional proxy credentials, then prints the
 * overall verdict, the signed content and each signature's report.
 */
import br.com.cytalor.signatureanalyzer.Signature;
import br.com.cytalor.signatureanalyzer.SignatureAnalyzer;
import br.com.cytalor.util.ProxyAuthenticator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Exemplo de uso: analisa um documento PKCS#7 em PEM e imprime o resultado da
 * verificação, o conteúdo assinado e o relatório de cada assinatura.
 */
public class AnalyzeSignature {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: AnalyzeSignature <arquivo.p7s> <tipo 0-3> "
					+ "[<uri>|- [<proxyHost> <proxyPort> <usuario> <senha>]]");
			System.exit(2);
		}

		byte[] pkcs7 = Files.readAllBytes(Paths.get(args[0]));
		// A third argument of "-" means no CRL URI, so proxy arguments can still follow it.
		String uri = args.length > 2 && !args[2].equals("-") ? args[2] : null;
		// A proxy is used only when all seven arguments are present; the same host and port fill
		// both host/port pairs.
		ProxyAuthenticator autenticador = args.length > 6
				? new ProxyAuthenticator(args[3], args[4], args[3], args[4], args[5], args[6])
				: null;

		SignatureAnalyzer analisador = new SignatureAnalyzer(pkcs7, Integer.parseInt(args[1]), uri, autenticador);
		System.out.println("Assinaturas v\u00e1lidas: " + analisador.verifyAllSignatures());
		System.out.println("Conte\u00fado: " + new String(analisador.getContent(), StandardCharsets.UTF_8));
		for (Signature assinatura : analisador.getSignedData().getSignatures())
			System.out.println(assinatura);
	}
}
