/*
 * Tests the Recent menu and the Prefs recent-file list by driving the live editor through the
 * EditorDriver helpers. Each test starts from a reset editor and an emptied recent list, and
 * writes its files into a JUnit temporary directory. The tests check that opening a file from
 * Browse Recent changes which file Save writes, and that Add to Recent stores the chosen files.
 * They also check the Clear Missing and Clear All prompts, and that the Prefs calls give empty
 * results when the preferences store is null.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.answer;
import static com.lanretix.cb2editor.EditorDriver.choose;
import static com.lanretix.cb2editor.EditorDriver.component;
import static com.lanretix.cb2editor.EditorDriver.find;
import static com.lanretix.cb2editor.EditorDriver.levelFile;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.onEdt;
import static com.lanretix.cb2editor.EditorDriver.press;
import static com.lanretix.cb2editor.EditorDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

class RecentTest
{
    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so files from one test
     * never show up in another's recent list.
     */
    @TempDir
    Path m_dir;

    @BeforeEach
    void reset() throws Exception
    {
        EditorDriver.reset();
        // Emptying the recent list makes the counts and the order asserted below depend only on
        // what each test adds.
        Prefs.clearRecent();
    }

    private File write(String name, String text) throws Exception
    {
        // Returns a File because both Prefs.addToRecent and the chooser helper take File objects.
        return Files.writeString(m_dir.resolve(name), text).toFile();
    }

    @Test
    void openingFromBrowseRecentMakesThatFileTheOneSaveWrites() throws Exception
    {
        // The two levels differ in row 17, so the grid tells which one is loaded: a puts a bear at
        // x 0 and b puts one at x 8.
        String a = levelFile(17, "P  D  G", "bonusTimer=180\nsurvivalBonus=100\n");
        String b = levelFile(17, "  G  D  P", "bonusTimer=180\nsurvivalBonus=100\n");
        File fileA = write("a.txt", a);
        File fileB = write("b.txt", b);
        // Only b is added directly; a reaches the list by being opened through File > Open.
        Prefs.addToRecent(fileB);

        menu("File", "Open...");
        choose(fileA);
        // The ternary gives null until level a has loaded, which is how waitFor is told that the
        // condition does not hold yet.
        waitFor(() -> CB2Editor.m_grid[0][17] == CellType.BEAR ? true : null);

        menu("Recent", "Browse Recent...");
        BrowseRecentFrame frame = waitFor(() -> find(BrowseRecentFrame.class));
        JList<?> list = component(frame, JList.class);
        // The entries are bare file names, newest first: a was opened after b was added, so a
        // comes first.
        assertEquals(List.of("a.txt", "b.txt"), List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
        onEdt(() -> list.setSelectedValue("b.txt", true));
        assertEquals(CellType.BEAR, component(frame, LevelPanel.class).getGrid()[8][17]);
        press(frame, "Open");
        assertEquals(CellType.BEAR, CB2Editor.m_grid[8][17]);

        // Save must target b, the file opened last. Both files keep their exact text, which proves
        // that a was not overwritten and that b was written back unchanged.
        menu("File", "Save");
        assertEquals("Saved as: b.txt", answer("OK"));
        assertEquals(a, Files.readString(fileA.toPath()));
        assertEquals(b, Files.readString(fileB.toPath()));
    }

    @Test
    void addToRecentAddsTheChosenFiles() throws Exception
    {
        File one = write("one.txt", "1");
        File two = write("two.txt", "2");
        menu("Recent", "Add to Recent...");
        choose(one, two);
        // Lets the editor finish handling the chooser before the test reads Prefs.
        EditorDriver.idle();
        assertEquals(2, Prefs.getRecentFiles(false).length);
        // The paths are sorted because this test does not fix the order in which the two chosen
        // files are stored.
        assertEquals(List.of(one.getPath(), two.getPath()), List.of(Prefs.getRecentFiles(false)).stream().sorted().toList());
    }

    @Test
    void clearMissingAndClearAllEmptyTheRecentList() throws Exception
    {
        File kept = write("kept.txt", "k");
        File gone = write("gone.txt", "g");
        Prefs.addToRecent(kept);
        Prefs.addToRecent(gone);

        menu("Recent", "Clear Missing Recent...");
        // When no entry is missing, the editor only reports this and offers nothing but OK.
        assertEquals("There aren't any missing recent files to clear. 2 recent files are present.", answer("OK"));

        Files.delete(gone.toPath());
        menu("Recent", "Clear Missing Recent...");
        // After gone.txt is deleted, the counts are 1 missing and 1 remaining.
        assertEquals("Are you sure you want to clear 1 missing files (leaving 1 remaining)?", answer("Clear Missing"));
        assertEquals(0, Prefs.getMissingRecentKeys().length);
        assertArrayEquals(new String[] { kept.getPath() }, Prefs.getRecentFiles(false));

        menu("Recent", "Clear All Recent...");
        // Cancel must leave the list intact, which is checked on the next line.
        assertEquals("Are you sure you want to clear the entire list of recent files?", answer("Cancel"));
        assertEquals(1, Prefs.getRecentFiles(false).length);
        menu("Recent", "Clear All Recent...");
        answer("Clear Recent");
        assertEquals(0, Prefs.getRecentFiles(false).length);
    }

    @Test
    void withoutAPreferencesStoreTheRecentListStaysEmpty() throws Exception
    {
        // Prefs documents a null store as "no store available"; its calls must then do nothing.
        Field store = Prefs.class.getDeclaredField("s_prefs");
        // s_prefs is static, so get and set take null as the target object. The finally block
        // restores the saved store so later tests still have one.
        store.setAccessible(true);
        Object saved = store.get(null);
        store.set(null, null);
        try
        {
            Prefs.addToRecent(write("x.txt", "x"));
            assertEquals(0, Prefs.getRecentFiles(true).length);
            assertEquals(0, Prefs.getNonEmptyRecentFiles().length);
            assertEquals(0, Prefs.getMissingRecentKeys().length);
        }
        finally
        {
            store.set(null, saved);
        }
    }
}
