/*
 * Collects a cloud link code from the user and passes the typed text to CB2Editor.setLinkCode. The
 * single field starts with the integer value of the "linkCode" property. The Link button or Enter
 * in that field submits the code, while Cancel and the close box discard it. Both paths hide the
 * frame and clear the static s_frame that dialogIsVisible reads.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class LinkDialog extends JFrame implements ActionListener {
 
  private JMenuBar m_menuBar;
  private JMenu m_fileMenu;
  private Vector<JTextField> mTextFields;
  private Vector<String> mKeys;
  private GridLayout mGridLayout;
  private int mNumRows;

  private Hashtable<String, Method> m_menuItems;

  private static String s_resultsFile;
  private static LinkDialog s_frame;

  public static boolean dialogIsVisible() {
    if ((s_frame != null) && s_frame.isVisible()) {
      return true;
    }

    return false;
  }

  public static void init() {
    s_frame = new LinkDialog();
    s_frame.show();
  }

  /**
   * Adds keys and fields at matching indexes; only index 0 is ever read.
   */
  private void AddProperty(Container pane, String name, String key) {
    JLabel label = new JLabel(name);
    int currValue = CB2Editor.getProperty(key);
    JTextField textField = new JTextField(Integer.toString(currValue));
    mKeys.add(key);
    mTextFields.add(textField);
    textField.addActionListener(this);
    pane.add(label);
    pane.add(textField);
    mNumRows++;
  }

  public LinkDialog() {
    super("Candy Bear 2 Cloud Link");

    this.setSize(430, 200);

    mGridLayout = new GridLayout(8, 4);
    JPanel panel = new JPanel(mGridLayout);
    mTextFields = new Vector<>();
    mKeys = new Vector<>();
    mNumRows = 0;

    // The field is prefilled with getProperty("linkCode") written as decimal text.
    AddProperty(panel, "Enter Link Code", "linkCode");

    JButton doneButton = new JButton("Link");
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

  public void actionPerformed(ActionEvent event) {
    String cmdName = event.getActionCommand();

    // Enter in the link code field links too; its command is the typed code.
    if (cmdName.equals("Link") || event.getSource() == mTextFields.elementAt(0)) {
      // Matching on the event source rather than the text means a code that happens to read
      // "Cancel" still links.
      doDoneButton();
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

  public void doDoneButton() {
    // The raw text is passed on without parsing or trimming, so an empty or non-numeric code is
    // handed on unchanged.
    CB2Editor.setLinkCode(mTextFields.elementAt(0).getText());
    setVisible(false);
    s_frame = null;
  }

  public void doCancelButton() {
    setVisible(false);
    s_frame = null;
  }
}
