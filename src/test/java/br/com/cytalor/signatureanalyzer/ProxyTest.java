/*
 * Checks that CRL downloads go through a real local proxy that demands Basic authentication.
 * iniciarProxy writes a config and starts a proxy process on a free loopback port. The test drives
 * SignatureAnalyzer through it with wrong and right credentials, while the shared TestPki HTTP
 * server records the Via and Authorization headers it receives. pararProxies undoes the JVM-wide
 * proxy properties and default Authenticator after each test.
 */
package br.com.cytalor.signatureanalyzer;

import static br.com.cytalor.signatureanalyzer.TestPki.*;
import static org.junit.Assert.*;

import br.com.cytalor.util.ProxyAuthenticator;

import java.io.File;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Verificação com a LCR baixada através de um tinyproxy real, com BasicAuth, em 127.0.0.1.
 */
public class ProxyTest {

	private static final String USUARIO = "usuario";
	private static final String SENHA = "segredo";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private final List<Process> proxies = new ArrayList<Process>();

	/** Inicia um tinyproxy numa porta livre de 127.0.0.1 e devolve a porta. */
	private String iniciarProxy() throws Exception {
		String porta;
		// Binds port 0 to learn a free port, then closes the socket so the proxy can take that
		// port.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = String.valueOf(livre.getLocalPort());
		}
		File conf = pasta.newFile("tinyproxy-" + porta + ".conf");
		Files.writeString(conf.toPath(), "Port " + porta + "\nListen 127.0.0.1\nTimeout 30\nBasicAuth " + USUARIO + " " + SENHA + "\n");
		proxies.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
				.redirectErrorStream(true).redirectOutput(pasta.newFile("tinyproxy-" + porta + ".log")).start());
		// Polls until the proxy accepts connections: up to 51 tries, 100 ms apart, about five
		// seconds, then rethrows the last connection error.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(porta))) {
				return porta;
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@After
	public void pararProxies() throws Exception {
		for (Process proxy : proxies) {
			proxy.destroy();
			proxy.waitFor();
		}
		// Proxy settings and the Authenticator are global to the JVM, so they are cleared here or
		// they would leak into later tests.
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" })
			System.clearProperty(p);
		Authenticator.setDefault(null);
		parar();
	}

	@Test
	public void baixaALcrPeloProxyComAutenticacao() throws Exception {
		// Sem isto a JVM não manda pelo proxy os pedidos a 127.0.0.1.
		System.setProperty("http.nonProxyHosts", "");
		String uri = servir("proxy.crl", lcr(new Date(agora() - DIA)));
		byte[] documento = documento(new Date(agora()), titular("VALIDO", uri, null));

		// Um proxy para cada caso: a JVM guarda as credenciais aceitas por proxy e porta.
		assertFalse(new SignatureAnalyzer(documento, USUARIO, "errada", "127.0.0.1", iniciarProxy()).verifyAllSignatures());
		// Cleared so the check below sees only this request's Via header, which the proxy adds on
		// the way through.
		ultimoVia = null;
		assertTrue(new SignatureAnalyzer(documento, USUARIO, SENHA, "127.0.0.1", iniciarProxy()).verifyAllSignatures());
		assertTrue(ultimoVia, ultimoVia.contains("tinyproxy"));

		ultimoVia = null;
		String porta = iniciarProxy();
		ProxyAuthenticator autenticador = new ProxyAuthenticator("127.0.0.1", porta, "127.0.0.1", porta, USUARIO, SENHA);
		assertTrue(new SignatureAnalyzer(documento, VerificationType.LCR_OFFLINE, uri, autenticador).verifyAllSignatures());
		assertTrue(ultimoVia, ultimoVia.contains("tinyproxy"));

		// Um servidor que pede autenticação não recebe as credenciais do proxy.
		ultimaAutorizacao = "sem requisi\u00e7\u00e3o";
		// Nothing is stored at this path, so the server answers 401 with a Basic challenge; the
		// null Authorization header below shows the proxy credentials were not offered to it.
		assertFalse(new SignatureAnalyzer(documento, VerificationType.LCR_OFFLINE, servir("protegida.crl", null), autenticador)
				.verifyAllSignatures());
		assertNull(ultimaAutorizacao);
	}
}
