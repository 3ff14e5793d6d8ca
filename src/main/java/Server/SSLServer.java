/*
 * Accepts TLS connections that must present a client certificate, on the configured address and
 * port, and hands each one to an SSLClientHandler2 running on its own thread. The handlers are
 * kept in a synchronized list, which removeClient shrinks. createSSLContext builds both the key
 * managers and the trust managers from the one JKS keystore named in ServerSettings. That keystore
 * therefore has to hold the server's own key and also the certificates it accepts from clients.
 * run blocks in accept, so it is started on a separate thread.
 */
package Server;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLServer implements Runnable {

    private int port;
    
    private ServerSettings settings;

    private boolean isServerDone = false;
    
    /**
     * A synchronized wrapper is used so that add in run and removeClient can be called from
     * different threads.
     */
    private List<SSLClientHandler2> sslClients = Collections.synchronizedList(new ArrayList<>());

    SSLServer(ServerSettings settings) {

	this.settings = settings;

	port = settings.getServerPort();

    }
    
    public String getRootDir() {
	return settings.getRootDir();
    }
    
    public ServerSettings settings() {
	return this.settings;
    }

    /* Убирает из списка обработчик отключившегося клиента */
    void removeClient(SSLClientHandler2 sslClient) {
	sslClients.remove(sslClient);
    }

    /**
     * On any failure this prints the stack trace and returns null; run then throws on
     * getServerSocketFactory, its catch prints that exception, and no socket is opened.
     */
    private SSLContext createSSLContext() {

	try {

	    KeyStore keyStore = KeyStore.getInstance("JKS");
	    keyStore.load(new FileInputStream(settings.getKeyStore()), settings.getKeyStorePass().toCharArray());

	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
	    // The same password unlocks both the keystore and its key entries.
	    keyManagerFactory.init(keyStore, settings.getKeyStorePass().toCharArray());
	    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

	    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
	    // Trust comes from the same keystore, so a client certificate must chain to an entry in it
	    // or the handshake fails.
	    trustManagerFactory.init(keyStore);
	    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

	    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	    sslContext.init(keyManagers, trustManagers, null);

	    return sslContext;

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return null;

    }
    
    

    @Override
    public void run() {

	SSLContext sslContext = this.createSSLContext();
	SSLSocket sslSocket = null;

	try {

	    SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
	    SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port, 0, InetAddress.getByName(settings.getServerAddress()));

	    sslServerSocket.setNeedClientAuth(true);  // обезательно аутентификация клиента!

	    System.out.println("Порт сервера: " + port + "/tcp");

	    // An exception from accept or from creating a handler leaves this loop and ends accepting
	    // for good.
	    while (!isServerDone) {

		sslSocket = (SSLSocket) sslServerSocket.accept();
		SSLClientHandler2 sslClient = new SSLClientHandler2(sslSocket, this);
		sslClients.add(sslClient);
		new Thread(sslClient).start();
                

	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

    }

}
