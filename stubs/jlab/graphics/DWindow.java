/*
 * Stand-in for the author's jlab.graphics library, which no registry serves. It holds only the
 * members that spj calls.
 */
package jlab.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A window that shows a picture and draws on it. Closing it disposes it only, so it never ends
 * the program that opened it.
 */
public class DWindow extends JFrame {
	public static final Color RED = Color.RED;

	private final JLabel view = new JLabel();
	private BufferedImage picture;

	/**
	 * An empty window; setPixmap gives it a picture.
	 */
	public DWindow() {
		open(null);
	}

	/**
	 * A blank white w by h picture to draw on.
	 */
	public DWindow(int w, int h) {
		BufferedImage blank = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = blank.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		open(blank);
	}

	public DWindow(DImage img) {
		open(img.image);
	}

	/**
	 * The picture is set before the window is shown, so it opens at the picture's size.
	 */
	private void open(BufferedImage img) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		add(view);
		if (img != null)
			setPicture(img);
		setVisible(true);
	}

	/**
	 * Shows a pixmap of RGB ints indexed [x][y].
	 */
	public void setPixmap(int[][] pixmap) {
		BufferedImage img = new BufferedImage(pixmap.length, pixmap[0].length, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < pixmap.length; x++)
			for (int y = 0; y < pixmap[x].length; y++)
				img.setRGB(x, y, pixmap[x][y]);
		setPicture(img);
	}

	public void draw(int x, int y, DImage img) {
		Graphics g = picture.getGraphics();
		g.drawImage(img.image, x, y, null);
		g.dispose();
		view.repaint();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		drawLine(Color.BLACK, x1, y1, x2, y2);
	}

	public void drawLine(Color color, int x1, int y1, int x2, int y2) {
		Graphics g = picture.getGraphics();
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
		g.dispose();
		view.repaint();
	}

	private void setPicture(BufferedImage img) {
		picture = img;
		view.setIcon(new ImageIcon(img));
		pack();
	}
}
