package com.dorvanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The committed R.java is the only R the app compiles against, while the resource apk gets its ids
 * from aapt (pinned by values/public.xml). Every symbol in aapt's R.txt must therefore be in R with
 * the same value; R may name more resources than res/ ships.
 */
public class RIdsMatchTest {

	@Test
	public void everyAaptSymbolMatchesCommittedR() throws Exception {
		// The pom sets this path. A missing path fails here with a message rather than with a
		// NullPointerException.
		String path = System.getProperty("aapt.rtxt");
		assertNotNull("system property aapt.rtxt (set by the pom) is missing", path);
		List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		assertTrue("R.txt is empty: " + path, lines.size() > 0);
		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// "int <type> <name> <value>" or "int[] styleable <name> { 0x.., 0x.. }"
			String[] p = line.trim().split("\\s+", 4);
			// p[1] is the resource type, so the nested class R$<type>. A symbol missing from R
			// makes getField throw, failing the test.
			Field f = Class.forName("com.dorvanor.R$" + p[1]).getField(p[2]);
			if (p[0].equals("int[]")) {
				String[] items = p[3].replaceAll("[{}\\s]", "").split(",");
				int[] expected = new int[items[0].isEmpty() ? 0 : items.length];
				for (int i = 0; i < expected.length; i++) {
					expected[i] = Integer.decode(items[i]);
				}
				assertArrayEquals(line, expected, (int[]) f.get(null));
			} else {
				// Integer.decode reads the "0x" hex form aapt writes.
				assertEquals(line, (int) Integer.decode(p[3]), f.getInt(null));
			}
		}
	}
}
