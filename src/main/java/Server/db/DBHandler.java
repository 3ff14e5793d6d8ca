/*
 * Opens a connection to the SQLite file db.sqlite in the working directory. If the file does not
 * exist, it first creates the file and its syncnum table. Each instance holds one connection
 * opened in the constructor, and closing it is the caller's job. getStatement creates a new
 * Statement on that connection every time it is called.
 */
package Server.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteDataSource;

public class DBHandler {
    
    private static final String DB_PATH = "jdbc:sqlite:db.sqlite";
    private static final String DB_FILE = "db.sqlite";
    
    private SQLiteDataSource ds = null;
    private Connection conn = null;
    private Statement stmt = null;
    
    public DBHandler() throws SQLException {
	
	try {

            // An existing file is used as it is; the table is created only on the branch that
            // creates the file.
            if (new File(DB_FILE).isFile()) {

                ds = new SQLiteDataSource();
                ds.setUrl(DB_PATH);

            } else {

                System.out.println("Создаем новую базу данных.");

                // Opening this connection creates the file; it closes once the table exists, and
                // the data source opens its own connection below.
                try (Connection conn = DriverManager.getConnection(DB_PATH)) {

                    if (conn != null) {

                        System.out.println("Создана новая база данных " + DB_FILE);

                        Statement stmt = conn.createStatement();
                        String Q = "CREATE TABLE IF NOT EXISTS 'syncnum' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'username' TEXT (50), 'syncnum' INT);";
                        stmt.executeUpdate(Q);

                        System.out.println("Создана таблица 'syncnum' в базе данных.");

                        ds = new SQLiteDataSource();
                        ds.setUrl(DB_PATH);

                    } else {
                        System.out.println("Ошибка доступа к базе данных.");
                    }

                } catch (SQLException e) {
                    // An SQL error here leaves ds null, so the check below throws.
                    System.out.println(e.getMessage());
                }

            }

        } catch (Exception ex) {
            // Any other exception ends the whole process with status 0.
            ex.printStackTrace();
            System.exit(0);
        }
	
	if (ds == null) {
	    throw new SQLException("Ошибка доступа к базе данных.");
	}
	conn = ds.getConnection();
        
    }
    
    public Connection getConnection() {
        return conn;
    }
    
    public Statement getStatement() throws SQLException {
        
        // Each call overwrites the field; earlier statements are not closed here.
        stmt = conn.createStatement();
        
        return stmt;
        
    }
    
}
