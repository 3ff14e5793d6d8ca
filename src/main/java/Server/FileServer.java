/*
 * Empty class with no fields, constructors or methods.
 */
package Server;

public class FileServer {

}
