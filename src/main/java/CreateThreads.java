/*
 * Runs one background thread per library address that, after a start delay and then once an hour,
 * downloads two CSV reports over HTTP and copies their new rows into two database tables. The
 * constructor starts the thread, so building an instance is enough to begin collecting. Each cycle
 * opens one connection from the JTsrServer settings and stores the mount history into
 * databaseTable and the logical libraries into databaseTable_lp. A failing cycle is printed and
 * the loop goes on; only an interrupt ends the thread.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;

public class CreateThreads extends Thread {
	/**
	 * One hour in milliseconds between the end of one collection and the start of the next.
	 */
	public static final long INTERVAL = 3600000;
	public static final String MOUNT_HISTORY = "mounthistory.csv";
	public static final String LOGICAL_LIBRARIES = "logicallibraries.csv";

	private String address;
	private long delay;

	public CreateThreads(String address, long delay) {
		this.address = address;
		this.delay = delay;
		// The fields are set before start, so run always sees them.
		start();
	}

	public void run() {
		try {
			sleep(delay);
			while (true) {
				// collect catches its own exceptions, so a bad cycle never ends this loop.
				collect();
				sleep(INTERVAL);
			}
		} catch (InterruptedException interrupted) {
		}
	}

	private void collect() {
		Connection databaseConn = null;

		try {
			databaseConn = DriverManager.getConnection(JTsrServer.databaseUrl, JTsrServer.databaseUsername,
					JTsrServer.databasePassword);
			store(databaseConn, MOUNT_HISTORY, JTsrServer.databaseTable, "Volser");
			store(databaseConn, LOGICAL_LIBRARIES, JTsrServer.databaseTable + "_lp", "Logical_Library");
		} catch (Exception exception) {
			System.out.println("***** ERROR: Library " + address + ": " + exception.getMessage() + " *****");
			exception.printStackTrace();
		}

		// Closing sits in its own try so the connection is closed even when a report failed.
		try {
			if (databaseConn != null) {
				databaseConn.close();
			}
		} catch (Exception closeException) {
		}
	}

	// Each report row: date, time, then the table's columns after Time in main's CREATE TABLE order
	private void store(Connection databaseConn, String report, String table, String key) throws Exception {
		// Same vendor order as main: what is not Derby or DB2 is Oracle
		boolean oracle = JTsrServer.databaseUrl.indexOf("derby") < 0 && JTsrServer.databaseUrl.indexOf("db2") < 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new URL("http://" + address + "/" + report).openStream()));
		try {
			String values = "?";

			// The header row only sizes the statement: a header of N columns gives N+1
			// placeholders, address first; for the 12 fields of a logical library row that is 13,
			// with fields 2 to 11 going to parameters 4 to 13.
			for (String column : reader.readLine().split(",")) {
				values += ", ?";
			}

			PreparedStatement select = databaseConn.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE ipAddress = ? AND "
					+ (oracle ? "Dates" : "Date") + " = ? AND Time = ? AND " + key + " = ?");
			PreparedStatement insert = databaseConn.prepareStatement("INSERT INTO " + table + " VALUES (" + values + ")");
			String line;

			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so a row ending in commas still fills
				// every placeholder.
				String[] fields = line.trim().split(",", -1);

				// Both statements share parameters 1 to 3: the library address, the date and the
				// time.
				for (PreparedStatement statement : new PreparedStatement[] { select, insert }) {
					statement.setString(1, address);
					statement.setDate(2, Date.valueOf(fields[0]));
					if (oracle) {
						// Oracle tables keep date and time together, so the Time column takes a
						// full timestamp.
						statement.setTimestamp(3, Timestamp.valueOf(fields[0] + " " + fields[1]));
					} else {
						statement.setTime(3, Time.valueOf(fields[1]));
					}
				}
				// A row counts as stored when address, date, time and the third field (the key
				// column) all match.
				select.setString(4, fields[2]);

				ResultSet selectResults = select.executeQuery();
				selectResults.next();
				// Only unseen rows are inserted, so collecting the same report again adds nothing.
				if (selectResults.getInt(1) == 0) {
					for (int index = 2; index < fields.length; index++) {
						insert.setString(index + 2, fields[index]);
					}
					insert.executeUpdate();
				}
				selectResults.close();
			}

			select.close();
			insert.close();
		} finally {
			reader.close();
		}
	}
}
