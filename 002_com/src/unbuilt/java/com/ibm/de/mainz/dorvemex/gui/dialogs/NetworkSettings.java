/*
 * Edits the shared FtpServer configuration in a modal dialog with two tabs. The first tab holds
 * the target server, the timeout, and a direct, SOCKS 4, SOCKS 5 or HTTP proxy connection. The
 * second holds the FTP proxy type, host, port and credentials. Construction builds every component
 * lazily through the getJ... methods, makes a backup of the configuration, copies its values into
 * the form and then waits until the dialog closes. initializeFtpServer writes the form back into
 * the FtpServer object: OK keeps that state and then loads the server configuration, while Cancel
 * or closing the window restores the backup. Test connection writes and loads without closing,
 * Reset calls FtpServer.reset and refills the form, and Help shows one reused text window for the
 * selected tab.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.gui.LoadServerConfiguration;
import com.ibm.de.mainz.dorvemex.gui.MainWindow;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.dorvemex.gui.helper.JIntegerField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Dialog for globale network and proxy settings.
 */
public class NetworkSettings extends JDialog {

  /** Serial */
  private static final long serialVersionUID = 1L;

  /**
   * Root panel built by getJContentPane; it is created once, and every later call returns this
   * cached instance.
   */
  private JPanel jContentPane = null;

  /** Components of button bar: OK, Cancel, Help */
  private JButton jB_Ok = null;

  private JButton jB_Cancel = null;

  private JButton jB_Help = null;

  /** Tab panel for network and ftp proxy panels. */
  private JTabbedPane jTabPane = null;

  /** Network settings: server and timeout and connection details */
  private JPanel jP_Network = null;

  /** Ftp proxy settings. */
  private JPanel jP_FtpProxy = null;

  /** Panel for server settings: server entry box and timeout value */
  private JPanel jP_Server = null;

  /** Panel for Connection settings. */
  private JPanel jP_Socks = null;

  /** Label for server list */
  private JLabel jL_Server = null;

  /** List with named servers */
  private JComboBox jC_Server = null;

  /** Label for timeout */
  private JLabel jL_Timeout = null;

  /** Timeout value. */
  private JIntegerField jT_Timeout = null;

  /** Timeout unit as label. */
  private JLabel j_Timeout_Unit = null;

  /** Label of connection type: direct, socks 4, socks 5, http proxy. */
  private JLabel jL_Type = null;

  /** Radio button for direct connection */
  private JRadioButton jR_direct = null;

  /** Panel containing radio buttons for connection type. */
  private JPanel jP_Type = null;

  /** Radio button to enable socks 4. */
  private JRadioButton jR_Socks4 = null;

  /** Radio button to enable socks 5. */
  private JRadioButton jR_Socks5 = null;

  /** Radio button to enable http proxy. */
  private JRadioButton jR_HttpProxy = null;

  /** Label of connection server host. */
  private JLabel jL_ConnServer = null;

  /** Connection server host. */
  private JTextField jT_ConnServer = null;

  /** Label of connection server port. */
  private JLabel jL_ConnPort = null;

  /** Connection server port. */
  private JIntegerField jT_ConnPort = null;

  /** Label of userid of connection server. */
  private JLabel jL_ConnUserid = null;

  /** Panel containing userid and password of connection server. */
  private JPanel jP_ConnUserPw = null;

  /** Userid for connection server. */
  private JTextField jT_ConnUserid = null;

  /** Label for connection server pasword. */
  private JLabel jL_ConnPassword = null;

  /** Password for connection server. */
  private JPasswordField jLP_ConnPassword = null;

  /** Button to test the connection to the server. */
  private JButton jB_TestConn = null;

  /** Label of ftp proxy type. */
  private JLabel jL_FtpProxyType = null;

  /** Label of userid used for ftp proxy server. */
  private JLabel jL_FtpProxyUserid = null;

  /** Combo box to select ftp proxy type See FtpServer. */
  private JComboBox jC_FtpProxyType = null;

  /** Server name (host or ip address) of ftp proxy. */
  private JTextField jT_FtpProxy = null;

  /** Label of the port of the ftp proxy server */
  private JLabel jL_FtpProxyPort = null;

  /** Port of ftp proxy server */
  private JIntegerField jT_FtpProxyPort = null;

  /** Userid to logon on the ftp proxy. */
  private JTextField jT_FtpProxyUserid = null;

  /** Label of ftp proxy password. */
  private JLabel jL_FtpProxyPassword = null;

  /** Password to use for login on ftp proxy server. */
  private JPasswordField jP_FtpProxyPassword = null;

  /** Label of ftp proxy server. */
  private JLabel jL_FtpProxyServer = null;

  /** Ftp server settings. */
  private FtpServer ftp = null;

  /**
   * Groups the four connection type radio buttons so that selecting one deselects the others; each
   * getJR_ method adds its button here when it first creates it.
   */
  private ButtonGroup bg_conntype = new ButtonGroup();

  /** Label showing help hint for ftp proxy. */
  private JLabel jL_FtpProxyHelp = null;

  /**
   * Created on the first Help click by getHelpWindow and reused afterwards; closeWindow disposes
   * it together with this dialog.
   */
  private ShowTextFile helpWindow = null;

  /**
   * Button that calls FtpServer.reset after a confirmation prompt and reloads the form; see
   * getJB_Reset.
   */
  private JButton jB_Reset = null;

  /**
   * Creates and shows the modal dialog.
   * 
   * @param owner the owner frame
   */
  public NetworkSettings(Frame owner) {
    // Modal: once setVisible(true) is called below, the constructor does not return until the
    // dialog is hidden, so code after new NetworkSettings(...) runs only after the user has left
    // the dialog with OK, Cancel or the window close box.
    super(owner, true);
    // initialize must run before setVisible, because a modal dialog shown first would block here
    // with empty, unfilled fields.
    initialize();
    setVisible(true);
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    // This size is only provisional; the final size is computed from the preferred size at the end
    // of this method.
    this.setSize(484, 353);
    // getJContentPane creates every component through the lazy getters, so the fields used below
    // are non-null only after this call; moving the form filling above it would throw a
    // NullPointerException.
    this.setContentPane(getJContentPane());
    this.setTitle(GuiMsg.getString("NetworkSettings.title"));
    // Closing through the window frame behaves like Cancel and restores the backup copy.
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        closeWindow(false);
      }
    });
    // Cache existing ftp server configuration. 
    ftp = FtpServer.getFtpServer();
    // closeWindow(false) restores this backup, so it must be taken before Test connection or OK
    // can write any form value back into the configuration.
    FtpServer.makeBackupCopy(); // Make backup of ftp server configuration.
    /* Initialize boxes */
    String[] serverlist = AppData.getAppData().getServerAsArray();
    // A null server list leaves the combo box empty; because the combo is editable, a server name
    // can still be typed.
    if (serverlist != null) {
      for (String server : serverlist)
        jC_Server.addItem(server);
    }
    /*****************************************************************
     * Initialize all fields of form with values from a previous call to NetworkSettings.
     *****************************************************************/
    // Network settings 
    jC_Server.setSelectedItem(ftp.getServer());
    // Values are copied field by field from the cached ftp object. initializeFields repeats the
    // same sequence, so a new setting has to be added there, here and in initializeFtpServer.
    jT_Timeout.setValue(ftp.getTimeout());
    // Connection settings 
    jT_ConnServer.setText(ftp.getConnectionHost());
    jT_ConnPort.setValue(ftp.getConnectionPort());
    jT_ConnUserid.setText(ftp.getConnectionUserid());
    jLP_ConnPassword.setText(ftp.getConnectionPassword());
    // Selects the radio button for the stored type and enables or disables the connection host,
    // port and credential controls to match.
    checkConnType(ftp.getConnectionType());
    // Ftp proxy 
    jT_FtpProxy.setText(ftp.getFtp_proxy_host());
    jT_FtpProxyPort.setValue(ftp.getFtp_proxy_port());
    jT_FtpProxyUserid.setText(ftp.getFtp_proxy_user());
    jP_FtpProxyPassword.setText(ftp.getFtp_proxy_password());
    // Ftp Proxy types 
    for (int i = 0; i <= FtpServer.getMaxFtpProxyType(); i++)
      jC_FtpProxyType.addItem(GuiMsg.getString("List.FtpProxyType." + i));
    // The loop adds getMaxFtpProxyType()+1 entries, for example 4 entries when the maximum is 3.
    // The first item added to the empty combo box becomes selected, so type 0 needs no explicit
    // selection, and a stored type 2 selects the third entry. The combo index is saved as the
    // proxy type, so the order of the List.FtpProxyType.n texts must follow FtpServer's type
    // numbers.
    if (ftp.getFtp_proxy_type() != 0) {
      jC_FtpProxyType.setSelectedIndex(ftp.getFtp_proxy_type());
    }
    // Index 0 disables the FTP proxy host, port, userid and password fields; any other index
    // enables them.
    checkEnableFtpProxy(); // Enables only those fields which could possibly used.
    jT_FtpProxyPort.setMinimum(1); // Port can only have values between 1 and 65535 
    jT_FtpProxyPort.setMaximum(65535);
    jT_ConnPort.setMinimum(1);
    jT_ConnPort.setMaximum(65535);
    jT_Timeout.setMinimum(2); // Timeout can only have values between 2 and 600.
    jT_Timeout.setMaximum(600);
    /*****************************************************************
     * Layout and position window on screen
     *****************************************************************/
    Dimension tsize = this.getPreferredSize();
    // Adds 100 px of width and 30 px of height to the preferred size as margin; for example, a
    // preferred size of 384x353 becomes 484x383.
    tsize.width += 100;
    tsize.height += 30;
    this.setSize(tsize);
    // Centres the dialog on its owner, not on the screen. An owner at (100,50) sized 800x600 and a
    // dialog of 484x383 give x = 100+(800-484)/2 = 258 and y = 50+(600-383)/2 = 158 with integer
    // division. A dialog larger than its owner gets negative offsets and starts left of or above
    // it.
    Point point = this.getParent().getLocation();
    Dimension psize = this.getParent().getSize();
    this.setLocation(point.x + (psize.width - tsize.width) / 2, point.y + (psize.height - tsize.height) / 2);
  }

  /**
   * Initializing all fields of form with values from previous call to NetworkSettings.
   */
  protected void initializeFields() {
    // Re-fetches the configuration object instead of reusing the cached one, so that after
    // FtpServer.reset the form shows whatever getFtpServer now returns. In this class it is called
    // only from the Reset button.
    ftp = FtpServer.getFtpServer();
    // Clears the server list before refilling it; without this, every Reset would append the
    // servers a second time.
    jC_Server.removeAllItems();
    String[] serverlist = AppData.getAppData().getServerAsArray();
    if (serverlist != null) {
      for (String server : AppData.getAppData().getServerAsArray())
        jC_Server.addItem(server);
    }
    /*****************************************************************
     * Initialize all fields of form with values from a previous call to NetworkSettings.
     *****************************************************************/
    // Network settings 
    jC_Server.setSelectedItem(ftp.getServer());
    // Same field-by-field copy as in initialize; keep both in step with initializeFtpServer.
    jT_Timeout.setValue(ftp.getTimeout());
    // Connection settings 
    jT_ConnServer.setText(ftp.getConnectionHost());
    jT_ConnPort.setValue(ftp.getConnectionPort());
    jT_ConnUserid.setText(ftp.getConnectionUserid());
    jLP_ConnPassword.setText(ftp.getConnectionPassword());
    checkConnType(ftp.getConnectionType());
    // Ftp proxy 
    jT_FtpProxy.setText(ftp.getFtp_proxy_host());
    jT_FtpProxyPort.setValue(ftp.getFtp_proxy_port());
    jT_FtpProxyUserid.setText(ftp.getFtp_proxy_user());
    jP_FtpProxyPassword.setText(ftp.getFtp_proxy_password());
    // Ftp Proxy types 
    jC_FtpProxyType.removeAllItems();
    for (int i = 0; i <= FtpServer.getMaxFtpProxyType(); i++)
      jC_FtpProxyType.addItem(GuiMsg.getString("List.FtpProxyType." + i));
    if (ftp.getFtp_proxy_type() != 0) {
      jC_FtpProxyType.setSelectedIndex(ftp.getFtp_proxy_type());
    }
    // Must come after the proxy type is selected, so that the enabled state matches the reloaded
    // type.
    checkEnableFtpProxy(); // Enables only those fields which could possibly used.
    jT_FtpProxyPort.setMinimum(1); // Port can only have values between 1 and 65535 
    jT_FtpProxyPort.setMaximum(65535);
    jT_ConnPort.setMinimum(1);
    jT_ConnPort.setMaximum(65535);
    jT_Timeout.setMinimum(2); // Timeout can only have values between 2 and 600.
    jT_Timeout.setMaximum(600);
  }

  /**
   * Stores the values of all form fields in the ftp server configuration.
   */
  protected void initializeFtpServer() {
    // Network settings 
    ftp.setServer((String) jC_Server.getSelectedItem());
    // Copies the form into the shared ftp object without closing or saving, so OK and Test
    // connection both call this first, and Cancel can still undo it through the backup copy. The
    // server name comes from the editable combo box, so a typed name that is not in the list is
    // stored as well. Timeout and ports are read through getIntValue of the integer fields.
    ftp.setTimeout(jT_Timeout.getIntValue());
    // Connection settings 
    if (jR_direct.isSelected())
      ftp.setConnectionType(0);
    // The radio buttons map to connection types 0 direct, 1 SOCKS 4, 2 SOCKS 5 and 3 HTTP proxy,
    // the same codes checkConnType reads. If no button is selected, for example when the stored
    // type was outside 0..3 on opening, setConnectionType is not called and the previous type
    // stays.
    if (jR_Socks4.isSelected())
      ftp.setConnectionType(1);
    if (jR_Socks5.isSelected())
      ftp.setConnectionType(2);
    if (jR_HttpProxy.isSelected())
      ftp.setConnectionType(3);
    ftp.setConnectionHost(jT_ConnServer.getText());
    ftp.setConnectionPort(jT_ConnPort.getIntValue());
    ftp.setConnectionUserid(jT_ConnUserid.getText());
    // getPassword returns a char array; String.valueOf turns it into the String that the FtpServer
    // setter takes.
    ftp.setConnectionPassword(String.valueOf(jLP_ConnPassword.getPassword()));
    // Ftp proxy 
    ftp.setFtp_proxy_type(jC_FtpProxyType.getSelectedIndex());
    // The proxy type stored is the combo box index. Host, port, userid and password are written
    // even while their fields are disabled, so values entered for a proxy are kept when the type
    // is switched to 0.
    ftp.setFtp_proxy_host(jT_FtpProxy.getText());
    ftp.setFtp_proxy_port(jT_FtpProxyPort.getIntValue());
    ftp.setFtp_proxy_user(jT_FtpProxyUserid.getText());
    ftp.setFtp_proxy_password(String.valueOf(jP_FtpProxyPassword.getPassword()));
  }

  /**
   * 
   * @param ct Connection type: 0 direct, 1 socks 4, 2 socks 5, 3 http proxy.
   */
  private void checkConnType(int ct) {
    // Initialize type radio buttons and enable all except for jR_direct 
    boolean enable = true;
    // Initialization, initializeFields and the four radio button listeners all route through this
    // method, so the label and the enabled state follow the chosen type. Type 0 selects direct and
    // disables host, port and the userid/password controls without touching the label. Types 1 and
    // 2 set the SOCKS server label, and type 3 sets the HTTP proxy label. Any other value selects
    // no button and leaves everything enabled, with the label unchanged.
    if (ct == 0) {
      jR_direct.setSelected(true);
      enable = false; // Disable server, port, userid and password fields
    } else if (ct == 1) {
      jR_Socks4.setSelected(true); // Set correct radio button 
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
    } else if (ct == 2) {
      jR_Socks5.setSelected(true);
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
    } else if (ct == 3) {
      jR_HttpProxy.setSelected(true);
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.HttpProxy"));
    }
    // Enable or disable according to connection type 
    jT_ConnServer.setEnabled(enable);
    jT_ConnPort.setEnabled(enable);
    jT_ConnUserid.setEnabled(enable);
    jP_ConnUserPw.setEnabled(enable);
  }

  /**
   * Closes the window and disposes it; restores the initial ftp server configuration unless save is set.
   */
  protected void closeWindow(boolean save) {
    // save=false restores the configuration saved by makeBackupCopy in initialize, discarding
    // anything written by initializeFtpServer during Test connection; save=true keeps the current
    // ftp state.
    if (!save)
      // if not save changes, restore the backup copy of initial server configuration 
      FtpServer.restoreBackupCopy();
    // Hiding the dialog ends the modal wait in the constructor; dispose then releases the window's
    // native resources.
    setVisible(false);
    dispose();
    if (helpWindow != null)
      // if not null, close help window 
      helpWindow.dispose();
  }

  /**
   * Loads the server configuration.
   */
  protected boolean loadServerConfiguration(boolean parent) {
    // Runs LoadServerConfiguration with the main window as owner when parent is true, as OK does
    // after this dialog has been closed, and with this dialog as owner for Test connection. It
    // returns the result of getConfigFromServer, and Test connection shows its success message
    // only when that result is true.
    LoadServerConfiguration lsc = new LoadServerConfiguration( (parent) 
        ? (Window) MainWindow.getMainWindow() : (Window) this);
    return lsc.getConfigFromServer();
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Row 0 holds the tab pane across all 5 columns with both weights set to 1, so it takes all
    // extra space. Row 2 is the button bar: OK, Cancel at column 1, Reset at 2, Test connection at
    // 3 and Help at 4. OK uses a RELATIVE gridx, and as the first component added to row 2 it
    // lands in column 0. Test connection has weightx 1, so its cell absorbs extra width while the
    // button stays centred, which pushes Help to the right edge (anchor EAST).
    if (jContentPane == null) {
      GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
      gridBagConstraints8.gridx = 2;
      gridBagConstraints8.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints8.gridy = 2;
      GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
      gridBagConstraints7.anchor = GridBagConstraints.WEST;
      gridBagConstraints7.gridx = 0;
      gridBagConstraints7.gridy = 5;
      gridBagConstraints7.insets = new Insets(10, 10, 0, 0);
      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      gridBagConstraints6.gridx = 3;
      gridBagConstraints6.weightx = 1.0;
      gridBagConstraints6.insets = new Insets(10, 10, 10, 10);
      gridBagConstraints6.anchor = GridBagConstraints.CENTER;
      gridBagConstraints6.gridy = 2;
      GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
      gridBagConstraints5.fill = GridBagConstraints.BOTH;
      gridBagConstraints5.gridy = 0;
      gridBagConstraints5.weightx = 1.0;
      gridBagConstraints5.weighty = 1.0;
      gridBagConstraints5.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints5.gridwidth = 5;
      gridBagConstraints5.gridx = 0;
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 4;
      gridBagConstraints2.fill = GridBagConstraints.NONE;
      gridBagConstraints2.anchor = GridBagConstraints.EAST;
      gridBagConstraints2.weightx = 0.0;
      gridBagConstraints2.insets = new Insets(10, 0, 10, 10);
      gridBagConstraints2.gridy = 2;
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints1.gridy = 2;
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
      gridBagConstraints.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints.gridy = 2;
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      jContentPane.add(getJB_Ok(), gridBagConstraints);
      jContentPane.add(getJB_Cancel(), gridBagConstraints1);
      jContentPane.add(getJB_Help(), gridBagConstraints2);
      jContentPane.add(getJTabPane(), gridBagConstraints5);
      jContentPane.add(getJB_TestConn(), gridBagConstraints6);
      jContentPane.add(getJB_Reset(), gridBagConstraints8);
    }
    return jContentPane;
  }

  /**
   * This method initializes jB_Ok
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Ok() {
    // OK writes the form into ftp, closes with save=true so no backup is restored, and then loads
    // the server configuration with the main window as owner. Writing must come before closing,
    // and the load then uses the settings just kept.
    if (jB_Ok == null) {
      jB_Ok = new JButton();
      jB_Ok.setText(GuiMsg.getString("Common.jB_Ok"));
      jB_Ok.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          initializeFtpServer();
          saveAndClose();
          loadServerConfiguration(true);
        }
      });
    }
    return jB_Ok;
  }

  /**
   * Save result to ftp server and close the current window.
   */
  protected void saveAndClose() {
    // Keeps the current ftp state by closing with save=true. It does not write the form itself, so
    // initializeFtpServer must be called before it.
    closeWindow(true);
  }

  /**
   * This method initializes jB_Cancel
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Cancel() {
    // Cancel discards every change made in this dialog, including values written by Test
    // connection, by restoring the backup.
    if (jB_Cancel == null) {
      jB_Cancel = new JButton();
      jB_Cancel.setText(GuiMsg.getString("Common.jB_Cancel"));
      jB_Cancel.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          closeWindow(false);
        }
      });
    }
    return jB_Cancel;
  }

  /**
   * This method initializes jB_Help
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Help() {
    // Help shows the text for the tab that is selected at the moment of the click; see
    // getHelpWindow.
    if (jB_Help == null) {
      jB_Help = new JButton();
      jB_Help.setText(GuiMsg.getString("Common.jB_Help"));
      jB_Help.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          getHelpWindow().setVisible(true);
        }
      });
    }
    return jB_Help;
  }

  /**
   * Returns the help window for FTP settings help.
   * 
   * @return The help window.
   */
  protected ShowTextFile getHelpWindow() {
    // Tab index 0 (network settings) gets the network help resource, and any other tab gets the
    // FTP proxy one. The window is created once, and later calls only swap its text resource, so
    // its title stays the network settings help title. The caller makes it visible.
    String resource = null;
    if (jTabPane.getSelectedIndex() == 0) {
      resource = GuiMsg.getString("NetworkSettings.Help.File.NetworkSettings");
    } else {
      resource = GuiMsg.getString("NetworkSettings.Help.File.FtpProxySettings");
    }
    if (helpWindow == null) {
      helpWindow = new ShowTextFile(this, GuiMsg.getString("NetworkSettings.Help.NetworkSettings.Title"), resource);
    } else {
      helpWindow.setTextResource(resource);
    }
    return helpWindow;
  }

  /**
   * This method initializes jTabPane
   * 
   * @return javax.swing.JTabbedPane
   */
  private JTabbedPane getJTabPane() {
    // The order in which tabs are added fixes the indices that getHelpWindow relies on: 0 is the
    // network panel and 1 the FTP proxy panel.
    if (jTabPane == null) {
      jTabPane = new JTabbedPane();
      jTabPane.addTab( GuiMsg.getString("NetworkSettings.TabPane.NetworkSettings.Title"), null, getJP_Network(), GuiMsg.getString("NetworkSettings.TabPane.NetworkSettings.Tooltip") );
      jTabPane.addTab( GuiMsg.getString("NetworkSettings.TabPane.FtpProxy.Title"), null, getJP_FtpProxy(), GuiMsg.getString("NetworkSettings.TabPane.FtpProxy.Tooltip") );
    }
    return jTabPane;
  }

  /**
   * This method initializes jP_Network
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Network() {
    // The server panel sits in row 0 with weightx 1 and the connection panel in row 1. Both have
    // weighty 1, fill HORIZONTAL and anchor NORTH, so extra height is split between the rows and
    // each panel stays at the top of its cell instead of stretching.
    if (jP_Network == null) {
      GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
      gridBagConstraints4.gridx = 0;
      gridBagConstraints4.insets = new Insets(0, 5, 5, 0);
      gridBagConstraints4.weightx = 0.0D;
      gridBagConstraints4.weighty = 1.0;
      gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints4.anchor = GridBagConstraints.NORTH;
      gridBagConstraints4.gridy = 1;
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.gridx = 0;
      gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints3.weightx = 1.0D;
      gridBagConstraints3.weighty = 1.0;
      gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints3.anchor = GridBagConstraints.NORTH;
      gridBagConstraints3.gridy = 0;
      jP_Network = new JPanel();
      jP_Network.setLayout(new GridBagLayout());
      jP_Network.add(getJP_Server(), gridBagConstraints3);
      jP_Network.add(getJP_Socks(), gridBagConstraints4);
    }
    return jP_Network;
  }

  /**
   * This method initializes jP_FtpProxy
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_FtpProxy() {
    // Grid layout of the FTP proxy tab. Row 0 holds the type label and combo box. Row 1 holds the
    // host label and field (weightx 1.5), then the port label at column 3 and the port field at
    // column 4. Row 2 holds the userid and row 3 the password; the password row has weighty 1 and
    // a NORTH anchor, so it takes the spare height and the rows above stay packed at the top. Row
    // 4 shows the help hint across two columns. The labels are created here rather than in
    // getters, so they exist only after this method has run.
    if (jP_FtpProxy == null) {
      GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
      gridBagConstraints21.gridx = 0;
      gridBagConstraints21.anchor = GridBagConstraints.WEST;
      gridBagConstraints21.insets = new Insets(5, 10, 5, 0);
      gridBagConstraints21.gridy = 2;
      GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
      gridBagConstraints20.fill = GridBagConstraints.VERTICAL;
      gridBagConstraints20.gridx = 4;
      gridBagConstraints20.gridy = 1;
      gridBagConstraints20.weightx = 0.0D;
      gridBagConstraints20.insets = new Insets(10, 10, 5, 10);
      GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
      gridBagConstraints19.insets = new Insets(10, 10, 5, 0);
      gridBagConstraints19.gridy = 1;
      gridBagConstraints19.gridx = 3;
      GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
      gridBagConstraints16.anchor = GridBagConstraints.WEST;
      gridBagConstraints16.gridwidth = 2;
      gridBagConstraints16.gridx = 0;
      gridBagConstraints16.gridy = 4;
      gridBagConstraints16.insets = new Insets(15, 10, 15, 5);
      GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
      gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints15.gridx = 1;
      gridBagConstraints15.gridy = 3;
      gridBagConstraints15.weightx = 1.0D;
      gridBagConstraints15.weighty = 1.0;
      gridBagConstraints15.anchor = GridBagConstraints.NORTH;
      gridBagConstraints15.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
      gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints14.gridx = 0;
      gridBagConstraints14.gridy = 3;
      gridBagConstraints14.weighty = 1.0;
      gridBagConstraints14.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
      gridBagConstraints13.fill = GridBagConstraints.BOTH;
      gridBagConstraints13.gridx = 1;
      gridBagConstraints13.gridy = 2;
      gridBagConstraints13.weightx = 1.0D;
      gridBagConstraints13.anchor = GridBagConstraints.WEST;
      gridBagConstraints13.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
      gridBagConstraints12.fill = GridBagConstraints.BOTH;
      gridBagConstraints12.gridx = 1;
      gridBagConstraints12.gridy = 1;
      gridBagConstraints12.weightx = 1.5D;
      gridBagConstraints12.insets = new Insets(10, 10, 5, 0);
      GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
      gridBagConstraints11.anchor = GridBagConstraints.WEST;
      gridBagConstraints11.gridx = 0;
      gridBagConstraints11.gridy = 1;
      gridBagConstraints11.insets = new Insets(10, 10, 5, 0);
      GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
      gridBagConstraints10.anchor = GridBagConstraints.WEST;
      gridBagConstraints10.insets = new Insets(15, 10, 15, 0);
      gridBagConstraints10.gridwidth = 1;
      gridBagConstraints10.gridx = 1;
      gridBagConstraints10.gridy = 0;
      gridBagConstraints10.weightx = 1.0D;
      gridBagConstraints10.fill = GridBagConstraints.BOTH;
      GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
      gridBagConstraints9.anchor = GridBagConstraints.WEST;
      gridBagConstraints9.gridx = 0;
      gridBagConstraints9.gridy = 0;
      gridBagConstraints9.insets = new Insets(15, 10, 15, 0);
      GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
      gridBagConstraints17.gridx = 1;
      gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints17.weightx = 1.0D;
      gridBagConstraints17.weighty = 1.0D;
      gridBagConstraints17.anchor = GridBagConstraints.NORTH;
      gridBagConstraints17.insets = new Insets(10, 10, 0, 10);
      gridBagConstraints17.gridy = 1;
      jL_FtpProxyPassword = new JLabel();
      jL_FtpProxyPassword.setText(GuiMsg.getString("NetworkSettings.jl_FtpProxyPassword"));
      jL_FtpProxyPort = new JLabel();
      jL_FtpProxyPort.setText(GuiMsg.getString("NetworkSettings.jL_FtpProxyPort"));
      jL_FtpProxyUserid = new JLabel();
      jL_FtpProxyUserid.setText(GuiMsg.getString("NetworkSettings.jL_FtpProxyUserid"));
      jL_FtpProxyType = new JLabel();
      jL_FtpProxyType.setText(GuiMsg.getString("NetworkSettings.jL_FtpProxyType"));
      jL_FtpProxyHelp = new JLabel();
      jL_FtpProxyHelp.setText(GuiMsg.getString("NetworkSettings.jL_FtpProxyHelpHint"));
      jL_FtpProxyServer = new JLabel();
      jL_FtpProxyServer.setText(GuiMsg.getString("NetworkSettings.jL_FtpProxyServer"));
      jP_FtpProxy = new JPanel();
      jP_FtpProxy.setLayout(new GridBagLayout());
      jP_FtpProxy.add(jL_FtpProxyType, gridBagConstraints9);
      jP_FtpProxy.add(getJC_FtpProxyType(), gridBagConstraints10);
      jP_FtpProxy.add(jL_FtpProxyServer, gridBagConstraints11);
      jP_FtpProxy.add(getJT_FtpProxy(), gridBagConstraints12);
      jP_FtpProxy.add(jL_FtpProxyUserid, gridBagConstraints21);
      jP_FtpProxy.add(getJT_FtpProxyUserid(), gridBagConstraints13);
      jP_FtpProxy.add(jL_FtpProxyPassword, gridBagConstraints14);
      jP_FtpProxy.add(getJP_FtpProxyPassword(), gridBagConstraints15);
      jP_FtpProxy.add(jL_FtpProxyHelp, gridBagConstraints16);
      jP_FtpProxy.add(jL_FtpProxyPort, gridBagConstraints19);
      jP_FtpProxy.add(getJT_FtpProxyPort(), gridBagConstraints20);
    }
    return jP_FtpProxy;
  }

  /**
   * This method initializes jP_Server
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Server() {
    // Row 0 puts the server label first; its constraints leave gridx and gridy RELATIVE, and
    // because it is added first it goes to column 0. The editable server combo follows across
    // columns 1 and 2. Row 1 holds the timeout label, field and unit label; the unit label takes
    // the extra width (weightx 1, anchor WEST), so the field keeps its size.
    if (jP_Server == null) {
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 2;
      gridBagConstraints2.weightx = 1.0D;
      gridBagConstraints2.anchor = GridBagConstraints.WEST;
      gridBagConstraints2.insets = new Insets(10, 0, 10, 10);
      gridBagConstraints2.gridy = 1;
      j_Timeout_Unit = new JLabel();
      j_Timeout_Unit.setText(GuiMsg.getString("NetworkSettings.jL_Timeout_Unit"));
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.weightx = 0.0D;
      gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
      gridBagConstraints1.anchor = GridBagConstraints.WEST;
      gridBagConstraints1.gridx = 1;
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints.gridy = 1;
      jL_Timeout = new JLabel();
      jL_Timeout.setText(GuiMsg.getString("NetworkSettings.jL_TimeOut"));
      GridBagConstraints gridBagConstraintsS1 = new GridBagConstraints();
      gridBagConstraintsS1.insets = new Insets(10, 10, 0, 0);
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.fill = GridBagConstraints.BOTH;
      gridBagConstraints3.gridy = 0;
      gridBagConstraints3.weightx = 0.0D;
      gridBagConstraints3.insets = new Insets(10, 10, 0, 10);
      gridBagConstraints3.gridwidth = 2;
      gridBagConstraints3.gridx = 1;
      jL_Server = new JLabel();
      jL_Server.setText(GuiMsg.getString("NetworkSettings.jL_Server"));
      jP_Server = new JPanel();
      javax.swing.border.TitledBorder panelBorderService = javax.swing.BorderFactory.createTitledBorder(null,
              GuiMsg.getString("NetworkSettings.jP_ServerBorder"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
              javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51));
      jP_Server.setBorder(panelBorderService);
      jP_Server.setLayout(new GridBagLayout());
      jP_Server.add(jL_Server, gridBagConstraintsS1);
      jP_Server.add(getJC_Server(), gridBagConstraints3);
      jP_Server.add(jL_Timeout, gridBagConstraints);
      jP_Server.add(getJT_Timeout(), gridBagConstraints1);
      jP_Server.add(j_Timeout_Unit, gridBagConstraints2);
    }
    return jP_Server;
  }

  /**
   * This method initializes jP_Socks
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Socks() {
    // Row 0 holds the type label and the radio button panel spanning columns 2 to 4. Row 1 holds
    // the server label, the host field (weightx 1), the port label at column 3 and the port field
    // at column 4. Row 2 holds the userid label and the userid/password panel across three
    // columns. The server label starts with the SOCKS text, and checkConnType replaces it for
    // types 1 to 3.
    if (jP_Socks == null) {
      GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
      gridBagConstraints17.gridx = 2;
      gridBagConstraints17.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints17.weightx = 1.0D;
      gridBagConstraints17.gridwidth = 3;
      gridBagConstraints17.gridy = 2;
      GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
      gridBagConstraints16.gridx = 0;
      gridBagConstraints16.insets = new Insets(5, 5, 5, 0);
      gridBagConstraints16.anchor = GridBagConstraints.EAST;
      gridBagConstraints16.gridy = 2;
      jL_ConnUserid = new JLabel();
      jL_ConnUserid.setText(GuiMsg.getString("NetworkSettings.jL_ConnUserid"));
      GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
      gridBagConstraints15.fill = GridBagConstraints.VERTICAL;
      gridBagConstraints15.gridy = 1;
      gridBagConstraints15.weightx = 0.0D;
      gridBagConstraints15.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints15.gridx = 4;
      GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
      gridBagConstraints14.gridx = 3;
      gridBagConstraints14.insets = new Insets(5, 10, 0, 5);
      gridBagConstraints14.gridy = 1;
      jL_ConnPort = new JLabel();
      jL_ConnPort.setText(GuiMsg.getString("NetworkSettings.jL_ConnPort"));
      GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
      gridBagConstraints13.fill = GridBagConstraints.BOTH;
      gridBagConstraints13.gridy = 1;
      gridBagConstraints13.weightx = 1.0D;
      gridBagConstraints13.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints13.gridx = 2;
      GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
      gridBagConstraints12.gridx = 0;
      gridBagConstraints12.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints12.anchor = GridBagConstraints.EAST;
      gridBagConstraints12.gridy = 1;
      jL_ConnServer = new JLabel();
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
      GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
      gridBagConstraints7.gridx = 2;
      gridBagConstraints7.weightx = 1.0D;
      gridBagConstraints7.anchor = GridBagConstraints.WEST;
      gridBagConstraints7.insets = new Insets(0, 5, 0, 5);
      gridBagConstraints7.gridwidth = 3;
      gridBagConstraints7.gridy = 0;
      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      gridBagConstraints6.gridx = 0;
      gridBagConstraints6.insets = new Insets(0, 5, 0, 5);
      gridBagConstraints6.anchor = GridBagConstraints.EAST;
      gridBagConstraints6.gridy = 0;
      jL_Type = new JLabel();
      jL_Type.setText(GuiMsg.getString("NetworkSettings.jL_Type"));
      jP_Socks = new JPanel();
      jP_Socks.setLayout(new GridBagLayout());
      javax.swing.border.TitledBorder panelBorderService = javax.swing.BorderFactory.createTitledBorder(null,
              GuiMsg.getString("NetworkSettings.jP_SocksBorder"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
              javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51));
      jP_Socks.setBorder(panelBorderService);
      jP_Socks.add(jL_Type, gridBagConstraints6);
      jP_Socks.add(getJP_Type(), gridBagConstraints7);
      jP_Socks.add(jL_ConnServer, gridBagConstraints12);
      jP_Socks.add(getJT_ConnServer(), gridBagConstraints13);
      jP_Socks.add(jL_ConnPort, gridBagConstraints14);
      jP_Socks.add(getJT_ConnPort(), gridBagConstraints15);
      jP_Socks.add(jL_ConnUserid, gridBagConstraints16);
      jP_Socks.add(getJP_ConnUserPw(), gridBagConstraints17);
    }
    return jP_Socks;
  }

  /**
   * This method initializes jC_Server
   * 
   * @return javax.swing.JComboBox
   */
  private JComboBox getJC_Server() {
    // Editable, so a server name can be typed as well as picked from the list loaded from AppData.
    if (jC_Server == null) {
      jC_Server = new JComboBox();
      jC_Server.setEditable(true);
    }
    return jC_Server;
  }

  /**
   * This method initializes jT_Timeout
   * 
   * @return JIntegerField
   */
  private JIntegerField getJT_Timeout() {
    // Three columns fit the largest allowed timeout, 600. Pinning the minimum size to the
    // preferred size stops GridBagLayout from shrinking the field to nothing when the dialog is
    // too small for the preferred sizes.
    if (jT_Timeout == null) {
      jT_Timeout = new JIntegerField();
      jT_Timeout.setColumns(3);
      jT_Timeout.setMinimumSize(jT_Timeout.getPreferredSize());
    }
    return jT_Timeout;
  }

  /**
   * This method initializes jR_direct
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_direct() {
    // Each radio button's listener calls checkConnType with its code, so the label and the field
    // enabling change at once; the button also joins bg_conntype for mutual exclusion. Code 0
    // disables the proxy host, port and credentials.
    if (jR_direct == null) {
      jR_direct = new JRadioButton();
      jR_direct.setText(GuiMsg.getString("NetworkSettings.jR_direct"));
      jR_direct.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          checkConnType(0);
        }
      });
      bg_conntype.add(jR_direct);
    }
    return jR_direct;
  }

  /**
   * This method initializes jP_Type
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Type() {
    // FlowLayout places the four buttons left to right in code order 0 to 3.
    if (jP_Type == null) {
      jP_Type = new JPanel();
      jP_Type.setLayout(new FlowLayout());
      jP_Type.add(getJR_direct(), null);
      jP_Type.add(getJR_Socks4(), null);
      jP_Type.add(getJR_Socks5(), null);
      jP_Type.add(getJR_HttpProxy(), null);
    }
    return jP_Type;
  }

  /**
   * This method initializes jR_Socks4
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_Socks4() {
    // Code 1 selects SOCKS 4 and labels the host field with the SOCKS text.
    if (jR_Socks4 == null) {
      jR_Socks4 = new JRadioButton();
      jR_Socks4.setText(GuiMsg.getString("NetworkSettings.jR_Socks4"));
      jR_Socks4.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          checkConnType(1);
        }
      });
      bg_conntype.add(jR_Socks4);
    }
    return jR_Socks4;
  }

  /**
   * This method initializes jR_Socks5
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_Socks5() {
    // Code 2 selects SOCKS 5 and uses the same SOCKS label as code 1.
    if (jR_Socks5 == null) {
      jR_Socks5 = new JRadioButton();
      jR_Socks5.setText(GuiMsg.getString("NetworkSettings.jR_Socks5"));
      jR_Socks5.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          checkConnType(2);
        }
      });
      bg_conntype.add(jR_Socks5);
    }
    return jR_Socks5;
  }

  /**
   * This method initializes jR_HttpProxy
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_HttpProxy() {
    // Code 3 selects the HTTP proxy and switches the host label to the HTTP proxy text.
    if (jR_HttpProxy == null) {
      jR_HttpProxy = new JRadioButton();
      jR_HttpProxy.setText(GuiMsg.getString("NetworkSettings.jR_HttpProxy"));
      jR_HttpProxy.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          checkConnType(3);
        }
      });
      bg_conntype.add(jR_HttpProxy);
    }
    return jR_HttpProxy;
  }

  /**
   * This method initializes jT_ConnServer
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_ConnServer() {
    if (jT_ConnServer == null) {
      jT_ConnServer = new JTextField();
    }
    return jT_ConnServer;
  }

  /**
   * This method initializes jT_ConnPort
   * 
   * @return javax.swing.JFormattedTextField
   */
  private JFormattedTextField getJT_ConnPort() {
    // Declared as returning JFormattedTextField but built as a JIntegerField, which initialize and
    // initializeFtpServer use through the field's type. Five columns fit port 65535, and the
    // minimum size is pinned as for the timeout field.
    if (jT_ConnPort == null) {
      jT_ConnPort = new JIntegerField();
      jT_ConnPort.setColumns(5);
      jT_ConnPort.setMinimumSize(jT_ConnPort.getPreferredSize());
    }
    return jT_ConnPort;
  }

  /**
   * This method initializes jP_ConnUserPw
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_ConnUserPw() {
    // The userid field is added first with RELATIVE constraints and lands in column 0, the
    // password label in column 1 and the password field in column 2. Both fields have weightx 1,
    // so they share extra width equally.
    if (jP_ConnUserPw == null) {
      GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
      gridBagConstraints19.fill = GridBagConstraints.BOTH;
      gridBagConstraints19.gridy = 0;
      gridBagConstraints19.weightx = 1.0D;
      gridBagConstraints19.insets = new Insets(5, 5, 5, 0);
      gridBagConstraints19.gridx = 2;
      GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
      gridBagConstraints18.gridx = 1;
      gridBagConstraints18.insets = new Insets(5, 10, 5, 5);
      gridBagConstraints18.gridy = 0;
      jL_ConnPassword = new JLabel();
      jL_ConnPassword.setText(GuiMsg.getString("NetworkSettings.jL_ConnPassword"));
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.fill = GridBagConstraints.BOTH;
      gridBagConstraints3.insets = new Insets(5, 0, 5, 5);
      gridBagConstraints3.weightx = 1.0D;
      jP_ConnUserPw = new JPanel();
      jP_ConnUserPw.setLayout(new GridBagLayout());
      jP_ConnUserPw.add(getJT_ConnUserid(), gridBagConstraints3);
      jP_ConnUserPw.add(jL_ConnPassword, gridBagConstraints18);
      jP_ConnUserPw.add(getJLP_ConnPassword(), gridBagConstraints19);
    }
    return jP_ConnUserPw;
  }

  /**
   * This method initializes jT_ConnUserid
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_ConnUserid() {
    if (jT_ConnUserid == null) {
      jT_ConnUserid = new JTextField();
    }
    return jT_ConnUserid;
  }

  /**
   * This method initializes jLP_ConnPassword
   * 
   * @return javax.swing.JPasswordField
   */
  private JPasswordField getJLP_ConnPassword() {
    if (jLP_ConnPassword == null) {
      jLP_ConnPassword = new JPasswordField();
    }
    return jLP_ConnPassword;
  }

  /**
   * This method initializes jB_TestConn
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_TestConn() {
    // Writes the form into ftp first, so the test uses the values on screen, then loads the server
    // configuration with this dialog as owner; the dialog stays open. The written values remain in
    // ftp unless Cancel restores the backup. Only success is reported from here.
    if (jB_TestConn == null) {
      jB_TestConn = new JButton();
      jB_TestConn.setText(GuiMsg.getString("NetworkSettings.jB_TestConn"));
      jB_TestConn.setToolTipText(GuiMsg.getString("NetworkSettings.jB_TestConn_Tooltip"));
      jB_TestConn.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          initializeFtpServer();
          if (loadServerConfiguration(false)) {
            JOptionPane.showMessageDialog(NetworkSettings.this, GuiMsg.getString("NetworkSettings.Dialog.TestConnection.Msg.Ok"), GuiMsg.getString("NetworkSettings.Dialog.TestConnection.Title.Ok"),
                    JOptionPane.INFORMATION_MESSAGE);
          }
        }
      });
    }
    return jB_TestConn;
  }

  /**
   * Enables appropriate fields connected to a ftp proxy and disables the other ones.
   */
  protected void checkEnableFtpProxy() {
    // Index 0 is the no-proxy entry and disables the host, port, userid and password fields. An
    // empty combo box reports -1, which counts as enabled.
    boolean enable = (jC_FtpProxyType.getSelectedIndex() != 0);
    jT_FtpProxy.setEnabled(enable);
    jT_FtpProxyPort.setEnabled(enable);
    jT_FtpProxyUserid.setEnabled(enable);
    jP_FtpProxyPassword.setEnabled(enable);
  }

  /**
   * This method initializes jC_FtpProxyType
   * 
   * @return javax.swing.JComboBox
   */
  private JComboBox getJC_FtpProxyType() {
    // The listener runs on user selection and also when the first item added to an empty list
    // becomes selected, which keeps field enabling in step while initialize and initializeFields
    // fill the list.
    if (jC_FtpProxyType == null) {
      jC_FtpProxyType = new JComboBox();
      jC_FtpProxyType.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          checkEnableFtpProxy();
        }
      });
    }
    return jC_FtpProxyType;
  }

  /**
   * This method initializes jT_FtpProxy
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_FtpProxy() {
    if (jT_FtpProxy == null) {
      jT_FtpProxy = new JTextField();
    }
    return jT_FtpProxy;
  }

  /**
   * This method initializes jT_FtpProxyPort
   * 
   * @return JIntegerField
   */
  private JIntegerField getJT_FtpProxyPort() {
    // Five columns fit port 65535; the minimum size is pinned to the preferred size as for the
    // other integer fields.
    if (jT_FtpProxyPort == null) {
      jT_FtpProxyPort = new JIntegerField();
      jT_FtpProxyPort.setColumns(5);
      jT_FtpProxyPort.setMinimumSize(jT_FtpProxyPort.getPreferredSize());
    }
    return jT_FtpProxyPort;
  }

  /**
   * This method initializes jT_FtpProxyUserid
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_FtpProxyUserid() {
    if (jT_FtpProxyUserid == null) {
      jT_FtpProxyUserid = new JTextField();
    }
    return jT_FtpProxyUserid;
  }

  /**
   * This method initializes jP_FtpProxyPassword
   * 
   * @return javax.swing.JPasswordField
   */
  private JPasswordField getJP_FtpProxyPassword() {
    if (jP_FtpProxyPassword == null) {
      jP_FtpProxyPassword = new JPasswordField();
    }
    return jP_FtpProxyPassword;
  }

  /**
   * This method initializes jB_Reset
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Reset() {
    // Asks for confirmation, and only OK_OPTION proceeds; Cancel or closing the prompt leaves
    // everything unchanged. After FtpServer.reset, initializeFields refills every control from the
    // configuration. This method does not touch the backup copy taken when the dialog opened.
    if (jB_Reset == null) {
      jB_Reset = new JButton();
      jB_Reset.setText(GuiMsg.getString("NetworkSettings.jB_Reset"));
      jB_Reset.setToolTipText(GuiMsg.getString("NetworkSettings.jB_Reset_Tooltip"));
      jB_Reset.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          if (JOptionPane.showConfirmDialog(NetworkSettings.this, GuiMsg.getString("MainWindow.Dialog.FtpReset.Msg"), GuiMsg.getString("MainWindow.Dialog.FtpReset.Title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // Does user want to really reset ftp configuration? 
            FtpServer.reset(); // Reset ftp server
            initializeFields(); // Re-initializes all visual components with their default values (read from ftp server)
          }
        }
      });
    }
    return jB_Reset;
  }

}
