package spj;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the letter-size PDFs the tests cut, one page a letter: T two columns, O one column,
 * H two columns whose right one ends above the middle, R two columns on a page with /Rotate 90,
 * N two columns with line numbers at 40 to 52 points in the left margin.
 * Words are grey bars, so no font is needed to render them.
 */
class TestPdf {
	static final float GUTTER = 18;

	static File make(String pages) throws Exception {
		File file = File.createTempFile("spj", ".pdf");
		file.deleteOnExit();
		new File(file.getPath().replace(".pdf", "_1col.pdf")).deleteOnExit();
		Document document = new Document(PageSize.LETTER);
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		for (char kind : pages.toCharArray()) {
			document.setPageSize(kind == 'R' ? PageSize.LETTER.rotate() : PageSize.LETTER);
			if (document.isOpen())
				document.newPage();
			else
				document.open();
			PdfContentByte cb = writer.getDirectContent();
			float w = document.getPageSize().getWidth(), h = document.getPageSize().getHeight();
			if (kind == 'O') {
				column(cb, 72, w - 72, h - 72, 72);
			} else {
				column(cb, 72, w / 2 - GUTTER / 2, h - 72, 72);
				column(cb, w / 2 + GUTTER / 2, w - 72, h - 72, kind == 'H' ? h * 0.6f : 72);
			}
			if (kind == 'N')
				column(cb, 40, 52, h - 72, 72);
		}
		document.close();
		return file;
	}

	/**
	 * Lines of words 7 points high, 11 apart, from top down to bottom.
	 */
	private static void column(PdfContentByte cb, float left, float right, float top, float bottom) {
		Random random = new Random(1);
		for (float y = top - 7; y >= bottom; y -= 11)
			for (float x = left; x < right; x += 4) {
				float word = Math.min(8 + random.nextInt(40), right - x);
				cb.rectangle(x, y, word, 7);
				x += word;
			}
		cb.setGrayFill(0.2f);
		cb.fill();
	}
}
