/*
 * Runs DatabaseConfigUtil's main in a separate JVM, with the test class path and a temporary
 * folder as working directory. It then reads the table names from the config file the tool wrote.
 */
package it.vallelia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabaseConfigUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the command as a developer does, in a folder holding res/raw. */
	@Test
	public void writesTheConfigOfTheFiveTablesIntoResRaw() throws Exception {
		File raw = new File(folder.getRoot(), "res/raw");
		raw.mkdirs();
		// A separate process gives the tool its own working directory, which a running JVM cannot
		// change for itself.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName())
				.directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());
		List<String> tables = new ArrayList<>();
		for (String line : Files.readAllLines(new File(raw, "ormlite_config.txt").toPath()))
			if (line.startsWith("tableName="))
				tables.add(line.substring(10));
		assertEquals("[pois, poi_events, poi_features, categories, features]", tables.toString());
	}
}
