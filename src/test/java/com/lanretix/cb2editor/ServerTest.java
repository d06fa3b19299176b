/*
 * Edits the level through the editor and then reads it, and the recent files, over HTTP as the
 * game would.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.http;
import static com.lanretix.cb2editor.EditorDriver.pressCell;
import static com.lanretix.cb2editor.EditorDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The level server on port 8000, as the game on the device reads it. */
class ServerTest
{
    @Test
    void serverSendsTheCurrentLevelAndTheRecentFiles(@TempDir Path dir) throws Exception
    {
        EditorDriver.reset();
        type('g');
        pressCell(3, 2);
        // The served value is 187, which is the default 180 (see StartTest) plus these 7 seconds.
        CB2Editor.setProperty("bonusTimerSeconds", 7);
        String[] rows = http("/cblevel.txt").split("\n");
        assertEquals("   T                         X", rows[2]);
        assertEquals("bonusTimer=187", rows[18]);

        Prefs.clearRecent();
        File one = Files.writeString(dir.resolve("one.txt"), "first\nlevel").toFile();
        Prefs.addToRecent(one);
        Prefs.addToRecent(Files.writeString(dir.resolve("two.txt"), "second").toFile());
        // Entries are listed newest first, each ending in a newline: two.txt was added after
        // one.txt.
        assertEquals("two.txt\none.txt\n", http("/recentlist"));
        // The key is the file name, and the reply is the file's text with a newline appended.
        assertEquals("first\nlevel\n", http("/recentlevel?key=one.txt"));
        // A key with no matching recent file gives an empty body.
        assertEquals("", http("/recentlevel?key=three.txt"));
    }
}
