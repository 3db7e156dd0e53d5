/*
 * Builds a temporary tree of two spreadsheets and a text file, runs Scan on it and checks the CSV
 * that Scan writes on the user's Desktop. Each expected row holds the path, the size in Ko, three
 * dates, the owner, two account lists and six cells. The stub provider names accounts after the
 * stubs.domain property, so the tests expect the INETPSA prefix and switch to AUTRE for one test.
 * The other tests in the package reuse tree(), CSV and csv().
 */
package fr.alvitec.xpose.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.jopendocument.dom.spreadsheet.Sheet;
import org.jopendocument.dom.spreadsheet.SpreadSheet;
import org.junit.Test;

public class ScanTest {

	static final String USER = System.getProperty("user.name");
	static final File CSV = new File("C:\\Users\\" + USER + "\\Desktop\\extraction.de." + USER + ".csv");

	/** Two spreadsheets, one in nested folders, with different permission bits, and a text file. */
	static File tree() throws Exception {
		final File root = Files.createTempDirectory("xpose").toFile();
		spreadsheet(new File(root, "a.ods"), "rw-r--r--");
		// b lies two folders deep, so the scan has to recurse; its bits give the group write
		// access and others nothing.
		spreadsheet(new File(root, "sous/dossier/b.ods"), "rw-rw----");
		new File(root, "notes.txt").createNewFile();
		return root;
	}

	/** Each metadata cell holds its own name, but F2 the number 2. */
	static void spreadsheet(File f, String bits) throws Exception {
		f.getParentFile().mkdirs();
		// Twelve rows by six columns (A to F) reach every cell written below, up to C12 and F4.
		final Sheet sheet = SpreadSheet.createEmpty(new DefaultTableModel(12, 6)).getSheet(0);
		for (final String cell : new String[] { "C2", "C9", "C12", "F2", "F3", "F4" }) {
			sheet.getCellAt(cell).setValue(cell);
		}
		// F2 becomes the number 2, so the expected row shows "2" where the other cells repeat
		// their names.
		sheet.getCellAt("F2").setValue(2);
		sheet.getSpreadSheet().saveAs(f);
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(bits));
	}

	static List<String> csv() throws Exception {
		return Files.readAllLines(CSV.toPath(), Charset.defaultCharset());
	}

	/** The row of that file, its dates as "date". */
	static String row(File f) throws Exception {
		for (final String line : csv()) {
			if (line.startsWith(f + ";")) {
				// Dates are masked so the expected row does not depend on the day of the run.
				return line.replaceAll(";\\d{4}-\\d{2}-\\d{2}", ";date");
			}
		}
		// With no matching row, the whole CSV is returned, so the failed assertEquals prints it.
		return csv().toString();
	}

	@Test
	public void scanWritesOneRowPerFileWithAclAndCells() throws Exception {
		final File root = tree(), a = new File(root, "a.ods"), b = new File(root, "sous/dossier/b.ods"), t = new File(root, "notes.txt");
		new Scan(root);
		assertEquals(4, csv().size());
		final String owner = "INETPSA\\" + USER;
		final String group = "INETPSA\\" + Files.readAttributes(a.toPath(), PosixFileAttributes.class).group().getName();
		// For a (rw-r--r--) the test expects [group, Everyone] in the first list and [owner] in
		// the second; for b (rw-rw----) it expects [] and [owner, group].
		assertEquals(a + ";" + a.length() / 1024 + " Ko;date;date;date;" + owner + ";[" + group + ", \\Tout le monde];[" + owner + "];C2;C9;C12;2;F3;F4;", row(a));
		assertEquals(b + ";" + b.length() / 1024 + " Ko;date;date;date;" + owner + ";[];[" + owner + ", " + group + "];C2;C9;C12;2;F3;F4;", row(b));
		// The text file has no cells, so its row ends with empty fields.
		assertTrue(row(t).endsWith("];;;;;;;"));
	}

	@Test
	public void scanKeepsOnlyInetpsaAccountsAndEveryone() throws Exception {
		final File a = new File(tree(), "a.ods");
		System.setProperty("stubs.domain", "AUTRE");
		try {
			new Scan(a.getParentFile());
		} finally {
			System.setProperty("stubs.domain", "INETPSA");
		}
		assertTrue(row(a).contains(";AUTRE\\" + USER + ";[\\Tout le monde];[];"));
	}
}
