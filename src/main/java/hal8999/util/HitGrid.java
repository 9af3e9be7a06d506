/*
 * Speeds up point hit tests on rectangles by bucketing them into a 10 by 5 grid. add stores each
 * entry's text, data and bounds in parallel arrays and lists its index in every cell the rectangle
 * overlaps. indexAt scans only the cell under the point, and labelAt and dataAt read entries
 * through that result. clear resets the counts but keeps the arrays for reuse.
 */
package hal8999.util;

public final class HitGrid {

	// the grid always covers a fixed 640x400 area
	private int gridWidth = 640;
	private int gridHeight = 400;

	private int[][] cellItems;
	private int[] cellCounts;

	private String[] entryTexts;
	private long[] entryData;
	private int[] entryLeft;
	private int[] entryTop;
	private int[] entryRight;
	private int[] entryBottom;
	/**
	 * Index of the last added entry; -1 means empty, and add pre-increments it.
	 */
	private int count;

	private static final String emptyText = null;
	private static final int xCount = 10;
	private static final int yCount = 5;
	private static final int cellCount = xCount * yCount;

	public HitGrid(int width, int height) {
		clear();
	}

	public final void clear() {
		count = -1;
		if (cellCounts == null) {
			return;
		}
		for (int i = 0; i < cellCount; i++) {
			cellCounts[i] = 0;
		}
	}

	public final void add(String text, long data, int x, int y, int width, int height) {
		int index = ++count;
		// The first add allocates all cells and 100 entry slots; when the entry arrays are full
		// they grow by 10, with the contents copied over.
		if (cellItems == null) {
			cellItems = new int[cellCount][];
			cellCounts = new int[cellCount];
			for (int i = 0; i < cellCount; i++) {
				cellCounts[i] = 0;
			}
			allocate(100);
		} else if (index == entryTexts.length) {
			String[] oldTexts = entryTexts;
			long[] oldData = entryData;
			int[] oldLeft = entryLeft;
			int[] oldRight = entryRight;
			int[] oldTop = entryTop;
			int[] oldBottom = entryBottom;
			allocate(index + 10);
			for (int i = 0; i < index; i++) {
				entryTexts[i] = oldTexts[i];
				entryData[i] = oldData[i];
				entryLeft[i] = oldLeft[i];
				entryRight[i] = oldRight[i];
				entryTop[i] = oldTop[i];
				entryBottom[i] = oldBottom[i];
			}
		}
		entryTexts[index] = text;
		entryData[index] = data;
		entryLeft[index] = x;
		entryTop[index] = y;
		int right = (entryRight[index] = x + width);
		int bottom = (entryBottom[index] = y + height);
		int l, prevTop, top = 0;
		int idx = 0;
		// Cells are 64 by 80 pixels in row-major order. A rectangle spanning x 100 to 150 overlaps
		// column 1 (64..128) and column 2 (128..192).
		for (int yi = 0; yi < yCount; yi++) {
			prevTop = top;
			top = gridHeight * (yi + 1) / yCount;
			l = 0;
			for (int xi = 0; xi < xCount; xi++) {
				int prevLeft = l;
				l = gridWidth * (xi + 1) / xCount;
				if (x < l && y < top && right > prevLeft && bottom > prevTop) {
					int ci = cellCounts[idx]++;
					if (cellItems[idx] == null) {
						cellItems[idx] = new int[6];
					} else if (ci == cellItems[idx].length) {
						int[] old = cellItems[idx];
						cellItems[idx] = new int[ci + 4];
						System.arraycopy(old, 0, cellItems[idx], 0, ci);
					}
					cellItems[idx][ci] = index;
				}
				idx++;
			}
		}
	}

	private void allocate(int numEntries) {
		entryTexts = new String[numEntries];
		entryData = new long[numEntries];
		entryLeft = new int[numEntries];
		entryTop = new int[numEntries];
		entryRight = new int[numEntries];
		entryBottom = new int[numEntries];
	}

	/**
	 * Point (200,100) maps to column 3, row 1, so cell 13; points must lie inside the 640 by 400
	 * area.
	 */
	public final int indexAt(int mx, int my) {
		int xc = mx * xCount / gridWidth;
		int yc = my * yCount / gridHeight * xCount;
		int idx = xc + yc;
		int count;
		if ((count = cellCounts[idx]) == 0) {
			return -1;
		}
		int[] ar = cellItems[idx];
		// Entries are listed in the order they were added, so the oldest containing entry wins;
		// right and bottom edges are exclusive.
		for (int i = 0; i < count; i++) {
			idx = ar[i];
			if (mx >= entryLeft[idx] && my >= entryTop[idx] && mx < entryRight[idx] && my < entryBottom[idx]) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Returns null when no entry is under the point.
	 */
	public final String labelAt(int mx, int my) {
		int index;
		if ((index = indexAt(mx, my)) == -1) {
			return emptyText;
		}
		return entryTexts[index];
	}

	public final long dataAt(int index) {
		return entryData[index];
	}

}
