/*
 * Asks for a level name and saves the current level to the cloud under that name through
 * CB2Editor.saveToCloud. The form holds one text field, prefilled with a prompt, plus Save and
 * Cancel buttons. Save, Enter in the field and any other unmatched command all save, while Cancel
 * and the close box only hide the frame. Every path hides the frame and clears the static s_frame
 * that dialogIsVisible reads.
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

public class LevelNameFrame extends JFrame implements ActionListener {
 
  private JMenuBar m_menuBar;
  private JMenu m_fileMenu;
  private Vector<JTextField> mTextFields;
  private GridLayout mGridLayout;
  private int mNumRows;

  private Hashtable<String, Method> m_menuItems;

  private static String s_resultsFile;
  private static LevelNameFrame s_frame;

  public static boolean dialogIsVisible() {
    if ((s_frame != null) && s_frame.isVisible()) {
      return true;
    }

    return false;
  }

  public static void init() {
    s_frame = new LevelNameFrame();
    s_frame.show();
  }

  /**
   * Unlike the other forms, the third argument is literal starting text, not a property key.
   */
  private void AddProperty(Container pane, String name, String initialText) {
    JLabel label = new JLabel(name);
    JTextField textField = new JTextField(initialText);
    mTextFields.add(textField);
    textField.addActionListener(this);
    pane.add(label);
    pane.add(textField);
    mNumRows++;
  }

  public LevelNameFrame() {
    super("Enter Level Name");
    this.setSize(430, 200);

    mGridLayout = new GridLayout(8, 4);
    JPanel panel = new JPanel(mGridLayout);
    mTextFields = new Vector<>();
    mNumRows = 0;

    // The prompt is real field text, so saving without editing uses "Enter level name" as the
    // level name.
    AddProperty(panel, "Level Name", "Enter level name");

    JButton doneButton = new JButton("Save");
    doneButton.addActionListener(this);
    panel.add(doneButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    panel.add(cancelButton);
    mNumRows++;

    if (mGridLayout != null) {
      // One field row plus the button row give 2 rows; with 4 components that yields 2 columns.
      mGridLayout.setRows(mNumRows);
    }

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    JScrollPane scrollPane = new JScrollPane(panel);
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    getContentPane().add(scrollPane);
    
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        doCancelButton();
      }
    });
  }

  private void addMenus() {
    m_menuItems = new Hashtable<>();

    m_fileMenu = new JMenu("File");
    addMenuItem(m_fileMenu, "Save", "doSave");

    m_menuBar = new JMenuBar();
    m_menuBar.add(m_fileMenu);
    setJMenuBar(m_menuBar);
  }

  private JMenuItem addMenuItem(
      JMenu menu, String itemName, String methodName) {
    JMenuItem item = new JMenuItem(itemName);
    item.setEnabled(true);
    item.addActionListener(this);
    menu.add(item);

    Method method = null;
    Class c = this.getClass();
    try {
      method = c.getMethod(methodName);
    } catch (Exception e) {
    }

    m_menuItems.put(item.getActionCommand(), method);
    return item;
  }

  /**
   * Enter in the field sends the field's text as the command, so this method is reached with the
   * typed name. A name typed as exactly "Cancel" therefore cancels instead of saving.
   */
  public void actionPerformed(ActionEvent event) {
    String cmdName = event.getActionCommand();

    if (cmdName.equals("Save")) {
      doDoneButton();
      return;
    } else if (cmdName.equals("Cancel")) {
      doCancelButton();
      return;
    }

    // Any command that is neither button, including Enter in the field, saves.
    doDoneButton();
  }

  public void doDoneButton() {
    doSave();
  }

  public void doCancelButton() {
    setVisible(false);
    s_frame = null;
  }

  public void doSave() {
    // The only field, so it sits at index 0.
    String levelName = mTextFields.elementAt(0).getText();

    try {
      CB2Editor.saveToCloud(levelName);
    } catch (Exception ex) {
      System.out.println("Failed to save level!");
      JOptionPane.showMessageDialog(this, "Failed to save level!");
    }
    // The frame closes even after a failed save, once the message is shown, and the typed name is
    // not kept.
    setVisible(false);
    s_frame = null;
  }
}
