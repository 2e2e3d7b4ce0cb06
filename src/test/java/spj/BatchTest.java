/*
 * Checks command-line cutting end to end. Each test builds a letter-size PDF with TestPdf, runs
 * spj.Main on it in a child JVM through cut, and compares the crop boxes of the written pages with
 * the columns TestPdf drew. The limits checked are the drawn text edges, widened sideways by half
 * the gutter and given some slack vertically, so any detected box inside them passes. cut also
 * keeps the child's standard error in a field, which the option test reads afterwards.
 */
package spj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

public class BatchTest {
	/**
	 * MID is half the 612-point letter width, where the gutter between TestPdf's two columns is
	 * centred; with the 18-point gutter, HALF_GUTTER is 9.
	 */
	private static final float MID = 306, HALF_GUTTER = TestPdf.GUTTER / 2;
	private String stderr;

	/**
	 * Runs batch mode as a user does, spj.Main in a java process of its own with the options and
	 * two file names, and returns the crop boxes of the output's pages.
	 */
	private List<Rectangle> cut(String pages, String... options) throws Exception {
		File in = TestPdf.make(pages), out = File.createTempFile("spj", ".pdf"), err = File.createTempFile("spj", ".txt");
		out.deleteOnExit();
		err.deleteOnExit();
		// The child uses the running JVM's java binary and class path, so it runs the same
		// compiled classes as the tests.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "spj.Main"));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList(in.getPath(), out.getPath()));
		// Standard error goes to a file so it can be read after exit; standard output passes
		// through to the test's console.
		Process process = new ProcessBuilder(command).redirectError(err).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		// waitFor blocks until the child exits, and a nonzero exit code fails the test before the
		// output file is opened.
		assertEquals(0, process.waitFor());
		stderr = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		PdfReader reader = new PdfReader(out.getPath());
		List<Rectangle> boxes = new ArrayList<>();
		// PdfReader numbers pages from 1, so list index i holds page i + 1.
		for (int p = 1; p <= reader.getNumberOfPages(); p++)
			boxes.add(reader.getCropBox(p));
		reader.close();
		return boxes;
	}

	/**
	 * Fails with the box and its limits in the message unless all four edges lie within them; an
	 * edge equal to a limit passes.
	 */
	private static void assertInside(Rectangle box, float left, float bottom, float right, float top) {
		String where = SplitMerge.toString(box) + " in [" + left + " : " + bottom + " : " + right + " : " + top + "]";
		assertTrue(where, left <= box.getLeft() && box.getRight() <= right);
		assertTrue(where, bottom <= box.getBottom() && box.getTop() <= top);
	}

	@Test
	public void cutsEachColumnIntoHalves() throws Exception {
		List<Rectangle> boxes = cut("TTT");
		assertEquals(12, boxes.size());
		for (int i = 0; i < 12; i++) {
			// Pieces come left column first, upper half first; each reaches its column's edges.
			float left = i % 4 < 2 ? 72 - HALF_GUTTER : MID, right = i % 4 < 2 ? MID : 540 + HALF_GUTTER;
			// For example, i = 5 gives i % 4 = 1, so the box must lie in the left column, 63 to
			// 306, and being odd it is the lower half, 63 to 416.
			boolean upper = i % 2 == 0;
			assertInside(boxes.get(i), left, upper ? 396 - 20 : 72 - 9, right, upper ? 720 + 9 : 396 + 20);
			// Each half must be more than half of the 648-point column high.
			assertTrue(boxes.get(i).getWidth() > 225 && boxes.get(i).getHeight() > 648 / 2);
		}
	}

	@Test
	public void cutOptionsTurnCutsOff() throws Exception {
		List<Rectangle> wholeColumns = cut("T", "-hcut:off");
		assertEquals(2, wholeColumns.size());
		// Index 1 is the page's right column; with horizontal cuts off it spans the whole column,
		// more than 648 points high.
		assertInside(wholeColumns.get(1), MID, 72 - 9, 540 + HALF_GUTTER, 720 + 9);
		assertTrue(wholeColumns.get(1).getHeight() > 648);

		List<Rectangle> wholePage = cut("T", "-vcut:off");
		assertEquals(1, wholePage.size());
		// More than 468 points wide, which is the 612-point page less both 72-point margins, so
		// the single piece spans both columns.
		assertTrue(wholePage.get(0).getWidth() > 468);
	}

	@Test
	public void eachPageIsCutByItsOwnLayout() throws Exception {
		List<Rectangle> boxes = cut("ORH");
		assertEquals("1 piece of the one-column page, 2 of the rotated page, 3 of the page with a blank quarter",
				6, boxes.size());
		assertTrue(boxes.get(0).getWidth() > 468);
		// The rotated page is 792 wide as shown, so its right column lies past the unrotated 612.
		assertInside(boxes.get(1), 72 - 9, 72 - 9, 396, 540 + 9);
		// Index 2 is the rotated page's right column, drawn from 405 to 720 points across.
		assertInside(boxes.get(2), 396, 72 - 9, 720 + 9, 540 + 9);
		assertTrue(boxes.get(2).getRight() > 612);
		// Index 5 is the H page's right column, which ends at 0.6 of 792, about 475 points, above
		// the middle; it stays one piece within the upper-half limits.
		assertInside(boxes.get(5), MID, 396 - 20, 540 + HALF_GUTTER, 720 + 9);
	}

	@Test
	public void fitKindleWidensTallPieces() throws Exception {
		Rectangle plain = cut("T").get(0), kindle = cut("T", "-fit:kindle").get(0);
		// Taller than 1.37 times the width: the left edge moves out by the difference.
		float w = plain.getWidth(), h = plain.getHeight();
		// For example, a plain piece 240 wide and 360 high gives 1.37 × 240 = 328.8, so the left
		// edge moves 31.2 points out while the right edge stays.
		assertEquals(plain.getLeft() - (h - 1.37f * w), kindle.getLeft(), 0.01);
		assertEquals(plain.getRight(), kindle.getRight(), 0.01);
	}

	@Test
	public void unknownOptionPrintsOptionsAndIsSkipped() throws Exception {
		// The unknown option does not stop the run: the one two-column page still gives four
		// pieces.
		assertEquals(4, cut("T", "-bogus").size());
		assertTrue(stderr, stderr.contains("unrecognized option : -bogus"));
		assertTrue(stderr, stderr.contains(" -vcut:on  -vcut:off  -vcut:auto"));
		assertTrue(stderr, stderr.contains(" -hcut:on  -hcut:off  -hcut:auto"));
	}
}
