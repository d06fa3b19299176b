/*
 * Runs a desktop editor for a tile-based game level held in one shared 58-by-18 grid of CellType
 * values, where the columns past the level width hold BLANK. Mouse presses, drags and typed keys
 * on the LevelPanel change the grid through toggleGridEntry and the drag handler, which also keep
 * running counts of bunnies, crates and moving bricks against their caps. Menu items are bound by
 * name, through reflection, to public no-argument methods, and actionPerformed runs them. Levels
 * are saved and loaded as text with one character per cell followed by keyword=value option lines,
 * and similar text is served over HTTP on port 8000 and sent to a cloud service. Most state is
 * static, so other windows and the HTTP handlers reach it through the single frame stored in
 * s_frame.
 */
package com.lanretix.cb2editor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The single editor window. main creates one instance and stores it in s_frame, and the static
 * helpers call instance methods through that field.
 */
public class CB2Editor extends JFrame implements ActionListener
{    
    /**
     * Size in pixels of the source cell images. The three editor sizes are fractions of it: 40, 30
     * and 20 pixels.
     */
    public static final int NATIVE_CELL_SIZE = 60;
    private static final int BIG_CELL_SIZE = 2 * NATIVE_CELL_SIZE/3;
    private static final int MEDIUM_CELL_SIZE = NATIVE_CELL_SIZE/2;
    /**
     * Cell size used when Prefs holds no editor-size value, and also the size the Small menu
     * choice stores.
     */
    public static final int DEFAULT_CELL_SIZE = NATIVE_CELL_SIZE/3;

    /**
     * Narrowest level width. main starts with it, and widthChanged leaves columns below it
     * untouched.
     */
    private static final int MIN_WIDTH = 29;
    /**
     * Dimensions of the grid array. The level width m_width can be at most GRID_WIDTH, and the
     * columns from m_width on hold BLANK.
     */
    public static final int GRID_WIDTH = 58;
    public static final int GRID_HEIGHT = 18;

    /**
     * These caps are checked by toggleGridEntry and by the drag handler before a new item is
     * placed. A cell that would go past a cap is left unchanged.
     */
    private static final int MAX_BUNNIES = 50;    // Maximum number of bunnies in a level
    private static final int MAX_CRATES = 50;      // ditto crates
    private static final int MAX_MOVING_BRICKS = 100;   // ditto moving bricks

    /**
     * Directory the file choosers open in. It is loaded from Prefs on first use and updated after
     * a successful open or Save As.
     */
    private static File mCurrFileChooserDir;

    private JMenuBar m_menuBar;
    private JMenu m_fileMenu;
    private JMenu m_editMenu;
    private JMenu m_sizeMenu;
    private JMenu m_recentMenu;
    private JMenu m_cloudMenu;
    private JMenu m_testMenu;
    private JMenu m_helpMenu;
    /**
     * Maps each menu item's action command, which is its title, to the method it runs. The value
     * is null when the class has no public no-argument method with the callback name.
     */
    private Hashtable<String, Method> m_menuItems;

    /**
     * Static so that the static property setters and helpers can repaint it. It is assigned once,
     * in the constructor.
     */
    private static LevelPanel m_levelPanel;

    /**
     * Changed by typed letters, by space or tab, and by palette clicks. toggleGridEntry reads it
     * to decide what a press places.
     */
    public static CellType m_currentCellType;   // Used for editing grid
    /**
     * Set from the result of toggleGridEntry on each press, so a drag paints whatever the pressed
     * cell became, EMPTY included.
     */
    private CellType m_dragType;   // Used for dragging and dropping

    private HttpServer m_server;    // Simple HTTP server which serves level content

    private boolean m_dragEnabled;  // true if dragging has started

    /**
     * Cleared by grid presses and by the clear-with commands, and set again by a save or a load.
     * doQuit asks for confirmation while it is false.
     */
    private boolean m_saved;   // Is the state of the grid saved?

    /**
     * Indexed [x][y], column first. Columns at or past m_width hold BLANK, and cells inside the
     * width hold EMPTY when nothing has been placed there.
     */
    public static CellType m_grid[][];
    /**
     * Cell last changed by a press or a drag. A drag acts only when the mouse enters a cell other
     * than this one.
     */
    private static int m_lastX, m_lastY;  // Last values of x, y in mouse dragging, first value

    // Keep track of total number of items

    private static int m_bunnyCount;
    /**
     * These three counts stay in step with the grid: the count for a replaced item is lowered and
     * the count for the new item is raised. recountItems rebuilds them from the grid when a cap is
     * hit or a level is loaded.
     */
    private static int m_crateCount;
    private static int m_movingBrickCount;

    /**
     * Set by the first short row of a loaded file, by a width= option line or by setProperty.
     * createGrid and widthChanged use it to split EMPTY columns from BLANK ones.
     */
    private static int m_width;  // Width of editor grid

    /**
     * The bonus timer is kept as minutes plus seconds. Files and the HTTP output store it as total
     * seconds, so 3 minutes 5 seconds is written as 185.
     */
    private static int m_bonusTimerMinutes;
    private static int m_bonusTimerSeconds;
    /**
     * setProperty keeps this value within 100 to 1500, while a value read from a level file is
     * taken as it stands.
     */
    private static int m_survivalBonus;
    
    /**
     * The empty string means no file, and then save falls back to the Save As dialog.
     */
    private static String mCurrentFile; // Name of current file, if opened or saved
    
    /**
     * The one editor frame, assigned in main after the constructor returns. Static methods call
     * through it, so they work only once main has built the frame.
     */
    private static CB2Editor s_frame;
    
    
    // The types of items that may appear on the board:
    
    public enum CellType
    {
        /**
         * Declaration order matters. Space or tab steps through the types by ordinal, and the
         * palette numbers its slots in this order; both skip EMPTY, INVALID and BLANK, which sit
         * last.
         */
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

        /**
         * Tool that clears cells. getCellChar writes it as X, so it never survives a save as
         * itself.
         */
        ERASER,
        
        /**
         * An open cell inside the level width, written as a space.
         */
        EMPTY,
        /**
         * Returned for characters that have no cell type. The loader skips them.
         */
        INVALID,
        /**
         * Fills the columns outside the level width. Its character X also ends a written row.
         */
        BLANK,
    };

    /**
     * Serves the current grid as level text at /cblevel.txt, in the layout saveAs writes: each row
     * up to and including its trailing X cell, followed by the option lines.
     */
    class MyHandler implements HttpHandler
    {
        public void handle(HttpExchange t) throws IOException
        {
            String s = "";
            int begin = 0;
            // Example: width 29 gives end 30, so each row carries 29 cells plus the BLANK cell at
            // column 29. At the full width of 58 there is no BLANK column and no X is sent.
            int end = GRID_WIDTH;
            if (m_width < end ) end = m_width + 1;  // +1 for the trailing blank cell
            for (int y=begin; y<GRID_HEIGHT; y++)
            {
              for (int x=begin; x< end; x++)
              {
                char c = getCellChar(m_grid[x][y]);
                s = s.concat("" + c);
              }
                s = s.concat("\n");
            }
            // The timer goes out as total seconds, so 3 minutes 0 seconds becomes the line
            // bonusTimer=180.
            s = s.concat(getOptionAsString("bonusTimer", 60 * m_bonusTimerMinutes + m_bonusTimerSeconds));
            s = s.concat(getOptionAsString("survivalBonus", m_survivalBonus));
            // Every cell character and option line is ASCII, so the character count equals the
            // number of bytes written.
            t.sendResponseHeaders(200, s.length());
            OutputStream os = t.getResponseBody();
            os.write(s.getBytes());
            os.close();
        }
    }

    /**
     * Lists the base names of the non-empty recent files at /recentlist, one per line.
     */
    class RecentListHandler implements HttpHandler
    {
        public void handle(HttpExchange t) throws IOException
        {
            String[] recentFiles = Prefs.getNonEmptyRecentFiles();
            
            String s = "";
            for (int i=0; i<recentFiles.length; i++)
            {
                // The base name is the part after the last platform separator. A path without a
                // separator is used whole.
                int lastSlash = recentFiles[i].lastIndexOf(File.separator);
                String filename = "";
                if (lastSlash >= 0) {
                    filename = recentFiles[i].substring(lastSlash + 1);
                }
                else {
                    filename = recentFiles[i];
                }
                s = s.concat(filename + "\n");
            }
            // The length is the byte count, which a non-ASCII name makes larger than s.length().
            byte[] bytes = s.getBytes();
            t.sendResponseHeaders(200, bytes.length);
            OutputStream os = t.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }
    
    /**
     * Returns the text of the recent file whose base name equals the key query parameter, for
     * example /recentlevel?key=a.txt. In every other case the reply is 200 with an empty body.
     */
    class RecentLevelHandler implements HttpHandler
    {
        public void handle(HttpExchange t) throws IOException
        {
            URI uri = t.getRequestURI();
            String query = uri.getQuery();
            // A request without a query string yields no filename, and so an empty response.
            if (query == null) query = "";
            
            // The query is split into pairs on & and each pair on =. A pair without = gets an
            // empty value, and when key appears more than once the last one wins.
            StringTokenizer st = new StringTokenizer(query, "&", false);
            
            String filename = "";
            while (st.hasMoreTokens())
            {
                String pair = st.nextToken();
                StringTokenizer ss = new StringTokenizer(pair, "=", false);
                String key = ss.nextToken();
                String value = ss.hasMoreTokens() ? ss.nextToken() : "";
                if (key.equals("key"))
                {
                    filename = value;
                }
            }

            String s = "";
            
            // Get recent files:
            
            String[] recentFiles = Prefs.getNonEmptyRecentFiles();
            
            if (!filename.isEmpty())
            {
                String openthis = "";
                // The first recent file with a matching base name is opened. Later files that
                // share the same base name cannot be reached this way.
                for (int i=0; i<recentFiles.length; i++)
                {
                    int lastSlash = recentFiles[i].lastIndexOf(File.separator);
                    String filename2 = "";
                    if (lastSlash >= 0) {
                        filename2 = recentFiles[i].substring(lastSlash + 1);
                    }
                    else {
                        filename2 = recentFiles[i];
                    }
                    if (filename2.equals(filename))
                    {
                        openthis = recentFiles[i];
                        break;
                    }
                }
                if (!openthis.isEmpty())
                {
                    System.out.println(String.format("Opening: %s", openthis));
                    File file = new File(openthis);
                    try
                    {
                        // A read failure leaves s empty instead of failing the request.
                        s = fileToString(file);
                    }
                    catch (Exception e) {}
                }
            }
            
            byte[] bytes = s.getBytes();
            t.sendResponseHeaders(200, bytes.length);
            
            OutputStream os = t.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }
    
    /**
     * Reads the file line by line in the platform default charset and joins the lines again with
     * \n. A non-empty result therefore ends in a newline, and CR LF line endings become LF.
     */
    private String fileToString(File file) throws Exception
    {
        FileInputStream fin = null;
        
        try
        {
            fin = new FileInputStream(file);
        }
        catch (IOException e)
        {
            try
            {
                fin.close();
            }
            catch (Exception e2) {}
            // An open failure becomes a plain Exception whose message the callers show.
            throw new Exception("The file " + file.getName() + " could not be opened for reading.");
        }
        
        String s = "";
        
        BufferedReader in = new BufferedReader(new InputStreamReader(fin));
        String str = in.readLine();
        while (str != null)
        {
            s = s.concat(str + "\n");
            str = in.readLine();
        }

        try { fin.close(); } catch (IOException e) {}
        
        return s;
    }
    
    // Main method.  Sets the look and feel, resets the grid and
    // creates the editor frame.
    
    public static void main(String[] args)
    {
        // Uses the platform look and feel. If it cannot be set, the default look stays.
        try 
        {
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());
        } 
        catch (Exception e) { }
        
        // createGrid reads m_width, so the width must be set before the grid is built.
        m_width = MIN_WIDTH;
        resetGrid();
        
        // The constructor starts the HTTP server and builds the menus and the panel. s_frame is
        // set only when the constructor returns, so nothing the constructor runs may use s_frame.
        s_frame = new CB2Editor();
        
        // LevelPanel.init and CloudService.init run after s_frame is set and before the window is
        // shown.
        LevelPanel.init();
        CloudService.init();
        s_frame.show();
    }

    // Reset the grid to its initial state.

    public static void resetGrid()
    {
        // Builds a fresh array sized by the current m_width and restores the option defaults: 3
        // minutes, 0 seconds and a survival bonus of 100. The item counts are left to the caller.
        m_grid = createGrid();
        m_bonusTimerSeconds = 0;
        m_bonusTimerMinutes = 3;
        m_survivalBonus = 100;
    }
    
    /**
     * Fills whole columns. With m_width 29, columns 0 to 28 are EMPTY and columns 29 to 57 are
     * BLANK.
     */
    public static CellType[][] createGrid()
    {
        CellType[][] grid = new CellType[GRID_WIDTH][GRID_HEIGHT];

        for (int x=0; x<GRID_WIDTH; x++)
        {
            CellType e;
            if (x < m_width) {
                e = CellType.EMPTY;
            }
            else {
                e = CellType.BLANK;
            }
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                grid[x][y] = e;
            }
        }
        return grid;
    }
    
    /**
     * Marks every cell BLANK, whether it lies inside or past the level width.
     */
    public static void clearGrid(CellType[][] grid)
    {
        CellType e = CellType.BLANK;
        for (int x=0; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                grid[x][y] = e;
            }
        }
    }

    /**
     * Blanks the columns from newWidth up to GRID_WIDTH-1 and leaves the earlier columns as they
     * are. A newWidth of GRID_WIDTH or more changes nothing, and a negative one indexes outside
     * the array.
     */
    public static void adjustGridWidth(CellType[][] grid, int newWidth)
    {
        CellType e = CellType.BLANK;
        for (int x=newWidth; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                grid[x][y] = e;
            }
        }
    }
        
    /**
     * Brings the grid in line with m_width after it changes. Columns below MIN_WIDTH are skipped.
     * Inside the width only BLANK cells open to EMPTY, so placed items survive a widening. Past
     * the width every cell becomes BLANK, so items there are lost. Example: going from 40 to 30
     * turns columns 30 to 57 BLANK, and going from 30 to 40 turns the BLANK cells of columns 30 to
     * 39 EMPTY.
     */
    public void widthChanged()
    {
        for (int x=MIN_WIDTH; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                if (x < m_width)
                {
                    if (m_grid[x][y] == CellType.BLANK) {
                        m_grid[x][y] = CellType.EMPTY;
                    }
                }
                else {
                    m_grid[x][y] = CellType.BLANK;
                }
            }
        }
        m_levelPanel.repaint();
    }

    // Initialize the grid to a standard layout.

    public static void initGrid()
    {
        // The new grid follows the current m_width, so a narrowed level stays narrow.
        resetGrid();
        // The default layout puts the door at column 10, row 10 and the bear four columns to its
        // right.
        m_grid[10][10] = CellType.DOOR;
        m_grid[14][10] = CellType.BEAR;
        // The counts restart at zero because the fresh grid holds no bunnies, crates or moving
        // bricks.
        m_bunnyCount = 0;
        m_crateCount = 0;
        m_movingBrickCount = 0;
        
        // Call widthChanged after a 200 ms delay
        
        Timer t = new Timer();
        // The task runs on the timer's own background thread, not on the Swing event thread.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                s_frame.widthChanged();
                // The timer's thread ends once its one task has run.
                t.cancel();
           }   
          }, 200);
        
    }
    
    /**
     * Binds port 8000 on every local interface and registers the three handlers; the address that
     * is logged is only the one getAddress picks. If binding fails, for example because the port
     * is in use, a message is printed and the editor runs without serving levels.
     */
    public void startServer()
    {
        String address = getAddress();
        System.out.println("Current IP address : " + address);
        System.out.println("Candy Bear 2 Level : http://" + address + ":8000/cblevel.txt");
        try
        {
            // A backlog of 0 leaves the queue length of pending connections to the system default.
            m_server = HttpServer.create(new InetSocketAddress(8000), 0);
            m_server.createContext("/cblevel.txt", new MyHandler());
            m_server.createContext("/recentlist", new RecentListHandler());
            m_server.createContext("/recentlevel", new RecentLevelHandler());
            
            m_server.setExecutor(null); // creates a default executor
            m_server.start();
        }
        catch (Exception e)
        {
            System.out.println("-----Could not start HTTP server");
        }
    }

    /**
     * Finds an address by which other devices can reach this machine. The host lookup is used
     * unless it gives the loopback address; in that case every interface that is up and is not
     * loopback is searched, and the last matching address found is kept. A failed interface
     * listing is rethrown unchecked.
     */
    public String getAddress()
    {
        // Stays the loopback address when the lookup fails, so the interfaces are searched.
        String ip = "127.0.0.1";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (ip.equals("127.0.0.1")) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements())
                {
                    NetworkInterface ni = en.nextElement();
                    if (ni.isLoopback() || !ni.isUp()) continue;
                    Enumeration<InetAddress> ee = ni.getInetAddresses();
                    while (ee.hasMoreElements())
                    {
                        InetAddress ia = ee.nextElement();
                        String s = ia.getHostAddress();
                        // IPv6 text uses colons rather than dots, so this test keeps only IPv4
                        // addresses.
                        if (s.contains(".")) {
                            ip = s;
                        }
                    }
                }
            } catch (SocketException e) {
                throw new RuntimeException(e);
            }
        }
        return ip;
    }
    
    /**
     * Wraps getImage for Swing components. It returns null when no image could be made.
     */
    public ImageIcon getImageIcon(CellType e)
    {
        Image image = getImage(e);
        if (image != null)
        {
            return new ImageIcon(image);
        }
        return null;
    }
    
    /**
     * Static access for other classes. It needs s_frame, so it works only after main has built the
     * frame.
     */
    public static Image getStaticImage(CellType e)
    {
        return s_frame.getImage(e);
    }
    
    /**
     * Picks an image file under /images on the class path according to the cell type; BLANK and
     * INVALID fall through to Blank.png. Each call asks the toolkit for a new Image, and the
     * toolkit may load the pixels later. On an error the file name is printed and null is
     * returned.
     */
    public Image getImage(CellType e)
    {
        String filename = "Blank.png";
        switch (e)
        {
            case MINE_UP:
                filename = "MineUp.png";
                break;
            case MINE_DOWN:
                filename = "MineDown.png";
                break;
            case MINE_LEFT:
                filename = "MineLeft.png";
                break;
            case MINE_RIGHT:
                filename = "MineRight.png";
                break;
            case SPIKES_BELOW:
                filename = "SpikesBelow.png";
                break;
            case SPIKES_ABOVE:
                filename = "SpikesAbove.png";
                break;
            case SPIKES_RIGHT:
                filename = "SpikesRight.png";
                break;
            case SPIKES_LEFT:
                filename = "SpikesLeft.png";
                break;
            case LASER_UP:
                filename = "LaserUp.png";
                break;
            case LASER_DOWN:
                filename = "LaserDown.png";
                break;
            case LASER_RIGHT:
                filename = "LaserRight.png";
                break;
            case LASER_LEFT:
                filename = "LaserLeft.png";
                break;
            case PORTAL_BLUE:
                filename = "portal_blue.png";
                break;
            case PORTAL_ORANGE:
                filename = "portal_orange.png";
                break;
            case PORTAL_PURPLE:
                filename = "portal_purple.png";
                break;
            case PORTAL_RED:
                filename = "portal_red.png";
                break;
            case PORTAL_GREEN:
                filename = "portal_green.png";
                break;
            case PORTAL_YELLOW:
                filename = "portal_yellow.png";
                break;
            case KEY:
                filename = "Key.png";
                break;
            case GATE:
                filename = "Gate.png";
                break;
            case KEY2:
                filename = "Key2.png";
                break;
            case GATE2:
                filename = "Gate2.png";
                break;
            case GOLD_BONUS:
                filename = "BonusCoin.png";
                break;
            case SILVER_BONUS:
                filename = "SilverCoin.png";
                break;
            case BRONZE_BONUS:
                filename = "BronzeCoin.png";
                break;
            case BLUE_BONUS:
                filename = "BlueCoin.png";
                break;
            case GATE_LEFT:
                filename = "GateLeft.png";
                break;
            case GATE_RIGHT:
                filename = "GateRight.png";
                break;
            case SHIELD:
                filename = "ShieldPotion.png";
                break;
            case HEART:
                filename = "ExtraLife.png";
                break;
            case MULTIPLIER:
                filename = "Multiplier.png";
                break;
            case GRASS:
                filename = "Grass.png";
                break;
            case SPRING:
                filename = "Spring.png";
                break;
            case CANDYBAR:
                filename = "CandyBar.png";
                break;
            case BAR:
                filename = "Bar.png";
                break;
            case EMPTY:
                filename = "Empty.png";
                break;
            case BRICK:
                filename = "Brick.png";
                break;
            case CRATE:
                filename = "Crate.png";
                break;
            case DOOR:
                filename = "Door.png";
                break;
            case BUNNY:
                filename = "Enemy.png";
                break;
            case SCARED_BUNNY:
                filename = "ScaredBunny.png";
                break;
            case SMART_BUNNY:
                filename = "SmartBunny.png";
                break;
            case FAST_BUNNY:
                filename = "FastBunny.png";
                break;
            case CANDY_RED:
                filename = "Gold.png";
                break;
            case CANDY_BLUE:
                filename = "Candy2.png";
                break;
            case CANDY_YELLOW:
                filename = "Candy3.png";
                break;
            case BEAR:
                filename = "Hero.png";
                break;
            case LADDER:
                filename = "Ladder.png";
                break;
            case MOVING_BRICK_UP:
                filename = "MovingBrickUp.png";
                break;
            case MOVING_BRICK_DOWN:
                filename = "MovingBrickDown.png";
                break;
            case MOVING_BRICK_LEFT:
                filename = "MovingBrickLeft.png";
                break;
            case MOVING_BRICK_RIGHT:
                filename = "MovingBrickRight.png";
                break;
            case SOLID_BRICK:
                filename = "SolidBrick.png";
                break;
            case ERASER:
                filename = "Eraser.png";
                break;
        }
        try
        {
            URL resource = this.getClass().getResource("/images/" + filename);
            Image img = Toolkit.getDefaultToolkit().getImage(resource);
            return img;
        } 
        catch (Exception ex)
        {
            System.out.println(String.format("---error reading: %s", filename));
            ex.printStackTrace();
        }
        return null;
    }
    
    // Return the character code for a cell type
    
    public static char getCellChar(CellType e)
    {
        // Every CellType has a case below, so this start value is used only for EMPTY or for a
        // type added later without a case.
        char c = ' ';     // Empty

        switch (e)
        {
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
            case PORTAL_BLUE:
                c = 'L';
                break;
            case PORTAL_ORANGE:
                c = 'r';
                break;
            case PORTAL_PURPLE:
                c = 'A';
                break;
            case PORTAL_RED:
                c = 'e';
                break;
            case PORTAL_GREEN:
                c = 'Q';
                break;
            case PORTAL_YELLOW:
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
            case SILVER_BONUS:
                c = 'i';
                break;
            case BRONZE_BONUS:
                c = 'R';
                break;
            case BLUE_BONUS:
                c = 'u';
                break;
            case GATE_LEFT:
                c = '[';
                break;
            case GATE_RIGHT:
                c = ']';
                break;
            case SHIELD:
                c = 's';
                break;
            case HEART:
                c = 'h';
                break;
            case MULTIPLIER:
                c = 'x';
                break;
            case GRASS:
                c = 'g';
                break;
            case SPRING:
                c = 'S';
                break;
            case CANDYBAR:
                c = 'B';
                break;
            case BAR:
                c = '-';
                break;
            case EMPTY:
                c = ' ';
                break;
            case BRICK:
                c = '*';
                break;
            case CRATE:
                c = '@';
                break;
            case DOOR:
                c = 'D';
                break;
            case BUNNY:
                c = 'E';
                break;
            case SCARED_BUNNY:
                c = '1';
                break;
            case SMART_BUNNY:
                c = '2';
                break;
            case FAST_BUNNY:
                c = '3';
                break;
            case CANDY_RED:
                c = 'G';
                break;
            case CANDY_BLUE:
                c = 'U';
                break;
            case CANDY_YELLOW:
                c = 'W';
                break;
            case BEAR:
                c = 'P';
                break;
            case LADDER:
                c = '|';
                break;
            case MOVING_BRICK_UP:
                c = '^';
                break;
            case MOVING_BRICK_DOWN:
                c = 'v';
                break;
            case MOVING_BRICK_LEFT:
                c = '<';
                break;
            case MOVING_BRICK_RIGHT:
                c = '>';
                break;
            case SOLID_BRICK:
                c = '#';
                break;
            // ERASER and INVALID share the X of BLANK, so reading a saved file back turns them
            // into BLANK.
            case ERASER:
            case INVALID:
            case BLANK:
                c = 'X';
                break;
        }
        return c;
    }

    // Return the CellType for the character in 'c.'  Note: if c is
    // not a known cell character return INVALID

    public static CellType cellCharToType(char c)
    {
        // This start value is kept for any character without a case, such as a newline or carriage
        // return, and openInputStream skips those. Each character below is the one getCellChar
        // writes, so cells survive a save and load, for example '@' to CRATE and back.
        CellType e = CellType.INVALID;
        switch (c)
        {
            case 'm':
                e = CellType.MINE_UP;
                break;
            case 'M':
                e = CellType.MINE_DOWN;
                break;
            case 'n':
                e = CellType.MINE_LEFT;
                break;
            case 'N':
                e = CellType.MINE_RIGHT;
                break;
            case 'k':
                e = CellType.SPIKES_BELOW;
                break;
            case 'K':
                e = CellType.SPIKES_ABOVE;
                break;
            case '{':
                e = CellType.SPIKES_RIGHT;
                break;
            case '}':
                e = CellType.SPIKES_LEFT;
                break;
            case 'a':
                e = CellType.LASER_UP;
                break;
            case 'c':
                e = CellType.LASER_DOWN;
                break;
            case 'f':
                e = CellType.LASER_RIGHT;
                break;
            case 'd':
                e = CellType.LASER_LEFT;
                break;
            case 'L':
                e = CellType.PORTAL_BLUE;
                break;
            case 'r':
                e = CellType.PORTAL_ORANGE;
                break;
            case 'A':
                e = CellType.PORTAL_PURPLE;
                break;
            case 'e':
                e = CellType.PORTAL_RED;
                break;
            case 'Q':
                e = CellType.PORTAL_GREEN;
                break;
            case 'w':
                e = CellType.PORTAL_YELLOW;
                break;
            case 'y':
                e = CellType.KEY;
                break;
            case 'T':
                e = CellType.GATE;
                break;
            case 'Y':
                e = CellType.KEY2;
                break;
            case 't':
                e = CellType.GATE2;
                break;
            case 'b':
                e = CellType.GOLD_BONUS;
                break;
            case 'i':
                e = CellType.SILVER_BONUS;
                break;
            case 'R':
                e = CellType.BRONZE_BONUS;
                break;
            case 'u':
                e = CellType.BLUE_BONUS;
                break;
            case '[':
                e = CellType.GATE_LEFT;
                break;
            case ']':
                e = CellType.GATE_RIGHT;
                break;
            case 's':
                e = CellType.SHIELD;
                break;
            case 'h':
                e = CellType.HEART;
                break;
            case 'x':
                e = CellType.MULTIPLIER;
                break;
            case 'g':
                e = CellType.GRASS;
                break;
            case 'S':
                e = CellType.SPRING;
                break;
            case 'B':
                e = CellType.CANDYBAR;
                break;
            case '-':
                e = CellType.BAR;
                break;
            case ' ':
                e = CellType.EMPTY;
                break;
            case '*':
                e = CellType.BRICK;
                break;
            case '@':
                e = CellType.CRATE;
                break;
            case 'D':
                e = CellType.DOOR;
                break;
            case 'E':
                e = CellType.BUNNY;
                break;
            case '1':
                e = CellType.SCARED_BUNNY;
                break;
            case '2':
                e = CellType.SMART_BUNNY;
                break;
            case '3':
                e = CellType.FAST_BUNNY;
                break;
            case 'G':
                e = CellType.CANDY_RED;
                break;
            case 'U':
                e = CellType.CANDY_BLUE;
                break;
            case 'W':
                e = CellType.CANDY_YELLOW;
                break;
            case 'P':
                e = CellType.BEAR;
                break;
            case '|':
                e = CellType.LADDER;
                break;
            case '^':
                e = CellType.MOVING_BRICK_UP;
                break;
            case 'v':
                e = CellType.MOVING_BRICK_DOWN;
                break;
            case '<':
                e = CellType.MOVING_BRICK_LEFT;
                break;
            case '>':
                e = CellType.MOVING_BRICK_RIGHT;
                break;
            case '#':
                e = CellType.SOLID_BRICK;
                break;
            // X marks BLANK, both for cells past the width and as the end of a written row.
            case 'X':
                e = CellType.BLANK;
                break;
        }
        return e;
    }

    /**
     * The four bunny kinds share one cap and one count.
     */
    public boolean isBunny(CellType e)
    {
        return (e == CellType.BUNNY || e == CellType.SCARED_BUNNY || e == CellType.SMART_BUNNY || e == CellType.FAST_BUNNY);
    }
        
    public boolean isCrate(CellType e)
    {
        return (e == CellType.CRATE); 
    }
    
    public boolean isMovingBrick(CellType e)
    {
        return (e == CellType.MOVING_BRICK_UP || e == CellType.MOVING_BRICK_DOWN || e == CellType.MOVING_BRICK_LEFT || e == CellType.MOVING_BRICK_RIGHT);
    }
    
    // Counts the bunnies, crates and moving bricks on the grid again, for the limits.
    private void recountItems()
    {
        m_bunnyCount = 0;
        m_crateCount = 0;
        m_movingBrickCount = 0;
        for (int x = 0; x < GRID_WIDTH; x++)
        {
            for (int y = 0; y < GRID_HEIGHT; y++)
            {
                // The three kinds never overlap, so this else-if chain counts each cell at most
                // once. The scan covers all 58 columns, BLANK ones included.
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
    
    /**
     * These are the types the palette cannot offer, and it skips them when numbering its slots.
     * ERASER is not among them, so it has its own slot.
     */
    public static boolean isEmptyOrInvalid(CellType e)
    {
        return (e == CellType.INVALID || e == CellType.EMPTY || e == CellType.BLANK);
    }
    
    // Toggle grid entry from x, y to the current cell type.
    
    public CellType toggleGridEntry(int x, int y)
    {
        // The old item's count is taken off first, because the branches below either replace the
        // cell or keep it. When a cap makes the code keep the cell, recountItems puts the count
        // right again.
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
        // The eraser leaves EMPTY, whatever the cell held.
        if (m_currentCellType == CellType.ERASER) {
            m_grid[x][y] = CellType.EMPTY;
        }
        else if (m_grid[x][y] == m_currentCellType)
        {
            // Pressing a cell that already holds the current type toggles it off to EMPTY, and the
            // EMPTY that is returned makes a following drag erase.
            m_grid[x][y] = CellType.EMPTY;
        }
        else
        {
            // Example at the cap: with 50 bunnies, a press on an empty cell with BUNNY takes
            // nothing off, finds 50 >= 50, recounts 50 and leaves the cell alone. A press on a
            // bunny with SMART_BUNNY first lowers the count to 49, so the swap goes through and
            // the count is 50 again.
            if (isBunny(m_currentCellType))
            {
                // At a limit the cell keeps its content, which is counted again, and the current
                // type is still returned, so a drag keeps trying to paint it.
                if (m_bunnyCount >= MAX_BUNNIES)
                {
                    recountItems();
                    return m_currentCellType;
                }
                m_bunnyCount++;
            }
            else if (isCrate(m_currentCellType))
            {
                if (m_crateCount >= MAX_CRATES)
                {
                    recountItems();
                    return m_currentCellType;
                }
                m_crateCount++;
            }
            else if (isMovingBrick(m_currentCellType))
            {
                if (m_movingBrickCount >= MAX_MOVING_BRICKS)
                {
                    recountItems();
                    return m_currentCellType;
                }
                m_movingBrickCount++;
            }
            // The cell is written only after the cap checks pass, so the counts and the grid
            // agree.
            m_grid[x][y] = m_currentCellType;
        }
        // For the bear and the door, any other copy is cleared and repainted, and this cell is set
        // again at the end. These two types therefore never toggle off, and the pressed cell keeps
        // the item.
        if (m_currentCellType == CellType.BEAR || m_currentCellType == CellType.DOOR)
        {
            // Only allow one bear and one door
            for (int i = 0; i < GRID_WIDTH; i += 1)
            {
                for (int j = 0; j < GRID_HEIGHT; j += 1)
                {
                    if (m_grid[i][j] == m_currentCellType)
                    {
                        if (x != i || y != j)
                        {
                            m_grid[i][j] = CellType.EMPTY;
                            int edge = getCellSize();
                            m_levelPanel.repaint(i * edge, j * edge, edge, edge);
                            // The break ends only the scan of this column. The outer loop still
                            // checks the remaining columns.
                            break;
                        }
                    }
                }
            }
            m_grid[x][y] = m_currentCellType;
        }
        // The caller uses this as the type a drag paints: the new item, or EMPTY after a
        // toggle-off or an erase.
        return m_grid[x][y];
    }

    // Return the x-value of the grid from event "e."  This
    // assumes start from 0 with each box starting at
    // width 'size' pixels.

    public int getMouseEventGridX(MouseEvent e)
    {
        // Example with 20-pixel cells: x=41 gives 40/20 = 2. Integer division truncates toward
        // zero, so x=0 still maps to column 0, and the clamps catch drags that leave the panel on
        // either side.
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

    // Return the y-value of the grid, similarly.

    public int getMouseEventGridY(MouseEvent e)
    {
        // Clamped in the same way to rows 0 to 17.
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
     * Prefs.init comes first because getCellSize and the cloud menu read preferences. The server
     * starts next and reads the grid that main has already built; the menus and the panel follow.
     */
    public CB2Editor()
    {
        super("Candy Bear 2 Level Editor");
        Prefs.init();
        startServer();
        mCurrentFile = "";
        addMenus();
        
        m_saved = true;

        m_levelPanel = new LevelPanel();
        m_levelPanel.setFocusable(true);
        m_levelPanel.setFocusTraversalKeysEnabled(false);  // Lets the panel receive the tab key
        m_levelPanel.setWidth(m_width);

        // Key listener to capture the keystrokes, e.g. when typing the letters 'a', 'b', etc.
        // to get the various CandyBear cell types

        m_levelPanel.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                // Each letter picks a tool. Pressing the same letter again steps through that
                // tool's variants, and from any other current type it starts at the first variant.
                // Example for b: BRICK, SOLID_BRICK, MOVING_BRICK_UP, DOWN, LEFT and RIGHT, then
                // BRICK again through the default case.
                switch (e.getKeyChar())
                {
                    case 'a':
                        m_currentCellType = CellType.BAR;
                        // repaintKey redraws only the palette strip below the grid, not the whole
                        // panel.
                        repaintKey();
                        break;
                        
                    case 'b':
                        switch (m_currentCellType)
                        {
                            case BRICK:
                                m_currentCellType = CellType.SOLID_BRICK;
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
                            case SOLID_BRICK:
                                m_currentCellType = CellType.MOVING_BRICK_UP;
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
                        // The cycle for o runs BRONZE, SILVER, GOLD, BLUE and then BRONZE again;
                        // the cases are listed in a different order from the cycle.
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
                        {
                            // Portal cycle: blue, orange, purple, red, green, yellow, then blue
                            // again.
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
                        }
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
                        
                    default:
                        break;
                }
            }

            @Override
            public void keyPressed(KeyEvent e)
            {
                // Don't do anything on press
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Cycle through the cell types when space bar or tab pressed

                if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_TAB)
                {
                    // Steps to the next ordinal. From ERASER the next type is EMPTY, which is
                    // turned back into BEAR, so space and tab never land on the three
                    // non-placeable types at the end.
                    CellType[] cellTypes = CellType.values();
                    
                    int n = (m_currentCellType.ordinal() + 1) % cellTypes.length;
                    m_currentCellType = cellTypes[n];
                    if (m_currentCellType == CellType.EMPTY) {
                        m_currentCellType = CellType.BEAR;
                    }
                    repaintKey();
                }
            }

        });

        m_levelPanel.addMouseMotionListener(new MouseMotionAdapter()
        {
            // Paints m_dragType into each new cell the mouse enters, but only while a drag that a
            // press started is on.
            public void mouseDragged(MouseEvent e)
            {
                if (!m_dragEnabled)
                {
                    return;
                }
                int x = getMouseEventGridX(e);
                int y = getMouseEventGridY(e);
                
                // A drag never paints over cells past the level width, nor over the bear or door
                // cells.
                if (x >= m_width) {
                    return;
                }
                
                if (m_grid[x][y] == CellType.BEAR || m_grid[x][y] == CellType.DOOR)
                {
                    return;
                }
                // Acting only on a new cell keeps a drag from repainting or recounting the same
                // cell on every motion event.
                if (x != m_lastX || y != m_lastY)
                {
                    // When the bear or the door is being dragged, the copy elsewhere is cleared
                    // and repainted, so the new cell holds the only one.
                    if (m_dragType == CellType.BEAR || m_dragType == CellType.DOOR)
                    {
                        // Only allow one bear and one door
                        for (int i = 0; i < GRID_WIDTH; i += 1)
                        {
                            for (int j = 0; j < GRID_HEIGHT; j += 1)
                            {
                                if (m_grid[i][j] == m_currentCellType)
                                {
                                    if (x != i || y != j)
                                    {
                                        m_grid[i][j] = CellType.EMPTY;
                                        int edge = getCellSize();
                                        m_levelPanel.repaint(i * edge, j * edge, edge, edge);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The cell is recorded before the cap checks, so a cell refused at a cap is
                    // not tried again until the mouse leaves it.
                    m_lastX = x;
                    m_lastY = y;
                    // The count bookkeeping matches toggleGridEntry: the replaced item is taken
                    // off, then the new one is added unless its cap is reached.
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
                    // Unlike a press, a drag never toggles off. It writes m_dragType even when the
                    // cell already holds it.
                    m_grid[x][y] = m_dragType;
                    int edge = getCellSize();
                    m_levelPanel.repaint(x * edge, y * edge, edge, edge);
                }
            }
        });

        m_levelPanel.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
            }

            // Only clicks below the grid plus one row of spacing act here. Grid edits happen on
            // press.
            public void mouseClicked(MouseEvent e)
            {
                // Click on one of the cell types changes the cell type

                m_dragEnabled = false;
                if (e.getY() <= GRID_HEIGHT * getCellSize() + getCellSize())
                {
                    // Grid click
                }
                else
                {
                    // Below grid.  Set cell type depending on click location
                
                    int n = keyPadding();
                    int size = getCellSize();
                    // The slot comes from x. With 20-pixel cells the padding is 20/11 = 1, so x=45
                    // gives (45-1)/21 = 2: the third placeable type in enum order, BAR. A slot
                    // past the last placeable type matches nothing, and the current type stays.
                    int slot = (e.getX() - n) / (size + keyPadding());
                    int i = 0;
                    CellType cellType = m_currentCellType;
                    CellType[] cellTypes = CellType.values();
                    for (CellType ct : cellTypes)
                    {
                        if (!isEmptyOrInvalid(ct))
                        {
                            if (slot == i++) {
                                cellType = ct;
                                break;
                            }
                        }
                    }
                    m_currentCellType = cellType;
                    repaintKey();
                }
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                // Every press ends the previous drag. Presses below the grid belong to the
                // palette and start no drag.
                m_dragEnabled = false;
                // The grid ends at 18 cells times the cell size. Presses in the band between that
                // edge and the palette threshold used in mouseClicked do nothing.
                if (e.getY() > GRID_HEIGHT * getCellSize())
                {
                    return;
                }
                int x = getMouseEventGridX(e);
                int y = getMouseEventGridY(e);
                if (x >= m_width) {
                    return;
                }
                m_lastX = x;
                m_lastY = y;
                // Pressing the bear or door, or past the level width, changes nothing and starts
                // no drag; only a press that toggles a cell sets the type a drag paints.
                if (m_grid[x][y] == CellType.BEAR || m_grid[x][y] == CellType.DOOR)
                {
                    // Only allow one bear or one door, fail silently
                }
                else
                {
                    // Only a press that changes the grid starts a drag and marks the level
                    // unsaved.
                    m_dragEnabled = true;
                    m_dragType = toggleGridEntry(x, y);
                    int edge = getCellSize();
                    m_levelPanel.repaint(x * edge, y * edge, edge, edge);
                    m_saved = false;
                }
            }
            
        });

        m_currentCellType = CellType.BAR;
        
        Container contentPane = getContentPane();
        contentPane.removeAll();
        contentPane.add(m_levelPanel); 

        // The size is fixed. updateWindowSize sets it from the cell size, and the size commands
        // call it again.
        setResizable(false);
        updateWindowSize();
        contentPane.revalidate();
        contentPane.repaint();
            
        // Closing the window goes through doQuit, which can cancel the close when changes are
        // unsaved.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                doQuit();
            }
        } );
    }
    
    // Update frame size from cell size
    
    private void updateWindowSize()
    {
        // Example with 20-pixel cells: the width is 58*20+1 = 1161, and the height is 360 for the
        // grid rows plus 80 and 30 below them, 470 in all. getCellSize()*3/2 multiplies before
        // dividing, so an odd size is rounded down only after the product.
        int width = GRID_WIDTH * getCellSize() + 1;
        int height = (GRID_HEIGHT * getCellSize() + 4 * getCellSize() + getCellSize() * 3/2);
        // pack runs first, then the minimum, maximum, preferred and actual sizes are all set to
        // the same value.
        pack();
        
        setMinimumSize(new Dimension(width,height));
        setMaximumSize(new Dimension(width, height));
        setPreferredSize(new Dimension(width, height));
        setSize(new Dimension(width, height));    
    }
    
    // Return the padding (in pixels) between the icons in the key.
    
    public static int keyPadding()
    {
        // The padding grows with the cell size: 20 gives 1 pixel, 30 gives 2 and 40 gives 3.
        return (getCellSize()/11);
    }

    private void repaintKey()
    {
        // Repaints a band from 10 pixels above the palette row to 10 pixels below one cell of it.
        // With 20-pixel cells the band starts at y=370, is 40 pixels high and spans the full grid
        // width.
        int edge = GRID_HEIGHT * getCellSize() + getCellSize(); // Position
        m_levelPanel.repaint(0, edge - 10, GRID_WIDTH * getCellSize(), getCellSize()+ 20);
    }

    private void updateGridDisplay()
    {
        m_levelPanel.repaint();
    }

    // Add menus to the frame

    private void addMenus()
    {
        // Created before any addMenuItem call, because addMenuItem stores into it.
        m_menuItems = new Hashtable<>();

        m_fileMenu = new JMenu("File");
        addMenuItem(m_fileMenu, "Open...", "open");
        addMenuItem(m_fileMenu, "Open Recent...", "openRecent");
        addMenuItem(m_fileMenu, "Save", "save");
        addMenuItem(m_fileMenu, "Save As...", "saveAs");
        // Each callback name must match a public no-argument method of this class. An item whose
        // name matches none does nothing when chosen.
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

        m_recentMenu = new JMenu("Recent");
        addMenuItem(m_recentMenu, "Add to Recent...", "addToRecent");
        addMenuItem(m_recentMenu, "Browse Recent...", "browseRecent");
        addMenuItem(m_recentMenu, "Clear Missing Recent...", "clearMissingRecent");
        addMenuItem(m_recentMenu, "Clear All Recent...", "clearAllRecent");


        m_cloudMenu = new JMenu("Cloud");
        // The contents of the cloud menu depend on the stored user id, so updateCloudMenu builds
        // them; setLinkCode calls it again after linking.
        updateCloudMenu();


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
        m_menuBar.add(m_recentMenu);
        m_menuBar.add(m_cloudMenu);
        m_menuBar.add(m_testMenu);
        m_menuBar.add(m_helpMenu);

        setJMenuBar(m_menuBar);
        updateMenus();
    }
    
    private void updateCloudMenu()
    {
        // Rebuilds the menu from scratch. A stored user id gives the full set of cloud items, and
        // no id gives only the link item.
        m_cloudMenu.removeAll();
        if (linkedToCloud())
        {
            addMenuItem(m_cloudMenu, "Copy Recent to Cloud...", "copyToCloud");
            addMenuItem(m_cloudMenu, "Add Files to Cloud...", "addFilesToCloud");
            addMenuItem(m_cloudMenu, "Save to Cloud...", "saveCloud");
            addMenuItem(m_cloudMenu, "Browse Cloud...", "browseCloud");
            addMenuItem(m_cloudMenu, "Re-link to Cloud...", "linkToCloud");
        }
        else
        {
            addMenuItem(m_cloudMenu, "Link to Cloud...", "linkToCloud");
        }
    }
    
    /**
     * The editor counts as linked when Prefs holds a non-empty user id.
     */
    private static boolean linkedToCloud()
    {
        String id = Prefs.getUserId();
        return (!id.isEmpty());
    }
    
    /**
     * Opens the width and bonus dialog unless it is already shown.
     */
    public void editLevelWidth() throws Exception
    {
        if (!EditWidthFrame.dialogIsVisible()) {
            EditWidthFrame.init();
        }
        else {
            System.out.println("Edit level width dialog already open");
        }
    }

    private void updateMenus()
    {
    }
    
    /**
     * getMethod finds only public methods, and here it looks for one with no parameters, so a
     * private or parameterised callback is stored as null. The item's action command defaults to
     * its title, which is the table key, so two items with the same title would share one entry.
     */
    private JMenuItem addMenuItem(JMenu menu, String itemTitle, String callBackName)
    {
        JMenuItem menuItem = new JMenuItem(itemTitle);
        menuItem.setEnabled(true);
        menuItem.addActionListener(this);
        menu.add(menuItem);
        Class cl = getClass();
        Method method;
        try
        {
            method = cl.getMethod(callBackName);
        } 
        catch (Exception ex)
        {
            method = null;
        }

        m_menuItems.put(menuItem.getActionCommand(), method);

        return menuItem;
    }

    /**
     * Looks up the command and runs the bound method on this frame. An unbound command does
     * nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        Method method = m_menuItems.get(command);
        if (method != null)
        {
            try
            {
                // An exception from a callback arrives wrapped in InvocationTargetException; its
                // message is shown, as a callback that throws has not reported the error itself.
                method.invoke(this);
            }
            catch (Exception ex)
            {
                // The cause, when there is one, is the callback's own exception, so its message is
                // the one shown.
                Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
                JOptionPane.showMessageDialog(this, cause.getMessage());
            }
        }
    }
    
    /**
     * Asks for a file and loads it. The chooser directory is remembered for later dialogs and
     * saved to Prefs only after a successful load. A load failure shows a message and leaves
     * mCurrentFile unchanged.
     */
    public void open() throws Exception
    {
        if (mCurrFileChooserDir == null) {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);
        chooser.setDialogTitle("Open level...");
        chooser.setAcceptAllFileFilterUsed(true);
        int ret = chooser.showOpenDialog(this);
        File file = chooser.getSelectedFile();
        if (ret == JFileChooser.APPROVE_OPTION && file != null) {
            if (file.exists()) {
                try
                {
                    open(file);
                    mCurrFileChooserDir = chooser.getCurrentDirectory();
                    Prefs.setChooserDir(mCurrFileChooserDir.getPath());
                    mCurrentFile = file.getPath();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String s = e.getMessage();
                    if (s == null) {
                        e.printStackTrace();
                    }
                    s = "The file could not be opened for reading: " + s;
                    JOptionPane.showMessageDialog(this, s);
                }
            }
        }
    }
    
    /**
     * Offers the base names of the recent files in a list and loads the chosen one, making it the
     * current file.
     */
    public void openRecent() throws Exception
    {
        String[] recents = Prefs.getRecentFiles(false);
        Object[] filenames = new String[recents.length];
        for (int i=0; i<recents.length; i++)
        {
            int lastSlash = recents[i].lastIndexOf(File.separator);
            String filename = "";
            if (lastSlash >= 0) {
                filename = recents[i].substring(lastSlash + 1);
            }
            else {
                filename = recents[i];
            }
            filenames[i] = filename;
        }
        String selection = (String) JOptionPane.showInputDialog(null, 
            "Open Recent...", 
            "Open recent level...", 
            JOptionPane.QUESTION_MESSAGE, 
            null, 
            filenames, 
            (filenames.length > 0) ? filenames[0] : null);
        
        File file;
        String fullPath = "";
        for (int i=0; i<recents.length; i++)
        {
            // The names are compared by reference: the dialog returns one of the objects it was
            // offered, so this finds that object's index. When base names repeat, the first path
            // wins. Cancel gives null, and then nothing opens.
            if (selection == filenames[i]) {
                fullPath = recents[i];
                break;
            }
        }
        if (!fullPath.isEmpty()) {
            System.out.println(String.format("Opening: %s", fullPath));
            file = new File(fullPath);
            // Load errors are not caught here. actionPerformed shows them.
            open(file);
            mCurrentFile = file.getPath();
        }
    }
    
    /**
     * Adds each file picked in a multi-select chooser to the recent list and logs it.
     */
    public void addToRecent() throws Exception
    {
        if (mCurrFileChooserDir == null) {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);
        chooser.setMultiSelectionEnabled(true);
        chooser.showOpenDialog(this);
        File[] files = chooser.getSelectedFiles();
        for (int i=0; i<files.length; i++)
        {
            File f = files[i];
            System.out.println(String.format("Adding to recent: %s", f.toString()));
            Prefs.addToRecent(f);
        }
    }
    
    /**
     * Opens the recent-files browser, passing false here and true from browseCloud, unless it is
     * already shown.
     */
    public void browseRecent() throws Exception
    {
        if (!BrowseRecentFrame.dialogIsVisible()) {
            BrowseRecentFrame.init(false);
        }
        else {
            System.out.println("Browse Recent dialog already open");
        }
    }
    
    /**
     * Asks for confirmation before removing the recent entries that Prefs reports as missing. With
     * none, it only shows how many recent files there are.
     */
    public void clearMissingRecent() throws Exception
    {
        String[] keys = Prefs.getMissingRecentKeys();
        String[] recents = Prefs.getNonEmptyRecentFiles();
        if (keys.length == 0) {
            String s = "There aren't any missing recent files to clear. " + 
                Integer.toString(recents.length);
            JOptionPane.showMessageDialog(this, s + " recent files are present.");
             return;
        }
        // For 2 missing files and 5 recent files the prompt reads: Are you sure you want to clear
        // 2 missing files (leaving 5 remaining)?
        String s = "Are you sure you want to clear " + 
            Integer.toString(keys.length);
        s += " missing files (leaving ";
        s += Integer.toString(recents.length);
        boolean confirm = showConfirmDialog(
            s + " remaining)?",
            "Clear Missing Recent", "Clear Missing");
        if (confirm) {
            Prefs.clearMissingRecent(keys);
        }
    }
    
    public void clearAllRecent() throws Exception
    {
        boolean confirm = showConfirmDialog(
            "Are you sure you want to clear the entire list of recent files?", 
            "Clear Recent Files", "Clear Recent");
        if (confirm) {
            Prefs.clearRecent();
        }
    }
    
    public void linkToCloud() throws Exception
    {
        if (!LinkDialog.dialogIsVisible()) {
            LinkDialog.init();
        }
        else {
            System.out.println("Link dialog already open");
        }
    }
    
    public void copyToCloud() throws Exception
    {
        // Each recent file is uploaded under its base name. The first one that fails to read or to
        // save stops the rest.
        String[] recents = Prefs.getNonEmptyRecentFiles();
        for (int i=0; i<recents.length; i++)
        {
            String path = recents[i];
            File f = new File(path);
            saveToCloud(f);
        }
    }
    
    /**
     * Uploads each picked file under its base name. The first failure stops the rest, and
     * actionPerformed reports it.
     */
    public void addFilesToCloud() throws Exception
    {
        if (mCurrFileChooserDir == null) {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);
        chooser.setMultiSelectionEnabled(true);
        chooser.showOpenDialog(this);
        File[] files = chooser.getSelectedFiles();
        
        for (int i=0; i<files.length; i++)
        {
            File f = files[i];
            saveToCloud(f);
        }
    }
    
    /**
     * Example: a directory path, a separator and a.txt is saved to the cloud under the name a.txt,
     * with the text fileToString reads from the file.
     */
    private void saveToCloud(File file) throws Exception
    {
        String path = file.getPath();
        // Extract just name of level
        int lastpathPos = path.lastIndexOf(File.separator);
        if (lastpathPos != -1)
        {
            
            path = path.substring(lastpathPos + 1);
        }
        String levelStr = fileToString(file);
        CloudService.saveLevel(path, levelStr);
    }
    
    public void saveCloud() throws Exception
    {
        LevelNameFrame.init();
    }
    
    /**
     * Turns the current grid into UTF-8 text through getLevelStream and sends it under the given
     * name. The text holds only the grid rows, without the option lines that saveAs adds.
     */
    public static void saveToCloud(String levelName) throws Exception
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        String charSet = StandardCharsets.UTF_8.name();
        PrintStream s = new PrintStream(byteStream, true, charSet);
        s_frame.getLevelStream(s);
        CloudService.saveLevel(levelName, byteStream.toString(charSet));
    }
    
    /**
     * Fetches the level list and opens the browser in cloud mode only when the list is non-empty.
     * An empty list shows nothing.
     */
    public void browseCloud() throws Exception
    {
        String[] levels = CloudService.getLevelList();
        if (levels.length > 0)
        {
            BrowseRecentFrame.init(true);
        }
    }
    
    /**
     * Turns a link code into a user id through the cloud service and stores the id when it is
     * non-empty. The cloud menu is rebuilt either way.
     */
    public static void setLinkCode(String linkCode)
    {
        String userId = CloudService.getUser(linkCode);
        if (!userId.isEmpty())
        {
            Prefs.setUserId(userId);
        }
        s_frame.updateCloudMenu();
    }

    /**
     * Saves over the current file without asking. With no current file it behaves as Save As.
     */
    public void save() throws Exception
    {
        if (mCurrentFile.isEmpty())
        {
            saveAs();
            return;
        }
        File f = new File(mCurrentFile);
        try
        {
            saveAs(f);
            JOptionPane.showMessageDialog(this, "Saved as: " + f.getName());
        }
        catch (Exception e) {
            String s = e.getMessage();
            if (s == null) {
                e.printStackTrace();
            }
            s = "The file could not be saved: " + s;
            JOptionPane.showMessageDialog(this, s);
        }
    }
    
    /**
     * Asks for a target file and confirms before overwriting one that exists. On success the
     * target becomes the current file and its directory is remembered.
     */
    public void saveAs() throws Exception
    {
        if (mCurrFileChooserDir == null) {
            mCurrFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser chooser = new JFileChooser(mCurrFileChooserDir);
        chooser.setDialogTitle("Save level...");
        chooser.setAcceptAllFileFilterUsed(true);
        int ret = chooser.showSaveDialog(this);
        File file = chooser.getSelectedFile();
        if (ret == JFileChooser.APPROVE_OPTION && file != null) {
            if (file.exists()) {
                if (!showConfirmDialog("Save over existing file?  This will overwrite the existing file, deleting any existing data there.", "Save over existing file?", "Save"))
                {
                    return;
                }
            }
            try
            {
                saveAs(file);
                mCurrFileChooserDir = chooser.getCurrentDirectory();
                Prefs.setChooserDir(mCurrFileChooserDir.getPath());
                mCurrentFile = file.getPath();
            }
            catch (Exception e) {
                String s = e.getMessage();
                if (s == null) {
                    e.printStackTrace();
                }
                s = "The file could not be saved: " + s;
                JOptionPane.showMessageDialog(this, s);
            }
        }
    }
    
    /**
     * Writes the level only if verifyLevelPrivate passes; with the saving flag, that check stays
     * silent when the level is fine and shows the problem otherwise. The grid rows go first and
     * then the bonusTimer and survivalBonus lines, all in UTF-8. A successful write marks the
     * level saved and adds the file to the recent list.
     */
    private void saveAs(File file) throws Exception
    {
        if (!verifyLevelPrivate(true)) {
            throw new Exception("Did not save invalid level.");
        }

        FileOutputStream fos = null;
        try
        {
            // createNewFile returns false for a file that already exists, and that is allowed.
            // Only an exception stops the save.
            file.createNewFile();
        }
        catch (IOException e)
        {
            throw new Exception("The file " + file.getName() + " could not be created for saving.");
        }
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (IOException e) {
            try
            {
                fos.close();
            }
            catch (Exception e2) {}
            throw new Exception("The file " + file.getName() + " could not be opened for writing.  It may be read-only.");
        }

        PrintStream out = new PrintStream(fos, false, "UTF8");
        getLevelStream(out);

        printOption(out, "bonusTimer", 60 * m_bonusTimerMinutes + m_bonusTimerSeconds);
        printOption(out, "survivalBonus", m_survivalBonus);

        try
        {
            fos.close();
        }
        catch (IOException e) {}
        // PrintStream keeps write errors, such as a full disk, to itself until asked.
        if (out.checkError())
        {
            throw new Exception("The file " + file.getName() + " could not be written.");
        }
        m_saved = true;
        Prefs.addToRecent(file);
    }
    
    /**
     * Writes one text row per grid row and stops each row after its first X cell. Example: width
     * 29 gives 29 characters, an X and a newline per row. At width 58 no column is BLANK, so each
     * row is 58 characters with no X.
     */
    private void getLevelStream(PrintStream stream)
    {
        for (int y=0; y<GRID_HEIGHT; y++)
        {
            for (int x=0; x< GRID_WIDTH; x++)
            {
                char c = getCellChar(m_grid[x][y]);
                stream.print(c);
                if (c == getCellChar(CellType.BLANK)) break;
            }
            stream.print("\n");
        }
    }
    
    private void printOption(PrintStream stream, String keyword, int value)
    {
        stream.print(getOptionAsString(keyword, value));
    }
    
    /**
     * Example: bonusTimer with the value 185 gives the line bonusTimer=185 and a newline.
     */
    private String getOptionAsString(String keyword, int value)
    {
        return keyword + "=" + value + "\n";
    }
    
    /**
     * Lets other windows load a level by path, which becomes the current file. Any load error is
     * dropped here.
     */
    public static void openStatic(String pathname)
    {
        try {
            s_frame.open(new File(pathname));
            mCurrentFile = pathname;
        } catch (Exception e) {};
        
    }
    
    /**
     * Loads level text received from the cloud. Any error is dropped.
     */
    public static void openCloudLevelStatic(String levelStr)
    {
        try  {
            s_frame.openCloudLevel(levelStr);
            // A cloud level has no file, so the next Save asks for one.
            mCurrentFile = "";
        } catch (Exception e) {};
    }
    
    /**
     * The text is encoded as UTF-8, which matches the way saveToCloud produced it.
     */
    private void openCloudLevel(String levelStr) throws Exception
    {
        InputStream in = new ByteArrayInputStream(levelStr.getBytes(StandardCharsets.UTF_8));
        openInputStream(in);
    }
    
    /**
     * Loads the file through openInputStream and then adds it to the recent list. An open failure
     * becomes an Exception with a readable message.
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
            catch (Exception e2) {}
            throw new Exception("The file " + file.getName() + " could not be opened for reading.");
        }
        openInputStream(fis);
        try
        {
            fis.close();
        }
        catch (IOException e) {}
        Prefs.addToRecent(file);
    }
    
    /**
     * Parses level text into the existing grid. Cells are read one byte at a time until 18 rows
     * are filled, and the rest of the stream is read as keyword=value lines. Width, timer and
     * bonus go back to their defaults first, so a file with no option lines gets 3 minutes and a
     * bonus of 100.
     */
    private void openInputStream(InputStream in) throws Exception
    {
        int x = 0;
        int y = 0;
        // The width starts at the maximum so that the first row can set it: the X that ends that
        // row fixes the width at the number of cells read.
        m_width = GRID_WIDTH;
        m_levelPanel.setWidth(m_width);
        m_bonusTimerMinutes = 3;
        m_bonusTimerSeconds = 0;
        m_survivalBonus = 100;
        
        int c;
        while ((c = in.read()) != -1)
        {
            CellType cellType = cellCharToType((char) c);
            // Newlines and any other unknown bytes are skipped, so rows are delimited only by X or
            // by reaching the width.
            if (cellType == CellType.INVALID) {
                continue;
            }
            // Example: a first row of 29 cells and then X sets the width to 29. Later rows wrap
            // after 29 cells through the branch below, so the X that follows each of them arrives
            // with x at 0 and is skipped.
            if (cellType == CellType.BLANK)
            {
                if (x > 0)
                {
                    m_width = x;
                    m_levelPanel.setWidth(m_width);
                }
                else
                {
                    continue;
                }
                x = 0;
                y++;
                if (y == GRID_HEIGHT)
                {
                    break;
                }
            }
            else
            {
                m_grid[x][y] = cellType;
                x++;

                // A full-width row of 58 cells has no X; it wraps here when x reaches m_width.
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
        // The reader is built after the byte loop, so it starts at the first byte after the last
        // cell read. The readLine before the loop is discarded; it holds the rest of the last grid
        // row, usually just its newline.
        BufferedReader bf = new BufferedReader(new InputStreamReader(in));
        String str = bf.readLine();
        while (str != null)
        {
            str = bf.readLine();
            if (str == null) {
                break;
            }
            
            int n = 0;
            // The text after the first = is parsed as an int. A line without = or with a
            // non-number gives 0.
            String num = str.substring(str.indexOf('=') + 1);
            try {
                n = Integer.parseInt(num);
            } catch (Exception e) {};
            
            if (str.startsWith("width="))
            {
                m_width = n;
                m_levelPanel.setWidth(m_width);
                widthChanged();
            }
            else if (str.startsWith("bonusTimer="))
            {
                // Example: bonusTimer=185 gives 3 minutes and 5 seconds.
                m_bonusTimerMinutes = n / 60;
                m_bonusTimerSeconds = n % 60;
            }
            else if (str.startsWith("survivalBonus="))
            {
                // Taken as it stands, without the 100 to 1500 range that setProperty applies.
                m_survivalBonus = n;
            }
        }
        
        updateGridDisplay();
        // Runs once the width from the rows or options is known: it blanks the columns past the
        // width and opens BLANK cells inside it.
        widthChanged();
        // The limits count what the loaded level holds.
        recountItems();
        m_saved = true;
    }
    
    /**
     * Asks before exiting when there are unsaved changes. System.exit also stops the HTTP server
     * and any timer threads.
     */
    public void doQuit()
    {
        if (!m_saved)
        {
            boolean confirm = showConfirmDialog("You have not saved all changes to your left.  Do you still want to quit?",
                "Unsaved changes", "Quit");
            if (!confirm) {
                return;
            }
        }
        System.exit(0);
    }
    
    /**
     * Each of the six portal colours must appear either zero times or two times. Example: one blue
     * portal or three blue portals fail, while two blue portals and none of the other colours
     * pass.
     */
    public boolean verifyPortals()
    {
        int blueCount = 0;
        int orangeCount = 0;
        int purpleCount = 0;
        int redCount = 0;
        int greenCount = 0;
        int yellowCount = 0;
        for (int x=0; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                CellType e = m_grid[x][y];
                if (e == CellType.PORTAL_BLUE) blueCount++;
                else if (e == CellType.PORTAL_ORANGE) orangeCount++;
                else if (e == CellType.PORTAL_PURPLE) purpleCount++;
                else if (e == CellType.PORTAL_RED) redCount++;
                else if (e == CellType.PORTAL_GREEN) greenCount++;
                else if (e == CellType.PORTAL_YELLOW) yellowCount++;
            }
        }
        if (blueCount > 2 || blueCount == 1) return false;
        if (orangeCount > 2 || orangeCount == 1) return false;
        if (purpleCount > 2 || purpleCount == 1) return false;
        if (redCount > 2 || redCount == 1) return false;
        if (greenCount > 2 || greenCount == 1) return false;
        if (yellowCount > 2 || yellowCount == 1) return false;
        return true;
    }
    
    /**
     * A check from the menu shows the result dialog even when the level is fine.
     */
    public void verifyLevel()
    {
        verifyLevelPrivate(false);
    }

    /**
     * Runs the checks in order and stops at the first hard failure, showing a message: portal
     * pairs, runs of moving bricks, at least one candy, and then a walk from the bear to find
     * candy it cannot reach. That last check fails only when the level has no crate, spring,
     * portal or moving brick; otherwise it leaves a note and passes. With levelIsSaving true, a
     * passing result shows nothing.
     */
    public boolean verifyLevelPrivate(boolean levelIsSaving)
    {
        String msg = "Level is ok.";
        boolean success = true;

        if (!verifyPortals())
        {
            JOptionPane.showMessageDialog(this, "Must have 0 or 2 portals of each color.");
            return false;
        }
        
        // Make sure no more than 6 consecutive moving bricks

        boolean hasCandy = false;
        // Set by any crate, spring, portal or moving brick, which the walk from the bear below
        // does not model; unreachable candy then only gives a note and the level passes.
        boolean hasMovingBrick = false;
        int gateCount = 0;
        // Runs are counted along each row only, separately for each direction, and a cell of any
        // other type resets the count. Example: seven MOVING_BRICK_LEFT cells side by side fail,
        // while four up followed by four down pass.
        for (int y=0; y< GRID_HEIGHT; y++)
        {
            int consecutiveUp = 0;
            int consecutiveDown = 0;
            int consecutiveLeft = 0;
            int consecutiveRight = 0;
            for (int x=0; x< GRID_WIDTH; x++)
            {
                CellType cellType = m_grid[x][y];
                
                // Only these three candy types count; CANDYBAR does not.
                if (cellType == CellType.CANDY_RED || cellType == CellType.CANDY_BLUE || cellType == CellType.CANDY_YELLOW)
                {
                    hasCandy = true;
                }
                if (cellType == CellType.CRATE || cellType == CellType.SPRING || 
                    cellType == CellType.PORTAL_BLUE || cellType == CellType.PORTAL_ORANGE  || 
                    cellType == CellType.PORTAL_PURPLE || cellType == CellType.PORTAL_RED || 
                    cellType == CellType.PORTAL_GREEN || cellType == CellType.PORTAL_YELLOW || 
                    cellType == CellType.MOVING_BRICK_UP || cellType == CellType.MOVING_BRICK_DOWN || 
                    cellType == CellType.MOVING_BRICK_LEFT || cellType == CellType.MOVING_BRICK_RIGHT)
                {
                    hasMovingBrick = true;
                }
                if (cellType == CellType.MOVING_BRICK_UP)
                {
                    consecutiveUp++;
                    if (consecutiveUp > 6)
                    {
                        JOptionPane.showMessageDialog(this, 
                            "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                }
                else
                {
                    consecutiveUp = 0;
                }
                if (cellType == CellType.MOVING_BRICK_DOWN)
                {
                    consecutiveDown++;
                    if (consecutiveDown > 6)
                    {
                        JOptionPane.showMessageDialog(this, 
                            "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                } 
                else
                {
                    consecutiveDown = 0;
                }
                if (cellType == CellType.MOVING_BRICK_LEFT)
                {
                    consecutiveLeft++;
                    if (consecutiveLeft > 6)
                    {
                        JOptionPane.showMessageDialog(this, 
                            "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                } 
                else
                {
                    consecutiveLeft = 0;
                }
                if (cellType == CellType.MOVING_BRICK_RIGHT)
                {
                    consecutiveRight++;
                    if (consecutiveRight > 6)
                    {
                        JOptionPane.showMessageDialog(this, 
                            "Can't have moving platforms greater than 6 bricks.");
                        return false;
                    }
                } 
                else
                {
                    consecutiveRight = 0;
                }
            }
        }
        // Check that the level has at least one candy
        if (!hasCandy) {
            JOptionPane.showMessageDialog(this, 
                "Level does not have any candy!  Each level must have at least one candy.");
            return false;
        }
        
        // Find the initial position of the bear in the grid
        
        int beg_x = 0;
        int beg_y = 0;
        // If there are several bears, the break ends only the column scan, so the bear in the
        // rightmost column wins. With no bear the walk starts at 0, 0.
        for (int x=0; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                if (m_grid[x][y] == CellType.BEAR)
                {
                    beg_x = x;
                    beg_y = y;
                    break;
                }
            }
        }

        // Simulate the bear's possible movements from its starting position.
        
        boolean[][] visited = new boolean[GRID_WIDTH][GRID_HEIGHT];
        for (int x=0; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                visited[x][y] = false;
            }
        }
        
        // A depth-first walk with an explicit stack. Each cell is packed as x*100+y, which decodes
        // correctly because y stays below 100.
        Stack<Integer> stack = new Stack<>();
        stack.push(beg_x * 100 + beg_y);
        while (stack.size() > 0)
        {
            int pair = stack.pop();
            int x = pair / 100;
            int y = pair % 100;
            // Solid bricks are never entered, while plain bricks can still be visited.
            if (visited[x][y]) continue;
            if (m_grid[x][y] == CellType.SOLID_BRICK) continue;
            
            visited[x][y] = true;

            // The bear can move sideways on a ladder or a bar, on the bottom row, or when the cell
            // below holds it up. The bottom-row test comes before any y+1 index, so short-circuit
            // evaluation keeps those reads inside the array.
            if (m_grid[x][y] == CellType.LADDER ||
                 m_grid[x][y] == CellType.BAR || 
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
                // Bear can go left and right
                
                if (x > 0) {
                    stack.push((x - 1) * 100 + y);
                }
                if (x < GRID_WIDTH - 1)  {
                    stack.push((x + 1) * 100 + y);
                }
            }
            // A fall is tried from every cell, including cells the bear can stand on; the
            // solid-brick check on pop stops it there.
            if (y < GRID_HEIGHT - 1)
            {
                // Bear can fall
                
                stack.push(x * 100 + y + 1);
            }
            // The bear climbs upward only from a ladder cell.
            if (y > 0 && m_grid[x][y] == CellType.LADDER)
            {
                // Bear can climb
                
                stack.push(x * 100 + y - 1);
            }
        }

        // Now find candy the bear can't reach.
        for (int x=0; x<GRID_WIDTH; x++)
        {
            for (int y=0; y<GRID_HEIGHT; y++)
            {
                CellType cellType = m_grid[x][y];
                if (!visited[x][y] && (cellType == CellType.CANDY_RED || cellType == CellType.CANDY_BLUE || cellType == CellType.CANDY_YELLOW))
                {
                    // Unreachable candy fails the level only when none of those movement items
                    // exist. The message then names the last such candy found, as x, y.
                    if (hasMovingBrick)
                    {
                        msg = "Can't verify level with moving brick, crate, spring, or portal yet.";
                    }
                    else
                    {
                        msg = String.format("Can't reach candy at coordinate %d, %d!", x, y);
                        success = false;
                    }
                }
            }
        }
        
        // The message is shown on failure, and for a menu check whatever the result.
        if (!success || !levelIsSaving) 
        {
            JOptionPane.showMessageDialog(this, msg);
        }
        return success;
    }

    public void doAbout()
    {
        String msg = "Candy Bear 2 Level Editor version 1.5.3\n";
        msg += "Author: Jordan Example\n";
        msg += "Release Date: 28 December 2024";
        JOptionPane.showMessageDialog(this, msg);
    }

    public void doTest()
    {
        String address = getAddress();
        if (address.charAt(1) == '.')
        {
            address = "00" + address;
        }
        else if (address.charAt(2) == '.')
        {
            address = "0" + address;
        }
        if (address.charAt(5) == '.')
        {
            address = address.substring(0, 4) + "00" + address.substring(4);
        }
        else if (address.charAt(6) == '.')
        {
            address = address.substring(0, 4) + "0" + address.substring(4);
        }
        if (address.charAt(9) == '.')
        {
            address = address.substring(0, 8) + "00" + address.substring(8);
        }
        else if (address.charAt(10) == '.')
        {
            address = address.substring(0, 8) + "0" + address.substring(8);
        }
        if (address.length() == 13)
        {
            address = address.substring(0, 12) + "00" + address.substring(12);
        }
        else if (address.length() == 14)
        {
            address = address.substring(0, 12) + "0" + address.substring(12);
        }

        String s = "Run Candy Bear 2 on your Roku, then go to Premium Levels,\n" +
                "then Create Level.  Select Editor Settings and enter the\n" +
                "IP address: " + address + "\n" +
                "Then select Test Level.\n";
        JOptionPane.showMessageDialog(this, s);
    }

    public void doTips()
    {
        String s = "Here are some tips when creating a level:\n" +
                "\tThere must be exactly one bear and one door.\n";
        s += "\tThere must be at least one candy.\n";
        s += "\tPerformance may degrade if there are lots of bunnies and moving platforms.\n";
        s += "\tMoving platforms can be no more than 6 blocks wide.\n";
        s += "\tScaredy bunnies have red feet.\n";
        s += "\tSmart bunnies have blue feet.\n";
        JOptionPane.showMessageDialog(this, s);
    }

    //---Size Menu Commands

    public void useSmallEditorSize() throws Exception
    {
        // The repaint and resize below pick the new size up, since getCellSize reads Prefs on
        // each call.
        Prefs.setInt("editor-size", DEFAULT_CELL_SIZE);
        m_levelPanel.repaint();
        updateWindowSize();
    }

    public void useNormalEditorSize() throws Exception
    {
        Prefs.setInt("editor-size", MEDIUM_CELL_SIZE);
        m_levelPanel.repaint();
        updateWindowSize();
    }

    public void useLargeEditorSize() throws Exception
    {
        Prefs.setInt("editor-size", BIG_CELL_SIZE);
        m_levelPanel.repaint();
        updateWindowSize();
    }
    
    /**
     * Read from Prefs on every call, so a size change takes effect at the next paint. The default
     * is 20 pixels.
     */
    public static int getCellSize()
    {
        return Prefs.getInt("editor-size", DEFAULT_CELL_SIZE);
    }

    // Clear all cells and reinitialize the window
    
    public void clear() throws Exception
    {
        // Resets to the default layout and forgets the current file, so the next save asks for a
        // name.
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
    
    /**
     * Fills every EMPTY cell of a fresh default layout with the given type. Only the bear, the
     * door and the columns past the width keep their contents, and the level is then marked
     * unsaved.
     */
    public void clearWithCellType(CellType cellType) throws Exception
    {
        initGrid();
        for (int i=0; i < GRID_WIDTH; i++)
        {
            for (int j=0; j < GRID_HEIGHT; j++)
            {
                if (m_grid[i][j] == CellType.EMPTY)
                {
                    m_grid[i][j] = cellType;
                }
            }
        }
        m_levelPanel.repaint();
        m_saved = false;
        mCurrentFile = "";
    }
    
    // Show a 'cancel' and 'continueText' dialog before performing a potentially destructive
    // operation.
    
    public boolean showConfirmDialog(String msg, String title, String continueText)
    {
        // continueText is option 0, which the dialog reports as YES_OPTION. Cancel is the default,
        // and closing the dialog returns CLOSED_OPTION, so both count as no.
        Object[] options = { continueText, "Cancel" };

        int selectedOption = JOptionPane.showOptionDialog(this, 
            msg, title,
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null, options, options[1]);

        return (selectedOption == JOptionPane.YES_OPTION);        
    }
    
    /**
     * Read access for other windows by name. An unknown name gives 0.
     */
    public static int getProperty(String name)
    {
        if (name.equals("width"))
        {
            return m_width;
        }
        else if (name.equals("bonusTimerMinutes"))
        {
            return m_bonusTimerMinutes;
            
        }
        else if (name.equals("bonusTimerSeconds"))
        {
            return m_bonusTimerSeconds;
        }
        else if (name.equals("survivalBonus"))
        {
            return m_survivalBonus;
        }
        return 0;
    }
    
    /**
     * Write access for other windows by name. Unknown names are ignored.
     */
    public static void setProperty(String name, int value)
    {
        if (name.equals("width"))
        {
             // The width is not range-checked here. widthChanged applies it to the grid at once.
             m_width = value;
             m_levelPanel.setWidth(m_width);
             s_frame.widthChanged();
        }
        else if (name.equals("bonusTimerMinutes"))
        {
            // The minutes are stored without a range check.
            m_bonusTimerMinutes = value;
        }
        else if (name.equals("bonusTimerSeconds"))
        {
            // The seconds are clamped to 0..59, so 75 becomes 59.
            if (value < 0) value = 0;
            else if (value > 59) value = 59;
            m_bonusTimerSeconds = value;
        }
        else if (name.equals("survivalBonus"))
        {
            // The bonus is clamped to 100..1500, so 2000 becomes 1500 and 50 becomes 100.
            if (value < 100) value = 100;
            else if (value > 1500) value = 1500;
            m_survivalBonus = value;
        }
    }
}
