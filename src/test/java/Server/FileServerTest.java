/*
 * Starts the file server once in this JVM with its defaults and drives it through TlsClient over
 * TLS, one test per protocol job: session start, MKDIR, FILE upload, GETFILE, RENAME with
 * RENAME_TO, DELFILE, SET_SYNC_VERSION and CLNT_READY. All tests share that one server, its root
 * folder and db.sqlite, so they use separate users or separate file names to stay apart. Helpers
 * read the per-user counters straight from db.sqlite, count open descriptors under /proc/self/fd,
 * and make files with a fixed modification time so the times the server reports can be checked
 * exactly.
 */
package Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Server.db.DBHelper;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server as bFileServer starts it with no server.conf, and its client's jobs over TLS. */
class FileServerTest {

    /**
     * On a system without drive letters this path has no root, so it resolves against the working
     * folder that TlsClient.prepare empties.
     */
    static final Path ROOT = Path.of("C:/temp/JavaFileServer");
    static final Path PAT = ROOT.resolve("pat");

    @BeforeAll
    static void start() throws Exception {
	// prepare comes first because it empties the working folder and makes the keys the clients and
	// the server load.
	TlsClient.prepare();
	// With no server.conf the server writes the defaults checked in
	// startWritesDefaultSettingsAndServesAClient; a server.conf left by ServerSettingsTest would
	// otherwise change the port and root.
	Files.deleteIfExists(Path.of("server.conf"));
	// The tests go on once main returns, and TlsClient.connect retries while the server is still
	// starting.
	bFileServer.main(new String[0]);
    }

    /** The counters of db.sqlite: syncnum of every row for USER. */
    static List<Integer> rows(String user) throws Exception {
	// An empty list means the user has no row; the tests expect exactly one entry wherever a row
	// should exist, so a duplicate row would show up as a second entry.
	try (Connection conn = DriverManager.getConnection("jdbc:sqlite:db.sqlite");
		PreparedStatement stmt = conn.prepareStatement("SELECT syncnum FROM syncnum WHERE username = ?")) {
	    stmt.setString(1, user);
	    List<Integer> result = new ArrayList<>();
	    try (ResultSet resultSet = stmt.executeQuery()) {
		while (resultSet.next()) result.add(resultSet.getInt(1));
	    }
	    return result;
	}
    }

    /** How many open descriptors of this JVM, the server's among them, point at TARGET. */
    static long open(String target) throws Exception {
	// The pause gives the server time to close what a just-finished session opened; /proc/self/fd
	// exists on Linux, and since the server shares this JVM its sockets and database files are
	// counted too.
	Thread.sleep(500);
	try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
	    return fds.filter(fd -> {
		try {
		    return Files.readSymbolicLink(fd).toString().contains(target);
		} catch (IOException e) {
		    // A descriptor that closes while the list is walked can no longer be read and is
		    // simply not counted.
		    return false;
		}
	    }).count();
	}
    }

    static Path file(Path path, String content, long mtime) throws Exception {
	Files.createDirectories(path.getParent());
	Files.writeString(path, content);
	// The time is set after writing because the write itself updates it; 1600000000000 set here is
	// the value later expected in FILE and FILEINFO lines.
	Files.setLastModifiedTime(path, FileTime.fromMillis(mtime));
	return path;
    }

    @Test
    void startWritesDefaultSettingsAndServesAClient() throws Exception {
	try (TlsClient alice = TlsClient.connect("alice")) {
	    // A user's first connection also creates that user's folder under the root.
	    assertEquals("SYNC_VERSION:1", alice.start().get(0));
	}
	Properties conf = new Properties();
	conf.load(new FileReader("server.conf"));
	// Every default the server wrote: rootDir keeps its trailing slash and the port is stored as
	// text.
	assertEquals(Map.of("rootDir", "C:/temp/JavaFileServer/", "serveraddress", "127.0.0.1", "serverport", "5556",
		"debug_enable", "no", "keyStore", "serverKeyStore.jks", "keyStorePass", "key_store_password"), conf);
	assertTrue(Files.isDirectory(ROOT.resolve("alice")));
    }

    @Test
    void admitsOnlyUnrevokedCertificatesOfTheCa() throws Exception {
	// The user is the CN alone, also when other parts of the subject follow it.
	try (TlsClient carol = TlsClient.connect("carol,O=Org")) {
	    assertEquals("SYNC_VERSION:1", carol.start().get(0));
	}
	assertTrue(Files.isDirectory(ROOT.resolve("carol")));
	// A user's first session makes one counter row starting at 1.
	assertEquals(List.of(1), rows("carol"));

	KeyStore keys = KeyStore.getInstance("PKCS12");
	keys.load(new FileInputStream("mallory.p12"), TlsClient.PASS);
	// The list is written after the server started, so the server has to read it when a client
	// connects; the serial goes in decimal on its own line after another entry.
	String serial = ((X509Certificate) keys.getCertificate("mallory")).getSerialNumber().toString();
	Files.writeString(Path.of("revoked_certs.txt"), "12345\n" + serial + "\n");
	try (TlsClient mallory = TlsClient.connect("mallory")) {
	    // The short timeout means the server must close the connection, making line return null,
	    // rather than leave the client waiting.
	    mallory.socket.setSoTimeout(1500);
	    assertNull(mallory.line());
	}
	assertFalse(Files.exists(ROOT.resolve("mallory")));
	assertEquals(List.of(), rows("mallory"));

	// eve's certificate comes from a different CA, so the handshake, which runs on the first read,
	// fails with an IOException that is not a timeout.
	try (TlsClient eve = TlsClient.connect("127.0.0.1", 5556, "other/eve.p12")) {
	    assertFalse(assertThrows(IOException.class, eve::line) instanceof SocketTimeoutException);
	}
	assertFalse(Files.exists(ROOT.resolve("eve")));
    }

    @Test
    void sessionStartListsTheUsersFiles() throws Exception {
	Path text = file(ROOT.resolve("bob/docs/a.txt"), "abc", 1600000000000L);
	// Read after writing a.txt, because creating it changed the folder's own time.
	long docs = Files.getLastModifiedTime(text.getParent()).toMillis();
	try (TlsClient bob = TlsClient.connect("bob")) {
	    // A folder comes as DIR:mtime:path before the files in it, a file as FILE:size:mtime:path,
	    // with paths relative to the user's folder.
	    assertEquals(List.of("SYNC_VERSION:1", "FILES_ON_SERVER", "DIR:" + docs + ":docs",
		    "FILE:3:1600000000000:docs/a.txt", "END_OF_FILES_ON_SERVER"), bob.start());
	}
    }

    @Test
    void mkdir() throws Exception {
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    assertEquals("DIR_CREATED", pat.ask("MKDIR:made/deep"));
	    // Making a folder that already exists is reported as an error.
	    assertEquals("DIR_CREATE_ERROR", pat.ask("MKDIR:made/deep"));
	}
	assertTrue(Files.isDirectory(PAT.resolve("made/deep")));
    }

    @Test
    void fileUpload() throws Exception {
	String[] pieces = new String[10];
	// Ten pieces of 1000 characters make the declared 10000 bytes.
	Arrays.fill(pieces, "0123456789".repeat(100));
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    assertEquals("FILE_RECEIVED", pat.put("load.txt", 5, "hello"));
	    // A file that arrives in pieces, each shorter than the server's buffer.
	    assertEquals("FILE_RECEIVED", pat.put("big.txt", 10000, pieces));
	}
	assertEquals("hello", Files.readString(PAT.resolve("load.txt")));
	// The server applies the time that put sends in its FILE line.
	assertEquals(1700000000000L, Files.getLastModifiedTime(PAT.resolve("load.txt")).toMillis());
	assertEquals(String.join("", pieces), Files.readString(PAT.resolve("big.txt")));
    }

    @Test
    void getfile() throws Exception {
	file(PAT.resolve("get.txt"), "data!", 1600000000000L);
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    // The download handshake: FILEINFO, the client echoes size and time in REPLY, READY both
	    // ways, the raw bytes, then FILE_RECEIVED.
	    assertEquals("FILEINFO:5:1600000000000", pat.ask("GETFILE:get.txt"));
	    assertEquals("READY", pat.ask("REPLY:5:1600000000000"));
	    pat.send("READY");
	    assertEquals("data!", pat.bytes(5));
	    pat.send("FILE_RECEIVED");
	    assertEquals("NO_FILE", pat.ask("GETFILE:missing.txt"));
	    assertEquals("FILEINFO:5:1600000000000", pat.ask("GETFILE:get.txt"));
	    // A REPLY whose size differs from FILEINFO is refused.
	    assertEquals("ERROR_REPLY", pat.ask("REPLY:4:1600000000000"));
	}
    }

    @Test
    void renameNeedsRenameTo() throws Exception {
	file(PAT.resolve("sub/x.txt"), "x", 1600000000000L);
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    // RENAME gets no answer of its own; the server waits for the next line.
	    pat.send("RENAME:sub/x.txt");
	    assertEquals("RENAME_OK", pat.ask("RENAME_TO:sub/y.txt"));
	    pat.send("RENAME:sub/y.txt");
	    // A line other than RENAME_TO ends the rename with RENAME_ERROR, and no file named null is
	    // created.
	    assertEquals("RENAME_ERROR", pat.ask("OOPS"));
	}
	assertFalse(Files.exists(PAT.resolve("sub/x.txt")));
	assertTrue(Files.exists(PAT.resolve("sub/y.txt")));
	assertFalse(Files.exists(PAT.resolve("null")));
    }

    @Test
    void delfile() throws Exception {
	file(PAT.resolve("del.txt"), "d", 1600000000000L);
	file(PAT.resolve("deldir/in/f.txt"), "f", 1600000000000L);
	Path outside = file(ROOT.resolve("outside.txt"), "o", 1600000000000L);
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    assertEquals("FILE_DELETED", pat.ask("DELFILE:del.txt"));
	    // A folder is deleted together with everything in it.
	    assertEquals("DIR_DELETED", pat.ask("DELFILE:deldir"));
	    assertEquals("NO_FILE_ON_SERVER", pat.ask("DELFILE:del.txt"));
	    // A path that leaves the user's folder is treated as absent, and the file outside stays.
	    assertEquals("NO_FILE_ON_SERVER", pat.ask("DELFILE:../outside.txt"));
	}
	assertFalse(Files.exists(PAT.resolve("del.txt")));
	assertFalse(Files.exists(PAT.resolve("deldir")));
	assertTrue(Files.exists(outside));
    }

    @Test
    void setSyncVersionHoldsForTheNextConnection() throws Exception {
	try (TlsClient dave = TlsClient.connect("dave")) {
	    dave.start();
	    // The new version is echoed back and kept for the user's next session.
	    assertEquals("SYNC_VERSION:42", dave.ask("SET_SYNC_VERSION:42"));
	}
	try (TlsClient dave = TlsClient.connect("dave")) {
	    assertEquals("SYNC_VERSION:42", dave.start().get(0));
	    // A version of 0 is refused.
	    assertEquals("SYNC_VERSION_ERROR", dave.ask("SET_SYNC_VERSION:0"));
	}
    }

    @Test
    void clientReady() throws Exception {
	// Counted before connecting, so other sockets already open do not affect the comparison.
	long sockets = open("socket:");
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    assertEquals("SRV_READY", pat.ask("CLNT_READY"));
	}
	// The server closes its end once the client has gone.
	assertEquals(sockets, open("socket:"));
    }

    @Test
    void eachChangeRaisesOnlyItsUsersCounter() throws Exception {
	// Counted before the sessions, so a database handle the server left open would show up at the
	// end.
	long connections = open("db.sqlite");
	// Both sessions are open at once, so the server has to serve two users concurrently.
	try (TlsClient erin = TlsClient.connect("erin"); TlsClient bob = TlsClient.connect("bob")) {
	    erin.start();
	    bob.start();
	    assertEquals("DIR_CREATED", erin.ask("MKDIR:d"));
	    assertEquals("FILE_RECEIVED", erin.put("d/f.txt", 1, "f"));
	    assertEquals("FILEINFO:1:1700000000000", erin.ask("GETFILE:d/f.txt"));
	    assertEquals("READY", erin.ask("REPLY:1:1700000000000"));
	    erin.send("READY");
	    assertEquals("f", erin.bytes(1));
	    erin.send("FILE_RECEIVED");
	    erin.send("RENAME:d/f.txt");
	    assertEquals("RENAME_OK", erin.ask("RENAME_TO:d/g.txt"));
	    assertEquals("DIR_DELETED", erin.ask("DELFILE:d"));
	    assertEquals("NO_FILE_ON_SERVER", erin.ask("DELFILE:d"));
	    // Each answer goes out before its count: SRV_READY comes after the last one.
	    assertEquals("SRV_READY", erin.ask("CLNT_READY"));
	}
	// A first session sets 1, so erin's jobs raised her counter by five, while bob, who only
	// started a session, stays at 1.
	assertEquals(List.of(6), rows("erin"));
	assertEquals(List.of(1), rows("bob"));
	// The server's database connections are all closed again after the jobs.
	assertEquals(connections, open("db.sqlite"));
    }

    @Test
    void pathsStayInTheUsersFolder() throws Exception {
	file(ROOT.resolve("outside-get.txt"), "o", 1600000000000L);
	file(PAT.resolve("stay.txt"), "s", 1600000000000L);
	try (TlsClient pat = TlsClient.connect("pat")) {
	    pat.start();
	    // A parent-folder step is refused with either slash style.
	    assertEquals("DIR_CREATE_ERROR", pat.ask("MKDIR:../escape"));
	    assertEquals("DIR_CREATE_ERROR", pat.ask("MKDIR:..\\escape"));
	    assertEquals("NO_FILE", pat.ask("GETFILE:../outside-get.txt"));
	    pat.send("RENAME:stay.txt");
	    assertEquals("RENAME_ERROR", pat.ask("RENAME_TO:../moved.txt"));
	    // The upload handshake still completes, and the refusal comes as the answer after the
	    // data.
	    assertEquals("FILE_RECEIVING_ERROR", pat.put("../up.txt", 2, "up"));
	}
	assertFalse(Files.exists(ROOT.resolve("escape")));
	assertTrue(Files.exists(PAT.resolve("stay.txt")));
	assertFalse(Files.exists(ROOT.resolve("moved.txt")));
	assertFalse(Files.exists(ROOT.resolve("up.txt")));
    }

    @Test
    void counterRulesOfDBHelper() throws Exception {
	// An unknown user reads as 0.
	assertEquals(0, DBHelper.getSyncNum("nobody"));
	// The second call finds the row the first one made and adds no duplicate.
	assertTrue(DBHelper.checkIfUserRecordExists("zoe"));
	assertTrue(DBHelper.checkIfUserRecordExists("zoe"));
	assertEquals(List.of(1), rows("zoe"));
    }
}
