/*
 * Reads and updates one per-user counter in the syncnum table, keyed by username. A row starts
 * with a counter of 1 and incrementSyncNum adds one to it, while setSyncNum can write any positive
 * value. Every method opens and closes its own connection. SQL errors, including failure to open
 * the database, are caught and printed, and the method returns a fallback value.
 */
package Server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Each method builds a new DBHandler, and so a new connection, which it closes when it returns.
 */
public class DBHelper {
    
    /**
     * Ensures that a row exists for username: returns true if one is found, otherwise inserts one
     * with counter 1 and returns true if a second lookup finds it.
     */
    public static boolean checkIfUserRecordExists(String username) {
        
        try (Connection conn = new DBHandler().getConnection()) {
	    
	    int id = 0;
	    int newId = 0;

            String Q = "SELECT id FROM syncnum WHERE username = ? LIMIT 1";

            PreparedStatement stmt = conn.prepareStatement(Q);
            stmt.setString(1, username);

            try (ResultSet resultSet = stmt.executeQuery()) {
                // With LIMIT 1 at most one row comes back; an id of 0 means no row was found.
                while (resultSet.next()) {
                    id = resultSet.getInt("id");
                }
            }

            // AUTOINCREMENT ids start at 1, so any id above 0 is a real row.
            if (id > 0) {
                return true;
            }

	    Q = "INSERT INTO 'syncnum' ('username', 'syncnum') VALUES (?, 1);";

            stmt = conn.prepareStatement(Q);
            stmt.setString(1, username);
            stmt.execute();

            Q = "SELECT id FROM syncnum WHERE username = ? LIMIT 1";

            stmt = conn.prepareStatement(Q);
            stmt.setString(1, username);

            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    newId = resultSet.getInt("id");
                }

                if (newId > 0) {
                    return true;
                }
            }
	    
        } catch (SQLException ex) {
	    ex.printStackTrace();
        }
        
        return false;
        
    }

    /**
     * Returns 0 for an unknown user, for a stored value of 0 or less, and on any SQL error.
     */
    public static int getSyncNum(String username) {

	int syncnum = 0;

	try (Connection conn = new DBHandler().getConnection()) {

	    String Q = "SELECT syncnum FROM syncnum WHERE username = ? LIMIT 1";

	    PreparedStatement stmt = conn.prepareStatement(Q);
	    stmt.setString(1, username);

	    try (ResultSet resultSet = stmt.executeQuery()) {
		while (resultSet.next()) {
		    syncnum = resultSet.getInt("syncnum");
		}
	    }

	    if (syncnum > 0) {
		return syncnum;
	    } else {
		return 0;
	    }

	} catch (SQLException ex) {
	    ex.printStackTrace();
	}

	return syncnum;

    }

    /**
     * Raises a positive counter by one, for example 4 becomes 5; otherwise it inserts a row with
     * fixed id 1 and counter 1. SQL errors are caught here even though the method declares
     * SQLException.
     */
    public static void incrementSyncNum(String username) throws SQLException {

	try (Connection conn = new DBHandler().getConnection()) {

	    int syncnum = 0;

	    String Q = "SELECT syncnum FROM syncnum WHERE username = ? LIMIT 1";

	    PreparedStatement stmt = conn.prepareStatement(Q);
	    stmt.setString(1, username);

	    try (ResultSet resultSet = stmt.executeQuery()) {
		while (resultSet.next()) {
		    syncnum = resultSet.getInt("syncnum");
		}
	    }

	    if (syncnum > 0) {

		syncnum++;

		Q = "UPDATE 'syncnum' SET syncnum = ? WHERE username = ?;";
		stmt = conn.prepareStatement(Q);
		stmt.setInt(1, syncnum);
		stmt.setString(2, username);
		stmt.execute();
	    } else {
		Q = "INSERT INTO 'syncnum' ('id', 'username', 'syncnum') VALUES ('1', ?, 1);";
		stmt = conn.prepareStatement(Q);
		stmt.setString(1, username);
		stmt.execute();
	    }

	} catch (SQLException ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Rejects values of 0 or less with false; otherwise it returns true whenever the UPDATE runs,
     * even if no row matches username.
     */
    public static boolean setSyncNum(String username, int val) throws SQLException {

	try (Connection conn = new DBHandler().getConnection()) {
	    
	    if (val <= 0) {
		return false;
	    }

	    String Q = "UPDATE 'syncnum' SET syncnum = ? WHERE username = ?;";
		PreparedStatement stmt = conn.prepareStatement(Q);
		stmt.setInt(1, val);
		stmt.setString(2, username);
		stmt.execute();

	} catch (SQLException ex) {
	    ex.printStackTrace();
	    return false;
	}

	return true;

    }
    
}
