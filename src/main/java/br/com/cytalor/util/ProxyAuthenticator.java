/*
 * Routes the JVM's HTTP and HTTPS traffic through the given proxies and answers their login
 * challenges. The constructor stores the credentials and hosts, then setProxy writes four system
 * properties and installs this instance as the JVM-wide default Authenticator, so building one has
 * global effect. The networking stack then calls getPasswordAuthentication back on each challenge.
 */
package br.com.cytalor.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

public class ProxyAuthenticator extends Authenticator {

	private PasswordAuthentication authentication;
	private String httpProxyHost;
	private String httpProxyPort;
	private String httpsProxyHost;
	private String httpsProxyPort;

	public ProxyAuthenticator(String httpProxyHost, String httpProxyPort, String httpsProxyHost,
			String httpsProxyPort, String user, String password) {

		// Converting only a non-null password avoids calling toCharArray on null.
		char[] passArray = password == null ? null : password.toCharArray();

		this.authentication = new PasswordAuthentication(user, passArray);

		this.setHttpProxyHost(httpProxyHost);
		this.setHttpProxyPort(httpProxyPort);
		this.setHttpsProxyHost(httpsProxyHost);
		this.setHttpsProxyPort(httpsProxyPort);

		// This must run after the setters, because setProxy reads the fields they fill.
		this.setProxy();
	}

	public void setProxy() {
		Properties props = System.getProperties();

		// A null host or port makes setProperty throw NullPointerException, because Properties
		// rejects null values.
		props.setProperty("http.proxyHost", this.getHttpProxyHost());
		props.setProperty("http.proxyPort", this.getHttpProxyPort());

		props.setProperty("https.proxyHost", this.getHttpsProxyHost());
		props.setProperty("https.proxyPort", this.getHttpsProxyPort());

		// This replaces any Authenticator installed before, for the whole JVM.
		Authenticator.setDefault(this);
	}

	/**
	 * Entrega as credenciais somente ao proxy configurado; a qualquer outro pedido, null.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		// Hosts match ignoring case, so "Proxy.Local" matches "proxy.local". A null requesting
		// host never matches, and a server challenge gets null even from a proxy host.
		if (getRequestorType() != RequestorType.PROXY
				|| !(this.getHttpProxyHost().equalsIgnoreCase(getRequestingHost())
						|| this.getHttpsProxyHost().equalsIgnoreCase(getRequestingHost())))
			return null;
		return this.authentication;
	}

	public PasswordAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(PasswordAuthentication authentication) {
		// The installed instance is this one, so later challenges get the new credentials.
		this.authentication = authentication;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		// Hosts changed after construction affect only credential matching; the system properties
		// change only when setProxy runs again.
		this.httpProxyHost = httpProxyHost;
	}

	public String getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(String httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public String getHttpsProxyHost() {
		return httpsProxyHost;
	}

	public void setHttpsProxyHost(String httpsProxyHost) {
		this.httpsProxyHost = httpsProxyHost;
	}

	public String getHttpsProxyPort() {
		return httpsProxyPort;
	}

	public void setHttpsProxyPort(String httpsProxyPort) {
		this.httpsProxyPort = httpsProxyPort;
	}
}
