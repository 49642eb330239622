// Stand-in for the app's own backend, which can't be had: one HTTPS server on this machine answering
// services_url (FenvelinWS), static_url (help files), the Sity REST API, the incidents service and the
// vendor's literal hosts listed in LITERAL_HOSTS, from the files under stubs/data (see Backend).
package com.sity.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in. Files written at start into target/standin (property standin.dir):
 * keystore.p12 (the server's key, generated with the JDK's keytool), truststore.p12 (its
 * certificate; password "standin") and hosts (a jdk.net.hosts.file naming localhost and the
 * literal hosts served). A client JVM trusts it with
 * -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
 * and reaches the literal hosts with -Djdk.net.hosts.file=target/standin/hosts.
 * Ports: standin.port (8443, the port of services_url) and standin.literalPort (443, for the
 * literal hosts; skipped when it can't be bound; 0 disables it). Data: standin.data (stubs/data).
 */
public class StandInServer {

	/** Vendor hosts written as literals in the app's code that this stand-in answers. */
	public static final String[] LITERAL_HOSTS = { "services.hikeportal.example", "www.hikeportal.example",
			"www.hiking.example", "storage.example", "www.tours.example", "www.trailapp.example", "tiles.example",
			"dtm-files.example", "www.hiking-portal.example", "www.tourdata.example", "files.example", PlacesServices.GEONAMES,
			PlacesServices.GOOGLE };

	static final String PASSWORD = "standin";
	/** Set while a stand-in runs in this JVM, whichever class loader started it. */
	private static final String RUNNING = "standin.running";

	private static final List<HttpsServer> servers = new ArrayList<HttpsServer>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in running on https://localhost:" + port() + " (files in " + outDir() + ")");
	}

	static int port() {
		return Integer.getInteger("standin.port", 8443);
	}

	static File outDir() {
		return new File(System.getProperty("standin.dir", "target/standin"));
	}

	public static synchronized void start() throws Exception {
		if (System.getProperty(RUNNING) != null)
			return;
		File out = outDir();
		out.mkdirs();
		writeHosts(new File(out, "hosts"));
		SSLContext ssl = sslContext(out);
		final Backend backend = new Backend(new File(System.getProperty("standin.data", "stubs/data")));
		// A port in use is waited for: another test run on this machine may still hold it.
		servers.add(bind(ssl, backend, port(), 300));
		int literal = Integer.getInteger("standin.literalPort", 443);
		if (literal > 0) {
			try {
				servers.add(bind(ssl, backend, literal, 30));
			} catch (Exception e) {
				System.err.println("stand-in: literal hosts not served, port " + literal + ": " + e);
			}
		}
		System.setProperty(RUNNING, String.valueOf(port()));
	}

	public static synchronized void stop() {
		for (HttpsServer s : servers)
			s.stop(0);
		servers.clear();
		System.clearProperty(RUNNING);
	}

	/**
	 * Sets the state the availability answer gives ("none", "optional" or "mandatory"), on the
	 * running stand-in, whichever JVM or class loader runs it.
	 */
	public static void setAvailability(String state) throws Exception {
		post("/standin/availability?state=" + state);
	}

	/**
	 * Adds to the running stand-in a QR code voucher for a paid trail, good for that many
	 * transactions (the shipped data holds none with uses left).
	 */
	public static void addQrCode(String serial, int trail, int uses) throws Exception {
		post("/standin/qrcodes?serial=" + serial + "&trail=" + trail + "&uses=" + uses);
	}

	private static void post(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:" + port() + pathAndQuery).openConnection();
		c.setRequestMethod("POST");
		if (c.getResponseCode() != 200)
			throw new IllegalArgumentException(pathAndQuery + " refused: " + c.getResponseCode());
	}

	private static HttpsServer bind(SSLContext ssl, final Backend backend, int port, int waitSeconds) throws Exception {
		for (int i = 0;; i++) {
			try {
				HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				s.setHttpsConfigurator(new HttpsConfigurator(ssl));
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stand-in");
					t.setDaemon(true);
					return t;
				}));
				s.createContext("/", ex -> serve(backend, ex));
				s.start();
				return s;
			} catch (BindException e) {
				// Only an address-in-use failure is retried, once a second, up to waitSeconds
				// times. Any other bind error is thrown at once.
				if (i >= waitSeconds || !String.valueOf(e.getMessage()).contains("in use"))
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	private static void serve(Backend backend, HttpExchange ex) {
		try {
			Backend.Request req = new Backend.Request();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			req.host = host != null ? host : "localhost:" + port();
			req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			req.cookie = ex.getRequestHeaders().getFirst("Cookie");
			req.body = readAll(ex.getRequestBody());
			req.params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), req.params);
			// Body form fields go into the same map after the query's, so on a repeated name the
			// body's value wins.
			if (req.contentType != null && req.contentType.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
			Backend.Response res = backend.handle(req);
			ex.getResponseHeaders().set("Content-Type", res.contentType);
			if (res.setCookie != null)
				ex.getResponseHeaders().set("Set-Cookie", res.setCookie);
			if (res.body.length == 0) {
				// An empty 200 answer goes out as 204 with no body, so a client never sees a
				// bodiless 200. Other statuses keep their code.
				ex.sendResponseHeaders(res.status == 200 ? 204 : res.status, -1);
			} else {
				ex.sendResponseHeaders(res.status, res.body.length);
				OutputStream os = ex.getResponseBody();
				os.write(res.body);
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void parseForm(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				into.put(k, v);
			}
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** A hosts file for jdk.net.hosts.file: this machine's names and the literal hosts on loopback. */
	private static void writeHosts(File f) throws Exception {
		StringBuilder sb = new StringBuilder(InetAddress.getLoopbackAddress().getHostAddress()).append(" localhost");
		String name = System.getenv("HOSTNAME");
		File etc = new File("/etc/hostname");
		if (name == null && etc.exists())
			name = new String(Files.readAllBytes(etc.toPath()), StandardCharsets.UTF_8).trim();
		if (name != null && !name.isEmpty())
			sb.append(' ').append(name);
		for (String h : LITERAL_HOSTS)
			sb.append(' ').append(h);
		Files.write(f.toPath(), (sb + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the certificate names every literal host (a host added since it was made is not). */
	private static boolean namesAll(X509Certificate cert) throws Exception {
		String names = String.valueOf(cert.getSubjectAlternativeNames());
		for (String h : LITERAL_HOSTS)
			if (!names.contains(h))
				return false;
		return true;
	}

	/**
	 * Generates the key pair with keytool when there is none yet or it expires within a day (so a
	 * JVM that already loaded the trust store keeps trusting a restarted stand-in), and writes the
	 * trust store holding its certificate.
	 */
	private static SSLContext sslContext(File out) throws Exception {
		File ksFile = new File(out, "keystore.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		X509Certificate cert = null;
		if (ksFile.exists()) {
			try (InputStream in = new FileInputStream(ksFile)) {
				ks.load(in, PASSWORD.toCharArray());
				cert = (X509Certificate) ks.getCertificate("standin");
			} catch (Exception e) {
				cert = null;
			}
		}
		if (cert == null || cert.getNotAfter().before(new Date(System.currentTimeMillis() + 86400000L)) || !namesAll(cert)) {
			ksFile.delete();
			StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress());
			for (String h : LITERAL_HOSTS)
				san.append(",dns:").append(h);
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "30", "-dname", "CN=localhost", "-ext", san.toString(), "-keystore", ksFile.getPath(),
					"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
			String log = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed: " + log);
			try (InputStream in = new FileInputStream(ksFile)) {
				ks.load(in, PASSWORD.toCharArray());
			}
			cert = (X509Certificate) ks.getCertificate("standin");
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("standin", cert);
		File tsFile = new File(out, "truststore.p12");
		File tmp = new File(out, "truststore.p12.tmp");
		try (OutputStream os = new FileOutputStream(tmp)) {
			ts.store(os, PASSWORD.toCharArray());
		}
		Files.move(tmp.toPath(), tsFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		// An engine is made now so that the provider's TLS classes initialise under the present
		// provider order: set up later in a server thread, after Robolectric put Conscrypt first
		// among the security providers, the JDK's fail (ECFieldF2m) and no handshake ends. A
		// provider that fails here is passed over.
		Throwable failure = null;
		for (Provider provider : Security.getProviders("SSLContext.TLS")) {
			try {
				SSLContext ctx = SSLContext.getInstance("TLS", provider);
				ctx.init(kmf.getKeyManagers(), null, null);
				ctx.createSSLEngine();
				return ctx;
			} catch (Throwable t) {
				failure = t;
			}
		}
		throw new IllegalStateException("no usable TLS provider", failure);
	}
}
