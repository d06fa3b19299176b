/*
 * Shows a window that lists recent level files by name next to a preview panel, and opens the
 * chosen level in the editor. Selecting a name finds its full path among the recent files.
 * previewLevelFile then reads that file's cell characters into the preview grid and records the
 * path in mCurrFile, which Open passes to CB2Editor.openStatic. The static s_frame holds the
 * current instance, and Open, Cancel and the window's close box each hide the window and clear it.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Frame for browsing and previewing recently opened levels.
public class BrowseRecentFrame extends JFrame implements ActionListener {
	private JMenuBar m_menuBar;
	private JMenu m_fileMenu;

	// Internal bookkeeping.
	private JList mLevelList;
	private LevelPanel mLevelPanel;
	private Vector<String> mKeys;
	private GridBagLayout mGridBagLayout;
	private int mNumRows;
	private String mCurrFile;

	// Stores method to be called depending on the command string.
	private Hashtable m_menuItems;

	// Static state.
	private static String s_resultsFile;
	private static BrowseRecentFrame s_frame;

	/**
	 * True only while an instance exists and is shown; after Open or Cancel, s_frame is null, so
	 * this returns false.
	 */
	public static boolean dialogIsVisible() {
		if (s_frame != null && s_frame.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * Each call builds a new frame and replaces any earlier one held in s_frame.
	 */
	public static void init() {
		s_frame = new BrowseRecentFrame();
		s_frame.show();
	}

	/**
	 * Adds a label and text-field pair and appends its setting key to mKeys, so the keys stay in
	 * the same order as the fields; mNumRows counts the rows added.
	 */
	private void AddProperty(Container ctnr, String key, String settingKey) {
		JLabel label = new JLabel(key);
		int value = CB2Editor.getProperty(settingKey);
		JTextField textField = new JTextField(Integer.toString(value));
		mKeys.add(settingKey);
		textField.addActionListener(this);
		ctnr.add(label);
		ctnr.add(textField);
		mNumRows++;
	}

	public BrowseRecentFrame() {
		super("Candy Bear 2 Recent Levels");

		int listWidth = 250;
		int levelPanelWidth = 1160;
		int width = listWidth + levelPanelWidth;
		int height = 380;
	
		// The extra 60 pixels on the frame height leave room for the button row below the
		// 380-pixel upper panel.
		setSize(width, height + 60);

		// Set up the level list.
		String[] levels = Prefs.getRecentFiles(true);
		mLevelList = new JList(levels);
		mLevelList.addListSelectionListener(new ListSelectionListener() {
			public void  valueChanged(ListSelectionEvent e) {
				// Acts only once the selection settles, so a single click previews one level
				// rather than each step of the change.
				if (!e.getValueIsAdjusting()) {
					String level = mLevelList.getSelectedValue().toString();
					try {
						previewLevel(level);
					} catch (Exception ee) {
						JOptionPane.showMessageDialog(BrowseRecentFrame.this, ee.getMessage());
					}
				}
			}
		});

		// Lay out the GUI.
		mGridBagLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(mGridBagLayout);

		// Set up a preview panel.
		mLevelPanel = new LevelPanel();
		mLevelPanel.setPreview(true);

		// Create the upper area with the list pane and preview panel.
		JScrollPane listPane = new JScrollPane();
		listPane.setViewportView(mLevelList);
		listPane.setPreferredSize(new Dimension(listWidth, height));
		mLevelList.setLayoutOrientation(JList.VERTICAL);
		JSplitPane upperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				listPane, mLevelPanel);
		upperPanel.setPreferredSize(new Dimension(width, height));

		mKeys = new Vector<String>();
		mNumRows = 0;
		
		// Row 0 spans both grid columns; the two buttons share row 1 with equal weights of 0.5.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		add(upperPanel, c);
		mNumRows++;

		// Create the bottom buttons.
		JButton openButton = new JButton("Open");
		openButton.addActionListener(this);
		openButton.setMaximumSize(new Dimension(200, 40));

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.5;
		add(openButton, c);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setMaximumSize(new Dimension(200, 40));

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.5;
		add(cancelButton, c);
		mNumRows++;

		// The window does not close on its own, so closing it runs doCancelButton, which also
		// clears s_frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doCancelButton();
			}
		});

		// With no recent files, levels[0] throws and the exception is dropped, leaving the preview
		// empty.
		try {
			previewLevel(levels[0]);
		} catch (Exception e) {}
	}

	private void previewLevel(String level) throws Exception {
		// Until this selection loads, Open has no file, not the one previewed before.
		mCurrFile = null;
		String[] levels = Prefs.getRecentFiles(false);
		String fullPath = null;
		// Recent paths come newest first, so the newest path ending in "/" plus the name wins when
		// names repeat.
		for (int i=0; i<levels.length; i++) {
			String path = levels[i];
			if (path.endsWith("/" + level)) {
				fullPath = path;
				break;
			}
		}
		if (fullPath == null) {
			return;
		}
		previewLevelFile(fullPath);
	}

	private void previewLevelFile(String fileName) throws Exception {
		FileInputStream in = null;
		File file = new File(fileName);
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception e2) {}
			throw new Exception("The file " + file.getName() +
					" could not be opened for reading.");
		}

		int c;
		// mapWidth starts at 58 cells until a row ends early or a width setting replaces it.
		int extraLevelWidth = 58 - 18;
		mLevelPanel.clearGrid();
		int x = 0, y = 0, mapWidth = extraLevelWidth + 18;
		// Unrecognised characters are skipped. A blank cell ends a non-empty row and sets the
		// width to that row's length: a row of 30 cells, then a blank, gives mapWidth 30 and
		// starts the next row. Reading stops after 18 rows.
		while ((c = in.read()) != -1) {
			CB2Editor.CellType type = CB2Editor.cellCharToType((char)c);
			if (type == CB2Editor.CellType.INVALID) {
				continue;
			} else if (type == CB2Editor.CellType.BLANK) {
				if (x > 0) {
					mapWidth = x;
					x = 0; y++;
					if (y == 18) break;
				}
				continue;
			} else {
				mLevelPanel.setGridCell(x, y, type);
			}
			x++;
			if (x == mapWidth) {
				x = 0; y++;
				if (y == 18) break;
			}
		}

		// Continues reading the same stream from where the grid loop stopped; the first line read
		// is discarded, and each later line supplies the text after its '='.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(in));
		String line = reader.readLine();
		while (line != null) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			String val = line.substring(line.indexOf('=') + 1);
			int val_value = 0;
			try {
				// A value that is not a number leaves val_value at 0.
				val_value = Integer.parseInt(val);
			} catch (Exception e) {}

			if (line.startsWith("width=")) {
				mapWidth = val_value;
			}
		}

		try {
			in.close();
		} catch (IOException e) {}

		mLevelPanel.setWidth(mapWidth);
		mLevelPanel.repaint();
		// Stores the path under a new highest recent number, so this file becomes the newest entry
		// although the list on screen does not change.
		Prefs.addToRecent(file);
		mCurrFile = fileName;
	}

	// Gets the command string, then checks if there's a method to call.
	// Errors from the invoked method are ignored.
	public void actionPerformed(ActionEvent ae) {
		Method meth;
		String cmd = ae.getActionCommand();
		// A button's action command is its label text unless set otherwise, so these strings match
		// the two buttons.
		if (cmd.equals("Open")) {
			doOpenButton();
		} else if (cmd.equals("Cancel")) {
			doCancelButton();
		} else if ((meth = (Method) m_menuItems.get(cmd)) != null) {
				try {
					meth.invoke(this);
				} catch (Exception e) {}
		}
	}

	public void doOpenButton() {
		doOpen();
	}

	public void doCancelButton() {
		setVisible(false);
		s_frame = null;
	}

	public void doOpen() {
		// The window is hidden and the static instance cleared before the editor opens the file.
		setVisible(false);
		s_frame = null;
		// mCurrFile is the selected file if its preview loaded, else null.
		CB2Editor.openStatic(mCurrFile);
	}
}
