/*
 * Drives the Edit, Size and Help menus through the real windows, then checks CB2Editor's static
 * properties and grid, the stored size preference and the dialog texts. The limits window is
 * filled field by field in layout order: width, minutes, seconds, then bonus. The tests expect
 * out-of-range values to be clamped rather than rejected. Each test starts from the default level
 * at width 29.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.all;
import static com.lanretix.cb2editor.EditorDriver.answer;
import static com.lanretix.cb2editor.EditorDriver.find;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.onEdt;
import static com.lanretix.cb2editor.EditorDriver.press;
import static com.lanretix.cb2editor.EditorDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanretix.cb2editor.CB2Editor.CellType;

/** The Edit, Size and Help menus. */
class MenuTest
{
    private CB2Editor m_editor;

    @BeforeEach
    void reset() throws Exception
    {
        m_editor = EditorDriver.reset();
    }

    private void editWidth(String... values) throws Exception
    {
        // Fills the first values.length fields in layout order; later fields keep their current
        // text, and Done then applies them all.
        menu("Edit", "Edit Level Width/Bonus Timer");
        EditWidthFrame frame = waitFor(() -> find(EditWidthFrame.class));
        List<JTextField> fields = all(frame, JTextField.class);
        onEdt(() -> {
            for (int i = 0; i < values.length; i++)
            {
                fields.get(i).setText(values[i]);
            }
        });
        press(frame, "Done");
    }

    @Test
    void editWidthSetsWidthTimerAndBonusWithinTheirRanges() throws Exception
    {
        editWidth("40", "2", "75", "2000");
        assertEquals(40, CB2Editor.getProperty("width"));
        assertEquals(2, CB2Editor.getProperty("bonusTimerMinutes"));
        // Seconds above the range are clamped to 59, and a bonus of 2000 to 1500.
        assertEquals(59, CB2Editor.getProperty("bonusTimerSeconds"));
        assertEquals(1500, CB2Editor.getProperty("survivalBonus"));
        // Column 39 becomes EMPTY, now being inside the new width of 40.
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[39][0]);

        editWidth("40", "2", "-5", "50");
        // Negative seconds clamp to 0, and a bonus of 50 rises to 100.
        assertEquals(0, CB2Editor.getProperty("bonusTimerSeconds"));
        assertEquals(100, CB2Editor.getProperty("survivalBonus"));
    }

    @Test
    void enterOrANonNumberInTheLimitsWindowSetsNothing() throws Exception
    {
        menu("Edit", "Edit Level Width/Bonus Timer");
        EditWidthFrame frame = waitFor(() -> find(EditWidthFrame.class));
        List<JTextField> fields = all(frame, JTextField.class);
        onEdt(() -> {
            fields.get(0).setText("40");
            fields.get(1).setText("x");
            // Enter in the width field does not apply the values; the window stays open.
            fields.get(0).postActionEvent();
        });
        assertTrue(frame.isShowing());
        JButton done = all(frame, JButton.class).get(0);
        // Queued without waiting: the click shows a modal dialog that would keep onEdt from
        // returning and stop answer from running.
        EditorDriver.later(() -> {
            done.doClick();
            return null;
        });
        assertEquals("Each value must be a whole number.", answer("OK"));
        assertTrue(frame.isShowing());
        // After the error the window stays open and the width is still 29.
        assertEquals(29, CB2Editor.getProperty("width"));
        press(frame, "Cancel");
    }

    @Test
    void narrowingTheWidthBlanksTheColumnsPastIt() throws Exception
    {
        editWidth("40");
        CB2Editor.m_grid[35][4] = CellType.BRICK;
        CB2Editor.m_grid[20][4] = CellType.BRICK;
        // Narrowing to 30 blanks column 30 and beyond, including the brick at 35, while column 29
        // and the brick at 20 remain.
        editWidth("30");
        assertEquals(CellType.BLANK, CB2Editor.m_grid[35][4]);
        assertEquals(CellType.BLANK, CB2Editor.m_grid[30][0]);
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[29][0]);
        assertEquals(CellType.BRICK, CB2Editor.m_grid[20][4]);
        editWidth("40");
        // Widening again gives EMPTY, not the lost brick.
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[35][4]);
    }

    @Test
    void clearItemsFillTheEmptyCellsOrRestoreTheDefaultLevel() throws Exception
    {
        String[] items = { "Clear with blocks", "Clear with solid blocks", "Clear with ladders", "Clear with bars" };
        CellType[] fills = { CellType.BRICK, CellType.SOLID_BRICK, CellType.LADDER, CellType.BAR };
        for (int i = 0; i < items.length; i++)
        {
            menu("Edit", items[i]);
            EditorDriver.idle();
            // The same pause that reset uses after Clear All, taken before the grid is read.
            Thread.sleep(300);
            assertEquals(fills[i], CB2Editor.m_grid[0][0]);
            assertEquals(fills[i], CB2Editor.m_grid[28][17]);
            assertEquals(CellType.DOOR, CB2Editor.m_grid[10][10]);
            assertEquals(CellType.BEAR, CB2Editor.m_grid[14][10]);
            // Each fill covers the empty cells inside width 29, keeps the door and the bear, and
            // leaves column 29 blank.
            assertEquals(CellType.BLANK, CB2Editor.m_grid[29][0]);
        }
        // Clear All also resets the bonus to 100, which this changed value makes visible.
        CB2Editor.setProperty("survivalBonus", 900);
        menu("Edit", "Clear All");
        EditorDriver.idle();
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[0][0]);
        assertEquals(CellType.DOOR, CB2Editor.m_grid[10][10]);
        assertEquals(100, CB2Editor.getProperty("survivalBonus"));
    }

    @Test
    void sizeItemsSetTheCellSizeAndTheWindow() throws Exception
    {
        String[] items = { "Use Large Window Size", "Use Normal Window Size", "Use Small Window Size" };
        int[] sizes = { 40, 30, 20 };
        for (int i = 0; i < items.length; i++)
        {
            menu("Size", items[i]);
            EditorDriver.idle();
            assertEquals(sizes[i], CB2Editor.getCellSize());
            assertEquals(sizes[i], Prefs.getInt("editor-size", 0));
            // The cell size is also stored under editor-size, and the window is GRID_WIDTH cells
            // plus one wide, e.g. GRID_WIDTH * 40 + 1 for the large size.
            assertEquals(CB2Editor.GRID_WIDTH * sizes[i] + 1, m_editor.getWidth());
        }
    }

    @Test
    void helpItemsShowAboutTheDevicesAddressAndTips() throws Exception
    {
        menu("Help", "About");
        assertTrue(answer("OK").startsWith("Candy Bear 2 Level Editor version 1.5.3\n"));

        String padded = "";
        for (String group : m_editor.getAddress().split("\\."))
        {
            // Each dotted group is zero-padded to three digits, so a group 7 becomes 007, as the
            // help text shows the address.
            padded += (padded.isEmpty() ? "" : ".") + String.format("%03d", Integer.parseInt(group));
        }
        menu("Help", "Testing Help");
        assertTrue(answer("OK").contains("IP address: " + padded + "\n"));

        menu("Help", "Tips");
        // Tips must state the one-bear, one-door rule.
        assertTrue(answer("OK").contains("There must be exactly one bear and one door.\n"));
    }
}
