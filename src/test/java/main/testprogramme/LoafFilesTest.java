/*
 * Creates empty files in a fixed folder under /opt/letto, runs LoafFiles and compares what it
 * prints, one name per line. The two files sharing the prefix must be listed without it, and c.txt
 * must not be listed.
 */
package main.testprogramme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

import testsupport.Db;

class LoafFilesTest {

	/** on its own folder: the files whose path holds the prefix, without it */
	@Test
	void listsPrefixedFilesWithoutPrefix() throws Exception {
		Path top = Paths.get("/opt/letto");
		// Remembers whether /opt/letto existed, so the cleanup removes the whole tree only when
		// this test created it.
		boolean made = !Files.exists(top);
		Path dir = Files.createDirectories(Paths.get("/opt/letto/projekt/2018-19/3AHET/INDUSTRIEELEKTRONIK/Übungen/Übung Farbcodes"));
		Path[] files = { dir.resolve("l-userx_VorWid_a.pdf"), dir.resolve("l-userx_VorWid_b.txt"), dir.resolve("c.txt") };
		for (Path f : files) Files.write(f, new byte[0]);
		try {
			String[] out = Db.output(() -> LoafFiles.main(new String[0])).split("\n");
			// Sorted because the listing order is not fixed.
			Arrays.sort(out);
			assertEquals("[a.pdf, b.txt]", Arrays.toString(out));
		} finally {
			for (Path f : files) Files.delete(f);
			// Reverse order deletes children before their parents, since a directory must be empty
			// to be deleted.
			if (made) Files.walk(top).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
