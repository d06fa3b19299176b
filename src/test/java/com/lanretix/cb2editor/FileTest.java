/*
 * Exercises the File menu by writing level text into a per-test temporary folder, opening or
 * saving it through the real file chooser, and answering the editor's option dialogs. It then
 * compares the grid, the level properties, the written text and the recent-files list. Recent
 * files are cleared before each test, so index 0 of that list is the file the test touched last.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.answer;
import static com.lanretix.cb2editor.EditorDriver.choose;
import static com.lanretix.cb2editor.EditorDriver.component;
import static com.lanretix.cb2editor.EditorDriver.levelFile;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.onEdt;
import static com.lanretix.cb2editor.EditorDriver.optionDialog;
import static com.lanretix.cb2editor.EditorDriver.press;
import static com.lanretix.cb2editor.EditorDriver.pressCell;
import static com.lanretix.cb2editor.EditorDriver.type;
import static com.lanretix.cb2editor.EditorDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

/** The File menu: Open, Save, Save As, Open Recent and Quit, and the level text they read and write. */
class FileTest
{
    /**
     * The option lines written for the values reset leaves: a 180-second timer and a bonus of 100.
     */
    private static final String OPTIONS = "bonusTimer=180\nsurvivalBonus=100\n";

    /**
     * JUnit gives each test its own folder in this instance field.
     */
    @TempDir
    Path m_dir;

    private CB2Editor m_editor;

    @BeforeEach
    void reset() throws Exception
    {
        m_editor = EditorDriver.reset();
        Prefs.clearRecent();
    }

    private File write(String name, String text) throws Exception
    {
        return Files.writeString(m_dir.resolve(name), text).toFile();
    }

    private void open(File file) throws Exception
    {
        // The click is queued, choose waits for the chooser, and idle lets the open finish before
        // the caller checks.
        menu("File", "Open...");
        choose(file);
        EditorDriver.idle();
    }

    @Test
    void openReadsTheLevelAndAddsItToRecent() throws Exception
    {
        // levelFile puts P at column 0, D at 3 and G at 6 in row 17; the width line sets 35, and
        // 125 seconds reads as 2 minutes 5 seconds.
        File file = write("one.txt", levelFile(17, "P  D  G", "width=35\nbonusTimer=125\nsurvivalBonus=700\n"));
        open(file);
        waitFor(() -> CB2Editor.m_grid[0][17] == CellType.BEAR ? true : null);
        assertEquals(CellType.DOOR, CB2Editor.m_grid[3][17]);
        // The default door at 10,10 is replaced by the file's empty cell.
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[10][10]);
        assertEquals(35, CB2Editor.getProperty("width"));
        assertEquals(2, CB2Editor.getProperty("bonusTimerMinutes"));
        assertEquals(5, CB2Editor.getProperty("bonusTimerSeconds"));
        assertEquals(700, CB2Editor.getProperty("survivalBonus"));
        assertEquals(file.getPath(), Prefs.getRecentFiles(false)[0]);
    }

    @Test
    void readingFollowsTerminatorsWidthLinesAndSkipsUnknownBytes() throws Exception
    {
        // CRLF line ends and a '~' are skipped; rows end at 'X', which sets the width to 31.
        String row = " ".repeat(31) + "X\r\n";
        // The first row has 32 characters before X; with '~' skipped it yields 31 cells, so D
        // lands at column 1.
        String level = "P~D" + " ".repeat(29) + "X\r\n" + row.repeat(16) + "G" + " ".repeat(30) + "X\r\n"
            + "bonusTimer=61\r\n";
        open(write("crlf.txt", level));
        assertEquals(31, CB2Editor.getProperty("width"));
        assertEquals(CellType.DOOR, CB2Editor.m_grid[1][0]);
        assertEquals(CellType.CANDY_RED, CB2Editor.m_grid[0][17]);
        assertEquals(CellType.BLANK, CB2Editor.m_grid[31][0]);
        // 61 seconds leaves 1 second; with no survivalBonus line the bonus stays at 100.
        assertEquals(1, CB2Editor.getProperty("bonusTimerSeconds"));
        assertEquals(100, CB2Editor.getProperty("survivalBonus"));

        // Without terminators the width is 58, so rows run on across line breaks.
        open(write("wide.txt", "PDG" + " ".repeat(55) + "\n" + " ".repeat(58 * 17)));
        assertEquals(58, CB2Editor.getProperty("width"));
        assertEquals(CellType.CANDY_RED, CB2Editor.m_grid[2][0]);
        // 57,17 is the last cell of that 58 by 18 grid.
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[57][17]);
    }

    @Test
    void saveAsWritesRowsAndOptionsAndAsksBeforeOverwriting() throws Exception
    {
        type('c');
        // 'c' chose the type written as G, placed at 0,17.
        pressCell(0, 17);
        File file = m_dir.resolve("saved.txt").toFile();
        menu("File", "Save As...");
        choose(file);
        String empty = " ".repeat(29) + "X\n";
        // Ten empty rows, the default row with D at 10 and P at 14, six more empty rows, then row
        // 17 with G.
        String expected = empty.repeat(10) + "          D   P              X\n" + empty.repeat(6)
            + "G" + " ".repeat(28) + "X\n" + OPTIONS;
        EditorDriver.idle();
        assertEquals(expected, Files.readString(file.toPath()));
        assertEquals(file.getPath(), Prefs.getRecentFiles(false)[0]);

        // Changed after the first save, so the checks can tell whether the file was rewritten.
        CB2Editor.setProperty("survivalBonus", 300);
        menu("File", "Save As...");
        choose(file);
        assertEquals("Save over existing file?  This will overwrite the existing file, deleting any existing data there.",
            answer("Cancel"));
        // Cancel leaves the file as it was, still without the new bonus.
        assertEquals(expected, Files.readString(file.toPath()));

        menu("File", "Save As...");
        choose(file);
        answer("Save");
        menu("File", "Save");
        // Save writes to the current file without a chooser and reports its name.
        assertEquals("Saved as: saved.txt", answer("OK"));
        assertTrue(Files.readString(file.toPath()).endsWith("survivalBonus=300\n"));
    }

    @Test
    void openRecentOpensTheChosenFile() throws Exception
    {
        File first = write("first.txt", levelFile(17, "P D G", OPTIONS));
        File second = write("second.txt", levelFile(17, "G D P", OPTIONS));
        Prefs.addToRecent(first);
        Prefs.addToRecent(second);

        menu("File", "Open Recent...");
        JDialog dialog = optionDialog();
        JComboBox<?> names = component(dialog, JComboBox.class);
        assertEquals(2, names.getItemCount());
        // Most recent first: second.txt, added last, is at index 0.
        assertEquals("second.txt", names.getItemAt(0));
        onEdt(() -> names.setSelectedIndex(1));
        press(dialog, "OK");
        // Index 1 is first.txt, whose P at 0,17 puts the bear there.
        waitFor(() -> CB2Editor.m_grid[0][17] == CellType.BEAR ? true : null);

        menu("File", "Save");
        // The opened recent file becomes the current file that Save writes to.
        assertEquals("Saved as: first.txt", answer("OK"));
    }

    @Test
    void quitAsksWhenThereAreUnsavedChanges() throws Exception
    {
        type('a');
        // One edit is enough to count as an unsaved change.
        pressCell(1, 1);
        menu("File", "Quit");
        assertEquals("You have not saved all changes to your left.  Do you still want to quit?", answer("Cancel"));
        // Cancel keeps the editor open.
        assertTrue(m_editor.isShowing());
    }
}
