/*
 * Checks how ServerSettings reads server.conf from the working folder, and that a server started
 * from it listens only on the configured address and port.
 */
package Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** server.conf as ServerSettings reads it, and the address the server listens on. */
class ServerSettingsTest {

    static void conf(String text) throws Exception {
	Files.writeString(Path.of("server.conf"), text);
    }

    @Test
    void listensOnTheConfiguredAddressOnly() throws Exception {
	TlsClient.prepare();
	conf("rootDir=C:/temp/JavaFileServer/\nserveraddress=127.0.0.2\nserverport=5557\n"
		+ "keyStore=serverKeyStore.jks\nkeyStorePass=key_store_password\n");
	bFileServer.main(new String[0]);
	try (TlsClient pat = TlsClient.connect("127.0.0.2", 5557, "pat.p12")) {
	    assertTrue(pat.start().get(0).startsWith("SYNC_VERSION:"));
	}
	// A plain connection to the same port on another loopback address is refused.
	assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 5557).close());
    }

    @Test
    void loadingRules() throws Exception {
	conf("rootDir=elsewhere/\nserverport=abc\ndebug_enable=true\n");
	ServerSettings settings = new ServerSettings();
	assertEquals("elsewhere/", settings.getRootDir());
	// An unparsable port falls back to 5556, and a missing address falls back to 127.0.0.1.
	assertEquals(5556, settings.getServerPort());
	// true is not accepted for debug_enable and reads as no, while yes is kept.
	assertEquals("no", settings.getDebugEnable());
	assertEquals("127.0.0.1", settings.getServerAddress());

	conf("debug_enable=yes\n");
	assertEquals("yes", new ServerSettings().getDebugEnable());
    }
}
