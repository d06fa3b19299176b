/*
 * Starts the editor and checks the text of the default level: one line per grid row of 29 cells
 * ending in 'X', then the two property lines.
 */
package com.lanretix.cb2editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void startShowsTheEditorAndServesTheDefaultLevel() throws Exception
    {
        CB2Editor editor = EditorDriver.start();
        assertTrue(editor.isShowing());

        String[] lines = EditorDriver.startLevel().split("\n", -1);
        assertEquals(21, lines.length);
        for (int y = 0; y < CB2Editor.GRID_HEIGHT; y++)
        {
            assertEquals(30, lines[y].length());
            assertEquals('X', lines[y].charAt(29));
            String cells = lines[y].substring(0, 29);
            // In the default level, only row 10 holds anything.
            assertEquals(y == 10 ? "          D   P              " : " ".repeat(29), cells);
        }
        assertEquals("bonusTimer=180", lines[18]);
        assertEquals("survivalBonus=100", lines[19]);
        assertEquals("", lines[20]);
    }
}
