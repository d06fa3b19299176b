package com.lanretix.cb2editor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CB2Editor extends JFrame implements ActionListener
{

    /**
     * Every tile type, in the order the key row shows them. Painting the key, mapping a key-row
     * click to a type and the space/tab cycle all walk values() in declaration order, and the
     * letter labels above the key are spaced by the size of each group. Reordering or inserting
     * constants therefore moves key positions and labels. The last three constants are never drawn
     * in the key or selected by any of these paths.
     */
    public enum CellType
    {
        BEAR,
        DOOR,
        BAR,
        LADDER,
        GRASS,
        SPRING,
        CRATE,
        CANDY_RED,
        CANDY_BLUE,
        CANDY_YELLOW,
        CANDYBAR,
        BRICK,
        SOLID_BRICK,
        MOVING_BRICK_UP,
        MOVING_BRICK_DOWN,
        MOVING_BRICK_LEFT,
        MOVING_BRICK_RIGHT,
        MINE_UP,
        MINE_DOWN,
        MINE_LEFT,
        MINE_RIGHT,
        SPIKES_BELOW,
        SPIKES_ABOVE,
        SPIKES_RIGHT,
        SPIKES_LEFT,
        KEY,
        KEY2,
        GATE,
        GATE2,
        GATE_LEFT,
        GATE_RIGHT,
        PORTAL_BLUE,
        PORTAL_ORANGE,
        PORTAL_PURPLE,
        PORTAL_RED,
        PORTAL_GREEN,
        PORTAL_YELLOW,
        BUNNY,
        SCARED_BUNNY,
        SMART_BUNNY,
        FAST_BUNNY,
        BRONZE_BONUS,
        SILVER_BONUS,
        GOLD_BONUS,
        BLUE_BONUS,
        LASER_UP,
        LASER_DOWN,
        LASER_LEFT,
        LASER_RIGHT,
        SHIELD,
        HEART,
        MULTIPLIER,
        ERASER,
        /**
         * EMPTY is what erasing and toggling leave behind, BLANK marks columns at or beyond
         * m_width, and INVALID is what cellCharToType returns for an unknown character;
         * isEmptyOrInvalid treats all three as nothing to draw.
         */
        EMPTY,
        INVALID,
        BLANK
    };

    /**
     * Pixel size of the source images; every drawImage call scales a 60 by 60 source square to the
     * current cell size.
     */
    private static final int NATIVE_CELL_SIZE = 60;
    private static final int BIG_CELL_SIZE = 40;
    private static final int MEDIUM_CELL_SIZE = 30;
    /**
     * The three editor sizes offered in the Size menu; getCellSize falls back to DEFAULT_CELL_SIZE
     * (20 px) when no size is stored.
     */
    private static final int DEFAULT_CELL_SIZE = 20;
    /**
     * main starts the level at this width, and widthChanged never touches columns below it.
     */
    private static final int MIN_WIDTH = 29;
    /**
     * Grid dimensions in cells. m_grid is allocated at full size, and the level width only changes
     * which columns are BLANK.
     */
    private static final int GRID_WIDTH = 58;
    private static final int GRID_HEIGHT = 18;
    /**
     * Caps enforced by toggleGridEntry and the drag handler through the running counts below.
     */
    private static final int MAX_BUNNIES = 50;
    private static final int MAX_CRATES = 50;
    private static final int MAX_MOVING_BRICKS = 100;
    /**
     * CellType to Image cache, filled in the constructor from getImage; painting looks images up
     * here and skips a type whose entry is null.
     */
    private Hashtable m_cellImages = new Hashtable();
    private LevelPanel m_levelPanel;

    /**
     * Tile the next press places, chosen from the key row, typed shortcuts or space/tab.
     */
    private CellType m_currentCellType;
    /**
     * Type written into each cell a drag enters: the value toggleGridEntry returned for the press
     * that began the drag, so a press that erased a cell makes the drag erase as well.
     */
    private CellType m_dragType;
    private HttpServer m_server;
    /**
     * Set only by a press inside the level that toggled a cell; any later press or click clears
     * it, so drags that begin outside the level or on a bear or door do nothing.
     */
    private boolean m_dragEnabled;
    private boolean m_saved; /* whether the level has been saved since the last modification. */

    /**
     * Level grid indexed [x][y], GRID_WIDTH columns by GRID_HEIGHT rows. It is static and shared
     * with the HTTP handlers, which read it on the server's thread.
     */
    private static CellType [][] m_grid;
    private static int m_lastX; /* last X location for dragging. */
    private static int m_lastY; /* last Y location for dragging. */
    /**
     * Running counts of bunnies, crates and moving bricks, adjusted on each edit and rebuilt by
     * recountItems after a load or when a cap stops a placement.
     */
    private static int m_bunnyCount;
    private static int m_crateCount;
    private static int m_movingBrickCount;
    /**
     * Level width in columns; cells at x >= m_width are BLANK. Set by main, open(File), a width=
     * option line and setProperty.
     */
    private static int m_width;

    /**
     * Bonus timer as minutes and seconds; it is written out as one total in seconds, e.g. 3 min 0
     * s as bonusTimer=180.
     */
    static private int m_bonusTimerMinutes;
    static private int m_bonusTimerSeconds;

    /**
     * An empty string means no file is attached, which makes save() fall through to the Save As
     * dialog.
     */
    private static String mCurrentFile; // current file being edited
    /**
     * The editor window; static code such as initGrid's timer task and setProperty reaches the
     * instance through it, so it must be assigned before they run.
     */
    static private CB2Editor s_frame;
    private JMenuBar m_menuBar;
    private JMenu m_fileMenu;
    private JMenu m_editMenu;
    private JMenu m_sizeMenu;
    private JMenu m_testMenu;
    private JMenu m_helpMenu;
    private Hashtable m_menuItems; /* maps menu strings to functions. */

    /**
     * Serves the level being edited as text in the same layout saveAs(File) writes, so the grid
     * can be fetched over HTTP without saving it first.
     */
    class MyHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange t) throws IOException
        {
            String response = "";
            // One extra column is sent when the level is narrower than the grid: that column is
            // BLANK and prints as 'X', ending each row. For m_width 29 each row is 30 characters;
            // at the full width of 58 no terminator is sent.
            int width = GRID_WIDTH;
            if (m_width < GRID_WIDTH)
            {
                width = m_width + 1;
            }
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Rows are emitted in y order with x inner, the transpose of how m_grid is
                    // indexed.
                    char c = getCellChar(m_grid[x][y]);
                    response = response.concat(""+c);
                }
                response = response.concat("\n");
            }
            // The option line carries the timer as total seconds, e.g. 2 min 30 s becomes
            // bonusTimer=150.
            response = response.concat(
                getOptionAsString("bonusTimer", 
                                  m_bonusTimerMinutes * 60 + m_bonusTimerSeconds));

            // Every character getCellChar returns and every character of the option line is ASCII,
            // so the char count used here equals the number of bytes written.
            t.sendResponseHeaders(200, response.length());
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

    /**
     * Lists the recent files by base name, one per line, so a client can pick one and ask
     * /recentlevel for it by that name.
     */
    class RecentListHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange t) throws IOException
        {
            String[] recentFileNames = Prefs.getNonEmptyRecentFiles();
            String response = "";

            for (int i = 0; i < recentFileNames.length; i++)
            {
                // display only the file name, not the entire path
                // string.
                int lastIndex = recentFileNames[i].lastIndexOf(File.separator);
                String name = "";
                if (lastIndex >= 0)
                {
                    name = recentFileNames[i].substring(lastIndex + 1);
                }
                else
                {
                    name = recentFileNames[i];
                }
                response += name + "\n";
            }

            // The length is the byte count, which a non-ASCII name makes larger than the char count.
            byte[] bytes = response.getBytes();
            t.sendResponseHeaders(200, bytes.length);
            OutputStream os = t.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    /**
     * Returns the contents of the recent file whose base name equals the key query parameter, e.g.
     * /recentlevel?key=level1.txt. A missing key, no matching file or a read failure all give an
     * empty body with status 200.
     */
    class RecentLevelHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange t) throws IOException
        {
            URI uri = t.getRequestURI();
            String fragment = uri.getFragment();
            String query = uri.getQuery();
            if (query == null)
            {
                query = "";
            }

            // Each &-separated pair is split at '='; a pair with nothing after the name counts as
            // an empty value, empty pairs are skipped by the tokenizer, and if key appears more
            // than once the last one wins.
            StringTokenizer queryTokenizer = new StringTokenizer(query, "&", false);
            String tempKey;
            String key = "";
            while (queryTokenizer.hasMoreTokens())
            {
                tempKey = queryTokenizer.nextToken();
                StringTokenizer nameValueTokenizer = new StringTokenizer(tempKey, "=", false);
                String name = nameValueTokenizer.nextToken();
                String value = nameValueTokenizer.hasMoreTokens() ? nameValueTokenizer.nextToken() : "";
                if (name.equals("key"))
                {
                    key = value;
                }
            }

            String response = "";
            String[] recentFileNames = Prefs.getNonEmptyRecentFiles();
            // The key is compared only with the part after the last separator, so when two recent
            // files share a base name in different folders the first one in the list is served.
            if (!key.isEmpty())
            {
                String fileName = "";
                for (int i = 0; i < recentFileNames.length; i++)
                {
                    // match only the file name, not the entire path
                    // string.
                    int lastIndex = recentFileNames[i].lastIndexOf(File.separator);
                    String name = "";
                    if (lastIndex >= 0)
                    {
                        name = recentFileNames[i].substring(lastIndex + 1);
                    }
                    else
                    {
                        name = recentFileNames[i];
                    }
                    if (name.equals(key))
                    {
                        fileName = recentFileNames[i];
                        break;
                    }
                }

                if (!fileName.isEmpty())
                {
                    System.out.println(String.format("Opening: %s", fileName));
                    File file = new File(fileName);

                    // Any read error is swallowed, leaving the response empty.
                    try
                    {
                        response = fileToString(file);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // A zero-length body makes HttpServer send the reply chunked; closing the stream then
            // ends it.
            byte[] bytes = response.getBytes();
            t.sendResponseHeaders(200, bytes.length);
            OutputStream os = t.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    /**
     * Reads a text file with the platform default charset and returns it with every line ending
     * turned into a single '\n', including one after the last line; an empty file gives an empty
     * string.
     */
    private String fileToString(File file) throws Exception 
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (IOException e)
        {
            try
            {
                fis.close();
            }
            catch (Exception e2)
            {
            }
            throw new Exception("The file " + file.getName() + " could not be opened for reading.");
        }

        String str = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = reader.readLine();
        while (line != null)
        {
            // readLine strips the terminator, so '\n' is added back after each line.
            str = str + line + '\n';
            line = reader.readLine();
        }

        try
        {
            fis.close();
        }
        catch (IOException e)
        {
        }
        
        return str;
    }

    /**
     * Draws the grid lines, the level's cells, a cross-hair at the centre of the level, the black
     * area beyond m_width and, one cell below the grid, the key row of selectable tiles with the
     * shortcut letters above it.
     */
    class LevelPanel extends JPanel
    {
        /**
         * Only whether this is zero is used: the first paint triggers initGrid.
         */
        int m_paintCount;

        /**
         * The panel is sized once, here, from the current cell size: GRID_WIDTH cells wide and the
         * grid height plus four cells tall for the gap and key row. A size chosen in the Size menu
         * therefore shows only after a restart.
         */
        LevelPanel()
        {
            int width = GRID_WIDTH * CB2Editor.this.getCellSize();
            int height = GRID_HEIGHT * CB2Editor.this.getCellSize() + CB2Editor.this.getCellSize() * 4;
            this.setMinimumSize(new Dimension(width, height));
            this.setMaximumSize(new Dimension(width, height));
            this.setSize(new Dimension(width, height));
            m_paintCount = 0;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g); /* paint the background. */

            /* draw the whole grid background. */
            g.setColor(new Color(83, 157, 208));
            g.fillRect(0, 0, GRID_WIDTH * CB2Editor.this.getCellSize(),
                GRID_HEIGHT * CB2Editor.this.getCellSize());

            g.setColor(Color.BLACK);

            // Using <= draws the closing line on the right and bottom edges, so 58 columns get 59
            // vertical lines.
            for (int x = 0; x <= GRID_WIDTH; x++)
            {
                g.drawLine(x * CB2Editor.this.getCellSize(), 0, x *
                    CB2Editor.this.getCellSize(), GRID_HEIGHT * CB2Editor.this.getCellSize());
            }
            for (int y = 0; y <= GRID_HEIGHT; y++)
            {
                g.drawLine(0, y * CB2Editor.this.getCellSize(), GRID_WIDTH *
                    CB2Editor.this.getCellSize(), y * CB2Editor.this.getCellSize());
            }

            g.setColor(new Color(200, 0, 0));
            // draw red cross-hair for width.
            int x = m_width * CB2Editor.this.getCellSize() / 2;
            // The cross-hair crosses at half the level width (x above) and half the grid height,
            // each line three pixels thick from the offsets -1, 0 and +1. With m_width 29 and
            // 20-px cells, x is 290.
            int y = GRID_HEIGHT * CB2Editor.this.getCellSize() / 2;
            g.drawLine(0, y - 1, GRID_WIDTH * CB2Editor.this.getCellSize(), y - 1);
            g.drawLine(0, y, GRID_WIDTH * CB2Editor.this.getCellSize(), y);
            g.drawLine(0, y + 1, GRID_WIDTH * CB2Editor.this.getCellSize(), y + 1);

            g.drawLine(x - 1, 0, x - 1, GRID_HEIGHT * CB2Editor.this.getCellSize());
            g.drawLine(x, 0, x, GRID_HEIGHT * CB2Editor.this.getCellSize());
            g.drawLine(x + 1, 0, x + 1, GRID_HEIGHT * CB2Editor.this.getCellSize());

            // Only cells touching the clip rectangle are drawn, since most edits repaint a single
            // cell's rectangle.
            Rectangle clip = g.getClipBounds();

            // Paint only the clip area, for performance.
            int clipX1 = clip.x / CB2Editor.this.getCellSize();
            int clipY1 = clip.y / CB2Editor.this.getCellSize();
            // The far edges round up so a partly covered cell is included: with 20-px cells and a
            // clip from x 25 of width 30, clipX1 is 1 and clipX2 is (25+30+19)/20 = 3, so columns
            // 1 and 2 are painted.
            int clipX2 = (clip.x + clip.width + CB2Editor.this.getCellSize() - 1) / CB2Editor.this.getCellSize();
            int clipY2 = (clip.y + clip.height + CB2Editor.this.getCellSize() - 1) / CB2Editor.this.getCellSize();
            // The clip can reach below the grid into the key area, so the cell range is clamped to
            // keep m_grid indices in bounds.
            if (clipX2 > GRID_WIDTH)
            {
                clipX2 = GRID_WIDTH;
            }
            if (clipY2 > GRID_HEIGHT)
            {
                clipY2 = GRID_HEIGHT;
            }

            for (x = clipX1; x < clipX2; x++)
            {
                for (y = clipY1; y < clipY2; y++)
                {
                    CellType ct = m_grid[x][y];
                    if (!isEmptyOrInvalid(ct))
                    {
                        Image image = (Image)m_cellImages.get(ct);
                        if (image != null)
                        {
                            int tempX = x * CB2Editor.this.getCellSize();
                            int tempY = y * CB2Editor.this.getCellSize();
                            // The source rectangle is the whole native image, scaled into the
                            // destination cell whatever the cell size.
                            g.drawImage(image, tempX, tempY, 
                                tempX + CB2Editor.this.getCellSize(), tempY + CB2Editor.this.getCellSize(),
                                0, 0, NATIVE_CELL_SIZE, NATIVE_CELL_SIZE, null);
                        }
                    }
                }
            }

            /* fill in the rest of the blank space. */
            g.setColor((Color.BLACK));
            // Drawn after the lines and cross-hair so it covers them in the unused columns; those
            // cells are BLANK and so have no image of their own.
            g.fillRect(m_width * CB2Editor.this.getCellSize(), 
                0,
                (GRID_WIDTH - m_width) * CB2Editor.this.getCellSize(), 
                GRID_HEIGHT * CB2Editor.this.getCellSize());

            /* paint the key */
            g.setColor((new Color(230, 204, 179))); /* beige */
            int keyY = GRID_HEIGHT * CB2Editor.this.getCellSize() + CB2Editor.this.getCellSize(); /* one cell gap in-between game and key. */
            // The key row is repainted only when the clip reaches within 20 px of it, so
            // single-cell repaints inside the grid skip it; repaintKey's rectangle starts 10 px
            // above the row and so passes this test.
            if (clip.y + clip.height > keyY - 20)
            {
                int yy = keyY;
                g.fillRect(0, yy, GRID_WIDTH * CB2Editor.this.getCellSize(), 
                    CB2Editor.this.getCellSize());
                g.setColor(Color.BLACK);

                // Entries start keyPadding() from the left and advance by one cell plus that
                // padding; mouseClicked uses the same two values to turn a click into an index, so
                // both must change together.
                int currX = CB2Editor.this.keyPadding();
                int padding = CB2Editor.this.getCellSize() + CB2Editor.this.keyPadding();
                // The position advances only for types that are drawn, giving the same index
                // sequence mouseClicked counts.
                for (CellType ct : CellType.values())
                {
                    if (!isEmptyOrInvalid(ct))
                    {
                        Image image = (Image)m_cellImages.get(ct);
                        if (image != null)
                        {
                            g.drawImage(image, currX, yy, currX + CB2Editor.this.getCellSize(), yy + CB2Editor.this.getCellSize(),
                                    0, 0, NATIVE_CELL_SIZE, NATIVE_CELL_SIZE, null);
                        }
                        // The selected tile gets three nested one-pixel frames 2 to 4 px outside
                        // its cell, inside the 10 px margins repaintKey adds above and below the
                        // row.
                        if (ct == CB2Editor.this.m_currentCellType)
                        {
                            g.drawRect(currX - 2, yy - 2, CB2Editor.this.getCellSize() + 4, CB2Editor.this.getCellSize() + 4);
                            g.drawRect(currX - 3, yy - 3, CB2Editor.this.getCellSize() + 6, CB2Editor.this.getCellSize() + 6);
                            g.drawRect(currX - 4, yy - 4, CB2Editor.this.getCellSize() + 8, CB2Editor.this.getCellSize() + 8);
                        }
                        currX += padding;
                    }
                }
                // Shortcut letters are drawn just above the key row, each shifted by the number of
                // entries in the group before it: 'C' heads four candy entries, so 'B' is four
                // steps later, and 'B' heads six brick entries, so 'M' is six later. Adding a
                // CellType to a group needs the matching step change here.
                currX = CB2Editor.this.getCellSize() * 4 / 8;
                int labelY = keyY - CB2Editor.this.getCellSize() * 2 / 5; /* draw on edge */
                g.drawString("R", currX, labelY);
                currX += padding;
                g.drawString("D", currX, labelY);
                currX += padding;
                g.drawString("A", currX, labelY);
                currX += padding;
                g.drawString("L", currX, labelY);
                currX += padding;
                g.drawString("N", currX, labelY);
                currX += padding;
                g.drawString("I", currX, labelY);
                currX += padding;
                g.drawString("T", currX, labelY);
                currX += padding;
                g.drawString("C", currX, labelY);
                currX += padding * 4;
                g.drawString("B", currX, labelY);
                currX += padding * 6;
                g.drawString("M", currX, labelY);
                currX += padding * 4;
                g.drawString("S", currX, labelY);
                currX += padding * 4;
                g.drawString("K", currX, labelY);
                currX += padding * 2;
                g.drawString("G", currX, labelY);
                currX += padding * 4;
                g.drawString("P", currX, labelY);
                currX += padding * 6;
                g.drawString("U", currX, labelY);
                currX += padding * 4;
                g.drawString("O", currX, labelY);
                currX += padding * 4;
                g.drawString("Z", currX, labelY);
                currX += padding * 4;
                g.drawString("H", currX, labelY);
                currX += padding * 1;
                g.drawString("F", currX, labelY);
                currX += padding * 1;
                g.drawString("X", currX, labelY);
                currX += padding * 1;
                g.drawString("E", currX, labelY);
            }

            // The first paint fills the grid with its starting layout through initGrid; later
            // paints leave the grid alone. The new layout shows with the next repaint, which the
            // widthChanged call initGrid schedules 200 ms later requests.
            if (m_paintCount == 0)
            {
                /* set grid to default values. */
                initGrid();
            }
            m_paintCount++;
        }
    }

    /* Main entry point of program. */
    public static void main(String[] args)
    {
        // Use the native look and feel.
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
        }

        // m_width must be set before resetGrid, which uses it to choose which columns start EMPTY
        // and which BLANK. s_frame is assigned before the window is shown, since the first paint's
        // initGrid schedules a task that calls s_frame.
        m_width = MIN_WIDTH;
        resetGrid();
        s_frame = new CB2Editor();
        s_frame.show();
    }

    /**
     * Allocates a fresh grid, EMPTY inside the level width and BLANK beyond it, and resets the
     * bonus timer to 3:00. The item counts are left as they are; initGrid zeroes them.
     */
    public static void resetGrid()
    {
        m_grid = new CellType[GRID_WIDTH][GRID_HEIGHT];
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            CellType ct;
            if (x < m_width)
            {
                ct = CellType.EMPTY;
            }
            else
            {
                ct = CellType.BLANK;
            }
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                m_grid[x][y] = ct;
            }
        }
        m_bonusTimerSeconds = 0;
        m_bonusTimerMinutes =  3; /* default 3 minute timer */
    }

    /**
     * Update the grid's right side for any width changes.
     */
    public void widthChanged()
    {
        // Growing the width turns BLANK cells back into EMPTY and keeps any other content;
        // shrinking it overwrites the columns past the new width with BLANK, discarding what was
        // there, e.g. 40 to 29 blanks columns 29 to 39. Columns below MIN_WIDTH are never changed.
        for (int x = MIN_WIDTH; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                if (x < m_width)
                {
                    if (m_grid[x][y] == CellType.BLANK)
                    {
                        m_grid[x][y] = CellType.EMPTY;
                    }
                }
                else
                {
                    m_grid[x][y] = CellType.BLANK;
                }
            }
        }
        m_levelPanel.repaint();
    }

    /* Set the grid to default values. */
    public static void initGrid()
    {
        // Starting layout: an empty level with a door at (10,10) and the bear at (14,10). The
        // counts are zero because the fresh grid holds no bunnies, crates or moving bricks.
        resetGrid();
        m_grid[10][10] = CellType.DOOR;
        m_grid[14][10] = CellType.BEAR;
        m_bunnyCount = 0;
        m_crateCount = 0;
        m_movingBrickCount = 0;
        
        // apply the width change after a short delay.
        Timer timer = new Timer();
        // widthChanged runs 200 ms later on the timer's own thread, reaching the editor through
        // s_frame.
        timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    s_frame.widthChanged();
                    // The timer's thread ends once its one task has run.
                    timer.cancel();
                }
            }, 200);
    }

    /**
     * Publishes the three handlers on port 8000 of every local interface and prints the address a
     * client should use. A failure to bind is only reported on the console, and the editor keeps
     * running without the server.
     */
    public void startServer()
    {
        String address = getAddress();

        System.out.println("Current IP address : " + address);
        System.out.println("Candy Bear Level : http://" + address + ":8000/cblevel.txt");

        try
        {
            m_server = HttpServer.create(new InetSocketAddress(8000), 0);
            m_server.createContext("/cblevel.txt", new MyHandler());
            m_server.createContext("/recentlist", new RecentListHandler());
            m_server.createContext("/recentlevel", new RecentLevelHandler());
            // With a null executor HttpServer handles requests on the thread start() creates, one
            // at a time.
            m_server.setExecutor(null); // creates a default executor
            m_server.start();
        }
        catch (Exception e)
        {
            System.out.println("-----Could not start HTTP server");
        }
    }

    public String getAddress()
    {
        String address = "";
        try
        {
            address = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        if (address.equals("127.0.0.1"))
        {
            // look for an IPv4 address on a non-loopback interface that is up.
            try
            {
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                while (e.hasMoreElements())
                {
                    NetworkInterface n = (NetworkInterface)e.nextElement();
                    if (n.isLoopback())
                    {
                        continue;
                    }
                    if (!n.isUp())
                    {
                        continue;
                    }

                    Enumeration<InetAddress> ee = n.getInetAddresses();
                    while (ee.hasMoreElements())
                    {
                        InetAddress i = (InetAddress)ee.nextElement();
                        String hostAddress = i.getHostAddress();
                        // Only dotted IPv4 forms are taken; a later match overwrites an earlier
                        // one, so the last one enumerated wins.
                        if (hostAddress.contains("."))
                        {
                            address = hostAddress;
                        }
                    }
                }
            }
            catch (SocketException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        return address;
    }

    public ImageIcon getImageIcon(CellType ct)
    {
        Image image = getImage(ct);
        if (image != null)
        {
            return new ImageIcon(image);
        }
        return null;
    }

    /**
     * Maps each type to its image file name and loads it from /images/ on the classpath. ERASER
     * has its own image so it can appear in the key; only INVALID and BLANK fall to Blank.png.
     */
    public Image getImage(CellType ct)
    {
        String fileName;

        switch (ct)
        {
        case PORTAL_BLUE:
            fileName = "portal_blue.png";
            break;

        case PORTAL_ORANGE:
            fileName = "portal_orange.png";
            break;

        case PORTAL_PURPLE:
            fileName = "portal_purple.png";
            break;

        case PORTAL_RED:
            fileName = "portal_red.png";
            break;

        case PORTAL_GREEN:
            fileName = "portal_green.png";
            break;

        case PORTAL_YELLOW:
            fileName = "portal_yellow.png";
            break;

        case KEY:
            fileName = "Key.png";
            break;

        case GATE:
            fileName = "Gate.png";
            break;

        case KEY2:
            fileName = "Key2.png";
            break;

        case GATE2:
            fileName = "Gate2.png";
            break;

        case GOLD_BONUS: /* gold coin */
            fileName = "BonusCoin.png";
            break;

        case SILVER_BONUS: /* silver coin */
            fileName = "SilverCoin.png";
            break;

        case BRONZE_BONUS: /* bronze coin */
            fileName = "BronzeCoin.png";
            break;

        case BLUE_BONUS: /* blue coin */
            fileName = "BlueCoin.png";
            break;

        case GATE_LEFT:
            fileName = "GateLeft.png";
            break;

        case GATE_RIGHT:
            fileName = "GateRight.png";
            break;

        case SHIELD:
            fileName = "ShieldPotion.png";
            break;

        case HEART:
            fileName = "ExtraLife.png";
            break;

        case MULTIPLIER:
            fileName = "Multiplier.png";
            break;

        case GRASS: /* grass */
            fileName = "Grass.png";
            break;

        case SPRING: /* spring */
            fileName = "Spring.png";
            break;

        case CANDYBAR: /* candy bar */
            fileName = "CandyBar.png";
            break;

        case BAR: /* bar */
            fileName = "Bar.png";
            break;

        case EMPTY:
            fileName = "Empty.png";
            break;

        case BRICK:
            fileName = "Brick.png";
            break;

        case CRATE: /* crate */
            fileName = "Crate.png";
            break;

        case DOOR:
            fileName = "Door.png";
            break;

        case BUNNY:
            fileName = "Enemy.png";
            break;

        case SCARED_BUNNY: /* scaredy bunny */
            fileName = "ScaredBunny.png";
            break;

        case SMART_BUNNY: /* smart bunny */
            fileName = "SmartBunny.png";
            break;

        case FAST_BUNNY:
            fileName = "FastBunny.png";
            break;

        case CANDY_RED: /* candy 1 */
            fileName = "Gold.png";
            break;

        case CANDY_BLUE: /* candy 2 */
            fileName = "Candy2.png";
            break;

        case CANDY_YELLOW: /* candy 3 */
            fileName = "Candy3.png";
            break;

        case BEAR: /* hero */
            fileName = "Hero.png";
            break;

        case LADDER: /* ladder */
            fileName = "Ladder.png";
            break;

        case MOVING_BRICK_UP: /* moving up brick */
            fileName = "MovingBrickUp.png";
            break;

        case MOVING_BRICK_DOWN: /* moving brick */
            fileName = "MovingBrickDown.png";
            break;

        case MOVING_BRICK_LEFT: /* moving brick */
            fileName = "MovingBrickLeft.png";
            break;

        case MOVING_BRICK_RIGHT: /* moving brick */
            fileName = "MovingBrickRight.png";
            break;

        case SOLID_BRICK:
            fileName = "SolidBrick.png";
            break;

        case SPIKES_BELOW:
            fileName = "SpikesBelow.png";
            break;

        case SPIKES_ABOVE:
            fileName = "SpikesAbove.png";
            break;

        case SPIKES_RIGHT:
            fileName = "SpikesRight.png";
            break;

        case SPIKES_LEFT:
            fileName = "SpikesLeft.png";
            break;

        case ERASER:
            fileName = "Eraser.png";
            break;

        case MINE_UP:
            fileName = "MineUp.png";
            break;

        case MINE_DOWN:
            fileName = "MineDown.png";
            break;

        case MINE_LEFT:
            fileName = "MineLeft.png";
            break;

        case MINE_RIGHT:
            fileName = "MineRight.png";
            break;

        case LASER_UP:
            fileName = "LaserUp.png";
            break;

        case LASER_DOWN:
            fileName = "LaserDown.png";
            break;

        case LASER_RIGHT:
            fileName = "LaserRight.png";
            break;

        case LASER_LEFT:
            fileName = "LaserLeft.png";
            break;

        default:
            fileName = "Blank.png";
            break;
        }

        try
        {
            URL url = this.getClass().getResource("/images/" + fileName);
            Image image = Toolkit.getDefaultToolkit().getImage(url);
            return image;
        }
        catch (Exception e)
        {
            // Any exception here is logged and null is returned, which the painting code treats as
            // no image for that type.
            System.out.println(String.format("---error reading: %s", fileName));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Character for each type in the level text format; cellCharToType reverses it for every type
     * that can be placed. EMPTY is a space, and ERASER, INVALID and BLANK all fall to 'X', the row
     * terminator.
     */
    public char getCellChar(CellType ct)
    {
        char c;

        switch (ct)
        {
        case PORTAL_BLUE: /* blue portal */
            c = 'L';
            break;

        case PORTAL_ORANGE: /* orange portal */
            c = 'r';
            break;

        case PORTAL_PURPLE: /* purple portal */
            c = 'A';
            break;

        case PORTAL_RED: /* red portal */
            c = 'e';
            break;

        case PORTAL_GREEN: /* green portal */
            c = 'Q';
            break;

        case PORTAL_YELLOW: /* yellow portal */
            c = 'w';
            break;

        case KEY:
            c = 'y';
            break;

        case GATE:
            c = 'T';
            break;

        case KEY2:
            c = 'Y';
            break;

        case GATE2:
            c = 't';
            break;

        case GOLD_BONUS:
            c = 'b';
            break;

        case SILVER_BONUS: /* silver bonus */
            c = 'i';
            break;

        case BRONZE_BONUS: /* bronze bonus */
            c = 'R';
            break;

        case BLUE_BONUS: /* blue bonus */
            c = 'u';
            break;

        case GATE_LEFT:
            c = '[';
            break;

        case GATE_RIGHT:
            c = ']';
            break;

        case SHIELD: /* shield potion */
            c = 's';
            break;

        case HEART:
            c = 'h';
            break;

        case MULTIPLIER:
            c = 'x';
            break;

        case GRASS: /* grass */
            c = 'g';
            break;

        case SPRING: /* spring */
            c = 'S';
            break;

        case CANDYBAR: /* candy bar */
            c = 'B';
            break;

        case BAR: /* bar */
            c = '-';
            break;

        case EMPTY:
            c = ' ';
            break;

        case BRICK:
            c = '*';
            break;

        case CRATE: /* crate */
            c = '@';
            break;

        case DOOR:
            c = 'D';
            break;

        case BUNNY:
            c = 'E';
            break;

        case SCARED_BUNNY: /* scaredy bunny */
            c = '1';
            break;

        case SMART_BUNNY: /* smart bunny */
            c = '2';
            break;

        case FAST_BUNNY:
            c = '3';
            break;

        case CANDY_RED: /* candy1 */
            c = 'G';
            break;

        case CANDY_BLUE: /* candy2 */
            c = 'U';
            break;

        case CANDY_YELLOW: /* candy3 */
            c = 'W';
            break;

        case BEAR:
            c = 'P';
            break;

        case LADDER:
            c = '|';
            break;

        case MOVING_BRICK_UP: /* moving up brick */
            c = '^';
            break;

        case MOVING_BRICK_DOWN: /* moving brick */
            c = 'v';
            break;

        case MOVING_BRICK_LEFT: /* moving brick */
            c = '<';
            break;

        case MOVING_BRICK_RIGHT: /* moving brick */
            c = '>';
            break;

        case SOLID_BRICK:
            c = '#';
            break;

        case SPIKES_BELOW:
            c = 'k';
            break;

        case SPIKES_ABOVE:
            c = 'K';
            break;

        case SPIKES_RIGHT:
            c = '{';
            break;

        case SPIKES_LEFT:
            c = '}';
            break;

        case MINE_UP:
            c = 'm';
            break;

        case MINE_DOWN:
            c = 'M';
            break;

        case MINE_LEFT:
            c = 'n';
            break;

        case MINE_RIGHT:
            c = 'N';
            break;

        case LASER_UP:
            c = 'a';
            break;

        case LASER_DOWN:
            c = 'c';
            break;

        case LASER_RIGHT:
            c = 'f';
            break;

        case LASER_LEFT:
            c = 'd';
            break;

        default:
            c = 'X';
            break;
        }
        return c;
    }

    /**
     * Reverse of getCellChar, applied to each byte open(File) reads. Letters are case-sensitive:
     * 'X' is the terminator while 'x' is MULTIPLIER. Any unmapped character, including '\n' and
     * '\r', gives INVALID, which the reader skips.
     */
    public CellType cellCharToType(char c)
    {

        CellType type;

        switch (c)
        {
        case ' ':
            type = CellType.EMPTY;
            break;

        case 'A':
            type = CellType.PORTAL_PURPLE;
            break;

        case 'B':
            type = CellType.CANDYBAR;
            break;

        case 'D':
            type = CellType.DOOR;
            break;

        case 'E':
            type = CellType.BUNNY;
            break;

        case 'G':
            type = CellType.CANDY_RED;
            break;

        case 'K':
            type = CellType.SPIKES_ABOVE;
            break;

        case 'L':
            type = CellType.PORTAL_BLUE;
            break;

        case 'M':
            type = CellType.MINE_DOWN;
            break;

        case 'N':
            type = CellType.MINE_RIGHT;
            break;

        case 'P':
            type = CellType.BEAR;
            break;

        case 'Q':
            type = CellType.PORTAL_GREEN;
            break;

        case 'R':
            type = CellType.BRONZE_BONUS;
            break;

        case 'S':
            type = CellType.SPRING;
            break;

        case 'T':
            type = CellType.GATE;
            break;

        case 'U':
            type = CellType.CANDY_BLUE;
            break;

        case 'W':
            type = CellType.CANDY_YELLOW;
            break;

        // 'X' ends a row, so it maps to BLANK rather than to a tile.
        case 'X':
            type = CellType.BLANK;
            break;

        case 'Y':
            type = CellType.KEY2;
            break;

        case '[':
            type = CellType.GATE_LEFT;
            break;

        case ']':
            type = CellType.GATE_RIGHT;
            break;

        case '^':
            type = CellType.MOVING_BRICK_UP;
            break;

        case 'a':
            type = CellType.LASER_UP;
            break;

        case 'b':
            type = CellType.GOLD_BONUS;
            break;

        case 'c':
            type = CellType.LASER_DOWN;
            break;

        case 'd':
            type = CellType.LASER_LEFT;
            break;

        case 'e':
            type = CellType.PORTAL_RED;
            break;

        case 'f':
            type = CellType.LASER_RIGHT;
            break;

        case 'g':
            type = CellType.GRASS;
            break;

        case 'h':
            type = CellType.HEART;
            break;

        case 'i':
            type = CellType.SILVER_BONUS;
            break;

        case 'k':
            type = CellType.SPIKES_BELOW;
            break;

        case 'm':
            type = CellType.MINE_UP;
            break;

        case 'n':
            type = CellType.MINE_LEFT;
            break;

        case 'r':
            type = CellType.PORTAL_ORANGE;
            break;

        case 's':
            type = CellType.SHIELD;
            break;

        case 't':
            type = CellType.GATE2;
            break;

        case 'u':
            type = CellType.BLUE_BONUS;
            break;

        case 'v':
            type = CellType.MOVING_BRICK_DOWN;
            break;

        case 'w':
            type = CellType.PORTAL_YELLOW;
            break;

        case 'x':
            type = CellType.MULTIPLIER;
            break;

        case 'y':
            type = CellType.KEY;
            break;

        case '{':
            type = CellType.SPIKES_RIGHT;
            break;

        case '|':
            type = CellType.LADDER;
            break;

        case '}':
            type = CellType.SPIKES_LEFT;
            break;

        case '*':
            type = CellType.BRICK;
            break;

        case '@':
            type = CellType.CRATE;
            break;

        case '#':
            type = CellType.SOLID_BRICK;
            break;

        case '1':
            type = CellType.SCARED_BUNNY;
            break;

        case '2':
            type = CellType.SMART_BUNNY;
            break;

        case '3':
            type = CellType.FAST_BUNNY;
            break;

        case '<':
            type = CellType.MOVING_BRICK_LEFT;
            break;

        case '>':
            type = CellType.MOVING_BRICK_RIGHT;
            break;

        case '-':
            type = CellType.BAR;
            break;

        default:
            type = CellType.INVALID;
            break;
        }

        return type;
    }

    public boolean isBunny(CellType ct)
    {
        // Any of the four bunny kinds counts against MAX_BUNNIES.
        return (ct == CellType.BUNNY ||
                ct == CellType.SCARED_BUNNY ||
                ct == CellType.SMART_BUNNY ||
                ct == CellType.FAST_BUNNY);
    }

    public boolean isCrate(CellType ct)
    {
        return (ct == CellType.CRATE);
    }

    public boolean isMovingBrick(CellType ct)
    {
        return (ct == CellType.MOVING_BRICK_UP ||
                ct == CellType.MOVING_BRICK_DOWN ||
                ct == CellType.MOVING_BRICK_LEFT ||
                ct == CellType.MOVING_BRICK_RIGHT);
    }

    /**
     * Counts the bunnies, crates and moving bricks on the grid again, for the caps.
     */
    private void recountItems()
    {
        // Rebuilds the three counts from scratch with a full scan; each cell falls into at most
        // one category.
        m_bunnyCount = 0;
        m_crateCount = 0;
        m_movingBrickCount = 0;
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                if (isBunny(m_grid[x][y]))
                {
                    m_bunnyCount++;
                }
                else if (isCrate(m_grid[x][y]))
                {
                    m_crateCount++;
                }
                else if (isMovingBrick(m_grid[x][y]))
                {
                    m_movingBrickCount++;
                }
            }
        }
    }

    public boolean isEmptyOrInvalid(CellType ct)
    {
        // True for the three non-tile types, which are neither drawn on the grid nor listed in the
        // key.
        return (ct == CellType.INVALID ||
                ct == CellType.EMPTY ||
                ct == CellType.BLANK);
    }

    /**
     * Returns the type of the destination cell location.
     */
    public CellType toggleGridEntry(int x, int y)
    {
        // The cell's current content leaves its count first, whatever replaces it; e.g. clicking a
        // bunny with the bunny tool drops the bunny count by one and then empties the cell.
        if (isBunny(m_grid[x][y]))
        {
            m_bunnyCount--;
        }
        else if (isCrate(m_grid[x][y]))
        {
            m_crateCount--;
        }
        else if (isMovingBrick(m_grid[x][y]))
        {
            m_movingBrickCount--;
        }

        // The eraser, and clicking a cell that already holds the current type, both leave EMPTY;
        // otherwise the current type is placed after the cap check.
        if (m_currentCellType == CellType.ERASER)
        {
            m_grid[x][y] = CellType.EMPTY;
        }
        else if (m_grid[x][y] == m_currentCellType)
        {
            m_grid[x][y] = CellType.EMPTY;
        }
        else
        {
            // The cap test comes after the old content was discounted, so swapping one bunny kind
            // for another works at the cap: with 50 bunnies, clicking a bunny with SMART_BUNNY
            // drops the count to 49, passes the test and brings it back to 50. Clicking an empty
            // cell at 50 places nothing.
            if (isBunny(m_currentCellType))
            {
                // At a cap nothing is placed, the cell's content is counted again, and the current
                // type is returned as the drag type.
                if (m_bunnyCount >= MAX_BUNNIES)
                {
                    recountItems();
                    return m_currentCellType;
                }
                else
                {
                    m_bunnyCount++;

                }
            }
            else if (isCrate(m_currentCellType))
            {
                if (m_crateCount >= MAX_CRATES)
                {
                    recountItems();
                    return m_currentCellType;
                }
                else
                {
                    m_crateCount++;
                }
            }
            else if (isMovingBrick(m_currentCellType))
            {
                if (m_movingBrickCount >= MAX_MOVING_BRICKS)
                {
                    recountItems();
                    return m_currentCellType;
                }
                else
                {
                    m_movingBrickCount++;
                }
            }
            // Reached only when the cap test passed or the type is not capped.
            m_grid[x][y] = m_currentCellType;
        }

        // The bear and the door are unique: once one is placed, another cell holding the same type
        // is emptied and repainted. The break ends only the inner loop, so the scan goes on with
        // the next column.
        if (m_currentCellType == CellType.BEAR ||
            m_currentCellType == CellType.DOOR)
        {
            for (int xx = 0; xx < GRID_WIDTH; xx++)
            {
                for (int yy = 0; yy < GRID_HEIGHT; yy++)
                {
                    if (m_grid[xx][yy] == m_currentCellType)
                    {
                        if (x != xx || y != yy)
                        {
                            /* delete the old door or bear. */
                            m_grid[xx][yy] = CellType.EMPTY;
                            int cs = getCellSize();
                            m_levelPanel.repaint(xx * cs, yy * cs, cs, cs);
                            break;
                        }
                    }
                }
            }
            // Writing the type again means a bear or door cell never ends up EMPTY through this
            // method, even when the toggle above cleared it.
            m_grid[x][y] = m_currentCellType;
        }

        // The result becomes the drag type: EMPTY after an erase or toggle-off, the placed type
        // otherwise, or the current type when a cap blocked placement.
        return m_grid[x][y];
    }

    public int getMouseEventGridX(MouseEvent e)
    {
        // The -1 gives the grid line shared by two cells to the cell on its left: with 20-px cells
        // x 20 is column 0 and x 21 is column 1. The clamp below keeps drags outside the panel
        // inside the grid.
        int x = (e.getX() - 1) / getCellSize();

        if (x < 0)
        {
            x = 0;
        }
        else if (x >= GRID_WIDTH)
        {
            x = GRID_WIDTH - 1;
        }

        return x;
    }

    public int getMouseEventGridY(MouseEvent e)
    {
        // Same conversion for rows, clamped to 0..GRID_HEIGHT-1.
        int y = (e.getY() - 1) / getCellSize();

        if (y < 0)
        {
            y = 0;
        }
        else if (y >= GRID_HEIGHT)
        {
            y = GRID_HEIGHT - 1;
        }

        return y;
    }

    /**
     * Sizes of the panel and the frame are computed here from the stored cell size and do not
     * follow later Size menu changes.
     */
    public CB2Editor()
    {
        super("Candy Bear 2 Level Editor");
        // Initialize data structures
        for (CellType ct : CellType.values())
        {
            // Every type gets an entry, EMPTY, INVALID and BLANK included, though those three are
            // never drawn.
            Image image = this.getImage(ct);
            m_cellImages.put(ct, image);
        }

        // Prefs must be ready before new LevelPanel(), whose constructor sizes the panel through
        // getCellSize, which reads Prefs.
        Prefs.init();
        
        // The server starts before the window is shown and serves the grid main already allocated.
        this.startServer();

        mCurrentFile = "";

        addMenus();

        Container contentPane = new Container();
        DefaultListModel myList = new DefaultListModel();
        // default: level is saved
        m_saved = true;

        m_levelPanel = new LevelPanel();
        m_levelPanel.setFocusable(true);
        // Without this, Tab would move keyboard focus instead of reaching keyReleased, which uses
        // it to step through the tiles.
        m_levelPanel.setFocusTraversalKeysEnabled(false);
        m_levelPanel.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Each letter selects a tile or cycles a group: pressing the same letter again
                    // steps to the next member, and from any type outside the group it selects the
                    // group's first member. E.g. 'b' goes BRICK, SOLID_BRICK, the four moving
                    // bricks, then back to BRICK.
                    switch (e.getKeyChar())
                    {
                    case 'a':
                        m_currentCellType = CellType.BAR;
                        repaintKey();
                        break;

                    case 'b':
                        switch (m_currentCellType)
                        {
                        case BRICK:
                            m_currentCellType = CellType.SOLID_BRICK;
                            break;

                        case SOLID_BRICK:
                            m_currentCellType = CellType.MOVING_BRICK_UP;
                            break;

                        case MOVING_BRICK_UP:
                            m_currentCellType = CellType.MOVING_BRICK_DOWN;
                            break;

                        case MOVING_BRICK_DOWN:
                            m_currentCellType = CellType.MOVING_BRICK_LEFT;
                            break;

                        case MOVING_BRICK_LEFT:
                            m_currentCellType = CellType.MOVING_BRICK_RIGHT;
                            break;

                        default:
                            m_currentCellType = CellType.BRICK;
                            break;
                        }
                        repaintKey();
                        break;


                    case 'c':
                        switch (m_currentCellType)
                        {
                        case CANDY_RED:
                            m_currentCellType = CellType.CANDY_BLUE;
                            break;

                        case CANDY_BLUE:
                            m_currentCellType = CellType.CANDY_YELLOW;
                            break;

                        case CANDY_YELLOW:
                            m_currentCellType = CellType.CANDYBAR;
                            break;

                        default:
                            m_currentCellType = CellType.CANDY_RED;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'd':
                        m_currentCellType = CellType.DOOR;
                        repaintKey();
                        break;

                    case 'e':
                        m_currentCellType = CellType.ERASER;
                        repaintKey();
                        break;

                    case 'f':
                        m_currentCellType = CellType.HEART;
                        repaintKey();
                        break;

                    case 'g':
                        switch (m_currentCellType)
                        {
                        case GATE:
                            m_currentCellType = CellType.GATE2;
                            break;
                            
                        case GATE2:
                            m_currentCellType = CellType.GATE_LEFT;
                            break;
                            
                        case GATE_LEFT:
                            m_currentCellType = CellType.GATE_RIGHT;
                            break;
                            
                        default:
                            m_currentCellType = CellType.GATE;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'h':
                        m_currentCellType = CellType.SHIELD;
                        repaintKey();
                        break;

                    case 'i':
                        m_currentCellType = CellType.SPRING;
                        repaintKey();
                        break;

                    case 'k':
                        switch (m_currentCellType)
                        {
                        case KEY:
                            m_currentCellType = CellType.KEY2;
                            break;
                            
                        default:
                            m_currentCellType = CellType.KEY;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'l':
                        m_currentCellType = CellType.LADDER;
                        repaintKey();
                        break;

                    case 'm':
                        switch (m_currentCellType)
                        {
                        case MINE_UP:
                            m_currentCellType = CellType.MINE_DOWN;
                            break;

                        case MINE_DOWN:
                            m_currentCellType = CellType.MINE_LEFT;
                            break;

                        case MINE_LEFT:
                            m_currentCellType = CellType.MINE_RIGHT;
                            break;

                        default:
                            m_currentCellType = CellType.MINE_UP;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'n':
                        m_currentCellType = CellType.GRASS;
                        repaintKey();
                        break;

                    case 'o':
                        // Coins cycle bronze, silver, gold, blue, then back to bronze through the
                        // default case.
                        switch (m_currentCellType)
                        {
                        case GOLD_BONUS:
                            m_currentCellType = CellType.BLUE_BONUS;
                            break;

                        case SILVER_BONUS:
                            m_currentCellType = CellType.GOLD_BONUS;
                            break;

                        case BRONZE_BONUS:
                            m_currentCellType = CellType.SILVER_BONUS;
                            break;

                        default:
                            m_currentCellType = CellType.BRONZE_BONUS;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'p':
                        switch (m_currentCellType)
                        {
                        case PORTAL_BLUE:
                            m_currentCellType = CellType.PORTAL_ORANGE;
                            break;

                        case PORTAL_ORANGE:
                            m_currentCellType = CellType.PORTAL_PURPLE;
                            break;

                        case PORTAL_PURPLE:
                            m_currentCellType = CellType.PORTAL_RED;
                            break;

                        case PORTAL_RED:
                            m_currentCellType = CellType.PORTAL_GREEN;
                            break;

                        case PORTAL_GREEN:
                            m_currentCellType = CellType.PORTAL_YELLOW;
                            break;

                        default:
                            m_currentCellType = CellType.PORTAL_BLUE;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'r':
                        m_currentCellType = CellType.BEAR;
                        repaintKey();
                        break;

                    case 's':
                        switch (m_currentCellType)
                        {
                        case SPIKES_BELOW:
                            m_currentCellType = CellType.SPIKES_ABOVE;
                            break;

                        case SPIKES_ABOVE:
                            m_currentCellType = CellType.SPIKES_RIGHT;
                            break;

                        case SPIKES_RIGHT:
                            m_currentCellType = CellType.SPIKES_LEFT;
                            break;

                        default:
                            m_currentCellType = CellType.SPIKES_BELOW;
                            break;
                        }
                        repaintKey();
                        break;

                    case 't':
                        m_currentCellType = CellType.CRATE;
                        repaintKey();
                        break;

                    case 'u':
                        switch (m_currentCellType)
                        {
                        case BUNNY:
                            m_currentCellType = CellType.SCARED_BUNNY;
                            break;

                        case SCARED_BUNNY:
                            m_currentCellType = CellType.SMART_BUNNY;
                            break;

                        case SMART_BUNNY:
                            m_currentCellType = CellType.FAST_BUNNY;
                            break;

                        default:
                            m_currentCellType = CellType.BUNNY;
                            break;
                        }
                        repaintKey();
                        break;

                    case 'x':
                        m_currentCellType = CellType.MULTIPLIER;
                        repaintKey();
                        break;

                    case 'z':
                        switch (m_currentCellType)
                        {
                        case LASER_UP:
                            m_currentCellType = CellType.LASER_DOWN;
                            break;

                        case LASER_DOWN:
                            m_currentCellType = CellType.LASER_LEFT;
                            break;

                        case LASER_LEFT:
                            m_currentCellType = CellType.LASER_RIGHT;
                            break;

                        default:
                            m_currentCellType = CellType.LASER_UP;
                            break;
                        }
                        repaintKey();
                        break;
                    }
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    // Space or tab selects the next cell type in the key.
                    if (e.getKeyCode () == KeyEvent.VK_SPACE ||
                        e.getKeyCode () == KeyEvent.VK_TAB)
                    {
                        // Steps to the next constant in declaration order; reaching EMPTY wraps to
                        // BEAR, so EMPTY, INVALID and BLANK are never selected. From ERASER, the
                        // last key entry, the next constant is EMPTY, so the cycle returns to
                        // BEAR.
                        int index = (m_currentCellType.ordinal() + 1) % CellType.values ().length;
                        m_currentCellType = CellType.values ()[index];
                        if (m_currentCellType == CellType.EMPTY)
                        {
                            m_currentCellType = CellType.BEAR;
                        }
                        repaintKey ();
                    }
                }
            });

        // Writes m_dragType into each new cell the pointer enters, with the same count and cap
        // handling as toggleGridEntry. When the drag type is the bear or door, the copy elsewhere
        // is emptied first, so the piece follows the pointer.
        m_levelPanel.addMouseMotionListener(new MouseMotionAdapter()
            {
                public void mouseDragged(MouseEvent e)
                {
                    if (!m_dragEnabled)
                    {
                        return;
                    }
                    int x = getMouseEventGridX(e);
                    int y = getMouseEventGridY(e);

                    // Cells beyond the level width are never edited.
                    if (x >= m_width)
                    {
                        return;
                    }

                    /* don't replace bear or door with drag. */
                    if (m_grid[x][y] == CellType.BEAR ||
                        m_grid[x][y] == CellType.DOOR)
                    {
                        return;
                    }

                    // Work happens once per cell entered, not for every motion event inside one
                    // cell; m_lastX and m_lastY start at the cell of the press.
                    if (x != m_lastX || y != m_lastY)
                    {
                        if (m_dragType == CellType.BEAR || m_dragType == CellType.DOOR)
                        {
                            // moved a bear or door, delete the old one.
                            for (int xx = 0; xx < GRID_WIDTH; xx++)
                            {
                                for (int yy = 0; yy < GRID_HEIGHT; yy++)
                                {
                                    if (m_grid[xx][yy] == m_currentCellType)
                                    {
                                        if (x != xx || y != yy)
                                        {
                                            m_grid[xx][yy] = CellType.EMPTY;
                                            int cs = getCellSize();
                                            m_levelPanel.repaint(xx * cs, yy * cs, cs, cs);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // The cell is recorded as visited before the cap test, so a blocked cell
                        // is not tried again until the pointer leaves and re-enters it.
                        m_lastX = x;
                        m_lastY = y;
                        // Same count handling as toggleGridEntry. Hitting a cap ends this step
                        // without placing anything, and the cell's content is counted again.
                        if (isBunny(m_grid[x][y]))
                        {
                            m_bunnyCount--;
                        }
                        else if (isCrate(m_grid[x][y]))
                        {
                            m_crateCount--;
                        }
                        else if (isMovingBrick(m_grid[x][y]))
                        {
                            m_movingBrickCount--;
                        }

                        // At 50 bunnies, dragging a bunny over an empty cell leaves the count at
                        // 50, fails the test, recounts and places nothing; dragging it over an
                        // existing bunny first drops the count to 49, so the bunny is replaced and
                        // the count returns to 50.
                        if (isBunny(m_dragType))
                        {
                            if (m_bunnyCount >= MAX_BUNNIES)
                            {
                                recountItems();
                                return;
                            }
                            m_bunnyCount++;
                        }
                        else if (isCrate(m_dragType))
                        {
                            if (m_crateCount >= MAX_CRATES)
                            {
                                recountItems();
                                return;
                            }
                            m_crateCount++;
                        }
                        else if (isMovingBrick(m_dragType))
                        {
                            if (m_movingBrickCount >= MAX_MOVING_BRICKS)
                            {
                                recountItems();
                                return;
                            }
                            m_movingBrickCount++;
                        }
                        // When m_dragType is EMPTY because the press erased a cell, this erases
                        // along the drag; EMPTY is in no capped category, so nothing above counts
                        // it.
                        m_grid[x][y] = m_dragType;

                        int cs = getCellSize();
                        m_levelPanel.repaint(x * cs, y * cs, cs, cs);
                    }
                }
            });

        // mouseClicked handles the key row and mousePressed handles grid cells. A press and
        // release at one spot on the grid also produces a click, which then only clears
        // m_dragEnabled.
        m_levelPanel.addMouseListener(new MouseAdapter() { 
                public void mouseClicked(MouseEvent e)
                {
                    m_dragEnabled = false;
                    // Clicks at or above the top edge of the key row are ignored: that edge is the
                    // grid height plus the one-cell gap, 19 cells down.
                    if (e.getY() <= GRID_HEIGHT * getCellSize() + getCellSize())
                    {
                        return;
                    }
                    int currX = CB2Editor.this.keyPadding();
                    int padding = getCellSize() + CB2Editor.this.keyPadding();
                    // Same spacing as the key painting: with 20-px cells the padding is 1 and each
                    // entry takes 21 px, so x 43 gives (43-1)/21 = 2, the third drawn entry, BAR.
                    // An index past the last entry matches nothing and leaves the selection
                    // unchanged.
                    int index = (e.getX() - currX) / padding;
                    int entryIndex = 0;
                    for (CellType ct : CellType.values())
                    {
                        if (!isEmptyOrInvalid(ct))
                        {
                            if (index == entryIndex)
                            {
                                CB2Editor.this.m_currentCellType = ct;
                                break;
                            }
                            entryIndex++;
                        }
                    }
                    repaintKey();
                }

                public void mousePressed(MouseEvent e)
                {
                    // Every press ends the previous drag; only a press that toggles a cell starts
                    // one. Presses below the grid are left to mouseClicked.
                    m_dragEnabled = false;
                    // Presses in the gap or key row below the grid are left to mouseClicked.
                    if (e.getY() > GRID_HEIGHT * getCellSize())
                    {
                        return;
                    }
                    int x = getMouseEventGridX(e);
                    int y = getMouseEventGridY(e);

                    // A press beyond the level width does nothing and leaves dragging off.
                    if (x >= m_width)
                    {
                        return;
                    }

                    // The cell a following drag starts from.
                    m_lastX = x;
                    m_lastY = y;
                    /* don't replace bear or door with drag. */
                    if (m_grid[x][y] == CellType.BEAR ||
                        m_grid[x][y] == CellType.DOOR)
                    {
                        return;
                    }

                    // Only a press that reaches here starts a drag, and its toggle result becomes
                    // the drag type; the level is then marked unsaved for doQuit.
                    m_dragEnabled = true;
                    m_dragType = toggleGridEntry(x, y);
                    int cs = getCellSize();
                    m_levelPanel.repaint(x * cs, y * cs, cs, cs);
                    m_saved = false;
                }
                public void mouseReleased(MouseEvent e)
                {
                }
            });

        // BAR is the tile selected at start, framed in the key on the first paint.
        m_currentCellType = CellType.BAR;

        final JPanel levelPanel = m_levelPanel;
        Container c = getContentPane();
        c.removeAll();
        c.add(levelPanel);

        this.setResizable(false);

        // One extra pixel of width shows the closing grid line; the height adds the four cells the
        // panel reserves below the grid and another cell and a half. With 20-px cells that is 1161
        // by 470.
        int width = GRID_WIDTH * getCellSize() + 1;
        int height = GRID_HEIGHT * getCellSize() + 4 * getCellSize() + getCellSize() * 3 / 2;

        this.pack();
        this.setMinimumSize(new Dimension(width, height));
        this.setMaximumSize(new Dimension(width, height));
        this.setPreferredSize(new Dimension(width, height));
        this.setSize(new Dimension(width, height));
        c.revalidate();
        c.repaint();

        // The frame does not close itself, so the listener below decides; doQuit ends the whole
        // process.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // ask before quitting with unsaved changes.
        this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent end) 
                {
                    doQuit();
                }
            });
    }

    /**
     * Get key padding in case the cell size changes.
     */
    private int keyPadding()
    {
        // Gap between key entries, scaled with the cell: 1 px at 20, 2 px at 30 and 3 px at 40.
        return this.getCellSize() / 11;
    }

    /**
     * Repaint the key area.
     */
    private void repaintKey()
    {
        // Covers the key row plus 10 px above and below, enough for the selection frames and close
        // enough to the row to pass paintComponent's key test.
        int keyY = (GRID_HEIGHT * getCellSize() + getCellSize()) - 10;
        m_levelPanel.repaint(0, keyY, GRID_WIDTH * getCellSize(), getCellSize() + 20);
    }

    private void updateGridDisplay()
    {
        m_levelPanel.repaint();
    }

    private void addMenus()
    {
        // Each entry pairs a label with the name of a public no-argument method of this class;
        // addMenuItem resolves the name once and actionPerformed calls it when the item fires.
        m_menuItems = new Hashtable();

        m_fileMenu = new JMenu("File");
        addMenuItem(m_fileMenu, "Open...", "open");
        addMenuItem(m_fileMenu, "Open Recent...", "openRecent");
        addMenuItem(m_fileMenu, "Clear Recent", "clearRecent");
        addMenuItem(m_fileMenu, "Save", "save");
        addMenuItem(m_fileMenu, "Save As...", "saveAs");
        addMenuItem(m_fileMenu, "Quit", "doQuit");

        m_editMenu = new JMenu("Edit");
        addMenuItem(m_editMenu, "Edit Level Width/Bonus Timer", "editLevelWidth");
        addMenuItem(m_editMenu, "Clear All", "clear");
        addMenuItem(m_editMenu, "Clear with blocks", "clearBlocks");
        addMenuItem(m_editMenu, "Clear with solid blocks", "clearSolidBlocks");
        addMenuItem(m_editMenu, "Clear with ladders", "clearLadders");
        addMenuItem(m_editMenu, "Clear with bars", "clearBars");

        m_sizeMenu = new JMenu("Size");
        addMenuItem(m_sizeMenu, "Use Small Window Size", "useSmallEditorSize");
        addMenuItem(m_sizeMenu, "Use Normal Window Size", "useNormalEditorSize");
        addMenuItem(m_sizeMenu, "Use Large Window Size", "useLargeEditorSize");

        m_testMenu = new JMenu("Test");
        addMenuItem(m_testMenu, "Verify Level", "verifyLevel");

        m_helpMenu = new JMenu("Help");
        addMenuItem(m_helpMenu, "About", "doAbout");
        addMenuItem(m_helpMenu, "Testing Help", "doTest");
        addMenuItem(m_helpMenu, "Tips", "doTips");

        m_menuBar = new JMenuBar();
        m_menuBar.add(m_fileMenu);
        m_menuBar.add(m_editMenu);
        m_menuBar.add(m_sizeMenu);
        m_menuBar.add(m_testMenu);
        m_menuBar.add(m_helpMenu);
        this.setJMenuBar(m_menuBar);

        updateMenus();
    }

    /**
     * Invoked from the Edit menu.
     */
    public void editLevelWidth() throws Exception
    {
        // Only one width dialog at a time: a second request while it is visible is logged and
        // ignored.
        if (!EditWidthFrame.dialogIsVisible())
        {
            EditWidthFrame.init();
        }
        else
        {
            System.out.println("Edit level width dialog already open");
        }
    }

    private void updateMenus()
    {
    }

    private JMenuItem addMenuItem(JMenu menu, String name, String methodName)
    {
        JMenuItem item = new JMenuItem(name);
        item.setEnabled(true);
        item.addActionListener(this);
        menu.add(item);

        // Look up the handler method by name via reflection.
        Class c = getClass();

        Method method = null;
        try
        {
            // getMethod finds only public methods, and with no argument types it picks the
            // no-argument overload, e.g. open() rather than open(File).
            method = c.getMethod(methodName);
        }
        catch (Exception e)
        {
        }

        // The key is the item's action command, which for an item built from a label is that
        // label, so two items with the same label would share one entry.
        m_menuItems.put(item.getActionCommand(), method);

        return item;
    }

    /**
     * An exception a handler throws, wrapped in InvocationTargetException, is shown here, as the
     * handler has not reported it itself.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String menuString = evt.getActionCommand();
        // The menu label selects the method stored by addMenuItem; an item without one does
        // nothing.
        Method method = (Method)m_menuItems.get(menuString);
        if (method != null)
        {
            try
            {
                method.invoke(this);
            }
            catch (Exception e)
            {
                Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                JOptionPane.showMessageDialog(this, cause.getMessage());
            }
        }
    }

    /**
     * Folder shared by the Open and Save As choosers, seeded from Prefs on first use and updated
     * after each successful open or save.
     */
    private static File mCurrFileChooserDir;
    public void open() throws Exception 
    {
        if (mCurrFileChooserDir == null)
        {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);

        chooser.setDialogTitle("Open level...");
        chooser.setAcceptAllFileFilterUsed(true);
        int result = chooser.showOpenDialog(this);
        File file = chooser.getSelectedFile();
        // A cancelled dialog or a name that does not exist does nothing.
        if (result == JFileChooser.APPROVE_OPTION && file != null)
        {
            if (!file.exists())
            {
                return;
            }
            try
            {
                open(file);
                // These run only after open(file) returns, so a failed load keeps the previous
                // file name and chooser folder.
                mCurrFileChooserDir = chooser.getCurrentDirectory();
                Prefs.setChooserDir(mCurrFileChooserDir.getPath());
                mCurrentFile = file.getPath();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (e.getMessage() == null)
                {
                    e.printStackTrace();
                }
                JOptionPane.showMessageDialog(this, "The file could not be opened for reading: " + e.getMessage());
            }
        }
    }

    /**
     * Shows the recent files by base name, maps the choice back to its full path and loads it.
     */
    public void openRecent() throws Exception
    {
        String[] recentFileNames = Prefs.getRecentFiles();

        String[] namesToDisplay = new String[recentFileNames.length];
        for (int i = 0; i < recentFileNames.length; i++)
        {
            // display only the file name, not the entire path
            // string.
            int lastIndex = recentFileNames[i].lastIndexOf(File.separator);
            String name = "";
            if (lastIndex >= 0)
            {
                name = recentFileNames[i].substring(lastIndex + 1);
            }
            else
            {
                name = recentFileNames[i];
            }
            namesToDisplay[i] = name;
        }

        // With a list of choices, showInputDialog returns the chosen element of namesToDisplay
        // itself, or null on cancel.
        Object selectedValue = JOptionPane.showInputDialog(null,
            "Open Recent...", "Open recent level...", JOptionPane.QUESTION_MESSAGE, null,
            namesToDisplay, // Array of choices
            (namesToDisplay.length > 0) ? namesToDisplay[0] : null); // Initial choice
        
        String fileName = "";
        for (int i = 0; i < recentFileNames.length; i++)
        {
            // Identity comparison finds the exact array element chosen, so two recent files with
            // the same base name still map to their own paths; a null selection matches nothing
            // and nothing is opened.
            if (selectedValue == namesToDisplay[i])
            {
                fileName = recentFileNames[i];
                break;
            }
        }
        if (!fileName.isEmpty())
        {
            System.out.println(String.format("Opening: %s", fileName));
            File file = new File(fileName);

            open(file);
            mCurrentFile = file.getPath();
        }
    }

    public void clearRecent() throws Exception
    {
        // The list is cleared only when the first button, 'Clear Recent', is chosen.
        if (showConfirmDialog("Are you sure you want to clear list of recent files?",
                              "Clear Recent Files", "Clear Recent"))
        {
            Prefs.clearRecent();
        }
    }

    public void save() throws Exception
    {
        // With no file attached, Save behaves as Save As.
        if (mCurrentFile.isEmpty())
        {
            saveAs();
            return;
        }
        File file = new File(mCurrentFile);

        try
        {
            saveAs(file);
            JOptionPane.showMessageDialog(this, "Saved as: " + file.getName());
        }
        catch (Exception e)
        {
            if (e.getMessage() == null)
            {
                e.printStackTrace();
            }
            JOptionPane.showMessageDialog(this, "The file could not be saved: " + e.getMessage());
        }
    }

    public void saveAs() throws Exception 
    {
        if (mCurrFileChooserDir == null)
        {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);

        chooser.setDialogTitle("Save level...");
        chooser.setAcceptAllFileFilterUsed(true);
        int result = chooser.showSaveDialog(this);
        File file = chooser.getSelectedFile();
        if (result == JFileChooser.APPROVE_OPTION && file != null)
        {
            // Overwriting an existing file needs confirmation; declining returns without saving.
            if (file.exists())
            {
                if (!showConfirmDialog(
                        "Save over existing file?  This will overwrite " +
                        "the existing file, deleting any existing data there.",
                        "Save over existing file?", "Save"))
                {
                    return;
                }
            }
            
            try
            {
                saveAs(file);
                mCurrFileChooserDir = chooser.getCurrentDirectory();
                Prefs.setChooserDir(mCurrFileChooserDir.getPath());
                // The file becomes the current one only after the write succeeded.
                mCurrentFile = file.getPath();
            }
            catch (Exception e)
            {
                if (e.getMessage() == null)
                {
                    e.printStackTrace();
                }
                JOptionPane.showMessageDialog(this, "The file could not be saved: " + e.getMessage());
            }
        }
    }

    /**
     * Writes the level as text: for each row, the cell characters up to and including the first
     * BLANK, then a newline, followed by the bonusTimer option line. With width 29 each row is 29
     * cells and an 'X'; at width 58 rows have no terminator.
     */
    private void saveAs(File file) throws Exception 
    {
        // Validation comes first; when it fails, verifyLevelPrivate has already shown why and
        // nothing is written.
        if (!verifyLevelPrivate(true)) 
        {
            throw new Exception("Did not save invalid level.");
        }

        try
        {
            // createNewFile leaves an existing file as it is; opening the stream below truncates
            // it.
            file.createNewFile();
        }
        catch (IOException e)
        {
            throw new Exception("The file " + file.getName() + " could not be created for saving.");
        }

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (IOException e)
        {
            try
            {
                fos.close();
            }
            catch (Exception e2)
            {
            }
            throw new Exception("The file " + file.getName() + " could not be opened for writing.  It may be read-only.");
        }

        // The level is encoded as UTF-8; every character written is ASCII.
        PrintStream ps = new PrintStream(fos, 
            /* do not auto write */ false, 
            /* force UTF8 for levels */ "UTF8");

        char blankChar = getCellChar(CellType.BLANK);
        for (int y = 0; y < GRID_HEIGHT; y++)
        {
            for (int x = 0; x < GRID_WIDTH; x++)
            {
                char c = getCellChar(m_grid[x][y]);
                ps.print(c);
                // The first BLANK ends the row, so nothing past it is written.
                if (c == blankChar)
                {
                    break;
                }
            }
            ps.print("\n");
        }
        // The timer is stored as total seconds, e.g. 3 min 0 s as 180.
        printOption(ps, "bonusTimer", m_bonusTimerMinutes * 60 + m_bonusTimerSeconds);

        try
        {
            fos.close();
        }
        catch (IOException e)
        {
        }

        // Marked saved only after every step above; an exception there leaves m_saved unchanged.
        m_saved = true;
        Prefs.addToRecent(file);
    }

    private void printOption(PrintStream ps, String tag, int value)
    {
        ps.print(getOptionAsString(tag, value));
    }

    private String getOptionAsString(String tag, int value)
    {
        // One option line as tag=value with a trailing newline, the form open(File) parses back.
        String temp = tag + "=" + value + "\n";
        return temp;
    }

    /**
     * Loads a level written by saveAs(File) into the existing grid: cells are read byte by byte
     * until GRID_HEIGHT rows are filled, then the remaining lines are read as tag=value options.
     * The grid is not cleared first; each row overwrites cells from column 0, and widthChanged
     * later blanks the columns past the width.
     */
    private void open(File file) throws Exception 
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (IOException e)
        {
            try
            {
                fis.close();
            }
            catch (Exception e2)
            {
            }
            throw new Exception("The file " + file.getName() + " could not be opened for reading.");
        }

        // Defaults when the file does not set them: full width until an 'X' is seen, and a 3:00
        // timer.
        m_width = GRID_WIDTH;
        m_bonusTimerMinutes = 3;
        m_bonusTimerSeconds = 0;

        int x = 0;
        int y = 0;
        int byteRead;
        // Each byte is one character; bytes that are not cell characters, such as line ends, are
        // skipped.
        while ((byteRead = fis.read()) != -1)
        {
            char c = (char)byteRead;
            CellType cell = cellCharToType(c);
            if (cell == CellType.INVALID)
            {
            }
            else if (cell == CellType.BLANK)
            {
                // An 'X' after at least one cell ends the row and sets the width to that row's
                // cell count, so the last terminated row decides it: ' *X' gives EMPTY, BRICK and
                // width 2. An 'X' at column 0 is ignored.
                if (x > 0)
                {
                    m_width = x;
                    x = 0;
                    y++;
                    if (y == GRID_HEIGHT)
                    {
                        break;
                    }
                }
            }
            else
            {
                // Rows without a terminator wrap when x reaches m_width, which is 58 unless an
                // earlier row set it.
                m_grid[x][y] = cell;
                x++;
                if (x == m_width)
                {
                    x = 0;
                    y++;
                    if (y == GRID_HEIGHT)
                    {
                        break;
                    }
                }
            }
        }

        // The reader continues from the byte after the last grid cell. Its first readLine returns
        // the rest of the last row's line, normally just its newline, which the loop below passes
        // over before reading option lines.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = reader.readLine();
        while (line != null)
        {
            line = reader.readLine();
            if (line == null)
            {
                break;
            }
            // The value is the text after the first '='; if it does not parse as an integer, value
            // stays 0.
            int index = line.indexOf('=');
            String valueString = line.substring(index + 1);
            int value = 0;
            try
            {
                value = Integer.parseInt(valueString);
            }
            catch (Exception e)
            {
            }

            // A width= line overrides the width taken from the row terminators; unknown tags are
            // ignored.
            if (line.startsWith("width="))
            {
                m_width = value;
                widthChanged();
            }
            else if (line.startsWith("bonusTimer="))
            {
                // bonusTimer=150 becomes 2 minutes 30 seconds.
                m_bonusTimerMinutes = value / 60;
                m_bonusTimerSeconds = value % 60;
            }
        }

        try
        {
            fis.close();
        }
        catch (IOException e)
        {
        }

        updateGridDisplay();
        // Blanks the columns past the loaded width, clearing whatever the previous level left
        // there, turns BLANK cells inside it into EMPTY, and repaints.
        widthChanged();
        // The caps count what the loaded level holds.
        recountItems();
        m_saved = true;
        Prefs.addToRecent(file);
    }

    public void doQuit()
    {
        // Quits at once when the level is saved; otherwise only if the user picks 'Quit' in the
        // confirmation.
        if (!m_saved)
        {
            if (!showConfirmDialog("You have not saved all changes to your left.  Do you still want to quit?",
                                  "Unsaved changes", "Quit"))
            {
                return;
            }
        }
        System.exit(0);
    }

    public boolean verifyPortals()
    {
        // Counts each portal colour over the whole grid; each colour must appear zero times or
        // exactly twice, so three blue portals or a single red one fails.
        int pb = 0;
        int po = 0;
        int pp = 0;
        int pr = 0;
        int pg = 0;
        int py = 0;
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                CellType ct = m_grid[x][y];
                if (ct == CellType.PORTAL_BLUE)
                {
                    pb++;
                }
                else if (ct == CellType.PORTAL_ORANGE)
                {
                    po++;
                }
                else if (ct == CellType.PORTAL_PURPLE)
                {
                    pp++;
                }
                else if (ct == CellType.PORTAL_RED)
                {
                    pr++;
                }
                else if (ct == CellType.PORTAL_GREEN)
                {
                    pg++;
                }
                else if (ct == CellType.PORTAL_YELLOW)
                {
                    py++;
                }
            }
        }

        if (pb > 2 || pb == 1) return false;
        if (po > 2 || po == 1) return false;
        if (pp > 2 || pp == 1) return false;
        if (pr > 2 || pr == 1) return false;
        if (pg > 2 || pg == 1) return false;
        if (py > 2 || py == 1) return false;

        return true;
    }

    public void verifyLevel()
    {
        verifyLevelPrivate(false);
    }

    /**
     * Runs the checks in order and stops at the first hard failure, showing its message: portal
     * pairs, same-direction moving bricks in a run longer than six, no candy, then a flood fill
     * from the bear. When levelIsSaving is true the success message is not shown, so a valid save
     * is silent. Returns whether the level may be saved.
     */
    public boolean verifyLevelPrivate(boolean levelIsSaving)
    {
        String msg = "Level is ok.";
        boolean levelValid = true;

        if (!verifyPortals())
        {
            JOptionPane.showMessageDialog(this, "Must have 0 or 2 portals of each color.");
            return false;
        }

        boolean hasCandy = false;
        boolean hasMovingBrick = false;
        // Rows are scanned left to right with one run counter per direction, reset by any other
        // cell, so seven same-direction moving bricks side by side fail while six pass.
        for (int y = 0; y < GRID_HEIGHT; y++)
        {
            int mbUpCount = 0;
            int mbDownCount = 0;
            int mbLeftCount = 0;
            int mbRightCount = 0;
            
            for (int x = 0; x < GRID_WIDTH; x++)
            {
                CellType ct = m_grid[x][y];
                if (ct == CellType.CANDY_RED ||
                    ct == CellType.CANDY_BLUE ||
                    ct == CellType.CANDY_YELLOW)
                {
                    hasCandy = true;
                }
                else if (ct == CellType.CRATE ||
                    ct == CellType.SPRING ||
                    ct == CellType.PORTAL_BLUE ||
                    ct == CellType.PORTAL_ORANGE ||
                    ct == CellType.PORTAL_PURPLE ||
                    ct == CellType.PORTAL_RED ||
                    ct == CellType.PORTAL_GREEN ||
                    ct == CellType.PORTAL_YELLOW ||
                    ct == CellType.MOVING_BRICK_UP ||
                    ct == CellType.MOVING_BRICK_DOWN ||
                    ct == CellType.MOVING_BRICK_LEFT ||
                    ct == CellType.MOVING_BRICK_RIGHT)
                {
                    // This flag also covers crates, springs and portals: any of them turns an
                    // unreachable candy below into a warning rather than a failure.
                    hasMovingBrick = true;
                }

                // count consecutive moving bricks of each direction in this row.
                if (ct == CellType.MOVING_BRICK_UP)
                {
                    // The run counters are independent of the else-if chain above, so every moving
                    // brick is counted here as well.
                    mbUpCount++;
                    hasMovingBrick = true;
                    if (mbUpCount > 6)
                    {
                        JOptionPane.showMessageDialog(this, "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                }
                else
                {
                    mbUpCount = 0;
                }

                if (ct == CellType.MOVING_BRICK_DOWN)
                {
                    mbDownCount++;
                    hasMovingBrick = true;
                    if (mbDownCount > 6)
                    {
                        JOptionPane.showMessageDialog(this, "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                }
                else
                {
                    mbDownCount = 0;
                }

                if (ct == CellType.MOVING_BRICK_LEFT)
                {
                    mbLeftCount++;
                    hasMovingBrick = true;
                    if (mbLeftCount > 6)
                    {
                        JOptionPane.showMessageDialog(this, "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                }
                else
                {
                    mbLeftCount = 0;
                }

                if (ct == CellType.MOVING_BRICK_RIGHT)
                {
                    mbRightCount++;
                    hasMovingBrick = true;
                    if (mbRightCount > 6)
                    {
                        JOptionPane.showMessageDialog(this, "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                }
                else
                {
                    mbRightCount = 0;
                }
            }
        }

        // Only the three candy kinds count; a CANDYBAR on its own does not pass.
        if (!hasCandy)
        {
            JOptionPane.showMessageDialog(this, "Level does not have any candy!  Each level must have at least one candy.");
            return false;
        }

        int bx = 0;
        int by = 0;

        // Finds the bear's cell. The break leaves only the inner loop, so with several bears the
        // one in the rightmost column is used; with none, the fill starts at (0,0).
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                if (m_grid[x][y] == CellType.BEAR)
                {
                    bx = x;
                    by = y;
                    break;
                }
            }
        }

        // find places we can reach.
        boolean [][] reachable = new boolean[GRID_WIDTH][GRID_HEIGHT];
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                reachable[x][y] = false;
            }
        }

        // Depth-first fill with an explicit stack; each cell is packed as x * 100 + y, which
        // unpacks exactly because y stays below 18. E.g. (14,10) is pushed as 1410.
        Stack s = new Stack();
        s.push(new Integer(bx * 100 + by));
        while (s.size() > 0)
        {
            Integer i = (Integer)s.pop();
            int x = i.intValue() / 100;
            int y = i.intValue() % 100;
            
            if (reachable[x][y])
            {
                continue;
            }

            // Only solid bricks stop the fill; every other type can be passed through.
            if (m_grid[x][y] == CellType.SOLID_BRICK)
            {
                continue;
            }

            reachable[x][y] = true;
            
            // if we're on a ladder or bar, or standing on something,
            // we can shift left or right.
            if (m_grid[x][y] == CellType.LADDER || m_grid[x][y] == CellType.BAR ||
                (y == GRID_HEIGHT - 1) ||
                m_grid[x][y + 1] == CellType.LADDER ||
                m_grid[x][y + 1] == CellType.SOLID_BRICK ||
                m_grid[x][y + 1] == CellType.BRICK ||
                m_grid[x][y + 1] == CellType.CRATE ||
                m_grid[x][y + 1] == CellType.GRASS ||
                m_grid[x][y + 1] == CellType.MOVING_BRICK_UP ||
                m_grid[x][y + 1] == CellType.MOVING_BRICK_DOWN ||
                m_grid[x][y + 1] == CellType.MOVING_BRICK_LEFT ||
                m_grid[x][y + 1] == CellType.MOVING_BRICK_RIGHT ||
                m_grid[x][y + 1] == CellType.GATE ||
                m_grid[x][y + 1] == CellType.GATE2 ||
                m_grid[x][y + 1] == CellType.LASER_UP ||
                m_grid[x][y + 1] == CellType.LASER_DOWN ||
                m_grid[x][y + 1] == CellType.LASER_LEFT ||
                m_grid[x][y + 1] == CellType.LASER_RIGHT)
            {
                // Sideways moves are allowed on a ladder or bar, on the bottom row, or when the
                // cell below can be stood on. The bottom-row test comes before the y + 1 reads, so
                // the short-circuit keeps them inside the grid.
                if (x > 0)
                {
                    s.push(new Integer((x - 1) * 100 + y));
                }
                if (x < GRID_WIDTH - 1)
                {
                    s.push(new Integer((x + 1) * 100 + y));
                }
            }

            // Falling: the cell below any reachable cell is reachable.
            if (y < GRID_HEIGHT - 1)
            {
                s.push(new Integer(x * 100 + y + 1));
            }

            if (y > 0)
            {
                // Climbing up happens only from a ladder cell.
                if (m_grid[x][y] == CellType.LADDER)
                {
                    s.push(new Integer(x * 100 + y - 1));
                }
            }
        }

        // now find the candy.
        int reachCount = 0;
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                
                CellType ct = m_grid[x][y];
                // Unreachable candy either fails the level or, when hasMovingBrick is set, only
                // replaces the message with a warning. The message names the last such candy in
                // column-then-row order.
                if (reachable[x][y])
                {
                    reachCount++;
                }
                else if (ct == CellType.CANDY_RED ||
                         ct == CellType.CANDY_BLUE ||
                         ct == CellType.CANDY_YELLOW)
                {
                    if (hasMovingBrick)
                    {
                        msg = "Can't verify level with moving brick, crate, spring, or portal yet.";
                    }
                    else
                    {
                        msg = 
                            String.format("Can't reach candy at coordinate %d, %d!",
                                          x, y);
                        levelValid = false;
                    }
                }
            }
        }
        System.out.println(String.format("Reach count = %d", reachCount));

        // The message is shown on any failure and, when only verifying, also on success or with
        // the warning.
        if (!levelValid || !levelIsSaving)
        {
            JOptionPane.showMessageDialog(this, msg);
        }
        
        return levelValid;
    }

    public void doAbout()
    {
        String s = "";
        s = s + "Candy Bear 2 Level Editor version 1.3.1\n";
        s = s + "Author: Alex Sample\n";
        s = s + "Release Date: 3 June 2020";

        JOptionPane.showMessageDialog(this, s);
    }

    public void doTest()
    {
        // The address is shown with each octet padded to three digits.
        String address = getAddress();

        // 1234567890123
        // 192.168.203.1
        // Reformat address into this form:
        // 192.168.203.001

        // 12345678
        // 10.0.0.1
        // Reformat address into this form:
        // 010.000.000.001

        if (address.charAt(1) == '.')
        {
            // 010
            address = "00" + address;
        }
        else if (address.charAt(2) == '.')
        {
            // 100
            address = "0" + address;
        }

        if (address.charAt(5) == '.')
        {
            // 010
            String s1 = address.substring(0, 4);
            String s2 = address.substring(4);
            address = s1 + "00" + s2;
        }
        else if (address.charAt(6) == '.')
        {
            // 100
            String s1 = address.substring(0, 4);
            String s2 = address.substring(4);
            address = s1 + "0" + s2;
        }

        if (address.charAt(9) == '.')
        {
            // 010
            String s1 = address.substring(0, 8);
            String s2 = address.substring(8);
            address = s1 + "00" + s2;
        }
        else if (address.charAt(10) == '.')
        {
            // 100
            String s1 = address.substring(0, 8);
            String s2 = address.substring(8);
            address = s1 + "0" + s2;
        }

        // The last octet is padded by total length: 13 characters means one digit, 14 means two,
        // and 15 is already full.
        if (address.length() == 13)
        {
            // 010
            String s1 = address.substring(0, 12);
            String s2 = address.substring(12);
            address = s1 + "00" + s2;
        }
        else if (address.length() == 14)
        {
            // 100
            String s1 = address.substring(0, 12);
            String s2 = address.substring(12);
            address = s1 + "0" + s2;
        }

        String s = "";

        s = s + "Run Candy Bear 2 on your Roku, then go to Premium Levels,\n";
        s = s + "then Create Level.  Select Editor Settings and enter the\n";
        s = s + "IP address: " + address + "\n";
        s = s + "Then select Test Level.\n";

        JOptionPane.showMessageDialog(this, s);
    }

    public void doTips()
    {
        String s = "";

        s = s + "Here are some tips when creating a level:\n";
        s = s + "\tThere must be exactly one bear and one door.\n";
        s = s + "\tThere must be at least one candy.\n";
        s = s + "\tPerformance may degrade if there are lots of bunnies and moving platforms.\n";
        s = s + "\tMoving platforms can be no more than 6 blocks wide.\n";
        s = s + "\tScaredy bunnies have red feet.\n";
        s = s + "\tSmart bunnies have blue feet.\n";

        JOptionPane.showMessageDialog(this, s);
    }

    private void showSizeChangeHint()
    {
        JOptionPane.showMessageDialog(this, "You will need to quit and re-launch the\neditor for the size change to take effect.\n");
    }

    public void useSmallEditorSize() throws Exception
    {
        // Stores the cell size in Prefs; the panel and frame sizes are computed at construction,
        // hence the restart hint.
        Prefs.setInt("editor-size", DEFAULT_CELL_SIZE);
        showSizeChangeHint();
    }

    public void useNormalEditorSize() throws Exception
    {
        Prefs.setInt("editor-size", MEDIUM_CELL_SIZE);
        showSizeChangeHint();
    }

    public void useLargeEditorSize() throws Exception
    {
        Prefs.setInt("editor-size", BIG_CELL_SIZE);
        showSizeChangeHint();
    }

    public int getCellSize()
    {
        // Read from Prefs on every call, defaulting to 20 px when none is stored.
        return Prefs.getInt("editor-size", DEFAULT_CELL_SIZE);
    }

    public void clear() throws Exception 
    {
        // Resets to the starting layout and detaches the file, so the next Save asks for a name.
        initGrid();
        m_levelPanel.repaint();
        mCurrentFile = "";
    }

    public void clearBlocks() throws Exception 
    {
        clearWithCellType(CellType.BRICK);
        mCurrentFile = "";
    }

    public void clearSolidBlocks() throws Exception 
    {
        clearWithCellType(CellType.SOLID_BRICK);
        mCurrentFile = "";
    }

    public void clearLadders() throws Exception 
    {
        clearWithCellType(CellType.LADDER);
        mCurrentFile = "";
    }

    public void clearBars() throws Exception 
    {
        clearWithCellType(CellType.BAR);
        mCurrentFile = "";
    }

    public void clearWithCellType(CellType ct) throws Exception 
    {
        // Starts from the initGrid layout and fills every EMPTY cell with ct, leaving the bear,
        // the door and the BLANK columns as they are. The counts stay at zero, and none of the
        // fill types (BRICK, SOLID_BRICK, LADDER, BAR) is counted.
        initGrid();
        // replace the grid, except for bear and door
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                if (m_grid[x][y] == CellType.EMPTY)
                {
                    m_grid[x][y] = ct;
                }
            }
        }
        m_levelPanel.repaint();
        m_saved = false;
        mCurrentFile = "";
    }

    public boolean showConfirmDialog(String message, String title, String saveMessage)
    {
        // Two buttons, the given action label first and Cancel as the default; the result is true
        // only when the first is pressed, so closing the dialog counts as Cancel.
        int n = JOptionPane.showOptionDialog(this,
                                             message,
                                             title,
                                             JOptionPane.DEFAULT_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             null, // do not use a custom Icon
                                             new String[]{saveMessage, "Cancel"}, // the titles of buttons
                                             "Cancel"); //default button title

        return (n == 0);
    }

    public static int getProperty(String key)
    {
        // String-keyed read access to the level width and bonus timer; any other key returns 0.
        if (key.equals("width"))
        {
            return m_width;
        }
        if (key.equals("bonusTimerMinutes"))
        {
            return m_bonusTimerMinutes;
        }
        if (key.equals("bonusTimerSeconds"))
        {
            return m_bonusTimerSeconds;
        }
        return 0;
    }

    public static void setProperty(String key, int value)
    {
        // String-keyed setter matching getProperty; unknown keys are ignored. Each known key calls
        // widthChanged on s_frame, which also repaints, so the frame must exist first.
        if (key.equals("width"))
        {
            m_width = value;
            s_frame.widthChanged();
        }
        else if (key.equals("bonusTimerMinutes"))
        {
            m_bonusTimerMinutes = value;
            s_frame.widthChanged();
        }
        else if (key.equals("bonusTimerSeconds"))
        {
            m_bonusTimerSeconds = value;
            s_frame.widthChanged();
        }
    }
};
