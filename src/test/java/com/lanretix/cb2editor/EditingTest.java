/*
 * Drives grid editing by sending synthetic key and mouse events straight to the level panel, then
 * reading CB2Editor's static grid and current cell type back. Each test starts from the default
 * level at width 29 with BAR chosen. So the coordinates and counts below assume columns 0 to 28,
 * the default door at 10,10 and the bear at 14,10.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.dragCell;
import static com.lanretix.cb2editor.EditorDriver.mouse;
import static com.lanretix.cb2editor.EditorDriver.pressCell;
import static com.lanretix.cb2editor.EditorDriver.release;
import static com.lanretix.cb2editor.EditorDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanretix.cb2editor.CB2Editor.CellType;

/** Choosing the cell type and editing the grid with the mouse. */
class EditingTest
{
    @BeforeEach
    void reset() throws Exception
    {
        EditorDriver.reset();
    }

    private static CellType cell(int x, int y)
    {
        // The grid is indexed column first, as m_grid[x][y].
        return CB2Editor.m_grid[x][y];
    }

    private static int count(CellType type)
    {
        // Counts over every column, including those past the current width.
        int n = 0;
        for (CellType[] column : CB2Editor.m_grid)
        {
            for (CellType c : column)
            {
                n += c == type ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void lettersSpaceTabAndTheKeyRowChooseTheCellType() throws Exception
    {
        type('b');
        assertEquals(CellType.BRICK, CB2Editor.m_currentCellType);
        // After the first 'b' has chosen BRICK, each further 'b' steps through this cycle and
        // wraps back to BRICK on the sixth press.
        CellType[] bricks = { CellType.SOLID_BRICK, CellType.MOVING_BRICK_UP, CellType.MOVING_BRICK_DOWN,
            CellType.MOVING_BRICK_LEFT, CellType.MOVING_BRICK_RIGHT, CellType.BRICK };
        for (CellType expected : bricks)
        {
            type('b');
            assertEquals(expected, CB2Editor.m_currentCellType);
        }
        type('o');
        type('o');
        assertEquals(CellType.SILVER_BONUS, CB2Editor.m_currentCellType);
        // A key with no cell type leaves the choice unchanged.
        type('q');
        assertEquals(CellType.SILVER_BONUS, CB2Editor.m_currentCellType);

        type('a');
        release(KeyEvent.VK_SPACE);
        assertEquals(CellType.LADDER, CB2Editor.m_currentCellType);
        type('e');
        release(KeyEvent.VK_TAB);
        assertEquals(CellType.BEAR, CB2Editor.m_currentCellType);

        // The key row starts one cell below the grid; each slot is a cell plus the padding.
        int size = CB2Editor.getCellSize();
        int slot = size + CB2Editor.keyPadding();
        int y = CB2Editor.GRID_HEIGHT * size + size + size / 2;
        // Slot n's centre is keyPadding + n * slot + size / 2; slot 2 is BAR, slot 52 ERASER, and
        // slot 53, past the last, changes nothing.
        mouse(MouseEvent.MOUSE_CLICKED, CB2Editor.keyPadding() + 2 * slot + size / 2, y);
        assertEquals(CellType.BAR, CB2Editor.m_currentCellType);
        mouse(MouseEvent.MOUSE_CLICKED, CB2Editor.keyPadding() + 52 * slot + size / 2, y);
        assertEquals(CellType.ERASER, CB2Editor.m_currentCellType);
        mouse(MouseEvent.MOUSE_CLICKED, CB2Editor.keyPadding() + 53 * slot + size / 2, y);
        assertEquals(CellType.ERASER, CB2Editor.m_currentCellType);
    }

    @Test
    void clickTogglesEraserEmptiesAndDragPaintsInsideTheWidth() throws Exception
    {
        type('l');
        pressCell(3, 3);
        assertEquals(CellType.LADDER, cell(3, 3));
        // A second press on a cell that already holds the chosen type empties it.
        pressCell(3, 3);
        assertEquals(CellType.EMPTY, cell(3, 3));

        pressCell(0, 0);
        dragCell(1, 0);
        dragCell(2, 0);
        // Column 29 lies past width 29, so dragging there, or pressing column 30, leaves BLANK.
        dragCell(29, 0);
        assertEquals(CellType.LADDER, cell(2, 0));
        assertEquals(CellType.BLANK, cell(29, 0));
        pressCell(30, 5);
        assertEquals(CellType.BLANK, cell(30, 5));

        type('e');
        pressCell(1, 0);
        dragCell(2, 0);
        assertEquals(CellType.EMPTY, cell(1, 0));
        assertEquals(CellType.EMPTY, cell(2, 0));
        // The drag began at 1,0, so 0,0 keeps its ladder.
        assertEquals(CellType.LADDER, cell(0, 0));

        // A drag never paints over the bear or the door.
        type('t');
        pressCell(13, 10);
        dragCell(14, 10);
        assertEquals(CellType.BEAR, cell(14, 10));

        // Pressing the bear, the door or past the width starts no drag, so nothing is painted.
        pressCell(14, 10);
        dragCell(15, 10);
        pressCell(10, 10);
        dragCell(11, 10);
        pressCell(30, 12);
        dragCell(28, 12);
        assertEquals(CellType.EMPTY, cell(15, 10));
        assertEquals(CellType.EMPTY, cell(11, 10));
        assertEquals(CellType.EMPTY, cell(28, 12));
    }

    @Test
    void onlyOneBearAndOneDoor() throws Exception
    {
        type('r');
        pressCell(2, 2);
        assertEquals(CellType.BEAR, cell(2, 2));
        // Placing a bear moves it: the default one at 14,10 is gone, and pressing the new one
        // again does not toggle it off.
        assertEquals(CellType.EMPTY, cell(14, 10));
        pressCell(2, 2);
        assertEquals(CellType.BEAR, cell(2, 2));

        type('d');
        pressCell(5, 5);
        dragCell(6, 5);
        assertEquals(CellType.DOOR, cell(6, 5));
        // Dragging with the door chosen moves the door instead of adding more.
        assertEquals(1, count(CellType.DOOR));
        assertEquals(1, count(CellType.BEAR));
    }

    @Test
    void bunniesCratesAndMovingBricksStopAtTheirCaps() throws Exception
    {
        type('u');
        for (int i = 0; i < 51; i++)
        {
            // i % 29 and i / 29 walk row by row across width 29; the 51st press lands at 50 % 29 =
            // 21, 50 / 29 = 1, and the cap of 50 refuses it.
            pressCell(i % 29, i / 29);
        }
        assertEquals(50, count(CellType.BUNNY));
        assertEquals(CellType.EMPTY, cell(50 % 29, 50 / 29));

        // Erasing a bunny frees a place under the cap.
        type('e');
        pressCell(0, 0);
        type('u');
        pressCell(21, 1);
        assertEquals(50, count(CellType.BUNNY));
        assertEquals(CellType.BUNNY, cell(21, 1));

        type('t');
        pressCell(0, 5);
        // The press plus 57 drag steps cover 58 cells in rows 5 and 6, yet only 50 crates are
        // placed.
        for (int i = 1; i < 58; i++)
        {
            dragCell(i % 29, 5 + i / 29);
        }
        assertEquals(50, count(CellType.CRATE));

        // Three presses of 'b' pick MOVING_BRICK_UP, as the cycle in the first test shows.
        type('b');
        type('b');
        type('b');
        for (int i = 0; i < 101; i++)
        {
            // 101 presses over rows 12 to 15; the cap keeps 100.
            pressCell(i % 29, 12 + i / 29);
        }
        assertEquals(100, count(CellType.MOVING_BRICK_UP));
    }
}
