/*
 * Stand-in for the author's jlab.graphics library, which no registry serves. It holds only the
 * members that spj calls.
 */
package jlab.graphics;

import java.awt.image.BufferedImage;

/**
 * An image read as a pixmap of RGB ints.
 */
public class DImage {
	final BufferedImage image;

	public DImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * The image's RGB ints indexed [x][y]: length is the width and [0].length the height.
	 */
	public int[][] getPixmap() {
		int[][] pixmap = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < pixmap.length; x++)
			for (int y = 0; y < pixmap[x].length; y++)
				pixmap[x][y] = image.getRGB(x, y);
		return pixmap;
	}

	public static int getR(int c) {
		return (c >> 16) & 0xff;
	}

	public static int getG(int c) {
		return (c >> 8) & 0xff;
	}

	public static int getB(int c) {
		return c & 0xff;
	}
}
