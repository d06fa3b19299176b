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
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

class RecentTest
{
    @TempDir
    Path m_dir;

    @BeforeEach
    void reset() throws Exception
    {
        EditorDriver.reset();
        Prefs.clearRecent();
    }

    private File write(String name, String text) throws Exception
    {
        return Files.writeString(m_dir.resolve(name), text).toFile();
    }

    @Test
    void openingFromBrowseRecentMakesThatFileTheOneSaveWrites() throws Exception
    {
        String a = levelFile(17, "P  D  G", "bonusTimer=180\nsurvivalBonus=100\n");
        String b = levelFile(17, "  G  D  P", "bonusTimer=180\nsurvivalBonus=100\n");
        File fileA = write("a.txt", a);
        File fileB = write("b.txt", b);
        Prefs.addToRecent(fileB);

        menu("File", "Open...");
        choose(fileA);
        waitFor(() -> CB2Editor.m_grid[0][17] == CellType.BEAR ? true : null);

        menu("Recent", "Browse Recent...");
        BrowseRecentFrame frame = waitFor(() -> find(BrowseRecentFrame.class));
        onEdt(() -> component(frame, JList.class).setSelectedValue("b.txt", true));
        press(frame, "Open");
        assertEquals(CellType.BEAR, CB2Editor.m_grid[8][17]);

        menu("File", "Save");
        assertEquals("Saved as: b.txt", answer("OK"));
        assertEquals(a, Files.readString(fileA.toPath()));
        assertEquals(b, Files.readString(fileB.toPath()));
    }
}
