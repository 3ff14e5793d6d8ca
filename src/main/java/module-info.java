/**
 * Declares the FileServer module, requiring JDBC and the SQLite driver module.
 */
module FileServer {
	requires java.sql;
	requires org.xerial.sqlitejdbc;
	requires java.base;
}
