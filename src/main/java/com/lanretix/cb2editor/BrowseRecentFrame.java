/*
 * Lets the user pick a level from either the recent local files or the cloud level list, previews
 * the selection in a LevelPanel set to preview mode, and opens it in the editor on Open. Each
 * selection change runs previewLevel, which routes to a file loader or a cloud loader. Both
 * loaders feed the same byte parser, which fills the panel's grid and width. The loaders leave
 * behind what Open needs: mCurrFile for a local path and mCloudLevelData for cloud text. doOpen
 * hides the frame and hands that value to CB2Editor, while the static s_frame marks the one open
 * browser.
 */
package com.lanretix.cb2editor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BrowseRecentFrame extends JFrame implements ActionListener {
 
  private JMenuBar m_menuBar;
  private JMenu m_fileMenu;
  private JList mLevelList;
  private LevelPanel mLevelPanel;
  private Vector<String> mKeys;
  private GridBagLayout mGridBagLayout;
  private int mNumRows;
  /**
   * Full path of the last local level that loaded; it is null until one loads, and null again
   * after a selection matches no path.
   */
  private String mCurrFile;

  private Hashtable<String, Method> m_menuItems;

  /**
   * Chosen once in the constructor; it picks both the list source and the loader used for
   * previews.
   */
  private boolean mCloudFiles;
  /**
   * Text of the last cloud level that parsed without an exception; Open sends this.
   */
  private String mCloudLevelData;

  private static String s_resultsFile;
  private static BrowseRecentFrame s_frame;

  public static boolean dialogIsVisible() {
    if ((s_frame != null) && s_frame.isVisible()) {
      return true;
    }

    return false;
  }

  public static void init(boolean browseCloudFiles) {
    s_frame = new BrowseRecentFrame(browseCloudFiles);
    s_frame.show();
  }

  private void AddProperty(Container pane, String name, String key) {
    JLabel label = new JLabel(name);
    int currValue = CB2Editor.getProperty(key);
    JTextField textField = new JTextField(Integer.toString(currValue));
    mKeys.add(key);
    textField.addActionListener(this);
    pane.add(label);
    pane.add(textField);
    mNumRows++;
  }

  private String[] getLocalFileList() {
    return Prefs.getRecentFiles(true);
  }

  private String[] getCloudFileList() {
    // Each line of the server's list becomes an entry; an empty or failed answer gives a single ""
    // entry.
    return CloudService.getLevelList();
  }

  public BrowseRecentFrame(boolean browseCloudFiles) {
    super("Candy Bear 2 Recent Levels");
	  
    mCloudFiles = browseCloudFiles;
    final int listWidth = 250;
    int frameWidth = 1160;
    int frameHeight = 380;
    // The width is the list plus the preview, 250 + 1160 = 1410, and the height is 380 + 120 =
    // 500, which leaves room for the button row.
    this.setSize(frameWidth + listWidth, frameHeight + 120);

    String[] listData;
    if (browseCloudFiles) {
      listData = getCloudFileList();
    } else {
      listData = getLocalFileList();
    }
    mLevelList = new JList(listData);
    mLevelList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Fires once per settled selection rather than for each step while the selection is still
        // changing.
        if (!e.getValueIsAdjusting()) {
          String selectedFile = mLevelList.getSelectedValue().toString();
          try {  
            previewLevel(selectedFile);
          } catch (Exception exception) {
            // Load errors, such as a file that cannot be opened, are shown as a message and the
            // browser stays open.
            JOptionPane.showMessageDialog(BrowseRecentFrame.this, exception.getMessage());
          }
        }
      }
    });
    mGridBagLayout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    this.setLayout(mGridBagLayout);
    // Must exist before setSelectedIndex(0) below, because that call already fires the listener
    // and so calls previewLevel on the first entry.
    mLevelPanel = new LevelPanel();
    mLevelPanel.setPreview(true);
    JScrollPane listView = new JScrollPane();
    listView.setViewportView(mLevelList);
    listView.setPreferredSize(new Dimension(listWidth, frameHeight));
    mLevelList.setLayoutOrientation(JList.VERTICAL);
    mLevelList.setSelectedIndex(0);
    JSplitPane splitPane =
        new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listView, mLevelPanel);
    splitPane.setPreferredSize(new Dimension(frameWidth + listWidth, frameHeight));

    mKeys = new Vector<>();
    mNumRows = 0;

    // The split pane fills row 0 across both columns; the two buttons share row 1, each weighted
    // 0.5 so they split the width evenly.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    add(splitPane, constraints);
    mNumRows++;

    JButton openBtn = new JButton("Open");
    openBtn.addActionListener(this);
    openBtn.setMaximumSize(new Dimension(200, 40));
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 0.5;
    add(openBtn, constraints);

    JButton cancelBtn = new JButton("Cancel");
    cancelBtn.addActionListener(this);
    cancelBtn.setMaximumSize(new Dimension(200, 40));
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 0.5;
    add(cancelBtn, constraints);
    mNumRows++;


    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // The close box acts as Cancel, so nothing opens.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        doCancelButton();
      }
    });

    // Preview the first level.
    try {
      // An empty list makes listData[0] throw; the catch leaves nothing loaded for Open.
      previewLevel(listData[0]);
    } catch (Exception exception) {
    }
  }

  private void previewLevel(String levelFilename) throws Exception {
    if (mCloudFiles) {
      previewCloudFile(levelFilename);
    } else {
      previewLocalFile(levelFilename);
    }
  }

  /**
   * Maps a displayed entry back to a full recent path by its suffix: "level1" matches
   * ".../levels/level1" through the separator, and the first match wins. If no path matches,
   * nothing loads and no exception is thrown.
   */
  private void previewLocalFile(String levelFilename) throws Exception {
    // Until this selection loads, Open has no file, not the one previewed before.
    mCurrFile = null;
    String[] fileList = Prefs.getRecentFiles(false);
    for (int i = 0; i < fileList.length; i++) {
      String filepath = fileList[i];
      if (!filepath.endsWith(File.separator + levelFilename)) {
        continue;
      }

      previewLevelFile(filepath);
      return;
    }
  }

  private void previewCloudFile(String levelFilename) throws Exception {
    // A failed request returns "", which parses as an empty grid at the default width and is then
    // kept as the level to open.
    String levelStringData = CloudService.getLevel(levelFilename);
    previewLevelInputStream(
        new ByteArrayInputStream(levelStringData.getBytes(StandardCharsets.UTF_8)));
    // Assigned after parsing, so a parse exception keeps the previously previewed cloud text.
    mCloudLevelData = levelStringData;
  }

  /**
   * Reads the whole file into the preview and records it with Prefs.addToRecent. Only then does it
   * set mCurrFile, so Open gets a path only after a successful parse.
   */
  private void previewLevelFile(String filepath) throws Exception {
    FileInputStream fis = null;
    File f = new File(filepath);
    try {
      fis = new FileInputStream(f);
    } catch (IOException e) {
      try {
        fis.close();
      } catch (Exception ex) {
      }
      throw new Exception(
          "The file " + f.getName() + " could not be opened for reading.");
    }

    previewLevelInputStream(fis);

    try {
      fis.close();
    } catch (IOException e) {
    }
 
    Prefs.addToRecent(f);
    mCurrFile = filepath;
  }

  /**
   * Parses the level format: one byte per cell character for up to GRID_HEIGHT rows, then
   * key=value lines, of which only width= is used.
   */
  private void previewLevelInputStream(InputStream inputStream) throws Exception {
    // Clear the grid and read in the file.
    mLevelPanel.clearGrid();

    // This is the default width.
    int xmax = CB2Editor.GRID_WIDTH;
    int x = 0;
    int y = 0;

    int ch;
    while ((ch = inputStream.read()) != -1) {
      // Characters with no cell type are skipped entirely, so they neither place a cell nor end a
      // row.
      CB2Editor.CellType ct = CB2Editor.cellCharToType((char)ch);
      if (ct == CB2Editor.CellType.INVALID) {
        continue;
      }

      if (ct == CB2Editor.CellType.BLANK) {
        // Blanks at the start of a row, including repeated blanks, are ignored.
        if (x <= 0) {
          continue;
        }

        // A blank ends a non-empty row; that row's length becomes the width.
        xmax = x;
        // For example, 30 cells followed by a blank set xmax to 30, so later rows wrap after 30
        // cells even without their own blank.
        x = 0;
        y++;
        if (y == CB2Editor.GRID_HEIGHT) {
          break;
        } 

        continue;
      }

      mLevelPanel.setGridCell(x, y, ct);

      // Move to the next location to be added.
      x++;
      // A row with no blank wraps when it reaches the current xmax.
      if (x != xmax) {
        continue;
      }

      // Move rows as necessary.
      x = 0;
      y++;
      if (y == CB2Editor.GRID_HEIGHT) {
        break;
      }
    }

    // Continues reading the same stream after the grid bytes; the first line read is never
    // examined, so only the lines after it are tested for width=.
    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
    String line = br.readLine();
    while (line != null) {
      line = br.readLine();
      if (line == null) {
        break;
      }

      int value = 0;
      try {
        // Parses the text after the first '=', so "width=45" gives 45; text that fails to parse
        // leaves 0.
        value = Integer.parseInt(line.substring(line.indexOf('=') + 1));
      } catch (Exception e) {
      }

      // A width= line overrides the width inferred from the grid, and the last such line wins.
      if (line.startsWith("width=")) {
        xmax = value;
      }
    }

    mLevelPanel.setWidth(xmax);
    mLevelPanel.repaint();
  }

  public void actionPerformed(ActionEvent event) {
    String cmdName = event.getActionCommand();

    if (cmdName.equals("Open")) {
      doOpenButton();
      return;
    } else if (cmdName.equals("Cancel")) {
      doCancelButton();
      return;
    }

    Method method = m_menuItems.get(cmdName);
    if (method != null) {
      try {
        method.invoke(this);
      } catch (Exception e) {
      }
    }
  }

  public void doOpenButton() {
    doOpen();
  }

  public void doCancelButton() {
    setVisible(false);
    s_frame = null;
  }

  /**
   * Hides and unregisters the frame before handing off. A local Open passes null if the current
   * selection never loaded.
   */
  public void doOpen() {
    setVisible(false);
    s_frame = null;

    if (mCloudFiles) {
      CB2Editor.openCloudLevelStatic(mCloudLevelData);
    } else {
      CB2Editor.openStatic(mCurrFile);
    }
  }
}
