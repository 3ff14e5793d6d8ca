/*
 * Program entry point: constructing Server_2 starts the server thread.
 */
package Server;

public class bFileServer {

    public static void main(String[] args) {

	new Server_2();

    }
}
