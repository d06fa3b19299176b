package com.lanretix.cb2editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.JPanel;

// Draws a level grid, either as the editor view or as a preview.
public class LevelPanel extends JPanel {
	// Image for each cell type.
	private static Hashtable<CB2Editor.CellType, Image> m_cellImages;
	
	/**
	 * This must run before any paint. Hashtable rejects null values, so a cell type with no image
	 * makes put throw NullPointerException.
	 */
	public static void init() {
		m_cellImages = new Hashtable<>();
		for (CB2Editor.CellType ct: CB2Editor.CellType.values()) {
			Image img = CB2Editor.getStaticImage(ct);
			m_cellImages.put(ct, img);
		}
	}

	LevelPanel() {
		// Number of rows.
		int rows = CB2Editor.GRID_HEIGHT;

		// The width is 58 columns. The height is 18 grid rows plus 4 rows for the key area. With
		// the preview cell size of 20 this gives 1160 x 440, which matches the preview width in
		// BrowseRecentFrame.
		int width = mCols * getCellSize(),
			height = rows*getCellSize() + 4*getCellSize();
		setMinimumSize(new Dimension(width, height));
		setMaximumSize(new Dimension(width, height));
		setSize(new Dimension(width, height));
	}

	// Previews use their own grid.
	public void setPreview(boolean preview) {
		mPreview = preview;
		if (preview) {
			m_grid = CB2Editor.createGrid();
			// The constructor sized the panel with the editor's cell size.
			Dimension size = new Dimension(mCols * getCellSize(), 22 * getCellSize());
			setMinimumSize(size);
			setMaximumSize(size);
			setSize(size);
		}
	}

	public void setWidth(int w) {
		m_width = w;
		if (mPreview) {
			CB2Editor.adjustGridWidth(m_grid, w);
			repaint();
		}
	}

	// Previews use a fixed cell size; otherwise the editor's is used.
	public int getCellSize() {
		// A fixed 20 keeps preview sizes independent of the editor's zoom.
		int cellSize = CB2Editor.DEFAULT_CELL_SIZE;
		if (!mPreview) {
			cellSize = CB2Editor.getCellSize();
		}
		return cellSize;
	}

	public void setGridCell(int x, int y, CB2Editor.CellType type) {
		m_grid[x][y] = type;
	}

	public void clearGrid() {
		CB2Editor.clearGrid(m_grid);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Draw the blue background.
		g.setColor(new Color(83, 157, 208));
		g.fillRect(0, 0, mCols*getCellSize(), CB2Editor.GRID_HEIGHT*getCellSize());
		g.setColor(Color.BLACK);
		// Draw the grid.
		for (int x = 0; x <= mCols; x++)
		{
			g.drawLine(x*getCellSize(), 0,
				x*getCellSize(), CB2Editor.GRID_HEIGHT*getCellSize());
		}

		for (int y = 0; y <= CB2Editor.GRID_HEIGHT; y++)
		{
			g.drawLine(0, y*getCellSize(),
				mCols*getCellSize(), y*getCellSize());
		}

		// Draw the center line.
		if (!mPreview) {
			g.setColor(new Color(200, 0, 0));
			// The vertical center line uses the level width, not the 58 columns. For example,
			// width 40 at cell size 20 gives x0 = 400.
			int x0 = m_width*getCellSize()/2;
			int y0 = CB2Editor.GRID_HEIGHT*getCellSize()/2;
			g.drawLine(0, y0 - 1,
				mCols*getCellSize(), y0 - 1);
			g.drawLine(0, y0,
				mCols*getCellSize(), y0);
			g.drawLine(0, y0 + 1,
				mCols*getCellSize(), y0 + 1);

			g.drawLine(x0 - 1, 0, x0 - 1, CB2Editor.GRID_HEIGHT*getCellSize());
			g.drawLine(x0, 0, x0, CB2Editor.GRID_HEIGHT*getCellSize());
			g.drawLine(x0 + 1, 0, x0 + 1, CB2Editor.GRID_HEIGHT*getCellSize());
		}

		// Optimize drawing by only caring if the updated region overlaps
		// with the given clip rectangle.
		Rectangle clipRect = g.getClipBounds();
		// The clip is turned into a cell range, and the ends are rounded up so partly covered
		// cells are redrawn. For example, clip x=30, width=25, cell 20 gives x1=1 and
		// x2=(30+25+19)/20=3, so cells 1 and 2 are drawn.
		int x1 = clipRect.x/getCellSize();
		int y1 = clipRect.y/getCellSize();
		int x2 = (clipRect.x + clipRect.width + getCellSize() - 1)/getCellSize();
		int y2 = (clipRect.y + clipRect.height + getCellSize() - 1)/getCellSize();
		if (x2 > mCols) {
			x2 = mCols;
		}
		if (y2 > CB2Editor.GRID_HEIGHT) {
			y2 = CB2Editor.GRID_HEIGHT;
		}

		// Draw in the cells individually.
		CB2Editor.CellType[][] grid = getGrid();
		for (int x = x1; x < x2; x++)
		{
			for (int y = y1; y < y2; y++)
			{
				// Only draw non-blank cells.
				CB2Editor.CellType ct = grid[x][y];
				if (CB2Editor.isEmptyOrInvalid(ct)) {
					continue;
				}
				Image i = m_cellImages.get(ct);
				if (i == null) {
					continue;
				}
				// The 60x60 source area of each image is scaled into one cell.
				g.drawImage(i,
					x*getCellSize(), y*getCellSize(),
					(x + 1)*getCellSize(), (y + 1)*getCellSize(),
					0, 0, CB2Editor.NATIVE_CELL_SIZE,
					CB2Editor.NATIVE_CELL_SIZE, null);
			}
		}

		// Don't draw the key area for previews.
		if (!mPreview) {
			// Draw the region underneath the level grid.
			paintKeyArea(g);

			// Do one time grid initialization on the first paint.
			if (m_paintCount == 0) {
				CB2Editor.initGrid();
			}
		}
		m_paintCount++;
	}

	private void paintKeyArea(Graphics g) {
		Rectangle clipRect = g.getClipBounds();
		// Cover up the right side of the drawing area, if needed.
		g.setColor(Color.BLACK);
		// Columns from m_width up to 58 lie outside the level and are blacked out.
		g.fillRect(m_width*getCellSize(), 0,
			(mCols - m_width)*getCellSize(), CB2Editor.GRID_HEIGHT*getCellSize());

		// Paint the key area.
		g.setColor(new Color(230, 204, 179));
		// The key row sits one cell-row below the grid, at 380 pixels for a cell size of 20.
		int keyY = CB2Editor.GRID_HEIGHT*getCellSize() + getCellSize();
		// The key is drawn only when the clip reaches within 20 pixels above the key row.
		if (clipRect.y + clipRect.height > keyY - 20) {
			// Draw the key background.
			g.fillRect(0, keyY,
				mCols*getCellSize(), getCellSize());
			g.setColor(Color.BLACK);

			int currY = keyY;
			int currX = CB2Editor.keyPadding();
			int slotWidth = getCellSize() + CB2Editor.keyPadding();
			for (CB2Editor.CellType ct: CB2Editor.CellType.values()) {
				if (CB2Editor.isEmptyOrInvalid(ct)) {
					continue;
				}

				Image img = m_cellImages.get(ct);
				if (img != null) {
					g.drawImage(img,
						currX, currY,
						currX + getCellSize(),
						currY + getCellSize(),
						0, 0, CB2Editor.NATIVE_CELL_SIZE,
						CB2Editor.NATIVE_CELL_SIZE, null);
				}

				if (ct == CB2Editor.m_currentCellType) {
					// Draw a selection rectangle.
					g.drawRect(currX - 2,
						currY - 2,
						getCellSize() + 4,
						getCellSize() + 4);
					g.drawRect(currX - 3,
						currY - 3,
						getCellSize() + 6,
						getCellSize() + 6);
					g.drawRect(currX - 4,
						currY - 4,
						getCellSize() + 8,
						getCellSize() + 8);
				}

				currX += slotWidth;
			}

			// Figure out the left side of the font string.
			currX = getCellSize()*4/8;
			currY = keyY - 2*getCellSize()/5;
			g.drawString("R", currX, currY);
			currX += slotWidth;
			g.drawString("D", currX, currY);
			currX += slotWidth;
			g.drawString("A", currX, currY);
			currX += slotWidth;
			g.drawString("L", currX, currY);
			currX += slotWidth;
			g.drawString("N", currX, currY);
			currX += slotWidth;
			g.drawString("I", currX, currY);
			currX += slotWidth;
			g.drawString("T", currX, currY);
			currX += slotWidth;
			g.drawString("C", currX, currY);
			currX += 4*slotWidth;

			g.drawString("B", currX, currY);
			currX += 6*slotWidth;
			g.drawString("M", currX, currY);
			currX += 4*slotWidth;
			g.drawString("S", currX, currY);
			currX += 4*slotWidth;
			g.drawString("K", currX, currY);
			currX += 2*slotWidth;
			g.drawString("G", currX, currY);
			currX += 4*slotWidth;

			g.drawString("P", currX, currY);
			currX += 6*slotWidth;
			g.drawString("U", currX, currY);
			currX += 4*slotWidth;
			g.drawString("O", currX, currY);
			currX += 4*slotWidth;
			g.drawString("Z", currX, currY);
			currX += 4*slotWidth;
			g.drawString("H", currX, currY);
			currX += 1*slotWidth;
			g.drawString("F", currX, currY);
			currX += 1*slotWidth;
			g.drawString("X", currX, currY);
			currX += 1*slotWidth;
			g.drawString("E", currX, currY);
		}
	}

	/**
	 * Preview panels draw their own grid, and editor panels draw the shared CB2Editor.m_grid.
	 */
	public CB2Editor.CellType[][] getGrid() {
		if (mPreview) {
			return m_grid;
		}
		return CB2Editor.m_grid;
	}

	private static int m_paintCount = 0;
	private final static int mCols = CB2Editor.GRID_WIDTH;
	private CB2Editor.CellType[][] m_grid;
	private int m_width;
	private boolean mPreview = false;
}
