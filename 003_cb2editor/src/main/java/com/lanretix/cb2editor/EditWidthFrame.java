/*
 * Shows three integer editor properties read from CB2Editor, lets the user edit them, and writes
 * them back through CB2Editor.setProperty. Each AddProperty call appends a key and its text field
 * at the same index of two parallel vectors, and doSave walks those indexes to pair each value
 * with its key. Done and the window's close box both save, while Cancel discards. Either path
 * hides the frame and clears the static s_frame that dialogIsVisible checks.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class EditWidthFrame extends JFrame implements ActionListener {
  private JMenuBar m_menuBar;
  private JMenu m_fileMenu;
  private Vector<JTextField> mTextFields;
  private Vector<String> mKeys;
  private GridLayout mGridLayout;
  private int mNumRows;

  private Hashtable m_menuItems;

  private static String s_resultsFile;
  /**
   * The single open instance; init replaces the reference without closing any earlier frame.
   */
  private static EditWidthFrame s_frame;

  public static boolean dialogIsVisible() {
    if ((s_frame != null) && s_frame.isVisible()) {
      return true;
    }

    return false;
  }

  public static void init() {
    s_frame = new EditWidthFrame();
    s_frame.show();
  }

  /**
   * Adds one label/field pair and counts one grid row; the field is prefilled with the property's
   * current value.
   */
  private void AddProperty(Container p, String label, String key) {
    JLabel l = new JLabel(label);
    int currValue = CB2Editor.getProperty(key);
    JTextField t = new JTextField(Integer.toString(currValue));
    mKeys.add(key);
    mTextFields.add(t);
    // Enter in the field reaches actionPerformed with the field's text as its command. A value
    // such as "40" matches no button and no menu entry, so nothing happens unless the text is
    // exactly "Done" or "Cancel".
    t.addActionListener(this);
    p.add(l);
    p.add(t);
    mNumRows++;
  }

  public EditWidthFrame() {
    super("Candy Bear 2 Level Limits");

    this.setSize(430, 200);

    // Once the row count is nonzero, GridLayout ignores the column count and derives columns from
    // the number of components.
    mGridLayout = new GridLayout(8, 4);
    JPanel tmp = new JPanel(mGridLayout);
    mTextFields = new Vector();
    mKeys = new Vector();
    mNumRows = 0;
    // The text fields report Enter here too, so the table must exist even without menus.
    m_menuItems = new Hashtable();

    AddProperty(tmp, "Width (29 to 58)", "width");
    AddProperty(tmp, "Bonus timer (minutes)", "bonusTimerMinutes");
    AddProperty(tmp, "Bonus timer (seconds, 0-59)", "bonusTimerSeconds");

    JButton doneButton = new JButton("Done");
    doneButton.addActionListener(this);
    tmp.add(doneButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    tmp.add(cancelButton);
    mNumRows++;

    if (mGridLayout != null) {
      // Three property rows plus the button row give 4 rows; with 8 components that yields 2
      // columns, labels on the left and fields or buttons on the right.
      mGridLayout.setRows(mNumRows);
    }

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    JScrollPane scrollPane = new JScrollPane(tmp);
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    getContentPane().add(scrollPane);

    // Closing the window saves rather than cancels; if a field is not a number, the warning shows
    // and the window stays open.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        doSave();
      }
    });
  }

  private void addMenus() {
    m_menuItems = new Hashtable();

    m_fileMenu = new JMenu("File");
    addMenuItem(m_fileMenu, "Done", "doSave");

    m_menuBar = new JMenuBar();
    m_menuBar.add(m_fileMenu);
    setJMenuBar(m_menuBar);
  }

  /**
   * Looks up a public no-argument method of this class by name, so that actionPerformed can call
   * it when the item is chosen.
   */
  private JMenuItem addMenuItem(
      JMenu menu, String itemName, String methodName) {
    JMenuItem item = new JMenuItem(itemName);
    item.setEnabled(true);
    item.addActionListener(this);
    menu.add(item);

    Method method = null;
    Class c = this.getClass();
    try {
      method = c.getMethod(methodName, new Class[0]);
    } catch (Exception e) {
    }

    m_menuItems.put(item.getActionCommand(), method);
    return item;
  }

  public void actionPerformed(ActionEvent event) {
    String cmdName = event.getActionCommand();

    if (cmdName.equals("Done")) {
      doDoneButton();
      return;
    } else if (cmdName.equals("Cancel")) {
      doCancelButton();
      return;
    }

    Method method = (Method)m_menuItems.get(cmdName);
    if (method != null) {
      try {
        method.invoke(this, new Object[0]);
      } catch (Exception e) {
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
    for (int i = 0; i < mKeys.size(); i++) {
      try {
        // Integer.parseInt rejects empty text, spaces such as "12 ", decimals and values outside
        // the int range.
        Integer.parseInt(mTextFields.elementAt(i).getText());
      } catch (NumberFormatException e) {
        JOptionPane.showMessageDialog(this, "Each value must be a whole number.");
        return;
      }
    }
    // The first loop returned on any bad field, so this loop sets either every key or none.
    for (int i = 0; i < mKeys.size(); i++) {
      CB2Editor.setProperty(
          mKeys.elementAt(i), Integer.parseInt(mTextFields.elementAt(i).getText()));
    }
    setVisible(false);
    s_frame = null;
  }
}
