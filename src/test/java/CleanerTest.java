/*
 * Packs the compiled Fixture and its nested Hidden class into a jar, runs Cleaner.main on it while
 * capturing standard output, and opens the zip whose path Cleaner prints. The test expects one
 * fixture.xml entry that keeps the public class and method but drops the protected field, private
 * method, private nested class and every calls, references, annotations and stack fact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * Runs Cleaner's job, as a user starts it, on a jar of this class's own fixture classes.
 */
public class CleanerTest {

	/** One declaration of each kind that Cleaner keeps or drops. */
	@Deprecated
	public static class Fixture {
		protected int hiddenField;

		public int shown() {
			return hiddenMethod();
		}

		private int hiddenMethod() {
			return hiddenField;
		}

		private static class Hidden {
		}
	}

	@Test
	public void zipsOnlyThePublicFacts() throws Exception {
		File jar = new File("build", "fixture.v2.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : new String[] { "CleanerTest$Fixture.class", "CleanerTest$Fixture$Hidden.class" }) {
			out.putNextEntry(new ZipEntry(name));
			// Both names are resolved against this class's location in the default package, so
			// they find the nested classes' compiled files.
			out.write(CleanerTest.class.getResourceAsStream(name).readAllBytes());
		}
		out.close();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Cleaner reports the zip's path only by printing it, so standard output is redirected to
		// capture that path.
		System.setOut(new PrintStream(printed));
		try {
			Cleaner.main(new String[] { jar.getPath() });
		} finally {
			// Restoring standard output in finally keeps later output visible even when Cleaner
			// throws.
			System.setOut(stdout);
			jar.delete();
		}
		// The printed path ends with a line break, which trim removes.
		File zip = new File(printed.toString().trim());
		ZipFile archive = new ZipFile(zip);
		ZipEntry entry = archive.entries().nextElement();
		// The entry count is read before the archive is closed.
		int entries = archive.size();
		Document document = new SAXReader().read(archive.getInputStream(entry));
		archive.close();
		zip.delete();
		String xml = document.asXML();
		String classList = document.getRootElement().element("declarations").element("classList").asXML();

		// The test expects the zip name to end with _fixture.zip, without the .v2 from the jar's
		// name.
		assertTrue(zip.getName(), zip.getName().endsWith("_fixture.zip"));
		assertEquals(1, entries);
		assertEquals("fixture.xml", entry.getName());
		assertTrue(xml, xml.contains("name=\"shown\""));
		assertTrue(classList, classList.contains("CleanerTest$Fixture\""));
		assertFalse(classList, classList.contains("Hidden"));
		for (String gone : new String[] { "hiddenField", "hiddenMethod", "<calls", "<references", "<annotations", "<stack" })
			assertFalse(gone, xml.contains(gone));
	}
}
