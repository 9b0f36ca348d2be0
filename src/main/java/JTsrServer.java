/*
 * Prepares the database tables for the collected data and then hands each configured host to a
 * CreateThreads object. First it picks a mode by checking whether one script file exists. In that
 * mode the connection settings are fixed in code; otherwise they come from tsrserver.properties. A
 * probe query on the main table decides whether three tables must be created, with column types
 * chosen from a vendor substring in the URL. After the connection is closed, host addresses are
 * read from config files in a directory or from hosts.properties, and each host gets a start delay
 * one step larger than the host before it.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class JTsrServer {
	/**
	 * Milliseconds added per host, so the host at position n (counting from 0) gets n * 15000; the
	 * third host gets 30000.
	 */
	public static final int DELAY = 15000;
	/**
	 * Set once in main before it is read; cleared only when the script probe below throws
	 * FileNotFoundException, which switches both the settings and the host list to the properties
	 * files.
	 */
	public static boolean TSSC = true;

	/**
	 * Filled in by main from fixed values or from the properties file; all five must be non-null
	 * or the process exits.
	 */
	public static String databaseDriver = null;
	public static String databaseUrl = null;
	public static String databaseUsername = null;
	public static String databasePassword = null;
	public static String databaseTable = null;

	public static void main(String args[]) {
		System.out.println("JTsrServer - 1.1b Build: 20121102 - Started");

		// Without this script the server is not running in TSSC mode
		try {
			// The file is opened only to test that it exists and is closed at once; any other
			// IOException is ignored and leaves the mode on.
			FileInputStream tempFile = new FileInputStream("/usr/bin/enc/rsENInformation.pl");
			tempFile.close();
		} catch (FileNotFoundException fileNotFound) {
			TSSC = false;
		} catch (IOException ioException) {
		}

		Connection databaseConn = null;
		Statement st = null;
		ResultSet selectResults = null;
		Properties props = new Properties();

		try {
			if (TSSC) {
				databaseDriver = "org.apache.derby.jdbc.ClientDriver";
				databaseUrl = "jdbc:derby://localhost/TSRDB";
				databaseUsername = "tsr";
				databasePassword = "CHANGE_ME";
				databaseTable = "TSRDATA";
			} else {
				// Load the database properties file
				FileInputStream propsFile = new FileInputStream("tsrserver.properties");
				// A missing tsrserver.properties throws here, reaches the outer catch and ends the
				// process; keys absent from the file come back null and trip the check below.
				props.load(propsFile);
				propsFile.close();

				databaseDriver = props.getProperty("databaseDriver");
				databaseUrl = props.getProperty("databaseUrl");
				databaseUsername = props.getProperty("databaseUsername");
				databasePassword = props.getProperty("databasePassword");
				databaseTable = props.getProperty("databaseTable");
			}

			if (databaseDriver == null || databaseUrl == null || databaseUsername == null
					|| databasePassword == null || databaseTable == null) {
				System.out.println("***** ERROR: Missing properties file field *****");
				System.exit(-1);
			}

			// Force the load of the driver class
			try {
				// Loading the class by name makes the driver available to DriverManager; a wrong
				// class name ends the process here rather than at connect time.
				Class.forName(databaseDriver);
			} catch (Exception driverException) {
				System.out.println("***** ERROR: Could not find the driver: " + driverException.getMessage()
						+ "   Check properties file *****");
				driverException.printStackTrace();
				System.exit(-1);
			}

			try {
				databaseConn = DriverManager.getConnection(databaseUrl, databaseUsername, databasePassword);
			} catch (Exception connectException) {
				System.out.print("***** ERROR: " + connectException.getMessage() + " Check properties file *****");
				connectException.printStackTrace();
				System.exit(-1);
			}

			st = databaseConn.createStatement();

			// See if the database has the data table
			try {
				// The vendor is matched by substring in the URL: derby or db2 filter on a column
				// named DATE, oracle on DATES, which matches the column name in the Oracle schema
				// below.
				if (databaseUrl.indexOf("derby") > 0 || databaseUrl.indexOf("db2") > 0) {
					selectResults = st.executeQuery("SELECT * FROM " + databaseTable + " WHERE DATE = CURRENT_DATE");
				} else if (databaseUrl.indexOf("oracle") > 0) {
					selectResults = st.executeQuery("SELECT * FROM " + databaseTable
							+ " WHERE DATES = CURRENT_DATE");
				} else {
					// Issue error that database is invalid
					System.out.println("***** ERROR: Invalid database vendor *****");
					System.exit(-1);
				}

				// The rows are never read; the query only shows that the table exists, and any
				// exception from it is treated as a missing table.
				selectResults.close();
			} catch (Exception queryException) {
				System.out.println("***** INFO: Table does not exist.  Will create now. *****");
				String createMHTable = null;
				String createLPTable = null;
				String createReportsTable = null;

				// Both schemas share column names except the date column (Date versus Dates) and
				// differ in types: varchar, int, smallint and time versus varchar2, number and
				// timestamp.
				if (databaseUrl.indexOf("derby") > 0 || databaseUrl.indexOf("db2") > 0) {
					createMHTable = "CREATE TABLE "
							+ databaseTable
							+ " (ipAddress varchar(64), Date date, Time time, Volser varchar(8), "
							+ "Frame int, Drive int, Logical_Library varchar(30), Element_Address "
							+ "int, Reserved1 int, Reserved2 int, Mount_Host_Write int, Mount_Host_Read "
							+ "int, Mount_Drive_Residency int, Mount_TapeAlert_Media int, Life_Mounts_Media "
							+ "int, Life_Write_Retries_Media int, Life_Write_Perms_Media int, Life_Read_Retries_Media "
							+ "int, Life_Read_Perms_Media int, Mount_Rating_Drive int, Mount_Rating_Media "
							+ "int, Mount_Rating_Ports int, Mount_Rating_Port0 int, Mount_Rating_Port1 "
							+ "int, Reserved3 int, Mount_Write_Perf_Util int, Mount_Write_ERPs_Impct "
							+ "int, Mount_Write_Burst_Util int, Mount_Write_Buffer_Util int, Mount_Read_Perf_Util "
							+ "int, Mount_Read_ERPs_Impct int, Mount_Read_Burst_Util int,Mount_Read_Buffer_Util "
							+ "int, Mount_Capacity_Total_Util int, Mount_Capacity_Writes_Util int, Mount_Capacity_Control_Util "
							+ "int, Mount_Crypto_Status smallint, Mount_Crypto_Rekey smallint)";

					// The companion tables use the configured name plus a suffix, so TSRDATA gives
					// TSRDATA_lp and TSRDATA_reports.
					createLPTable = "CREATE TABLE "
							+ databaseTable
							+ "_lp"
							+ " (ipAddress varchar(64), Date date, Time time, Logical_Library "
							+ "varchar(30), Residency_Max int, Residency_Avg int, Mounts_Total smallint, "
							+ "Mounts_Max smallint, Mounts_Avg smallint, Ejects_Total smallint, Ejects_Max "
							+ "smallint, Ejects_Avg smallint, Inserts_Total smallint)";

					createReportsTable = "CREATE TABLE "
							+ databaseTable
							+ "_reports"
							+ " (Username varchar(25), Report_Name varchar(50), ipAddress varchar(64), Range "
							+ "smallint, Field_Type varchar(50), Eff_Value varchar(50), Col_Type smallint, "
							+ "Value varchar(512), Report_Type smallint)";
				} else if (databaseUrl.indexOf("oracle") > 0) {
					createMHTable = "CREATE TABLE "
							+ databaseTable
							+ " (ipAddress varchar2(64), "
							+ "Dates date, Time timestamp, Volser varchar2(8), Frame number, "
							+ "Drive number, Logical_Library varchar2(30), Element_Address number, "
							+ "Reserved1 number, Reserved2 number, Mount_Host_Write number, "
							+ "Mount_Host_Read number, Mount_Drive_Residency number, Mount_TapeAlert_Media "
							+ "number, Life_Mounts_Media number, Life_Write_Retries_Media number, "
							+ "Life_Write_Perms_Media number, Life_Read_Retries_Media number, "
							+ "Life_Read_Perms_Media number, Mount_Rating_Drive number, Mount_Rating_Media "
							+ "number, Mount_Rating_Ports number, Mount_Rating_Port0 number, Mount_Rating_Port1 "
							+ "number, Reserved3 number, Mount_Write_Perf_Util number, "
							+ "Mount_Write_ERPs_Impct number, Mount_Write_Burst_Util number, Mount_Write_Buffer_Util "
							+ "number, Mount_Read_Perf_Util number, Mount_Read_ERPs_Impct number, "
							+ "Mount_Read_Burst_Util number,Mount_Read_Buffer_Util number, Mount_Capacity_Total_Util "
							+ "number, Mount_Capacity_Writes_Util number, Mount_Capacity_Control_Util "
							+ "number, Mount_Crypto_Status number, Mount_Crypto_Rekey number)";

					createLPTable = "CREATE TABLE "
							+ databaseTable
							+ "_lp"
							+ " (ipAddress varchar2(64), Dates date, Time timestamp, "
							+ "Logical_Library varchar2(30), Residency_Max number, Residency_Avg "
							+ "number, Mounts_Total number, Mounts_Max number, Mounts_Avg number, "
							+ "Ejects_Total number, Ejects_Max number, Ejects_Avg number, Inserts_Total number)";

					createReportsTable = "CREATE TABLE "
							+ databaseTable
							+ "_reports"
							+ " (Username varchar2(25), Report_Name varchar2(50), ipAddress varchar2(64), "
							+ "Range number, Field_Type varchar2(50), Eff_Value varchar2(50), Col_Type "
							+ "number, Value varchar2(512), Report_Type number)";
				} else {
					// Issue error that database is invalid
					System.out.println("***** ERROR: Invalid database vendor *****");
					System.exit(-1);
				}

				// The three creates run in order on one statement; if a later one fails, the
				// tables already made stay in place and the process exits.
				try {
					st.executeUpdate(createMHTable);
					st.executeUpdate(createLPTable);
					st.executeUpdate(createReportsTable);
				} catch (Exception createException) {
					System.out.println("***** ERROR: " + createException.getMessage().trim()
							+ ". Check database table in properties file *****");
					createException.printStackTrace();
					System.exit(-1);
				}
			}

			// The connection serves only for the check and the creation, and it is closed before
			// any host is read.
			st.close();
			databaseConn.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.exit(-1);
		}

		if (TSSC) {
			File dir = new File("/var/enc/config/");
			String[] files = dir.list();
			int size = files.length;
			String tempLine;
			// One delay counter is shared by all config files, so it keeps growing from one file
			// to the next instead of restarting at zero for each file.
			long delay = 0;

			for (int index = 0; index < size; index++) {
				// Only files whose name contains SS3584 are read; every other name in the
				// directory is skipped.
				if (files[index].indexOf("SS3584") < 0) {
					continue;
				}

				try {
					FileInputStream tempFile = new FileInputStream("/var/enc/config/" + files[index]);
					BufferedReader reader = new BufferedReader(new InputStreamReader(tempFile));

					while ((tempLine = reader.readLine()) != null) {
						// Each line containing IP_address yields one host, taken as the text after
						// the first '=', so IP_address=host1 gives host1.
						if (tempLine.contains("IP_address")) {
							String address = tempLine.substring(tempLine.indexOf("=") + 1);

							// Each host gets its own CreateThreads with the delay built up so far,
							// and no reference to it is kept.
							new CreateThreads(address, delay);
							delay += DELAY;
						}
					}

					reader.close();
				} catch (FileNotFoundException fileNotFound) {
					fileNotFound.printStackTrace();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		} else {
			try {
				// Open the hosts file
				FileInputStream fstream = new FileInputStream("hosts.properties");
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				long delay = 0;

				// Read Host line by line
				while ((strLine = br.readLine()) != null) {
					// Each trimmed line counts as one host, with no filtering, and the delay steps
					// up for every line read.
					strLine = strLine.trim();
					new CreateThreads(strLine, delay);

					delay += DELAY;
				}

				// Closing the wrapping DataInputStream also closes the file stream underneath it.
				in.close();
			} catch (Exception exception) {
				// Unlike the directory path, any error while reading hosts.properties ends the
				// process.
				exception.printStackTrace();
				System.exit(-1);
			}
		}
	}
}
