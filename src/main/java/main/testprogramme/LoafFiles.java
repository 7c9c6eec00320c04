/*
 * Lists the files in one fixed folder whose path contains the prefix pre and prints each file name
 * with that prefix removed.
 */
package main.testprogramme;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LoafFiles {

	public static void main(String[] args) throws IOException {
		String p = "/opt/letto/projekt/2018-19/3AHET/INDUSTRIEELEKTRONIK/Übungen/Übung Farbcodes";
		String pre = "l-userx_VorWid_";
		
		// alle Dateien im Ordner p, deren Pfad pre enthält
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(p), path -> path.toString().contains(pre))) {

			// examine each file
			for(Path pa : files)
			{
				// replaceAll treats pre as a regex and removes every occurrence of it, not only
				// the leading one.
				String name = pa.getFileName().toString().replaceAll(pre, "");

				System.out.println(name);
			}
		}
		
	}

}
