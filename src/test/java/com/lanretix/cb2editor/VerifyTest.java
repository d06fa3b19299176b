package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.answer;
import static com.lanretix.cb2editor.EditorDriver.choose;
import static com.lanretix.cb2editor.EditorDriver.later;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.pressCell;
import static com.lanretix.cb2editor.EditorDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

class VerifyTest
{
    private CB2Editor m_editor;

    @BeforeEach
    void reset() throws Exception
    {
        m_editor = EditorDriver.reset();
    }

    private String verify() throws Exception
    {
        menu("Test", "Verify Level");
        return answer("OK");
    }

    @Test
    void verifyLevelReportsOkUnreachableCandyAndNoCandy(@TempDir Path dir) throws Exception
    {
        assertEquals("Level does not have any candy!  Each level must have at least one candy.", verify());

        type('c');
        pressCell(5, 17);
        assertEquals("Level is ok.", verify());

        pressCell(5, 17);
        pressCell(5, 5);
        assertEquals("Can't reach candy at coordinate 5, 5!", verify());

        File file = dir.resolve("air.txt").toFile();
        menu("File", "Save As...");
        choose(file);
        assertEquals("Can't reach candy at coordinate 5, 5!", answer("OK"));
        assertEquals("The file could not be saved: Did not save invalid level.", answer("OK"));
        assertFalse(file.exists());
    }

    @Test
    void unreachableCandyFailsUnlessAMovingBrickIsPresent() throws Exception
    {
        CB2Editor.m_grid[5][5] = CellType.CANDY_BLUE;
        FutureTask<Boolean> verified = later(() -> m_editor.verifyLevelPrivate(true));
        assertEquals("Can't reach candy at coordinate 5, 5!", answer("OK"));
        assertFalse(verified.get());

        CB2Editor.m_grid[20][3] = CellType.MOVING_BRICK_LEFT;
        assertTrue(m_editor.verifyLevelPrivate(true));
        CB2Editor.m_grid[20][3] = CellType.SPRING;
        assertTrue(m_editor.verifyLevelPrivate(true));

        // A ladder under the bear's row reaches up to the candy.
        CB2Editor.m_grid[20][3] = CellType.EMPTY;
        for (int y = 5; y < CB2Editor.GRID_HEIGHT; y++)
        {
            CB2Editor.m_grid[4][y] = CellType.LADDER;
        }
        assertTrue(m_editor.verifyLevelPrivate(true));
    }
}
