/*
 * Runs the editor's Cloud menu against a local HTTP server started from stubs/CloudServer.java on
 * a free port, once for the whole class. Each test links the editor with its own code, so user ids
 * and level lists stay apart between tests. It then drives a menu item and checks the result by
 * querying the server directly through cloud(). startCloud must run before any test because it
 * picks the port and sets the cloud.url property; stopCloud clears the property and ends the
 * process.
 */
package com.lanretix.cb2editor;

import static com.lanretix.cb2editor.EditorDriver.choose;
import static com.lanretix.cb2editor.EditorDriver.component;
import static com.lanretix.cb2editor.EditorDriver.find;
import static com.lanretix.cb2editor.EditorDriver.http;
import static com.lanretix.cb2editor.EditorDriver.menu;
import static com.lanretix.cb2editor.EditorDriver.onEdt;
import static com.lanretix.cb2editor.EditorDriver.press;
import static com.lanretix.cb2editor.EditorDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretix.cb2editor.CB2Editor.CellType;

/** The Cloud menu against the stand-in in stubs/, started on a free port. */
class CloudTest
{
    /**
     * The server process, kept so stopCloud can destroy it.
     */
    private static Process s_cloud;
    /**
     * Base URL with the chosen port, shared by cloud() and the direct POST in the browse test.
     */
    private static String s_cloudUrl;

    @BeforeAll
    static void startCloud() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before the server
        // starts, so the child process can bind that same port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the server as a single source file with the same Java runtime that runs the
        // tests, passing the port as its only argument; the path is relative to the working
        // directory.
        s_cloud = new ProcessBuilder(java, "stubs/CloudServer.java", Integer.toString(port))
            .redirectErrorStream(true).start();
        // Blocks until the server writes its first line of output, so no request is sent before
        // then; stderr is merged in, so a startup error also unblocks this.
        new BufferedReader(new InputStreamReader(s_cloud.getInputStream())).readLine();
        s_cloudUrl = "http://localhost:" + port;
        // Set before any test runs; stopCloud clears it again.
        System.setProperty("cloud.url", s_cloudUrl);
    }

    @AfterAll
    static void stopCloud()
    {
        System.clearProperty("cloud.url");
        s_cloud.destroy();
    }

    @BeforeEach
    void reset() throws Exception
    {
        EditorDriver.reset();
    }

    private static String cloud(String path, String... params) throws Exception
    {
        // Builds a GET URL with game=cb2 first, then params as name/value pairs:
        // cloud("/get-level", "user_id", "u7", "level_name", "level1") gives
        // .../get-level?game=cb2&user_id=u7&level_name=level1. Only values are URL-encoded, and an
        // odd count throws on params[i + 1].
        String url = s_cloudUrl + path + "?game=cb2";
        for (int i = 0; i < params.length; i += 2)
        {
            url += "&" + params[i] + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8);
        }
        return http(url, null);
    }

    /** Links the editor as the Link button does, and returns the user id. */
    private static String link(String code) throws Exception
    {
        // setLinkCode runs on the event thread, and invokeAndWait returns only after it finishes,
        // so Prefs already holds the result when it is read.
        onEdt(() -> CB2Editor.setLinkCode(code));
        return Prefs.getUserId();
    }

    private List<String> cloudMenuItems() throws Exception
    {
        List<String> titles = new ArrayList<>();
        // Menu items are Swing components, so their texts are read on the event thread.
        onEdt(() -> EditorDriver.menuItems("Cloud").forEach(i -> titles.add(i.getText())));
        return titles;
    }

    private void linkWithDialog(String code) throws Exception
    {
        // The last Cloud item is the link item whether it reads "Link to Cloud..." or "Re-link to
        // Cloud...", so this works whether the editor is linked or not.
        menu("Cloud", cloudMenuItems().get(cloudMenuItems().size() - 1));
        LinkDialog dialog = waitFor(() -> find(LinkDialog.class));
        onEdt(() -> component(dialog, JTextField.class).setText(code));
        press(dialog, "Link");
        // Returns only once the dialog has closed, so later checks see the link's effect.
        waitFor(() -> dialog.isShowing() ? null : true);
    }

    @Test
    void linkToCloudStoresTheUserIdAndShowsTheCloudItems() throws Exception
    {
        // Clearing the id and linking with an empty code makes the test start unlinked, whatever
        // earlier tests left.
        Prefs.setUserId("");
        link("");

        linkWithDialog("");
        // An empty code leaves the editor unlinked: only the link item shows and the id stays
        // empty.
        assertEquals(List.of("Link to Cloud..."), cloudMenuItems());
        assertEquals("", Prefs.getUserId());

        // Enter in the code field links as the Link button does.
        menu("Cloud", "Link to Cloud...");
        LinkDialog dialog = waitFor(() -> find(LinkDialog.class));
        // Both steps run in one event-thread task, so the action event is handled, and the dialog
        // closed, before onEdt returns.
        onEdt(() -> {
            component(dialog, JTextField.class).setText("enter");
            component(dialog, JTextField.class).postActionEvent();
        });
        assertFalse(dialog.isShowing());
        assertEquals(cloud("/get-user", "code", "enter"), Prefs.getUserId());

        linkWithDialog("abc");
        // Once linked, the menu has five items, with the link item renamed and kept last.
        assertEquals(List.of("Copy Recent to Cloud...", "Add Files to Cloud...", "Save to Cloud...",
            "Browse Cloud...", "Re-link to Cloud..."), cloudMenuItems());
        String userId = cloud("/get-user", "code", "abc");
        assertFalse(userId.isEmpty());
        assertEquals(userId, Prefs.getUserId());
    }

    @Test
    void saveToCloudUploadsTheGridUnderTheGivenName() throws Exception
    {
        String user = link("save");
        menu("Cloud", "Save to Cloud...");
        LevelNameFrame frame = waitFor(() -> find(LevelNameFrame.class));
        onEdt(() -> component(frame, JTextField.class).setText("level1"));
        press(frame, "Save");

        String level = cloud("/get-level", "user_id", user, "level_name", "level1");
        String[] rows = level.split("\n");
        // The upload has one line per grid row; row 10 is the default level's row, with the door
        // at column 10 and the bear at column 14, ended by X at width 29.
        assertEquals(CB2Editor.GRID_HEIGHT, rows.length);
        assertEquals("          D   P              X", rows[10]);
        assertEquals("level1", cloud("/get-level-list", "user_id", user));
    }

    @Test
    void copyRecentToCloudUploadsEachRecentFileUnderItsName(@TempDir Path dir) throws Exception
    {
        String user = link("copy");
        // Clearing the recent list leaves exactly the two files added below.
        Prefs.clearRecent();
        Files.writeString(dir.resolve("a.txt"), "a level\n");
        Files.writeString(dir.resolve("b.txt"), "b level\n");
        Prefs.addToRecent(dir.resolve("a.txt").toFile());
        Prefs.addToRecent(dir.resolve("b.txt").toFile());

        menu("Cloud", "Copy Recent to Cloud...");
        // menu() only queues the click; idle waits until the click has run, and the assertions
        // expect the uploads to be done by then.
        EditorDriver.idle();
        assertEquals("a.txt\nb.txt", cloud("/get-level-list", "user_id", user));
        assertEquals("b level\n", cloud("/get-level", "user_id", user, "level_name", "b.txt"));
    }

    @Test
    void addFilesToCloudUploadsTheChosenFiles(@TempDir Path dir) throws Exception
    {
        String user = link("add");
        File c = Files.writeString(dir.resolve("c.txt"), "c level\n").toFile();
        File d = Files.writeString(dir.resolve("d.txt"), "d level\n").toFile();

        menu("Cloud", "Add Files to Cloud...");
        // choose selects both files when the chooser allows multiple selection, otherwise only c.
        choose(c, d);
        // The click does not wait for the upload, so the server's list is polled until both names
        // appear in order.
        waitFor(() -> cloud("/get-level-list", "user_id", user).equals("c.txt\nd.txt") ? true : null);
        assertEquals("d level\n", cloud("/get-level", "user_id", user, "level_name", "d.txt"));
    }

    @Test
    void browseCloudListsPreviewsAndOpensALevel(@TempDir Path dir) throws Exception
    {
        String user = link("browse");
        menu("Cloud", "Browse Cloud...");
        EditorDriver.idle();
        // With nothing saved yet for this user, browsing shows no browse window.
        assertNull(find(BrowseRecentFrame.class));
        // Loading a local level first, with the bear at 0,17, lets the later checks prove that the
        // cloud level replaced it.
        menu("File", "Open...");
        choose(Files.writeString(dir.resolve("local.txt"), EditorDriver.levelFile(17, "P D G", "")).toFile());
        waitFor(() -> CB2Editor.m_grid[0][17] == CellType.BEAR ? true : null);
        String row = " ".repeat(30) + "X\n";
        // A width-30 level of 18 rows: five empty rows, then row 5 with P at column 2, D at 5 and
        // G at 8, then 12 empty rows, and a 95-second timer.
        String level = row.repeat(5) + "  P  D  G" + " ".repeat(21) + "X\n" + row.repeat(12)
            + "bonusTimer=95\n";
        // Posted straight to the server with a body, so the level arrives without going through
        // the editor.
        http(s_cloudUrl + "/save-level?game=cb2&user_id=" + user + "&level_name=level1", level);

        menu("Cloud", "Browse Cloud...");
        BrowseRecentFrame frame = waitFor(() -> find(BrowseRecentFrame.class));
        JList<?> list = component(frame, JList.class);
        assertEquals(1, list.getModel().getSize());
        assertEquals("level1", list.getModel().getElementAt(0));
        CellType[][] preview = component(frame, LevelPanel.class).getGrid();
        assertEquals(CellType.BEAR, preview[2][5]);
        // Column 30 lies past this level's width of 30, so the preview shows it blank.
        assertEquals(CellType.BLANK, preview[30][5]);

        press(frame, "Open");
        EditorDriver.idle();
        assertEquals(30, CB2Editor.getProperty("width"));
        assertEquals(CellType.BEAR, CB2Editor.m_grid[2][5]);
        assertEquals(CellType.DOOR, CB2Editor.m_grid[5][5]);
        assertEquals(CellType.CANDY_RED, CB2Editor.m_grid[8][5]);
        // The default door cell at 10,10 is emptied by the load.
        assertEquals(CellType.EMPTY, CB2Editor.m_grid[10][10]);
        // The 95 seconds split into 1 minute and 35 seconds.
        assertEquals(1, CB2Editor.getProperty("bonusTimerMinutes"));
        assertEquals(35, CB2Editor.getProperty("bonusTimerSeconds"));

        // A cloud level has no file: Save asks for one.
        menu("File", "Save");
        // Polls until a shown dialog holds a file chooser, since the first JDialog found may not
        // have one yet.
        JFileChooser chooser = waitFor(() -> find(JDialog.class) == null ? null
            : component(find(JDialog.class), JFileChooser.class));
        // Cancelling closes the chooser so it does not stay open into the next test.
        onEdt(chooser::cancelSelection);
    }

    @Test
    void deleteLevelRemovesItFromTheCloud() throws Exception
    {
        link("delete");
        // Calls the service directly, under the user id that link set above.
        CloudService.saveLevel("kept", "k");
        CloudService.saveLevel("gone", "g");
        CloudService.deleteLevel("gone");
        assertArrayEquals(new String[] { "kept" }, CloudService.getLevelList());
        // A deleted level reads back as an empty string.
        assertEquals("", CloudService.getLevel("gone"));
    }
}
