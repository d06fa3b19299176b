/*
 * Tests level verification in three ways: through Test > Verify Level, through Save As, and by
 * calling verifyLevelPrivate(true) directly after setting grid cells. Each test starts from the
 * level given by EditorDriver.reset, which has no candy. Because verification can show a modal
 * dialog, verifyForSave runs it through later and answers any dialog from the test thread.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.answer;
import static com.lanretix.cb2editor.EditorDriver.choose;
import static com.lanretix.cb2editor.EditorDriver.find;
import static com.lanretix.cb2editor.EditorDriver.later;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.pressCell;
import static com.lanretix.cb2editor.EditorDriver.type;
import static com.lanretix.cb2editor.EditorDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

class VerifyTest
{
    /**
     * The editor returned by reset, kept so that verifyLevelPrivate can be called on it.
     */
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

        // Picks a tool by key, and the next press places a candy at 5,17, which verifies as
        // reachable.
        type('c');
        pressCell(5, 17);
        assertEquals("Level is ok.", verify());

        pressCell(5, 17);
        pressCell(5, 5);
        // With a candy placed at 5,5, verification names that cell as unreachable.
        assertEquals("Can't reach candy at coordinate 5, 5!", verify());

        File file = dir.resolve("air.txt").toFile();
        menu("File", "Save As...");
        choose(file);
        // Save As verifies first. It shows the same reach message, then a save error, and it never
        // creates the file.
        assertEquals("Can't reach candy at coordinate 5, 5!", answer("OK"));
        assertEquals("The file could not be saved: Did not save invalid level.", answer("OK"));
        assertFalse(file.exists());
    }

    /** Verifies as Save does: true, or false with the message it shows. */
    private Object verifyForSave() throws Exception
    {
        // Verification may block on a modal message, so it runs through later while this thread
        // waits for it to finish or for a dialog to appear.
        FutureTask<Boolean> verified = later(() -> m_editor.verifyLevelPrivate(true));
        waitFor(() -> verified.isDone() || find(JDialog.class) != null ? true : null);
        if (verified.isDone())
        {
            return verified.get();
        }
        // Answering the dialog lets the call return, and after a shown message it must return
        // false.
        String message = answer("OK");
        assertFalse(verified.get());
        return message;
    }

    @Test
    void unreachableCandyFailsUnlessAMovingBrickIsPresent() throws Exception
    {
        // m_grid is indexed [x][y]. Writing to it directly skips the UI.
        CB2Editor.m_grid[5][5] = CellType.CANDY_BLUE;
        assertEquals("Can't reach candy at coordinate 5, 5!", verifyForSave());

        // A single moving brick, here at 20,3, is enough for the unreachable candy at 5,5 to pass.
        CB2Editor.m_grid[20][3] = CellType.MOVING_BRICK_LEFT;
        assertEquals(true, verifyForSave());

        // A ladder from the bottom row reaches up to the candy.
        CB2Editor.m_grid[20][3] = CellType.EMPTY;
        // Builds a ladder column at x 4 from row 5 down to the bottom row, next to the candy at
        // 5,5.
        for (int y = 5; y < CB2Editor.GRID_HEIGHT; y++)
        {
            CB2Editor.m_grid[4][y] = CellType.LADDER;
        }
        assertEquals(true, verifyForSave());
    }

    @Test
    void portalsComeInPairsAndMovingPlatformsStopAtSix() throws Exception
    {
        CB2Editor.m_grid[0][17] = CellType.CANDY_YELLOW;
        CB2Editor.m_grid[1][1] = CellType.PORTAL_GREEN;
        // Green portals fail at one, pass at two and fail again at three, so the count must be
        // exactly 0 or 2.
        assertEquals("Must have 0 or 2 portals of each color.", verifyForSave());
        CB2Editor.m_grid[2][1] = CellType.PORTAL_GREEN;
        assertEquals(true, verifyForSave());
        CB2Editor.m_grid[3][1] = CellType.PORTAL_GREEN;
        assertEquals("Must have 0 or 2 portals of each color.", verifyForSave());
        CB2Editor.m_grid[3][1] = CellType.EMPTY;

        // Twelve adjoining bricks on row 3, six moving right and six moving up, still pass. A
        // seventh up-moving brick at x 12 makes the check fail.
        for (int x = 0; x < 6; x++)
        {
            CB2Editor.m_grid[x][3] = CellType.MOVING_BRICK_RIGHT;
            CB2Editor.m_grid[x + 6][3] = CellType.MOVING_BRICK_UP;
        }
        assertEquals(true, verifyForSave());
        CB2Editor.m_grid[12][3] = CellType.MOVING_BRICK_UP;
        assertEquals("Can't have moving platforms greater than 6 bricks.", verifyForSave());
    }
}
