/*
 * Cuts each PDF page into column pieces and writes each piece as its own page of a new PDF with
 * iText. For every source page, split builds up to four crop rectangles from margins the Main
 * panel supplies. It skips pieces the panel's layout excludes or that blankPage finds empty, and
 * writes each kept piece as the whole imported page under a crop box. It also records page
 * mappings in the panel and, under Main.GUI, drives progress and cancellation.
 */
package spj;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

import javax.swing.SwingUtilities;

import jlab.graphics.DImage;

public class SplitMerge {
	/**
	 * Half a centimetre in PDF points, at 72 points per inch.
	 */
	final static float HALF_CM = 14.17f;
	
	static void print(Rectangle r, String prompt) {
		System.out.println(prompt + " (" + r.getLeft() + "," + r.getBottom() + "), (" + r.getRight()
						+ "," + r.getTop() + ") " + "w = " + r.getWidth() + " h = " + r.getHeight());
	}

	static Rectangle getCropBoxWithRotation(PdfReader reader, int p) {
		Rectangle sz = reader.getPageSize(p);
		Rectangle cb = reader.getCropBox(p);
		return rotate(cb, sz.getWidth(), sz.getHeight(), reader.getPageRotation(p));
	}
	
	/**
	 * Maps cb into the coordinates of a w by h page turned by rotation degrees; e.g. 90 with w 612
	 * turns (0,0,612,792) into (0,0,792,612). Other angles return cb itself.
	 */
	static Rectangle rotate(Rectangle cb, float w, float h, int rotation) {
		float left = cb.getLeft();
		float bottom = cb.getBottom();
		float right = cb.getRight();
		float top = cb.getTop();
		switch(rotation) {
		case 90: return new Rectangle(bottom, w - right, top, w - left);
		case 180: return new Rectangle(w - right, h - top, w - left, h - bottom);
		case 270: return new Rectangle(h - top, left, h - bottom, right);
		default: return cb;
		}
	}
			
	/**
	 * main and its inPdfPanel are needed even without GUI, for margins, pixels and the final
	 * showInPage; ov is how far each half reaches past a column's middle.
	 */
	static void split(String in, String out, final Main main, int curPageNo, double ov) throws Exception {
		if(Main.GUI)
			main.btnCancel.setEnabled(true);
		if(Main.GUI)
			main.isCancelled = false;
		Main.PDFPanel pdfPanel = main.inPdfPanel;
		
		PdfReader reader = new PdfReader(in);
		int numPages = reader.getNumberOfPages();

		// The first document size is the union of every page's rotated crop box.
		Rectangle ps = getCropBoxWithRotation(reader, 1);
		for (int i = 2; i <= numPages; i++) {
			Rectangle ps0 = getCropBoxWithRotation(reader, i);
			float d;
			if((d = ps0.getLeft()) < ps.getLeft())
				ps.setLeft(d);
			if((d = ps0.getRight()) > ps.getRight())
				ps.setRight(d);
			if((d = ps0.getBottom()) < ps.getBottom())
				ps.setBottom(d);
			if((d = ps0.getTop()) > ps.getTop())
				ps.setTop(d);
		}
		Document document = new Document(ps);
		
		// The output stream is closed even when a page fails, so the file is not left open. The
		// reader needs no such care: it has read the whole file when it is made.
		FileOutputStream os = new FileOutputStream(out);
		try {
			PdfWriter writer = PdfWriter.getInstance(document, os);
			PdfContentByte ctb = null;

			// Mappings from an earlier run are dropped so they describe only this output.
			pdfPanel.i2o.clear();
			pdfPanel.o2i.clear();
			int oPageNo=1;
			if(Main.GUI)
				main.pbar.setMaximum(numPages);
			boolean docOpened = false;
			for (int i = 1; i <= numPages; i++) {
				if(Main.GUI) {
					main.progress = i;
					// The runnable reads main.progress when it runs, so it may show a later page;
					// after cancelling, the pages written so far are still closed into the file.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							main.pbar.setValue(main.progress);
						}
					});
					if(main.isCancelled)
						break;
				}
				// blankPage reads the panel's pn and pixmap, not i, so the panel is moved to page
				// i first.
				pdfPanel.showPage(i,false);
			
				Rectangle box = getCropBoxWithRotation(reader, i);

				double mlL = pdfPanel.getLLMargin(i,box.getWidth());
				double mrL = pdfPanel.getLRMargin(i,box.getWidth());
				double mlR = pdfPanel.getRLMargin(i,box.getWidth());
				double mrR = pdfPanel.getRRMargin(i,box.getWidth());

				double mt = pdfPanel.getLTMargin(i,box.getHeight());
				double mb = pdfPanel.getLBMargin(i,box.getHeight());
				double outH = (box.getTop() - box.getBottom() - mt - mb) / 2;

				// k 0 and 1 are the top and bottom of the left column, 2 and 3 of the right. With
				// height 792, margins 36 and ov 10, outH is 360, so piece 0 ends 10 points below
				// the middle and piece 1 starts 10 above; without half columns, 0 and 2 span the
				// full column.
				double[] left = { mlL, mlL, mlR, mlR };
				double[] right = { mrL, mrL, mrR, mrR };
				double[] top = {    mt, mt + outH - ov,      mt, mt + outH - ov };
				double[] bottom = { mb + (pdfPanel.halfColumn()?outH-ov:0),    mb,
						mb + (pdfPanel.halfColumn()?outH-ov:0),    mb };

				double pl = box.getLeft(), pb = box.getBottom();
				double pr = box.getRight(), pt = box.getTop();

				Rectangle[] cropBoxes = new Rectangle[left.length];

				int rotation = reader.getPageRotation(i);

				for (int k = 0; k < left.length; k++) {
					cropBoxes[k] = new Rectangle((float) (pl + left[k]), (float) (pb + bottom[k]),
							(float) (pr - right[k]), (float) (pt - top[k]));
				}
			
				// Until the document opens, its size stays the union ps.
				if(docOpened)
					document.setPageSize(box);
				for (int k = 0; k < left.length; k++) {
					if((k==1 || k==3) && !pdfPanel.halfColumn())
						continue;
					if((k==2 || k==3) && pdfPanel.oneColumnPage())
						continue;

					// Moves the left edge out: a landscape piece under ratio 1.37 is widened to
					// it, e.g. 400 by 350 gains 79.5; a piece taller than 1.37 widths gains h
					// minus 1.37 w.
					if (Main.fitKindle) {
						float w = cropBoxes[k].getWidth();
						float h = cropBoxes[k].getHeight();
						final float kindleW2H = 1.37f;
						if(w > h && (w / h) < kindleW2H)
							cropBoxes[k].setLeft(cropBoxes[k].getLeft() - (kindleW2H*h - w));
						else if((h / w) > kindleW2H)
							cropBoxes[k].setLeft(cropBoxes[k].getLeft() - (h - kindleW2H*w));
					}

					// The crop box applies to the next page started, so it precedes newPage.
					writer.setCropBoxSize(cropBoxes[k]);
					if(blankPage(pdfPanel, k))
						continue;
					if(!docOpened) {
						// Delayed opening document until the first page is processed, so we get new CropBox, not the old CropBox.
						document.open();
						ctb = writer.getDirectContent();
						docOpened = true;
					}

					document.newPage();
					// Output pages count from 1 in writing order; i2o keys are "page:piece"
					// strings.
					pdfPanel.i2o.put(i+":"+k,	new Integer(oPageNo));
					pdfPanel.o2i.put(new Integer(oPageNo++),	new int[] { i, k });
					PdfImportedPage page = writer.getImportedPage(reader, i);
					Rectangle rect = reader.getPageSize(i);
					// Each matrix turns the page the same way rotate does, so crop boxes from
					// getCropBoxWithRotation line up with the drawn content.
					if (rotation == 90) {
						ctb.addTemplate(page, 0f, -1f, 1f, 0f, 0f, rect.getWidth());
					} else if (rotation == 180) {
						ctb.addTemplate(page, -1f, 0f, 0f, -1f, rect.getWidth(), rect.getHeight());
					} else if (rotation == 270) {
						ctb.addTemplate(page, 0f, 1f, -1f, 0f, rect.getHeight(), 0f);
					} else {
						ctb.addTemplate(page, 1f, 0, 0, 1f, 0f, 0f);
					}
					if (Main.fitKindle) {
						ctb.setLineWidth(0.25f);
						ctb.setRGBColorStroke(200, 200, 200);
						ctb.moveTo(cropBoxes[k].getLeft(), cropBoxes[k].getBottom()+10);
						ctb.lineTo(cropBoxes[k].getLeft(), cropBoxes[k].getBottom());
						ctb.lineTo(cropBoxes[k].getLeft()+10, cropBoxes[k].getBottom());
						ctb.stroke();
					}
				}
			}
			if(Main.GUI)
				main.pbar.setValue(0);
			if(Main.GUI)
				main.btnCancel.setEnabled(false);
			document.close();
			writer.close();
			reader.close();
		} finally {
			os.close();
		}
		
		main.showInPage(curPageNo);
	}

	/**
	 * Tests piece k of the panel's current page, using bounds split midway between lt and lb in
	 * half-column mode; zero width or height counts as blank.
	 */
	static boolean blankPage(Main.PDFPanel pdfPanel, int k) {
		int pn = pdfPanel.pn;

		int left = 0, right = 0, top = 0, bottom = 0;
		int mid = (int) (pdfPanel.pb[pn].lt + pdfPanel.pb[pn].lb)/2;
		if(k==0 || k==1) { left = (int)pdfPanel.pb[pn].ll; right = (int)pdfPanel.pb[pn].lr; }
		if(k==2 || k==3) { left = (int)pdfPanel.pb[pn].rl; right = (int)pdfPanel.pb[pn].rr; }
		if(k==0 || k==2) { top = (int)pdfPanel.pb[pn].lt; bottom = pdfPanel.halfColumn()?mid:(int)pdfPanel.pb[pn].lb; }
		if(k==1 || k==3) { bottom = (int)pdfPanel.pb[pn].lb; top = pdfPanel.halfColumn()?mid:(int)pdfPanel.pb[pn].lt; }
		if(left == right || top==bottom)
			return true;

		int sum = 0;

		int[][] pixmap = pdfPanel.getPixmap();
		// Darkness is measured against the lightest pixel, so a uniform background of any shade
		// sums to zero.
		int maxC = -1;
		for(int x=left;x<right;x++)
			for(int y=top;y<bottom;y++) {
				int c = getGrey(pixmap[x][y]);
				if(maxC < c)
					maxC = c;
			}
		for(int x=left;x<right;x++)
			for(int y=top;y<bottom;y++) {
				sum += maxC - getGrey(pixmap[x][y]);
			}
		
		// Blank when mean darkness is under 0.1; e.g. a 100 by 100 region divides by 101 times
		// 101, so the sum must stay under 1020.1.
		return ((double)sum/((right-left+1)*(bottom-top+1)) < 0.1d);
	}

	private static int getGrey(int c) {
		int r = DImage.getR(c);
		int g = DImage.getG(c);
		int b = DImage.getB(c);
		return (r+g+b)/3;
	}

	/**
	 * Unrotated crop box of one page; the reader is closed before returning.
	 */
	static Rectangle pageBox(String file, int pageNo) throws Exception {
		PdfReader reader = new PdfReader(file);
		Rectangle box = reader.getCropBox(pageNo);
		reader.close();
		return box;
	}

	static String toString(Rectangle box) {
		String out = "";
		out += "[";
		out += box.getLeft() + " : ";
		out += box.getBottom() + " : ";
		out += box.getRight() + " : ";
		out += box.getTop();
		out += "]";
		return out;
	}
}
