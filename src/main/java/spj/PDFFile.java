/*
 * Renders pages of one PDF with PdfDecoder and scales them to fit a requested box. The constructor
 * opens the file and records the page count. getImage renders a page at scale 1 and keeps that
 * render in img until a different page is asked for. It then hands the render to scale for a
 * bilinear resize whose size keeps the crop box's aspect ratio. close releases the decoder, and
 * the static main methods open files directly and show rendered pages in DWindow or a JFrame.
 */
package spj;

import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import jlab.graphics.DImage;
import jlab.graphics.DWindow;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.PdfPageData;

public class PDFFile {
	PdfDecoder decoder;
	int numPages;
	int lastImagePageNo;
	/**
	 * Render at scale 1 of page lastImagePageNo, reused while the same page is requested at other
	 * sizes.
	 */
	BufferedImage img = null;

	/**
	 * On failure the exception is only printed, so decoder may be null or unopened and numPages
	 * stays 0.
	 */
	PDFFile(String fn) {
		try {
			decoder = new PdfDecoder(true);
			PdfDecoder.init(true);
			FontMappings.setFontReplacements();
			decoder.openPdfFile(fn);
			numPages = decoder.getPageCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nulling decoder makes a second call do nothing; getImage after close meets a null decoder
	 * and returns null.
	 */
	public void close() {
		if(decoder != null) {
			decoder.closePdfFile();
			decoder = null;
		}
	}
	
	/**
	 * Returns page p fitted inside w by h with its crop-box aspect ratio, or null if anything
	 * throws, including a fitted side that truncates to 0, which BufferedImage rejects.
	 */
	BufferedImage getImage(int p, int w, int h) {
		try {
			PdfPageData pd = decoder.getPdfPageData();
			// Only a new page re-renders; a new size alone reuses img, since resizing happens
			// afterwards.
			if(img == null || p != lastImagePageNo) {
				lastImagePageNo = p;
				decoder.setPageParameters(1, p);
				img = decoder.getPageAsImage(p);
			}
			int cropW = pd.getCropBoxWidth(p);
			int cropH = pd.getCropBoxHeight(p);
			int rotation = pd.getRotation(p);
			// A quarter-turned page is shown with width and height exchanged, so the box to fit is
			// swapped too.
			if (rotation == 90 || rotation == 270) {
				int t = cropW;
				cropW = cropH;
				cropH = t;
			}

			float sW = w / (float) cropW;
			float sH = h / (float) cropH;
			// The smaller factor fits both sides; e.g. a 600 by 800 crop box into 300 by 300 gives
			// 0.5 and 0.375, so 0.375 and an image of 225 by 300.
			float scale = Math.min(sW, sH);

			w = (int) (cropW * scale);
			h = (int) (cropH * scale);
			
			return scale(img, w, h);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stretches image to exactly width by height with bilinear interpolation; aspect ratio is not
	 * kept here, so callers pass fitted sizes.
	 */
	BufferedImage scale(BufferedImage image, int width, int height) {
	    BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D graphics2D = scaledImage.createGraphics();
	    graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    graphics2D.drawImage(image, 0, 0, width, height, null);
	    graphics2D.dispose();
	    
	    return scaledImage;		
	}
	
	int getNumPages() {
		return numPages;
	}

	/**
	 * Shows page 1 of a fixed file fitted into 300 by 400.
	 */
	public static void main0(String []args) {
		PDFFile file = new PDFFile("C:/Users/user1/Documents/Document1_1col.pdf");
		new DWindow(new DImage(file.getImage(1, 300, 400)));
	}
	
	
	/**
	 * The file is closed before display, since the rendered image no longer needs the decoder.
	 */
	public static void main(String[] args) {
		
		PdfDecoder decode_pdf = new PdfDecoder(true);
		
		/** set font mappings */
		FontMappings.setFontReplacements();
		
		try{
		
			PdfDecoder.init(true);
			
			/** open the pdf file*/
			decode_pdf.openPdfFile("C:/temp/test0.pdf");
			
			/** render the first page as an image */
			BufferedImage img=decode_pdf.getPageAsImage(1);
			
			/** close pdf file after done so can open another file.*/
			decode_pdf.closePdfFile();
			
			new DWindow(new DImage(img));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}		
	
	/**
	 * Two decoders sit side by side as Swing components; each renders its page once at scale 1 to
	 * measure it, then is rescaled to fit the component and decodes that page to draw itself.
	 */
	public static void main2(String[] args) throws Exception {
		final JFrame frame = new JFrame("cut2col (v 0.3) : J.Doe");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new GridLayout(1,2));
		PdfDecoder decoder = new PdfDecoder(true);
		FontMappings.setFontReplacements();
		PdfDecoder decoder2 = new PdfDecoder(true);

		frame.add(decoder);
		frame.add(decoder2);
		
		frame.pack();
		frame.setSize(700, 500);
		frame.setVisible(true);
		frame.repaint();
		
		PdfDecoder.init(true);
		
		decoder.openPdfFile("C:/Users/user1/Documents/A00-c180.pdf");
		decoder.getSize();
		decoder.setPageParameters(1f, 1);
		BufferedImage currentImage = decoder.getPageAsImage(1);
		// Per-axis ratio of component size to rendered size; the minimum keeps the whole page
		// visible.
		double sx = decoder.getWidth() / (double) currentImage.getWidth();
		double sy = decoder.getHeight() / (double) currentImage.getHeight();
		System.out.println(sx + "," + sy);
		decoder.setPageParameters((float)Math.min(sx, sy), 1);
		decoder.setDisplayView(1, 2);
		decoder.decodePage(1);

		int pageNo = 2;
		
		PdfDecoder.init(true);
		decoder2.openPdfFile("C:/Users/user1/Documents/A00-c180x.pdf");
		decoder2.setPageParameters(1f, pageNo);
		BufferedImage currentImage2 = decoder2.getPageAsImage(pageNo);
		sx = decoder2.getWidth() / (double) currentImage2.getWidth();
		sy = decoder2.getHeight() / (double) currentImage2.getHeight();
		System.out.println(sx + "," + sy);
		decoder2.setPageParameters((float)Math.min(sx, sy), pageNo);
		decoder2.setDisplayView(1, 2);
		decoder2.decodePage(pageNo);
		
		frame.repaint();
		
		new DWindow(new DImage(decoder2.getPageAsImage(pageNo)));
	}
	
	/**
	 * Renders page 1 through two separate decoders, each at scale 1 to measure and again at the
	 * scale that fits 300 by 400, e.g. a 600 by 800 render gives 0.5 and a 300 by 400 result.
	 */
	public static void mainY(String[] args) throws Exception {

		int w0 = 300, h0 = 400;
		
		PdfDecoder decoder = new PdfDecoder(true);
		FontMappings.setFontReplacements();

		PdfDecoder decoder2 = new PdfDecoder(true);
		
		PdfDecoder.init(true);
		
		decoder.openPdfFile("C:/Users/user1/Documents/Document1_1col.pdf");
		decoder.getSize();
		
		decoder.setPageParameters(1f, 1);
		
		BufferedImage currentImage = decoder.getPageAsImage(1);
		double sx = w0 / (double) currentImage.getWidth();
		double sy = h0 / (double) currentImage.getHeight();
		System.out.println(sx + "," + sy);
		decoder.setPageParameters((float)Math.min(sx, sy), 1);
		currentImage = decoder.getPageAsImage(1);
		new DWindow(new DImage(currentImage));

		
		PdfDecoder.init(true);
		decoder2.openPdfFile("C:/Users/user1/Documents/Document1_1col.pdf");
		decoder2.getSize();
		decoder2.setPageParameters(1f, 1);
		BufferedImage currentImage2 = decoder2.getPageAsImage(1);
		sx = w0 / (double) currentImage2.getWidth();
		sy = h0 / (double) currentImage2.getHeight();
		System.out.println(sx + "," + sy);
		decoder2.setPageParameters((float)Math.min(sx, sy), 1);
		currentImage = decoder2.getPageAsImage(1);
		new DWindow(new DImage(currentImage));
	}
}
