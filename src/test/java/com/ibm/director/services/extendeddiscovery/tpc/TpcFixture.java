package com.ibm.director.services.extendeddiscovery.tpc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads the storage server's database of the tests (src/test/resources/tpc-test.sql), then the given statements. */
final class TpcFixture {
	static final String ACCESS_INFO = "localhost:9550";
	/** Held so that its level stays: the module's INFO trace would fill the test output. */
	private static final Logger MODULE_LOGGER = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

	static {
		MODULE_LOGGER.setLevel(Level.WARNING);
	}

	/** Loads the class, and so sets the module's log level. */
	static void quiet() {
	}

	static void load(String... statements) throws Exception {
		System.setProperty("storage.db.name", "TPCTEST");
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/TPCTEST", "db2admin", "secret");
				Statement s = c.createStatement()) {
			s.execute("DROP ALL OBJECTS");
			s.execute("RUNSCRIPT FROM 'classpath:/tpc-test.sql'");
			for (String sql : statements) {
				s.execute(sql);
			}
		}
	}
}
