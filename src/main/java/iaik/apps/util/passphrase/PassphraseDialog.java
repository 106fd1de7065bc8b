package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/**
 * Dialog for prompting the user for a passphrase, e.g. the PIN of a token.
 * Its components are named "passphrase", "ok" and "cancel".
 */
public class PassphraseDialog extends javax.swing.JFrame implements PassphrasePrompt
{

  /**
   * The resource bundle with the texts of this dialog.
   */
  protected static ResourceBundle res_ =
    ResourceBundle.getBundle("iaik.apps.util.passphrase.PassphraseDialog", Locale.getDefault());

  /**
   * The TextArea showing the message.
   */
  protected JTextArea jTAMsg_ = new JTextArea();

  /**
   * The label of the passphrase input.
   */
  protected JLabel jLPassphrase_ = new JLabel(res_.getString("L_PASSPHRASE"));

  /**
   * The input for the passphrase.
   */
  protected JPasswordField jPFPassphrase_ = new JPasswordField();

  /**
   * The button that accepts the input.
   */
  protected JButton jButtonOK_ = new JButton(res_.getString("L_OK"));

  /**
   * The button that cancels the prompt; shown only when cancelling is allowed.
   */
  protected JButton jButtonCancel_ = new JButton(res_.getString("L_CANCEL"));

  /**
   * The message to be displayed.
   */
  protected String message_;

  /**
   * The protected resource for which the passphrase is requested.
   */
  protected Object protectedResourceInfo_;

  /**
   * The passphrase entered by the user; null until OK is pressed.
   */
  protected char[] passphrase_;

  /**
   * Is aborting allowed?
   */
  protected boolean cancelAllowed_;

  /**
   * The lock that show() waits on until the dialog is closed.
   */
  protected Object dialogClosedLock_ = new Object();

  /**
   * The flag set when the dialog was closed.
   */
  protected boolean dialogClosed_ = false;

  /**
   * Creates the dialog with the default title and message; cancelling is allowed.
   */
  public PassphraseDialog()
  {
    super(res_.getString("TITLE"));

    this.jTAMsg_.setEditable(false);
    this.jTAMsg_.setBackground(Color.lightGray);
    this.jLPassphrase_.setLabelFor(this.jPFPassphrase_);
    // A width of 150 pixels and a height of 21 pixels for the input field.
    this.jPFPassphrase_.setPreferredSize(new Dimension(150, 21));
    this.jPFPassphrase_.setName("passphrase");
    this.jButtonOK_.setName("ok");
    this.jButtonCancel_.setName("cancel");

    ActionListener ok = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okActionPerformed();
      }
    };
    // Enter in the field acts like the OK button.
    this.jPFPassphrase_.addActionListener(ok);
    this.jButtonOK_.addActionListener(ok);
    // Cancel closes like the window's close button: show() returns with no passphrase.
    this.jButtonCancel_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });

    JPanel buttons = new JPanel();
    buttons.add(this.jButtonOK_);
    buttons.add(this.jButtonCancel_);

    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(this.jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
    panel.add(this.jLPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(20, 20, 10, 0), 0, 0));
    panel.add(this.jPFPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(20, 10, 10, 20), 0, 0));
    panel.add(buttons, new GridBagConstraints2(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    this.getContentPane().add(panel);
    // Enter anywhere in the dialog presses OK.
    this.getRootPane().setDefaultButton(this.jButtonOK_);

    // With cancelling allowed, the Cancel button is visible and the window's close button disposes
    // the dialog.
    this.setCancelAllowed(true);
    // Fills in the default message and packs the dialog, so show() has a size to centre.
    this.setMessage(null);
    this.setResizable(false);
  }

  /**
   * Disposes this dialog and wakes a waiting show(), which then returns as cancelled.
   */
  public void dispose()
  {
    // The flag is set under the lock before notify, so a waiting show() sees it when it wakes up.
    synchronized (this.dialogClosedLock_)
    {
      super.dispose();
      this.dialogClosed_ = true;
      this.dialogClosedLock_.notify();
    }
  }

  /**
   * Shows the message (the default one if none is set) followed by the label
   * of the protected token.
   */
  protected void fillMessage()
  {
    // The label is appended directly, with no separator, to the message that stays set.
    StringBuffer msg = new StringBuffer((this.message_ != null) ? this.message_ : res_.getString("MESSAGE"));

    if (this.protectedResourceInfo_ instanceof TokenInfo)
    {
      msg.append(((TokenInfo) this.protectedResourceInfo_).getLabel());
    }
    else if (this.protectedResourceInfo_ != null)
    {
      msg.append(this.protectedResourceInfo_);
    }

    this.jTAMsg_.setText(msg.toString());
    // Resizes the dialog to fit the new text.
    this.pack();
  }

  /**
   * Returns whether it is allowed to abort prompting for passphrases.
   *
   * @return Abort allowed?
   */
  public boolean isCancelAllowed()
  {
    return this.cancelAllowed_;
  }

  /**
   * Takes the entered passphrase, clears the field and wakes a waiting show().
   */
  protected void okActionPerformed()
  {
    synchronized (this.dialogClosedLock_)
    {
      // Clearing the field means the next prompt starts empty.
      this.hide();
      this.passphrase_ = this.jPFPassphrase_.getPassword();
      this.jPFPassphrase_.setText("");

      // passphrase_ is set before the flag, so show() wakes with the passphrase already stored.
      this.dialogClosed_ = true;
      this.dialogClosedLock_.notify();
    }
  }

  /**
   * Shows this dialog and waits until the user presses OK or cancels.
   *
   * @return The entered passphrase, or null if the user cancelled.
   */
  public char[] promptPassphrase()
  {
    this.show();

    char[] pp = this.passphrase_;
    // Reset so that a later cancelled prompt returns null, not this passphrase.
    this.passphrase_ = null;
    return pp;
  }

  /**
   * Sets whether the dialog may be cancelled (Cancel button and window close).
   *
   * @param cancelAllowed
   *          Whether it is allowed to abort the dialog.
   */
  public synchronized void setCancelAllowed(boolean cancelAllowed)
  {
    this.cancelAllowed_ = cancelAllowed;
    this.jButtonCancel_.setVisible(cancelAllowed);
    // Without cancelling, the close button does nothing, and show() returns only after OK.
    this.setDefaultCloseOperation(cancelAllowed ? JFrame.DISPOSE_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
  }

  /**
   * Sets the message displayed to the user.
   *
   * @param msg
   *          The message; null for the default one.
   */
  public void setMessage(Object msg)
  {
    // Any object is accepted; its toString() becomes the message.
    this.message_ = (msg != null) ? msg.toString() : null;
    this.fillMessage();
  }

  /**
   * Sets the protected resource (e.g. a TokenInfo) for which the passphrase is requested.
   *
   * @param obj
   *          The protected resource.
   */
  public void setProtectedResourceInfo(Object obj)
  {
    this.protectedResourceInfo_ = obj;
    this.fillMessage();
  }

  /**
   * Shows this dialog centered on the screen and waits until it is closed.
   */
  public void show()
  {
    synchronized (this.dialogClosedLock_)
    {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension size = this.getSize();
      // Centres on the screen. For example, a 400x200 dialog on a 1920x1080 screen is placed at
      // (760, 440).
      this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

      super.show();
      this.jPFPassphrase_.requestFocus();

      try
      {
        // The loop guards against spurious wakeups; only OK or dispose sets the flag.
        while (!this.dialogClosed_)
        {
          this.dialogClosedLock_.wait();
        }
      }
      catch (InterruptedException ex)
      {
        // Restores the interrupt status; show() then returns, and passphrase_ stays null unless OK
        // was pressed.
        Thread.currentThread().interrupt();
      }

      // Reset so the next show() waits again.
      this.dialogClosed_ = false;
      super.hide();
    }
  }
}
