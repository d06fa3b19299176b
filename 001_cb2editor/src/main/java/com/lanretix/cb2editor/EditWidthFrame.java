/*
 * Shows a small window for editing the editor's integer level limits, and writes them back through
 * CB2Editor when the user confirms. Only one window is tracked at a time, in s_frame. init()
 * builds a fresh one and shows it, and dialogIsVisible() reports on it. Each property row pairs a
 * label with a text field, and mKeys and mTextFields are kept index-aligned so that doSave can
 * write field i to key i. Done, the File menu's Done item and closing the window all end in
 * doSave. Cancel only hides the window.
 */
package com.lanretix.cb2editor;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Receives button, menu and text-field action events itself and dispatches them by action command.
 */
public class EditWidthFrame extends JFrame implements ActionListener {
	private JMenuBar   m_menuBar;

	private JMenu m_fileMenu;

	/**
	 * Element i holds the value typed for the key at index i of mKeys, so both vectors must be
	 * appended together.
	 */
	private Vector<JTextField> mTextFields;
	private Vector<String> mKeys;

	private GridLayout mGridLayout;
	/**
	 * Counts grid rows as they are added: one per property and one for the button pair.
	 */
	private int mNumRows;

	/**
	 * Maps a menu item's action command to the no-argument public method that it runs by
	 * reflection.
	 */
	private Hashtable m_menuItems;

	private static String s_resultsFile = null;

	private static EditWidthFrame s_frame = null;

	/**
	 * Also returns false after Done or Cancel, because both clear s_frame.
	 */
	public static boolean dialogIsVisible() {
        if (s_frame == null || !(s_frame.isVisible())) {
            return false;
        } else {
            return true;
        }
    }
	
	/**
	 * Replaces any earlier frame reference rather than reusing it.
	 */
	public static void init() {
		s_frame = new EditWidthFrame();
		s_frame.show();
	}

	/**
	 * Pre-fills the field with the current value and registers this frame for the field's Enter
	 * events.
	 */
	private void AddProperty(Container contentPane, String propertyText, String propertyKey) {
		JLabel label = new JLabel(propertyText);
		int val = CB2Editor.getProperty(propertyKey);
		JTextField textField = new JTextField(Integer.toString(val));
		mKeys.add(propertyKey);
		mTextFields.add(textField);
		textField.addActionListener(this);
		contentPane.add(label);
		contentPane.add(textField);
		mNumRows++;
	}

	public EditWidthFrame () {
		super("Candy Bear 2 Level Limits");
		int width = 430;
		int height = 200;
		setSize(width, height);

		// The rows set here are replaced below. With 8 components and the row count set to 4,
		// GridLayout derives 2 columns, so each label sits beside its field.
		mGridLayout = new GridLayout(8,4);
		JPanel pane2 = new JPanel(mGridLayout);
		mTextFields = new Vector<JTextField>();;
		mKeys = new Vector<String>(); 
		mNumRows = 0;
		// The text fields report Enter here too, so the table must exist even without menus.
		m_menuItems = new Hashtable();

		AddProperty(pane2, "Width (29 to 58)", "width");
		AddProperty(pane2, "Bonus timer (minutes)", "bonusTimerMinutes");
		AddProperty(pane2, "Bonus timer (seconds, 0-59)", "bonusTimerSeconds");
		JButton b1 = new JButton("Done");
		b1.addActionListener(this);
		pane2.add(b1);
		JButton b2 = new JButton("Cancel");
		b2.addActionListener(this);
		pane2.add(b2);
		mNumRows++;
		if (mGridLayout != null) {
			System.out.println(String.format("----setting num rows = %d", mNumRows));
			mGridLayout.setRows(mNumRows);
		}
		// Closing does not dispose the window directly. The listener below saves, and the frame is
		// hidden only if every field parses.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JScrollPane scrollPane = new JScrollPane(pane2);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getContentPane().add(scrollPane);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doSave();
			}
		});
	}

	private void addMenus() {
		m_menuItems = new Hashtable();
		// Add the top-level menus
		m_fileMenu = new JMenu("File");
		addMenuItem(m_fileMenu, "Done", "doSave");

		// Create the Menu Bar
		m_menuBar = new JMenuBar();
		m_menuBar.add(m_fileMenu);
		setJMenuBar(m_menuBar);
	}

	/**
	 * If no public no-argument method has the given name, the item is stored with a null method,
	 * so choosing it does nothing.
	 */
	private JMenuItem addMenuItem(JMenu menu, String text, String function) {
		JMenuItem item = new JMenuItem(text);
		item.setEnabled(true);
		item.addActionListener(this);
		menu.add(item);

		Method method;
		Class myClass = getClass();
		try {
			method = myClass.getMethod(function, new Class[]{});
		} catch (Exception e) {
			method = null;
		}

		m_menuItems.put(item.getActionCommand(), method);
		return item;
	}

	public void actionPerformed(
			ActionEvent e) {
		String command = e.getActionCommand();

		// These two commands match by button text before the menu table is consulted.
		if (command.equals("Done")) {
			doDoneButton();
			return;
		} else if (command.equals("Cancel")) {
			doCancelButton();
			return;
		} else  {
			// A text field's Enter event carries the field's text as its command. That text
			// normally has no entry, so the lookup returns null and the event is ignored.
			Method method = (Method) m_menuItems.get(command);
			if (method != null) {
				try {
					method.invoke(this, new Object[]{});
				} catch (Exception ex) {
				}
				return;
			}
		}
	}

	public void doDoneButton() {
		doSave();
	}

	public void doCancelButton() {
		setVisible(false);
		s_frame = null;
	}

	public void doSave() {
		// Every field must hold a number before any value is set.
		for (int i = 0; i < mKeys.size(); ++i) {
			try {
				Integer.parseInt(mTextFields.elementAt(i).getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Each value must be a whole number.");
				return;
			}
		}
		// Parsing the same text again cannot fail here, because the loop above has already checked
		// every field.
		for (int i = 0; i < mKeys.size(); ++i) {
			CB2Editor.setProperty(mKeys.elementAt(i), Integer.parseInt(mTextFields.elementAt(i).getText()));
		}
		setVisible(false);
		s_frame = null;
	}
}
