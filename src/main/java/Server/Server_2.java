/*
 * Prints the version, loads the settings and starts the SSL server on a new thread, so the
 * constructor returns while the server keeps running.
 */
package Server;

public class Server_2 {

    private String serverVersion = "0.0.2";

    public Server_2() {

	System.out.println("Версия сервера: " + serverVersion);

	ServerSettings settings = new ServerSettings();

	SSLServer sslserver = new SSLServer(settings);

	new Thread(sslserver).start();

    }

}
