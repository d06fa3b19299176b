/*
 * Shows a small window for editing four integer level limits held by CB2Editor, each as a label
 * and text field in a grid. The constructor reads every current value through
 * CB2Editor.getProperty and keeps the property keys and fields in two parallel lists. Done, or
 * closing the window, runs doSave, which checks that every field parses as an integer before
 * writing any of them back with setProperty and closing. Cancel closes without writing. A single
 * static frame reference lets other code ask whether the window is showing.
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

public class EditWidthFrame extends JFrame implements ActionListener
  {

  private JMenuBar m_menuBar;
  private JMenu m_fileMenu;

  /**
   * Parallel to mKeys: index i holds the field for the property key at index i.
   */
  private Vector<JTextField> mTextFields;
  private Vector<String> mKeys;

  private GridLayout mGridLayout;
  /**
   * Counts grid rows, one per property plus one for the button pair, which gives 5 here.
   */
  private int mNumRows;

  /**
   * Maps a menu item's action command to the public no-argument method it runs.
   */
  private Hashtable<String, Method> m_menuItems;

  private static String s_resultsFile;
  /**
   * The window opened by init, cleared to null when it closes through doSave or doCancelButton.
   */
  private static EditWidthFrame s_frame;

  //---------------------------------------------
  // dialogIsVisible
  //---------------------------------------------

  public static boolean dialogIsVisible ()
    {
    if (s_frame != null && s_frame.isVisible ())
      {
      return true;
      }
    return false;
    }

  //-----------------------------------------------------------------
  // init
  //-----------------------------------------------------------------

  public static void init ()
    {
    s_frame = new EditWidthFrame ();
    // Each call builds a new frame and replaces the reference; show makes it visible, as
    // setVisible(true) does.
    s_frame.show ();
    }

  //-----------------------------------------------------------------
  // AddProperty
  //-----------------------------------------------------------------

  private void AddProperty (Container pane, String name, String property)
    {
    JLabel label = new JLabel (name);

    // The field starts with the property's current value as decimal text.
    int value = CB2Editor.getProperty (property);

    JTextField text_field = new JTextField (Integer.toString (value));
    mKeys.add (property);
    mTextFields.add (text_field);
    // Enter in the field fires actionPerformed with the field's text as the command, which matches
    // neither button caption nor any menu entry.
    text_field.addActionListener (this);
    pane.add (label);
    pane.add (text_field);
    mNumRows++;
    }

  //-----------------------------------------------------------------
  // Constructor
  //-----------------------------------------------------------------

  public EditWidthFrame  ()
    {
    super ("Candy Bear 2 Level Limits");
    setSize (430, 200);
    // The 8 rows are replaced below, and because the row count is nonzero, GridLayout derives the
    // column count from the components, so the 4 columns have no effect.
    mGridLayout = new GridLayout (8, 4);
    JPanel panel = new JPanel (mGridLayout);

    mTextFields = new Vector<>();
    mKeys = new Vector<>();
    mNumRows = 0;
    // The text fields report Enter here too, so the table must exist even without menus
    m_menuItems = new Hashtable<> ();

    // Level limits

    AddProperty (panel, "Width (29 to 58)", "width");
    AddProperty (panel, "Bonus timer (minutes)", "bonusTimerMinutes");
    AddProperty (panel, "Bonus timer (seconds, 0-59)", "bonusTimerSeconds");
    AddProperty (panel, "Survival Bonus (100-1500)", "survivalBonus");

    // Done and cancel buttons

    JButton doneButton = new JButton ("Done");
    doneButton.addActionListener(this);
    panel.add(doneButton);

    JButton cancelButton = new JButton ("Cancel");
    cancelButton.addActionListener(this);
    panel.add(cancelButton);
    mNumRows++;

    if (mGridLayout != null)
      {
      // With 5 rows and 10 components (4 label and field pairs plus 2 buttons), the grid lays out
      // 2 columns, putting each label beside its field and Done beside Cancel.
      mGridLayout.setRows (mNumRows);
      }


    // Scrollpane etc - toss the ingredients in the salad bowl...

    setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);

    JScrollPane scroll = new JScrollPane (panel);
    scroll.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scroll.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    getContentPane ().add (scroll);

    addWindowListener (
      new  WindowAdapter()
        {
        public void windowClosing (WindowEvent e)
          {
          // Because the default close operation does nothing, the window stays open when doSave
          // rejects a field and closes only after a successful save.
          doSave ();
          }
        }
      );
    }

  //-----------------------------------------------------------------
  // addMenus
  //-----------------------------------------------------------------

  private void addMenus ()
    {
    // Replaces the table built in the constructor, so only the entries added here remain.
    m_menuItems = new Hashtable<> ();
    m_fileMenu = new JMenu ("File");
    addMenuItem (m_fileMenu, "Done", "doSave");
    m_menuBar = new JMenuBar ();
    m_menuBar.add (m_fileMenu);
    setJMenuBar (m_menuBar);
    }

  //-----------------------------------------------------------------
  // addMenuItem
  //-----------------------------------------------------------------

  private JMenuItem addMenuItem (JMenu menu, String caption, String methodName)
    {
    JMenuItem mi = new JMenuItem (caption);
    mi.setEnabled (true);
    mi.addActionListener (this);
    menu.add (mi);

    Class c = this.getClass ();
    Method m;
    try
      {
      // getMethod finds only public methods with no parameters; a name it cannot find leaves a
      // null entry, which actionPerformed then skips.
      m = c.getMethod (methodName);
      }
    catch  (Exception e)
      {
      m = null;
      }

    // The key is the caption, since a JMenuItem's action command defaults to its text.
    m_menuItems.put (mi.getActionCommand(), m);

    return  mi;
    }

  //-----------------------------------------------------------------
  // actionPerformed
  //-----------------------------------------------------------------

  public void actionPerformed (ActionEvent e)
    {
    String cmdStr = e.getActionCommand ();

    // Buttons are matched by caption first, so a menu item captioned Done also lands here rather
    // than in the reflection table.
    if (cmdStr.equals ("Done"))
      {
      doDoneButton ();
      return;
      }

    if (cmdStr.equals ("Cancel"))
      {
      doCancelButton ();
      return;
      }

    Method m = m_menuItems.get (cmdStr);

    if (m != null)
      {
      try
        {
        // Exceptions from the invoked method are caught and discarded here.
        m.invoke (this);
        }
      catch  (Exception ex)
        {
        }
      return;
      }
    }

  //-----------------------------------------------------------------
  // doDoneButton
  //-----------------------------------------------------------------

  public void doDoneButton ()
    {
    doSave ();
    }

  //-----------------------------------------------------------------
  // doCancelButton
  //-----------------------------------------------------------------

  public void doCancelButton ()
    {
    // Closes without writing any field back to CB2Editor.
    setVisible (false);
    dispose ();
    s_frame = null;
    }

  //-----------------------------------------------------------------
  // doSave
  //-----------------------------------------------------------------

  public void doSave ()
    {
    // Every field must hold a number before any value is set
    for (int i = 0 ; i < mKeys.size () ; i++)
      {
      try
        {
        // parseInt rejects blank text, decimals such as 29.5 and values outside the int range.
        Integer.parseInt (mTextFields.elementAt (i).getText());
        }
      catch (NumberFormatException e)
        {
        JOptionPane.showMessageDialog (this, "Each value must be a whole number.");
        return;
        }
      }

    for (int i = 0 ; i < mKeys.size () ; i++)
      {
      int value = Integer.parseInt (mTextFields.elementAt (i).getText());
      // Values are written in the order the fields were added: width, then the bonus timer minutes
      // and seconds, then the survival bonus.
      CB2Editor.setProperty (mKeys.elementAt (i), value);
      }

    setVisible (false);
    dispose ();
    // Clearing the reference makes dialogIsVisible return false until init opens a new frame.
    s_frame = null;
    }
  }
