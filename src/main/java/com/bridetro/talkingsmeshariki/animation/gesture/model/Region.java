package com.bridetro.talkingsmeshariki.animation.gesture.model;

public class Region {
	private int x, y;
	private int width, height;

	/**
	 * Creates new Region
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param width
	 *            region width
	 * @param height
	 *            region height
	 */
	public Region(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Converts Region to array of cells. A cell is integer value which
	 * determines position x, y as y * 10 + x
	 */
	public int[] toCells() {
		// Cells are filled column by column. A 2x2 region at x = 1, y = 2 gives 21, 31, 22, 32.
		int[] res = new int[width * height];
		int offset = 0;
		for (int ax = x; ax < x + width; ax++) {
			for (int ay = y; ay < y + height; ay++) {
				res[offset] = ay * 10 + ax;
				offset++;
			}
		}
		return res;
	}

	/**
	 * Rounds to the nearest cell. The right and bottom edges are inclusive, so a 2-wide region at
	 * x = 1 accepts x = 1 to 3.
	 */
	public boolean contains(float ax, float ay) {
		final int rx = Math.round(ax);
		final int ry = Math.round(ay);
		return rx >= x &&  rx <=  x + width && ry >= y && ry <= y + height;
	}
}
