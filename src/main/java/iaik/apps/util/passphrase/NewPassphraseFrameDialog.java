package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Dialog for prompting the user for a new passphrase and its confirmation.
 *
 */
public final class NewPassphraseFrameDialog extends javax.swing.JFrame implements NewPassphrasePrompt
{

  private static final boolean DEBUG = true;

  /**
   * The system's line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * The panel with all the components.
   */
  protected JPanel panel1_;

  /**
   * The layout used to layout the panel.
   */
  protected GridBagLayout gridBagLayout1_;

  /**
   * The TextArea in which the message to present to the user will be displayed.
   */
  protected JTextArea jTAMsg_;

  /**
   * The label for the new passphrase input.
   */
  protected JLabel jLPassphrase_;

  /**
   * The label for the old passphrase input.
   */
  protected JLabel jLOldPassphrase_;

  /**
   * The label for the confirmation input.
   */
  protected JLabel jLConfirmation_;

  /**
   * The input for the old passphrase.
   */
  protected JPasswordField jPFOldPassphrase_;

  /**
   * The input for the passphrase.
   */
  protected JPasswordField jPFPassphrase_;

  /**
   * The input for the confirmation.
   */
  protected JPasswordField jPFConfirmation_;

  /**
   * The button the user has to press if finished with input.
   */
  protected JButton jButtonOK_;

  /**
   * Flag set when showing and cleared when paint is called for the first time.
   */
  boolean isFirstPaint;

  /**
   * The title of this dialog.
   */
  protected String title_;

  /**
   * The message to be displayed.
   */
  protected String message_;

  /**
   * The protected resource for which the passphrase is requested.
   */
  protected Object protectedResourceInfo_;

  /**
   * The old passphrase.
   */
  protected char[] oldPassphrase_ = null;

  /**
   * The passphrase entered by the user.
   */
  protected char[] passphrase_ = null;

  /**
   * The object which determines whether a passphrase is valid.
   */
  protected PassphraseConstraints cons_;

  /**
   * The resource bundle used for getting the text for buttons, dialog title and
   * dialog message.
   */
  protected static ResourceBundle res_;

  /**
   * Is aborting allowed?
   */
  protected boolean cancelAllowed_;

  /**
   * This flag, if set, means that the user also have to enter his old
   * passphrase.
   */
  protected boolean oldPassphraseRequired_;

  /**
   * The lock we use to synchronize the showing and hiding of the dialog.
   */
  protected Object dialogClosedLock_ = new Object();

  /**
   * The flag set if the modal dialog was closed.
   */
  protected boolean dialogClosed_ = false;

  static
  {
    try
    {
      // If loading fails, res_ stays null and the error is only printed, so the first resource
      // lookup in a constructor then fails.
      res_ = ResourceBundle.getBundle("iaik.apps.util.passphrase.NewPassphraseDialog",
                                      Locale.getDefault());
    }
    catch (Throwable t)
    {
      System.err.println("Error loading resources:");
      t.printStackTrace(System.err);
    }
  }

  public NewPassphraseFrameDialog()
  {
    this(null, null);
  }

  public NewPassphraseFrameDialog(String title)
  {
    this(title, null);
  }

  public NewPassphraseFrameDialog(String title, Object message)
  {
    super(title);

    // Components must exist before setMessage, because fillMessage writes into jTAMsg_ and packs
    // the frame.
    this.dialogInit();

    this.setTitle(title != null ? title : res_.getString("TITLE"));
    this.setMessage(message != null ? message.toString() : res_.getString("MESSAGE"));

    // Null selects DefaultConstraints, which accepts any passphrase.
    this.setConstraints(null); // sets default contraints
    // With cancel allowed, closing the window disposes it, which ends a waiting show().
    this.setCancelAllowed(true);
    this.setResizable(false);
  }

  /**
   * Checks the new passphrase and its confirmation and throws a
   * PassphraseException if those are not equal.
   *
   * @throws iaik.apps.util.passphrase.PassphraseException
   *           If the new passphrase and the confirmation are not equal or if
   *           not valid according to the constraints used.
   */
  protected void checkPassphrase()
    throws PassphraseException
  {
    char[] pass = jPFPassphrase_.getPassword();
    char[] conf = jPFConfirmation_.getPassword();

    // The confirmation must match first. Only then are the constraints applied, and they check
    // only the new passphrase, never the old one.
    if (!equals(pass, conf))
    {
      throw new PassphraseException(res_.getString("MSG_NOT_EQUAL"));
    }

    String excMsg = cons_.isPassphraseValid(pass);
    if (excMsg != null)
    {
      throw new PassphraseException(excMsg);
    }
  }

  /**
   * Initializes all the components.
   */
  protected void dialogInit()
  {
    this.gridBagLayout1_ = new GridBagLayout();
    this.jTAMsg_ = new JTextArea();
    this.jLPassphrase_ = new JLabel();
    this.jLOldPassphrase_ = new JLabel();
    this.jLConfirmation_ = new JLabel();
    this.jPFOldPassphrase_ = new JPasswordField();
    this.jPFPassphrase_ = new JPasswordField();
    this.jPFConfirmation_ = new JPasswordField();
    this.jButtonOK_ = new JButton();

    this.jTAMsg_.setEditable(false);
    this.jTAMsg_.setBackground(Color.lightGray);

    // set resource values to components
    this.jLPassphrase_.setText(res_.getString("L_PASSPHRASE"));
    this.jLPassphrase_.setForeground(Color.black);
    // Only the first character of the resource string is used as the mnemonic.
    this.jLPassphrase_.setDisplayedMnemonic(res_.getString("KEY_PASSPHRASE").charAt(0));
    this.jLPassphrase_.setLabelFor(this.jPFPassphrase_);

    this.jLConfirmation_.setText(res_.getString("L_CONFIRMATION"));
    this.jLConfirmation_.setForeground(Color.black);
    this.jLConfirmation_.setDisplayedMnemonic(res_.getString("KEY_CONFIRMATION").charAt(0));
    this.jLConfirmation_.setLabelFor(this.jPFConfirmation_);

    this.jButtonOK_.setText(res_.getString("L_OK"));
    this.jButtonOK_.setMnemonic(res_.getString("KEY_OK").charAt(0));

    this.jPFPassphrase_.setToolTipText(res_.getString("TT_PASSPHRASE"));
    this.jPFPassphrase_.setPreferredSize(new Dimension(150, 21));
    this.jPFConfirmation_.setToolTipText(res_.getString("TT_CONFIRMATION"));
    this.jPFConfirmation_.setPreferredSize(new Dimension(150, 21));

    initContentPane();

    // Enter moves focus from old to new to confirmation; Enter in the confirmation acts like OK.
    this.jPFOldPassphrase_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jPFPassphrase_.requestFocus();
      }
    });

    this.jPFPassphrase_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jPFConfirmation_.requestFocus();
      }
    });

    this.jPFConfirmation_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okActionPerformed();
      }
    });

    this.jButtonOK_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okActionPerformed();
      }
    });

    // By default the old passphrase is asked for as well. The layout built next depends on this
    // flag.
    this.oldPassphraseRequired_ = true;

    this.initContentPane();
  }

  /**
   * Displays the specified error message.
   *
   * @param msg
   *          The error message to be displayed.
   */
  protected void displayError(String msg)
  {
    JOptionPane.showMessageDialog(this,
                                  msg,
                                  res_.getString("TITLE_ERROR"),
                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Disposes this dialog. Additionally the lock is notified if the thread was
   * previously waiting for it.
   */
  public void dispose()
  {
    // Closing the window with DISPOSE_ON_CLOSE ends up here. It wakes show() without calling
    // retrievePassphrase, so passphrase_ stays null and promptNewPassphrase returns null as a
    // cancel.
    synchronized (this.dialogClosedLock_)
    {
      super.dispose();
      this.dialogClosed_ = true;
      this.dialogClosedLock_.notify();
    }
  }

  /**
   * Compares the two arrays and returns true if and only if both have the same
   * length and the elements at the same position are equal.
   *
   * @param one
   *          The first array.
   * @param two
   *          The second array.
   * @return True if the arrays are equal.
   */
  protected boolean equals(char[] one, char[] two)
  {
    // Two null arrays count as equal here; exactly one null counts as unequal.
    if (one == two)
    {
      return true;
    }

    if ((one == null) || (two == null))
    {
      return false;
    }

    int len = one.length;
    if (len != two.length)
    {
      return false;
    }

    for (int i = 0; i < len; i++)
    {
      if (one[i] != two[i])
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Fills the given array with the the fill character.
   *
   * @param arr
   *          The array to fill.
   * @param fill
   *          The fill character.
   */
  protected void fill(char[] arr, char fill)
  {
    // A null or empty array is left untouched.
    if ((arr == null) || (arr.length == 0))
    {
      return;
    }

    for (int i = 0; i < arr.length; i++)
    {
      arr[i] = fill;
    }
  }

  /*
   * Fills the jTAMsg_ with the given message_ and the data from the protected
   * resource info.
   */
  protected void fillMessage()
  {
    StringBuffer msg = new StringBuffer(64);

    // The constructor always sets a non-null message, so the MESSAGE_WITH_RESOURCE text is used
    // only after setMessage(null).
    if (message_ != null)
    {
      msg.append(this.message_);
    }
    else if (protectedResourceInfo_ != null)
    {
      msg.append(res_.getString("MESSAGE_WITH_RESOURCE"));
      msg.append(LINE_SEPARATOR);
      msg.append(LINE_SEPARATOR);
    }
    else
    {
      msg.append(res_.getString("MESSAGE"));
    }

    // The resource is appended directly after the message; only the default resource text is
    // followed by a blank line. A TokenInfo shows its label, and any other object its toString().
    if (protectedResourceInfo_ != null)
    {
      if (protectedResourceInfo_ instanceof TokenInfo)
      {
        msg.append(((TokenInfo) protectedResourceInfo_).getLabel());
      }
      else
      {
        msg.append(protectedResourceInfo_.toString());
      }
    }

    this.jTAMsg_.setText(msg.toString());
    // Resizes the window to fit the new message text.
    this.pack();
  }

  /**
   * Retrieves the new passphrase entered by the user. The passphrase is
   * returned as a char array, so it can be cleared within the application to
   * increase security.
   * <P>
   *
   * Returns null if no new passphrase is available.
   *
   * @return The new passphrase entered by the user.
   */
  public char[] getNewPassphrase()
  {
    // One-time hand-off: the caller gets the array and must clear it, and a second call returns
    // null until the user confirms again.
    char[] pp = this.passphrase_;
    this.passphrase_ = null;
    return pp;
  }

  /**
   * Returns the old passphrase entered by the user. The passphrase is returned
   * as a char array, so it can be cleared within the application to increase
   * security.
   *
   * @return The old passphrase entered by the user or null if none is
   *         available.
   */
  public char[] getOldPassphrase()
  {
    // Same one-time hand-off as getNewPassphrase.
    char[] pp = this.oldPassphrase_;
    this.oldPassphrase_ = null;
    return pp;
  }

  /**
   * Initializes the content pane with all its components.
   */
  protected void initContentPane()
  {
    this.panel1_ = new JPanel();
    panel1_.setLayout(this.gridBagLayout1_);
    // The grid has two columns. Row 0 is the message across both columns, then one row per label
    // and field pair, with OK in the last row across both columns. Only the field column has
    // weight, so it takes the extra width.
    if (this.oldPassphraseRequired_)
    {
      this.jLOldPassphrase_.setText(res_.getString("L_OLD_PASSPHRASE"));
      this.jLOldPassphrase_.setForeground(Color.black);
      this.jLOldPassphrase_.setDisplayedMnemonic(res_.getString("KEY_OLD_PASSPHRASE").charAt(0));
      this.jLOldPassphrase_.setLabelFor(this.jPFOldPassphrase_);

      this.jPFOldPassphrase_.setToolTipText(res_.getString("TT_OLD_PASSPHRASE"));
      this.jPFOldPassphrase_.setPreferredSize(new Dimension(150, 21));

      panel1_.add(this.jLOldPassphrase_, new GridBagConstraints2(0,
                                                                 1,
                                                                 1,
                                                                 1,
                                                                 0.0,
                                                                 0.0,
                                                                 GridBagConstraints.EAST,
                                                                 GridBagConstraints.NONE,
                                                                 new Insets(20, 20, 0, 0),
                                                                 0,
                                                                 0));

      panel1_.add(this.jLPassphrase_, new GridBagConstraints2(0,
                                                              2,
                                                              1,
                                                              1,
                                                              0.0,
                                                              0.0,
                                                              GridBagConstraints.EAST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(10, 20, 0, 0),
                                                              0,
                                                              0));

      panel1_.add(this.jTAMsg_, new GridBagConstraints2(0,
                                                        0,
                                                        2,
                                                        1,
                                                        1.0,
                                                        0.0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(20, 20, 0, 20),
                                                        0,
                                                        0));

      panel1_.add(this.jLConfirmation_, new GridBagConstraints2(0,
                                                                3,
                                                                1,
                                                                1,
                                                                0.0,
                                                                0.0,
                                                                GridBagConstraints.EAST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(10, 20, 20, 0),
                                                                0,
                                                                0));

      panel1_.add(this.jPFOldPassphrase_, new GridBagConstraints2(1,
                                                                  1,
                                                                  1,
                                                                  1,
                                                                  1.0,
                                                                  0.0,
                                                                  GridBagConstraints.WEST,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  new Insets(20, 10, 0, 20),
                                                                  0,
                                                                  0));

      panel1_.add(this.jPFPassphrase_, new GridBagConstraints2(1,
                                                               2,
                                                               1,
                                                               1,
                                                               1.0,
                                                               0.0,
                                                               GridBagConstraints.WEST,
                                                               GridBagConstraints.HORIZONTAL,
                                                               new Insets(10, 10, 0, 20),
                                                               0,
                                                               0));

      panel1_.add(this.jPFConfirmation_, new GridBagConstraints2(1,
                                                                 3,
                                                                 1,
                                                                 1,
                                                                 1.0,
                                                                 0.0,
                                                                 GridBagConstraints.WEST,
                                                                 GridBagConstraints.HORIZONTAL,
                                                                 new Insets(10, 10, 20, 20),
                                                                 0,
                                                                 0));

      panel1_.add(this.jButtonOK_,
                  new GridBagConstraints2(0,
                                          4,
                                          2,
                                          1,
                                          0.0,
                                          0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 15, 0),
                                          0,
                                          0));
    }
    else
    {
      panel1_.add(this.jLPassphrase_, new GridBagConstraints2(0,
                                                              1,
                                                              1,
                                                              1,
                                                              0.0,
                                                              0.0,
                                                              GridBagConstraints.EAST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(20, 20, 0, 0),
                                                              0,
                                                              0));

      panel1_.add(this.jTAMsg_, new GridBagConstraints2(0,
                                                        0,
                                                        2,
                                                        1,
                                                        1.0,
                                                        0.0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(20, 20, 0, 20),
                                                        0,
                                                        0));

      panel1_.add(this.jLConfirmation_, new GridBagConstraints2(0,
                                                                2,
                                                                1,
                                                                1,
                                                                0.0,
                                                                0.0,
                                                                GridBagConstraints.EAST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(10, 20, 20, 0),
                                                                0,
                                                                0));

      panel1_.add(this.jPFPassphrase_, new GridBagConstraints2(1,
                                                               1,
                                                               1,
                                                               1,
                                                               1.0,
                                                               0.0,
                                                               GridBagConstraints.WEST,
                                                               GridBagConstraints.HORIZONTAL,
                                                               new Insets(20, 10, 0, 20),
                                                               0,
                                                               0));

      panel1_.add(this.jPFConfirmation_, new GridBagConstraints2(1,
                                                                 2,
                                                                 1,
                                                                 1,
                                                                 1.0,
                                                                 0.0,
                                                                 GridBagConstraints.WEST,
                                                                 GridBagConstraints.HORIZONTAL,
                                                                 new Insets(10, 10, 20, 20),
                                                                 0,
                                                                 0));

      panel1_.add(this.jButtonOK_,
                  new GridBagConstraints2(0,
                                          3,
                                          2,
                                          1,
                                          0.0,
                                          0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 15, 0),
                                          0,
                                          0));
    }

    Container cont = this.getContentPane();
    // Removes a previously built panel so that a rebuild replaces the layout instead of adding a
    // second one.
    if (cont.getComponentCount() > 0)
    {
      cont.removeAll();
    }
    cont.add(panel1_);
    cont.validate();
    // Enter on a component without its own action presses OK.
    this.getRootPane().setDefaultButton(this.jButtonOK_);

    this.pack();
  }

  /**
   * Returns whether it is allowed to abort prompting for passphrases.
   *
   * @return Abort allowed?
   * @see iaik.apps.util.passphrase.PassphrasePrompt#isCancelAllowed
   */
  public boolean isCancelAllowed()
  {
    return this.cancelAllowed_;
  }

  /**
   * for testing.
   *
   * @param args
   *          The command line arguments, not used.
   */
  public static void main(String[] args)
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(e);
    }

    // Test run: show() blocks until OK or close, then the result is displayed.
    NewPassphraseFrameDialog dialog = new NewPassphraseFrameDialog();

    dialog.show();

    char[] pass = dialog.getNewPassphrase();
    String s = (pass != null) ? new String(pass) : null;
    JOptionPane.showMessageDialog(null, s);

    System.exit(0);
  }

  /**
   * Receives the action event from the jButtonOK_. Controls the passphrase
   * input to meet the specified contraints, and if appropriate, returns the
   * passphrase and its confirmation to the API.
   */
  protected void okActionPerformed()
  {
    try
    {
      this.checkPassphrase();
    }
    catch (PassphraseException ee)
    {
      this.displayError(ee.getMessage());
      this.jPFPassphrase_.requestFocus();
      return;
    }

    // Hiding, storing the passphrase and setting the flag all happen under the lock that show()
    // waits on. The woken caller therefore always finds passphrase_ filled in before
    // getNewPassphrase runs.
    synchronized (this.dialogClosedLock_)
    {
      this.hide();
      this.retrievePassphrase();

      this.dialogClosed_ = true;
      this.dialogClosedLock_.notify();
    }
  }

  /**
   * Called when this frame is painted. Warning: It is assumed that the frame is
   * visible for the first time when paint is called.
   *
   * @param g
   *          The Graphics that are to be used for painting.
   */
  public void paint(Graphics g)
  {
    // Focus is moved at the first paint because the fields can only take focus once the window is
    // showing.
    if (this.isFirstPaint)
    {
      if (this.oldPassphraseRequired_)
      {
        if (!this.jPFOldPassphrase_.hasFocus())
        {
          this.jPFOldPassphrase_.requestFocus();
        }
      }
      else
      {
        if (!this.jPFPassphrase_.hasFocus())
        {
          this.jPFPassphrase_.requestFocus();
        }
      }

      this.isFirstPaint = false;
    }

    super.paint(g);
  }

  // ********************* implements NewPassphrasePrompt
  // *************************

  /**
   * Prompts the user for a new passphrase and its confirmation, and the current
   * passphrase if requested. Returns null if no new passphrase was entered.
   * <P>
   *
   * The new passphrase and the old passphrase are retrieved with
   * getNewPassphrase() and getOldPassphrase(). Further calls of these methods
   * will return null.
   *
   * @return An array containing the current passphrase (as first element) and
   *         the new passphrase (as second element), or null if prompting was
   *         unsuccessfull.
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#promptNewPassphrase
   */
  public char[][] promptNewPassphrase()
  {
    // Blocks until OK or close. Only OK leaves a new passphrase; a close leaves null and so yields
    // a null result.
    this.show();

    char[][] passwords = null;
    char[] newPassphrase = this.getNewPassphrase();

    if (newPassphrase != null)
    {
      passwords = new char[2][];

      // When no old passphrase is required this element is an empty array, not null.
      passwords[0] = this.getOldPassphrase();
      passwords[1] = newPassphrase;
    }

    return passwords;
  }

  /**
   * Retrieves the data entered by the user by filling the fields
   * oldPassphrase_ and passphrase_ and overwrites the confirmation. Clears the
   * data in the input fields, because the user will have only one shot to enter
   * these data.
   */
  protected void retrievePassphrase()
  {
    // getPassword returns a new array on each call, so the stored arrays belong to this object.
    // When the old passphrase is not required, its hidden field is empty, so oldPassphrase_
    // becomes an empty array, not null.
    this.oldPassphrase_ = this.jPFOldPassphrase_.getPassword();
    this.jPFOldPassphrase_.setText("");

    this.passphrase_ = this.jPFPassphrase_.getPassword();
    // Fields are emptied so that a later show() starts with blank inputs.
    this.jPFPassphrase_.setText("");

    // Zeroes the array returned by this getPassword call. The field itself is emptied by setText
    // on the next line.
    this.fill(this.jPFConfirmation_.getPassword(), '\000');
    this.jPFConfirmation_.setText("");
  }

  /**
   * @param cancelAllowed
   *          Whether it is allowed to abort the dialog.
   * @see iaik.apps.util.passphrase.PassphrasePrompt#setCancelAllowed
   */
  public synchronized void setCancelAllowed(boolean cancelAllowed)
  {
    this.cancelAllowed_ = cancelAllowed;
    if (cancelAllowed)
    {
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    else
    {
      // With closing disabled, only a successful OK ends show().
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
  }

  /**
   * Sets the contraints used to check the passphrase entered.
   *
   * @param cons
   *          The constraints to be used, a class implementing the
   *          PassphraseConstraints interface.
   */
  public void setConstraints(PassphraseConstraints cons)
  {
    this.cons_ = (cons != null) ? cons : new DefaultConstraints();
  }

  /**
   * Sets the message displayed to the user. If a token info object was
   * specified, the message will be suffixed by this information.
   *
   * @param msg
   *          a Message
   */
  public void setMessage(Object msg)
  {
    this.message_ = (msg != null) ? msg.toString() : null;
    this.fillMessage();
  }

  /**
   * Sets whether the user also has to enter his old passphrase. Default is to
   * prompt for the old passphrase as well.
   *
   * @param oldPassphraseRequired
   *          If (and only if) an old passphrase is required this flag must be
   *          set to true.
   * @see #getOldPassphrase
   */
  public void setOldPassphraseRequired(boolean oldPassphraseRequired)
  {
    this.oldPassphraseRequired_ = oldPassphraseRequired;
    // Forces show() to rebuild the content pane with or without the old passphrase row.
    this.panel1_ = null;
  }

  /**
   * Sets the protected resource (which is specified by an instance of
   * TokenInfo) for which the passphrase is requested.
   *
   * @param obj
   *          The protected resource for which the passphrase is needed.
   */
  public void setProtectedResourceInfo(Object obj)
  {
    this.protectedResourceInfo_ = obj;
    this.fillMessage();
  }

  /**
   * Shows this dialog and waits until its hidden again.
   */
  public void show()
  {
    // Holds the lock while showing. wait() releases it, so okActionPerformed or dispose can take
    // it on the event thread, set dialogClosed_ and notify. This call blocks until one of those
    // runs. The loop re-checks the flag, so a wakeup before it is set goes back to waiting.
    synchronized (this.dialogClosedLock_)
    {
      // Lets paint() move focus to the first input of this showing.
      this.isFirstPaint = true;

      // panel1_ is null after setOldPassphraseRequired, so the layout is rebuilt for the new mode
      // before showing.
      if (this.panel1_ == null)
      {
        this.initContentPane();

      }

      // Centers using the size from the last pack(). For example, a 1920x1080 screen and a 400x300
      // dialog give the location (760, 390).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension size = this.getSize();
      this.setLocation((screenSize.width - size.width) / 2,
                       (screenSize.height - size.height) / 2);

      // A frame is not modal, so this returns at once; the wait loop below is what blocks the
      // caller.
      super.show();

      try
      {
        while (!this.dialogClosed_)
        {
          this.dialogClosedLock_.wait();
        }
      }
      catch(InterruptedException ex)
      {
        ex.printStackTrace();
        Thread.currentThread().interrupt();
      }

      // Reset under the lock so the next show() waits again and does not see the close from this
      // round.
      this.dialogClosed_ = false;

      // Hides the window on every exit path, including the interrupt path where the user never
      // closed it.
      super.hide();
    }
  }

  /**
   * Accepts every passphrase.
   */
  protected class DefaultConstraints implements PassphraseConstraints
  {
    public String isPassphraseValid(char[] passphrase)
    {
      return null;
    }
  }

}
