/*
 * Drives the application's Swing window as a user would, through its buttons, text fields, file
 * chooser and mouse events, and then reads back the panels' state. startWindow opens a fresh
 * window before each test and closeWindows disposes every window afterwards, so no window is
 * shared between tests. Widgets are found by walking the component tree and are picked by class,
 * text and position in that walk, so the tests depend on the window's layout order. Changes to
 * widgets run on the event thread, while results are awaited by polling with waitFor for up to 30
 * seconds.
 */
package spj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jlab.graphics.DWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

/**
 * Drives the window that Main.main opens without file names through its real widgets. Needs a
 * display: the README's test command gives one with Xvfb.
 */
public class WindowTest {
	private JFrame frame;
	/**
	 * in is the first PDFPanel found and out the second; message, inPage and outPage are the first
	 * three text fields, in that order.
	 */
	private Main.PDFPanel in, out;
	private JTextField message, inPage, outPage;

	@Before
	public void startWindow() throws Exception {
		Main.main(new String[0]);
		// Of the showing frames, the one whose title starts with cut2col is taken; if several
		// match, the last one wins.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().startsWith("cut2col"))
				frame = (JFrame) f;
		in = all(frame, Main.PDFPanel.class).get(0);
		out = all(frame, Main.PDFPanel.class).get(1);
		message = all(frame, JTextField.class).get(0);
		inPage = all(frame, JTextField.class).get(1);
		outPage = all(frame, JTextField.class).get(2);
		// Pages are rendered to fit the panel, so it must have its final size first. Under Xvfb,
		// with no window manager, the packed size can come back from the X server after setSize:
		// the window is then given its size again.
		waitFor("the window's size", () -> {
			// The wait ends once the input panel is more than 100 pixels high, which depends on
			// the validate queued on each poll.
			if (frame.getHeight() != 600)
				SwingUtilities.invokeLater(() -> frame.setSize(800, 600));
			SwingUtilities.invokeLater(frame::validate);
			return in.getHeight() > 100;
		});
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing every window, including dialogs and previews, keeps leftovers of one test out
		// of the next test's searches.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/**
	 * Walks the tree depth first, each component before its children, so indexes into the result
	 * follow that order.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/**
	 * Only exact text matches count, and nth picks among them in the order that all gives, so
	 * "off" 0 and "off" 1 are the first and second buttons with that text.
	 */
	private <T extends AbstractButton> T button(Class<T> type, String text, int nth) {
		List<T> named = new ArrayList<>();
		for (T b : all(frame, type))
			if (b.getText().equals(text))
				named.add(b);
		return named.get(nth);
	}

	private void click(String text, int nth) throws Exception {
		AbstractButton b = button(AbstractButton.class, text, nth);
		// invokeAndWait returns only after the click's listeners have run on the event thread.
		onEdt(b::doClick);
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The condition is polled about every 10 ms from the test thread; after 30 seconds the
		// test fails, naming what it waited for.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/**
	 * Waits for a window other than the main one that is, or holds, a T.
	 */
	private <T extends Component> T shown(Class<T> type) throws Exception {
		List<T> found = new ArrayList<>();
		// found is not cleared between polls, but the wait stops at the first poll that adds
		// anything, so get(0) comes from that poll.
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != frame) {
					if (type.isInstance(w))
						found.add(type.cast(w));
					found.addAll(all(w, type));
				}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static JLabel label(Container beside) {
		// The first JLabel in the field's parent is taken, such as " / 3" beside inPage.
		return all(beside.getParent(), JLabel.class).get(0);
	}

	/**
	 * Open PDF, then in the file chooser it opens the file is selected and approved.
	 */
	private void open(File pdf) throws Exception {
		AbstractButton load = button(AbstractButton.class, "Open PDF", 0);
		// The click goes through invokeLater because the chooser dialog it opens is modal and
		// would keep invokeAndWait from returning.
		SwingUtilities.invokeLater(load::doClick);
		JFileChooser chooser = shown(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(pdf);
			chooser.approveSelection();
		});
		// An empty task run with invokeAndWait lets the event thread work through what was queued
		// ahead of it before the test reads the panels.
		onEdt(() -> {});
	}

	private String cutAndMerge() throws Exception {
		// The output panel's PDFFile is kept so that the wait can see it replaced.
		PDFFile before = out.pdfFile;
		click("Cut & Merge", 0);
		// The Open PDF button being enabled again is taken as the end of the run.
		waitFor("the output", () -> out.pdfFile != before && button(AbstractButton.class, "Open PDF", 0).isEnabled());
		return message.getText();
	}

	private void mouse(int id, int button, double x, double y) throws Exception {
		// Positions are offset by the panel's ml and mt; button 3 carries BUTTON3_DOWN_MASK and
		// any other button BUTTON1_DOWN_MASK, including button 0 for a plain move.
		onEdt(() -> in.dispatchEvent(new MouseEvent(in, id, System.currentTimeMillis(),
				button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK,
				(int) Math.round(in.ml + x), (int) Math.round(in.mt + y), 1, false, button)));
	}

	/**
	 * Presses on the current page's left edge, drags it to x one pixel at a time and releases.
	 */
	private void dragLeftEdge(int button, double x) throws Exception {
		PageBound b = in.pb[in.pn];
		double from = b.ll, y = (b.lt + b.lb) / 2;
		mouse(MouseEvent.MOUSE_PRESSED, button, from, y);
		// For example, going from 50 to 62 gives drags at 51 through 62 and then the release at
		// 62; from 50.4 the drags stop at 61.4 and the release still lands at 62.
		for (int step = 1; step <= Math.abs(x - from); step++)
			mouse(MouseEvent.MOUSE_DRAGGED, button, from + Math.signum(x - from) * step, y);
		mouse(MouseEvent.MOUSE_RELEASED, button, x, y);
	}

	@Test
	public void openPdfShowsPageOneWithBothColumns() throws Exception {
		open(TestPdf.make("TTT"));
		assertEquals("1", inPage.getText());
		assertEquals(" / 3", label(inPage).getText());
		assertTrue(message.getText().startsWith("Click and drag mouse"));
		PageBound b = in.pb[1];
		// The test expects the left column's edges below half of pw and the right column's edges
		// above it.
		assertTrue(b.toString(), 0 < b.ll && b.ll < b.lr && b.lr < in.pw / 2 && in.pw / 2 < b.rl && b.rl < b.rr);

		PDFFile first = in.pdfFile;
		File notPdf = File.createTempFile("spj", ".pdf");
		notPdf.deleteOnExit();
		Files.write(notPdf.toPath(), "not a PDF".getBytes("UTF-8"));
		// A file named .pdf that holds plain text must make the load fail.
		open(notPdf);
		JOptionPane error = shown(JOptionPane.class);
		assertEquals("Error during loading input", error.getMessage());
		onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
		// A failed open still closes the file opened before, which leaves its decoder null.
		assertNull("the file opened before is closed", first.decoder);
	}

	@Test
	public void navigationMovesBothPanels() throws Exception {
		open(TestPdf.make("TTT"));
		cutAndMerge();
		click(">", 0);
		assertEquals("2", inPage.getText());
		// With four pieces per page, page n's first piece is output page 4(n − 1) + 1: 5 for page
		// 2 and 9 for page 3.
		assertEquals("page 2's first piece is output page 5", "5", outPage.getText());
		onEdt(() -> {
			inPage.setText("3");
			inPage.postActionEvent();
		});
		assertEquals("9", outPage.getText());
		// The second ">" belongs to the output panel; output page 10 still belongs to input page
		// 3, so the input page stays and subPage becomes 1.
		click(">", 1);
		assertEquals("10", outPage.getText());
		assertEquals("3", inPage.getText());
		assertEquals("output page 10 is page 3's lower left piece", 1, in.subPage);
	}

	@Test
	public void dragMovesAnEdgeAndTheRightButtonMovesItOnEveryPage() throws Exception {
		open(TestPdf.make("NN"));
		// scale is pw per 612 points, so gap is 62 points at that scale, between the line numbers
		// ending at 52 and the text starting at 72.
		double scale = in.pw / 612.0, gap = 62 * scale;
		assertTrue("the line numbers lie in the left box", in.pb[1].ll < 40 * scale);
		mouse(MouseEvent.MOUSE_MOVED, 0, in.pb[1].ll, (in.pb[1].lt + in.pb[1].lb) / 2);
		assertEquals(Cursor.W_RESIZE_CURSOR, frame.getCursor().getType());

		// A left-button drag changes the box of the current page only.
		dragLeftEdge(MouseEvent.BUTTON1, gap);
		assertEquals(gap, in.pb[1].ll, 1);
		click(">", 0);
		assertTrue("page 2 keeps its own edge", in.pb[2].ll < 40 * scale);

		// After a right-button drag, each page shown again is detected anew starting from the
		// dragged edge.
		dragLeftEdge(MouseEvent.BUTTON3, gap);
		click("<", 0);
		// The dragged edge is where every page's search starts: the line numbers are left out.
		assertTrue(in.pb[1].toString(), 52 * scale < in.pb[1].ll && in.pb[1].ll < 72 * scale);
		click(">", 0);
		assertTrue(in.pb[2].toString(), 52 * scale < in.pb[2].ll && in.pb[2].ll < 72 * scale);
	}

	@Test
	public void cutRadioButtonsChangeTheBoxes() throws Exception {
		open(TestPdf.make("T"));
		assertFalse(in.oneColumnPage());
		assertTrue(in.halfColumn());
		// The second "off" turns off the split into columns and the first turns off the halving of
		// each column, as oneColumnPage and halfColumn show.
		click("off", 1);
		assertTrue(in.oneColumnPage());
		assertTrue("the left box takes the whole page", in.pb[1].lr > in.pw * 0.8);
		click("off", 0);
		assertFalse(in.halfColumn());
	}

	@Test
	public void resetFramesDetectsTheBoxesAgain() throws Exception {
		open(TestPdf.make("T"));
		double detected = in.pb[1].ll;
		dragLeftEdge(MouseEvent.BUTTON3, detected + 20);
		// After the right-button drag, pb[0].ll holds the new edge; Reset Frames returns it to 0
		// and pb[1].ll to the value detected at first.
		assertEquals(detected + 20, in.pb[0].ll, 1);
		click("Reset Frames", 0);
		assertEquals(0, in.pb[0].ll, 0);
		assertEquals(detected, in.pb[1].ll, 0);
	}

	@Test
	public void cutAndMergeWritesTheOutputBesideTheInput() throws Exception {
		File pdf = TestPdf.make("TTT");
		// The output goes beside the input with _1col before .pdf; TestPdf.make also marks that
		// name for deletion.
		File written = new File(pdf.getPath().replace(".pdf", "_1col.pdf"));
		open(pdf);
		assertEquals(">>> The output pdf file was saved at  : " + written, cutAndMerge());
		PdfReader reader = new PdfReader(written.getPath());
		assertEquals(12, reader.getNumberOfPages());
		reader.close();
		assertEquals(" / 12", label(outPage).getText());
		assertEquals("1", outPage.getText());
	}

	@Test
	public void cutAndMergeShowsAFailure() throws Exception {
		File pdf = TestPdf.make("T");
		// A folder where the output should go cannot be written as a file.
		new File(pdf.getPath().replace(".pdf", "_1col.pdf")).mkdir();
		open(pdf);
		click("Cut & Merge", 0);
		JOptionPane error = shown(JOptionPane.class);
		assertEquals("Sorry, mission incomplete !!!", error.getMessage());
		onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	public void cancelStopsCutAndMergeEarly() throws Exception {
		// Sixty T pages, made by replacing the zero chars of a 60-char string, make the run long
		// enough to cancel; a full run would give 240 pages.
		open(TestPdf.make(new String(new char[60]).replace('\0', 'T')));
		JProgressBar progress = all(frame, JProgressBar.class).get(0);
		click("Cut & Merge", 0);
		waitFor("page 3", () -> progress.getValue() >= 3);
		for (JRadioButton radio : all(frame, JRadioButton.class))
			assertFalse("radio buttons are disabled while it runs", radio.isEnabled());
		PDFFile before = out.pdfFile;
		click("Cancel", 0);
		waitFor("the output", () -> out.pdfFile != before);
		int pages = out.getNumPages();
		// A cancelled run still loads a partial output with at least one page and fewer than 240.
		assertTrue("pages: " + pages, 0 < pages && pages < 60 * 4);
		waitFor("the radio buttons back", () -> button(JRadioButton.class, "on", 0).isEnabled());
	}

	@Test
	public void filesThatArePutAsideAreClosed() throws Exception {
		open(TestPdf.make("T"));
		cutAndMerge();
		PDFFile first = out.pdfFile;
		cutAndMerge();
		assertNull("the output before is closed when the new output is loaded", first.decoder);
		PDFFile second = out.pdfFile;
		open(TestPdf.make("T"));
		assertNull("the output is closed when another input is opened", second.decoder);
	}

	@Test
	public void checkForUpdatesShowsTheAnswer() throws Exception {
		JLabel status = null;
		for (JLabel l : all(frame, JLabel.class))
			if (l.getText().equals("Check for updates..."))
				status = l;
		File latest = File.createTempFile("spj", ".txt");
		latest.deleteOnExit();
		// The first answer is expected to match the version that the window checks against; the
		// second differs from it.
		String[][] answers = { { "34b", "You have the latest version." },
				{ "35", "New version 35 is available." } };
		for (String[] answer : answers) {
			Files.write(latest.toPath(), (answer[0] + "\n").getBytes("UTF-8"));
			// Each file URI is put into spj.update.url, which Util.check4Update reads in place of
			// its default address.
			checkForUpdates(status, latest.toURI().toString(), answer[1]);
		}
		// A file that does not exist makes opening the stream fail, which gives the failure
		// message.
		checkForUpdates(status, new File(latest.getPath() + ".missing").toURI().toString(), "Update check failed.");
	}

	private static void checkForUpdates(JLabel status, String url, String expected) throws Exception {
		System.setProperty("spj.update.url", url);
		onEdt(() -> status.dispatchEvent(new MouseEvent(status, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		// Each expected text differs from the one before, so a message left over from the last
		// check cannot end the wait early.
		waitFor(expected, () -> expected.equals(status.getText()));
	}

	@Test
	public void previewShowsPageOne() throws Exception {
		// Outside Windows the preview's C:/temp/test0.pdf is relative to the current folder,
		// which is target/ for the tests.
		File preview = new File("C:/temp/test0.pdf");
		// The parent folders are made first, then the test page is copied to the path the preview
		// opens.
		preview.getParentFile().mkdirs();
		Files.copy(TestPdf.make("T").toPath(), preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PDFFile.main(new String[0]);
		JLabel picture = all(shown(DWindow.class), JLabel.class).get(0);
		// The preview's picture must keep the letter page's 612 by 792 point ratio, about 0.773.
		assertEquals(612.0 / 792, picture.getIcon().getIconWidth() / (double) picture.getIcon().getIconHeight(), 0.01);
	}
}
