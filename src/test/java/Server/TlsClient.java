/*
 * Opens one TLS connection to the server with a user's PKCS12 key, trusting only the certificates
 * in serverKeyStore.jks, and speaks the line protocol: send and ask write lines, line reads one,
 * and bytes reads raw file data. prepare must run first, once per JVM, because it wipes the
 * working folder and makes the key files the constructor loads. start, put and the GETFILE steps
 * in the tests follow the server's handshakes line by line, so calls must come in the order the
 * server expects.
 */
package Server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The tests' client: one TLS connection with a certificate from stubs/make-certs.sh, that sends
 * and reads the server's lines and raw file bytes.
 */
class TlsClient implements AutoCloseable {

    /**
     * Password of the client key files, their keys, and serverKeyStore.jks.
     */
    static final char[] PASS = "key_store_password".toCharArray();

    private static boolean prepared = false;

    final SSLSocket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * Once per run: empties the working folder, makes the keys for the tests' users (eve under
     * another CA, in other/) and an empty revoked_certs.txt.
     */
    static synchronized void prepare() throws Exception {
	// The guard stops a second test class from wiping the files of a server that is already
	// running.
	if (prepared) return;
	Path work = Path.of("").toAbsolutePath();
	try (Stream<Path> files = Files.walk(work)) {
	    // Deepest paths come first so each folder is empty when it is deleted; the working folder
	    // itself stays.
	    files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(work)).forEach(p -> p.toFile().delete());
	}
	makeCerts(work, "alice", "bob", "carol,O=Org", "dave", "erin", "pat", "mallory");
	makeCerts(Files.createDirectories(work.resolve("other")), "eve");
	Files.writeString(Path.of("revoked_certs.txt"), "");
	prepared = true;
    }

    private static void makeCerts(Path dir, String... cns) throws Exception {
	// The script path comes from the basedir system property; the script's output goes to
	// make-certs.log in DIR, and a non-zero exit fails the run.
	List<String> command = new ArrayList<>(List.of("bash", System.getProperty("basedir") + "/stubs/make-certs.sh"));
	command.addAll(List.of(cns));
	Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
		.redirectOutput(dir.resolve("make-certs.log").toFile()).start();
	assertEquals(0, process.waitFor());
    }

    /** Connects with KEYFILE (NAME.p12) to a server that may still be starting. */
    static TlsClient connect(String host, int port, String keyFile) throws Exception {
	// Up to 101 attempts 100 ms apart, about ten seconds in all; only a refused connection is
	// retried, and other errors pass straight through.
	for (int tries = 0;; tries++) {
	    try {
		return new TlsClient(host, port, keyFile);
	    } catch (ConnectException e) {
		if (tries == 100) throw e;
		Thread.sleep(100);
	    }
	}
    }

    static TlsClient connect(String cn) throws Exception {
	return connect("127.0.0.1", 5556, cn + ".p12");
    }

    private TlsClient(String host, int port, String keyFile) throws Exception {
	KeyStore keys = KeyStore.getInstance("PKCS12");
	keys.load(new FileInputStream(keyFile), PASS);
	KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
	keyManagers.init(keys, PASS);
	KeyStore trusted = KeyStore.getInstance("JKS");
	// Only the certificates in the server's key store are trusted.
	trusted.load(new FileInputStream("serverKeyStore.jks"), PASS);
	TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
	trustManagers.init(trusted);
	SSLContext context = SSLContext.getInstance("TLS");
	context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
	// The handshake runs on the first read or write, so a refused certificate shows up there
	// rather than here.
	socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
	// A silent server fails the test with a timeout after ten seconds instead of hanging it.
	socket.setSoTimeout(10000);
	in = socket.getInputStream();
	out = socket.getOutputStream();
    }

    /** The session start: every line from SYNC_VERSION to END_OF_FILES_ON_SERVER, both answered. */
    List<String> start() throws IOException {
	List<String> lines = new ArrayList<>(List.of(line()));
	send("SYNC_VERSION_RECEIVED");
	do {
	    lines.add(line());
	} while (!lines.get(lines.size() - 1).equals("END_OF_FILES_ON_SERVER"));
	send("FILES_LIST_RECEIVED");
	return lines;
    }

    String line() throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// Reads one byte at a time so nothing past the newline is taken from the stream, which leaves
	// the file data for bytes; a carriage return is not stripped.
	for (int c; (c = in.read()) != '\n';) {
	    // End of stream gives null and drops any part of a line already read.
	    if (c < 0) return null;
	    bytes.write(c);
	}
	return bytes.toString(StandardCharsets.UTF_8);
    }

    void send(String line) throws IOException {
	sendBytes(line + "\n");
    }

    void sendBytes(String data) throws IOException {
	out.write(data.getBytes(StandardCharsets.UTF_8));
	out.flush();
    }

    String ask(String line) throws IOException {
	send(line);
	return line();
    }

    String bytes(int count) throws IOException {
	// Blocks until COUNT bytes arrive, and returns fewer only at end of stream.
	return new String(in.readNBytes(count), StandardCharsets.UTF_8);
    }

    /** FILE with a declared SIZE and then the data, PIECES sent apart; returns the server's last answer. */
    String put(String path, int size, String... pieces) throws Exception {
	// Every upload carries the same modification time, 1700000000000.
	assertEquals("REPLY:" + size, ask("FILE:" + size + ":1700000000000:" + path));
	assertEquals("READY", ask("READY"));
	for (String piece : pieces) {
	    sendBytes(piece);
	    // The pause lets each piece reach the server separately.
	    Thread.sleep(20);
	}
	return line();
    }

    @Override
    public void close() throws IOException {
	socket.close();
    }
}
