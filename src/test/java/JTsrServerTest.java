/*
 * Tests JTsrServer end to end: each collect test serves the sample reports from a local
 * HttpServer, writes the properties files into the working folder, runs main and polls the tables,
 * once on Derby in memory and once on H2 in Oracle mode. The static server is built once and
 * shared by both collect tests, and later adds a row to the logical library report between the two
 * runs of main. Bad settings are tested in a child JVM, which must exit nonzero with the expected
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.Test;

public class JTsrServerTest {
	/**
	 * One extra logical library row whose 1800 is what the second run checks for in Residency_Max.
	 */
	static final String LATER = "2012-11-02,23:59:59,LIB_A,1800,900,12,3,1,0,0,0,1\n";
	static String later;
	static HttpServer library;

	@Test
	public void mainStopsOnBadSettings() throws Exception {
		run("databaseDriver=org.h2.Driver\n", "Missing properties file field");
		run(settings("no.such.Driver", "jdbc:h2:mem:test"), "Could not find the driver");
		run(settings("org.h2.Driver", "jdbc:h2:mem:test"), "Invalid database vendor");
	}

	@Test
	public void collectsIntoDerby() throws Exception {
		collect("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:tsrdb;create=true");
	}

	@Test
	public void collectsIntoOracleTables() throws Exception {
		collect("org.h2.Driver", "jdbc:h2:mem:oracle;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
	}

	// Starts the server twice on the sample reports, the second time with one more logical library row
	static void collect(String driver, String url) throws Exception {
		if (library == null) {
			// Port 0 lets the system pick a free port; the URL is built from whatever port was
			// picked.
			library = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			library.createContext("/", exchange -> {
				String report = exchange.getRequestURI().getPath();
				byte[] body = (new String(Files.readAllBytes(Paths.get("../../stubs/library" + report)))
						+ (report.contains(CreateThreads.LOGICAL_LIBRARIES) ? later : "")).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			library.start();
		}
		String address = "127.0.0.1:" + library.getAddress().getPort();
		write("hosts.properties", address + "\n");
		write("tsrserver.properties", settings(driver, url));
		// Reset so the first run sees only the stub rows, even when the other collect test ran
		// before.
		later = "";
		JTsrServer.main(new String[0]);
		Connection connection = DriverManager.getConnection(url, "tsr", "tsr");
		assertEquals(2, rows(connection, "TSRDATA_lp", 2));
		assertEquals(3, rows(connection, "TSRDATA WHERE ipAddress = '" + address + "'", 3));

		later = LATER;
		// On the second run the stored rows are skipped, so only the later row is added: 2 to 3
		// rows in TSRDATA_lp, 3 still in TSRDATA.
		JTsrServer.main(new String[0]);
		assertEquals(1, rows(connection, "TSRDATA_lp WHERE Residency_Max = 1800", 1));
		// With expected 0 the count is read once without waiting, which holds because the wait at
		// the line above already saw the new row.
		assertEquals(3, rows(connection, "TSRDATA_lp", 0));
		assertEquals(3, rows(connection, "TSRDATA", 0));
		connection.close();
	}

	// Waits for the collector to store the given number of rows
	static int rows(Connection connection, String table, int expected) throws Exception {
		// Starting at -1 forces at least one query; up to 100 tries 100 ms apart, about 10
		// seconds, and the last count is returned even when short, so the caller's assert fails.
		int count = -1;
		for (int tries = 0; tries < 100 && count < expected; tries++) {
			Thread.sleep(tries == 0 ? 0 : 100);
			ResultSet results = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
			results.next();
			count = results.getInt(1);
		}
		return count;
	}

	static String settings(String driver, String url) {
		return "databaseDriver=" + driver + "\ndatabaseUrl=" + url
				+ "\ndatabaseUsername=tsr\ndatabasePassword=tsr\ndatabaseTable=TSRDATA\n";
	}

	static void write(String name, String text) throws Exception {
		FileWriter writer = new FileWriter(name);
		writer.write(text);
		writer.close();
	}

	// main calls System.exit on bad settings: run it in a child JVM from a folder of its own
	static void run(String properties, String message) throws Exception {
		// The child reads bad/tsrserver.properties, apart from the files that collect writes to
		// the working folder.
		File folder = new File("bad");
		folder.mkdirs();
		write("bad/tsrserver.properties", properties);
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "JTsrServer").directory(folder).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The output is read to the end before waitFor so the child never blocks on a full pipe.
		for (int read; (read = in.read()) >= 0;) {
			output.write(read);
		}
		assertNotEquals(0, process.waitFor());
		assertTrue(output.toString(), output.toString().contains(message));
	}
}
