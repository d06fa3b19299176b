package com.lanretix.cb2editor;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the editor once through CB2Editor.main, as the program starts, and drives
 * its real windows. Dialogs are answered by finding the shown window and pressing its button.
 */
final class EditorDriver
{
    private static CB2Editor s_editor;
    private static String s_startLevel;

    private EditorDriver()
    {
    }

    static synchronized CB2Editor start() throws Exception
    {
        if (s_editor == null)
        {
            CB2Editor.main(new String[0]);
            s_editor = waitFor(() -> find(CB2Editor.class));
            // The first paint lays out the default level, and widthChanged follows 200 ms later.
            waitFor(() -> CB2Editor.m_grid[10][10] == CB2Editor.CellType.DOOR ? true : null);
            Thread.sleep(400);
            s_startLevel = http("/cblevel.txt");
        }
        return s_editor;
    }

    /** The level the server sent right after the start. */
    static String startLevel()
    {
        return s_startLevel;
    }

    /** Back to the default level at width 29, with BAR chosen and no current file. */
    static CB2Editor reset() throws Exception
    {
        start();
        // A window left open by a failed test would block the next one.
        onEdt(() -> {
            for (Window w : Window.getWindows())
            {
                if (w != s_editor && w.isShowing())
                {
                    w.dispose();
                }
            }
        });
        onEdt(() -> CB2Editor.setProperty("width", 29));
        menu("Edit", "Clear All");
        idle();
        Thread.sleep(300);
        CB2Editor.m_currentCellType = CB2Editor.CellType.BAR;
        return s_editor;
    }

    static LevelPanel panel()
    {
        return (LevelPanel) s_editor.getContentPane().getComponent(0);
    }

    static <T> T waitFor(Callable<T> check) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            T value = check.call();
            if (value != null)
            {
                return value;
            }
            Thread.sleep(50);
        }
        return fail("timed out");
    }

    static <T extends Window> T find(Class<T> type)
    {
        for (Window w : Window.getWindows())
        {
            if (w.isShowing() && type.isInstance(w))
            {
                return type.cast(w);
            }
        }
        return null;
    }

    static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs on the event thread without waiting, for calls that may show a dialog. */
    static <T> FutureTask<T> later(Callable<T> call)
    {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        return task;
    }

    static void idle() throws Exception
    {
        onEdt(() -> {});
    }

    /** Chooses a menu item; a dialog it opens is left to the caller. */
    static void menu(String menuTitle, String itemTitle) throws Exception
    {
        JMenuItem item = waitFor(() -> {
            for (JMenuItem i : menuItems(menuTitle))
            {
                if (i.getText().equals(itemTitle))
                {
                    return i;
                }
            }
            return null;
        });
        SwingUtilities.invokeLater(item::doClick);
    }

    /** The items of the editor's menu with that title, as they stand now. */
    static List<JMenuItem> menuItems(String menuTitle)
    {
        List<JMenuItem> items = new ArrayList<>();
        for (Component m : s_editor.getJMenuBar().getComponents())
        {
            if (((JMenu) m).getText().equals(menuTitle))
            {
                for (Component i : ((JMenu) m).getMenuComponents())
                {
                    items.add((JMenuItem) i);
                }
            }
        }
        return items;
    }

    static <T extends Component> T component(Container c, Class<T> type)
    {
        List<T> found = all(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of that type inside c, in layout order. */
    static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }
            else if (child instanceof Container)
            {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static void press(Container c, String buttonText) throws Exception
    {
        AbstractButton button = waitFor(() -> button(c, buttonText));
        onEdt(button::doClick);
    }

    private static AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
            {
                return (AbstractButton) child;
            }
            if (child instanceof Container)
            {
                AbstractButton found = button((Container) child, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown option dialog, waited for. */
    static JDialog optionDialog() throws Exception
    {
        return waitFor(() -> {
            JDialog d = find(JDialog.class);
            return d != null && component(d, JOptionPane.class) != null ? d : null;
        });
    }

    /** Reads the shown option dialog's text and presses its button. */
    static String answer(String buttonText) throws Exception
    {
        JDialog d = optionDialog();
        String text = String.valueOf(component(d, JOptionPane.class).getMessage());
        press(d, buttonText);
        waitFor(() -> d.isShowing() ? null : true);
        // Lets the code that showed the dialog go on before the test looks.
        idle();
        return text;
    }

    /** Picks the files in the shown file chooser and approves them. */
    static void choose(File... files) throws Exception
    {
        JFileChooser chooser = waitFor(() -> {
            JDialog d = find(JDialog.class);
            return d == null ? null : component(d, JFileChooser.class);
        });
        onEdt(() -> {
            if (chooser.isMultiSelectionEnabled())
            {
                chooser.setSelectedFiles(files);
            }
            else
            {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
        });
    }

    static void mouse(int id, int x, int y) throws Exception
    {
        LevelPanel p = panel();
        onEdt(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false,
            MouseEvent.BUTTON1)));
    }

    /** Presses the mouse in the middle of grid cell x, y. */
    static void pressCell(int x, int y) throws Exception
    {
        int size = CB2Editor.getCellSize();
        mouse(MouseEvent.MOUSE_PRESSED, x * size + size / 2, y * size + size / 2);
    }

    static void dragCell(int x, int y) throws Exception
    {
        int size = CB2Editor.getCellSize();
        mouse(MouseEvent.MOUSE_DRAGGED, x * size + size / 2, y * size + size / 2);
    }

    static void type(char c) throws Exception
    {
        LevelPanel p = panel();
        onEdt(() -> p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
            0, KeyEvent.VK_UNDEFINED, c)));
    }

    static void release(int keyCode) throws Exception
    {
        LevelPanel p = panel();
        onEdt(() -> p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
            0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** A level file of width 29 with one filled row at y, then the option lines. */
    static String levelFile(int y, String row, String options)
    {
        String empty = " ".repeat(29) + "X\n";
        return empty.repeat(y) + String.format("%-29sX\n", row) + empty.repeat(17 - y) + options;
    }

    static String http(String path) throws Exception
    {
        return http("http://localhost:8000" + path, null);
    }

    /** GET, or POST with the body when one is given. */
    static String http(String url, String body) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (body != null)
        {
            b.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
