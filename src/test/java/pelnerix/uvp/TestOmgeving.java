package pelnerix.uvp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import pelnerix.uvp.main.UVP4j;

/**
 * Starts the program as UVP4j.main does, up to the window, in the scratch working directory of the
 * tests (target/testwd), on a new empty database.
 */
public class TestOmgeving {

	public static UVP4j start() throws IOException {
		verwijder(Paths.get("data"));
		verwijder(Paths.get("output"));
		Files.createDirectories(Paths.get("output"));
		Files.createDirectories(Paths.get("bin/conf"));
		Files.copy(Paths.get("../../log4j.xml"), Paths.get("log4j.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("../../bin/conf/uvp4j.properties"), Paths.get("bin/conf/uvp4j.properties"), StandardCopyOption.REPLACE_EXISTING);
		UVP4j app = new UVP4j();
		app.Launch();
		return app;
	}

	public static void verwijder(Path pad) throws IOException {
		if (!Files.exists(pad)) return;
		try (Stream<Path> paden = Files.walk(pad)) {
			paden.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
