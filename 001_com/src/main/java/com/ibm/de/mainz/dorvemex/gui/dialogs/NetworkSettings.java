/*
 * Modal Swing dialog that edits the download-server and connection settings held by the FtpServer
 * object, plus a caching-proxy flag held by AppData. The constructor builds every widget lazily
 * through the getter chain that starts at getJContentPane. It then takes a backup with
 * FtpServer.makeBackupCopy, loads the current values into the controls and blocks in setVisible
 * until the dialog closes. OK, Ctrl+S and the test button first write every control back into
 * FtpServer with initializeFtpServer, then validate and fetch configuration through
 * LoadServerConfiguration. Only a successful OK reaches closeWindow(true); Cancel, Escape and the
 * window close button call FtpServer.restoreBackupCopy instead.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.Messages;
import com.ibm.de.mainz.dorvemex.gui.LoadServerConfiguration;
import com.ibm.de.mainz.dorvemex.gui.MainWindow;
import com.ibm.de.mainz.dorvemex.gui.helper.AccessRelation;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.dorvemex.gui.helper.JIntegerField;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Dialog for configure the network settings and the concrete download server.
 * 
 */

public class NetworkSettings extends JDialog
{

  private static final long serialVersionUID = 1L;

  private JPanel    jContentPane     = null;

  private JButton   jB_Ok            = null;
  private JButton   jB_Cancel        = null;
  private JButton   jB_Help          = null;
  /**
   * Its selected index also picks the help file in getHelpWindow: index 0 means the network tab
   * and any other index the FTP proxy tab.
   */
  private JTabbedPane jTabPane         = null;
  private JPanel    jP_Network       = null;
  private JPanel jP_FtpProxy     = null;
  private JPanel    jP_Server        = null;
  private JPanel    jP_Socks         = null;

  private JLabel    jL_Server        = null;
  private JComboBox jC_Server        = null;
  
  private JLabel jL_Timeout      = null;
  private JIntegerField jT_Timeout      = null;
  private JLabel jL_Timeout_Unit = null;

  private JLabel    jL_Type          = null;
  private JRadioButton jR_direct        = null;
  private JPanel    jP_Type          = null;
  private JRadioButton jR_Socks4        = null;
  private JRadioButton jR_Socks5        = null;
  private JRadioButton jR_HttpProxy     = null;
  /**
   * Caption switches between the SOCKS and HTTP proxy texts in checkConnType; the direct type
   * keeps whatever caption was shown before.
   */
  private JLabel    jL_ConnServer    = null;
  private JTextField jT_ConnServer    = null;
  private JLabel    jL_ConnPort      = null;
  private JIntegerField jT_ConnPort      = null;
  private JLabel    jL_ConnUserid    = null;
  private JPanel    jP_ConnUserPw    = null;
  private JTextField jT_ConnUserid    = null;
  private JLabel    jL_ConnPassword  = null;
  private JPasswordField jLP_ConnPassword = null;

  private JButton   jB_TestConn      = null;

  private JLabel    jL_FtpProxyType      = null;
  private JLabel    jL_FtpProxyUserid    = null;
  private JComboBox jC_FtpProxyType      = null;
  private JTextField jT_FtpProxy      = null;
  private JLabel    jL_FtpProxyPort      = null;
  private JIntegerField jT_FtpProxyPort      = null;
  private JTextField jT_FtpProxyUserid    = null;
  private JLabel    jL_FtpProxyPassword  = null;
  private JPasswordField jP_FtpProxyPassword = null;

  private JLabel    jL_FtpProxyServer  = null;
  
  /**
   * Object returned by FtpServer.getFtpServer; initializeFtpServer writes the form straight into
   * it, so it holds edited values as soon as OK or the test button runs, and they are undone only
   * through FtpServer.restoreBackupCopy in closeWindow(false).
   */
  private FtpServer  ftp               = null;
  /**
   * Groups the four connection-type radio buttons so that selecting one clears the others; each
   * button joins the group in its own getter.
   */
  private ButtonGroup bg_conntype       = new ButtonGroup();

  private JLabel     jL_FtpProxyHelp         = null;

  /**
   * Backed by AppData rather than FtpServer and written back only by closeWindow(true), so the
   * cancel path needs no restore for it.
   */
  private JCheckBox jC_CachingProxy = null;
  
  /**
   * Created on the first help request and reused afterwards; closeWindow disposes it together with
   * the dialog.
   */
  private ShowTextFile helpWindow        = null;
  
  private JButton     jB_Reset                = null;

  private JPanel jP_OtherOptions;
  
  public NetworkSettings(Frame owner)
  {
    // The true flag makes the dialog modal, so setVisible(true) below blocks until closeWindow
    // hides it, and the constructor returns only after the user has closed the dialog.
    super(owner, true);
    // Must run before setVisible, because it builds the widgets and fills them from FtpServer.
    initialize();
    setVisible(true);
  }

  /**
   * This method initializes this
   */
  private void initialize()
  {
    // Provisional size only; it is replaced further down by the preferred size plus padding.
    this.setSize(484, 353);
    // Building the content pane creates every control through the lazy getters; the code below
    // dereferences those fields directly, so this call has to come first.
    this.setContentPane(getJContentPane());
    this.setTitle(GuiMsg.getString("NetworkSettings.title"));
    // Closing through the title bar is treated like Cancel and restores the backup.
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e)
      {
        closeWindow(false);
      }
    });

    ftp = FtpServer.getFtpServer();
    // The backup is taken before any control can be edited and before initializeFtpServer can run;
    // closeWindow(false) restores it.
    FtpServer.makeBackupCopy();
    
    //get Server list
    String[] serverlist = AppData.getAppData().getServerAsArray();
    // A null list just leaves the combo empty, and the stored server can still be shown below
    // because the combo is editable.
    if(serverlist != null)
    {
      for(String server:serverlist)
        jC_Server.addItem(server);
    }
    
    // Because the combo is editable, a stored server name that is not in the AppData list is still
    // shown as the current entry.
    jC_Server.setSelectedItem(ftp.getServer());
    jT_Timeout.setValue(ftp.getTimeout());

    jT_ConnServer.setText(ftp.getConnectionHost());
    jT_ConnPort.setValue(ftp.getConnectionPort());
    jT_ConnUserid.setText(ftp.getConnectionUserid());
    jLP_ConnPassword.setText(ftp.getConnectionPassword());
    // Selects the matching radio button and sets the host caption and the field enablement; type 0
    // disables the four connection fields.
    checkConnType(ftp.getConnectionType());

    jC_CachingProxy.setSelected(AppData.getAppData().useCachingProxyFix());
    
    jT_FtpProxy.setText(ftp.getFtp_proxy_host());
    jT_FtpProxyPort.setValue(ftp.getFtp_proxy_port());
    jT_FtpProxyUserid.setText(ftp.getFtp_proxy_user());
    jP_FtpProxyPassword.setText(ftp.getFtp_proxy_password());

    // The loop bound is inclusive, so getMaxFtpProxyType()+1 entries are added and a list position
    // equals a proxy type number; a maximum of 3, for example, gives indices 0 to 3. The first
    // addItem on an empty combo selects index 0, which is why type 0 needs no explicit selection
    // below.
    for(int i=0;i<=FtpServer.getMaxFtpProxyType();i++)
      jC_FtpProxyType.addItem(GuiMsg.getString("List.FtpProxyType." + String.valueOf(i)));
    if(!(ftp.getFtp_proxy_type() == 0))
      jC_FtpProxyType.setSelectedIndex(ftp.getFtp_proxy_type());
    // Recomputes the enabled state from the final selection whatever events the item additions
    // fired. Type 2, for example, selects index 2 and enables the host, port, user and password
    // fields.
    checkEnableFtpProxy();

    // Limits are set after the values are loaded: ports allow 1 to 65535 and the timeout 5 to 300,
    // in the unit shown by jL_Timeout_Unit.
    jT_FtpProxyPort.setMinimum(1);
    jT_FtpProxyPort.setMaximum(65535);
    jT_ConnPort.setMinimum(1);
    jT_ConnPort.setMaximum(65535);
    jT_Timeout.setMinimum(5);
    jT_Timeout.setMaximum(300);

    //set size of dialog and position the dialog on the screen
    java.awt.Dimension tsize = getPreferredSize();
    // Pads the preferred size by 100 pixels in width and 30 in height.
    tsize.width += 100;
    tsize.height += 30;
    setSize(tsize);
    java.awt.Point point = getParent().getLocation();
    java.awt.Dimension psize = getParent().getSize();
    // Centres the dialog on its owner. With the owner at (100, 50), sized 800x600, and a dialog of
    // 584x383: x = 100 + 216/2 = 208 and y = 50 + 217/2 = 158 after integer division. A dialog
    // larger than its owner gets a negative offset and starts left of or above it.
    setLocation(point.x + (psize.width-tsize.width)/2,point.y + (psize.height-tsize.height)/2);
  }

  /**
   * Reloads every FtpServer-backed control after FtpServer.reset. Unlike initialize, it clears
   * both combos first so that repeated calls do not append duplicate entries. It takes no new
   * backup, so Cancel still restores the state from when the dialog opened. The caching-proxy
   * checkbox belongs to AppData and is left as it is.
   */
  protected void initializeFields() {
    // Fetched again so that later writes go to whatever getFtpServer returns after the reset.
    ftp = FtpServer.getFtpServer();
    
    //get Server list
    String[] serverlist = AppData.getAppData().getServerAsArray();
    jC_Server.removeAllItems();
    if(serverlist != null)
    {
      for(String server:AppData.getAppData().getServerAsArray())
        jC_Server.addItem(server);
    }
    
    jC_Server.setSelectedItem(ftp.getServer());
    jT_Timeout.setValue(ftp.getTimeout());

    jT_ConnServer.setText(ftp.getConnectionHost());
    jT_ConnPort.setValue(ftp.getConnectionPort());
    jT_ConnUserid.setText(ftp.getConnectionUserid());
    jLP_ConnPassword.setText(ftp.getConnectionPassword());
    checkConnType(ftp.getConnectionType());

    jT_FtpProxy.setText(ftp.getFtp_proxy_host());
    jT_FtpProxyPort.setValue(ftp.getFtp_proxy_port());
    jT_FtpProxyUserid.setText(ftp.getFtp_proxy_user());
    jP_FtpProxyPassword.setText(ftp.getFtp_proxy_password());

    // The combo is empty until the loop below adds the entries again; the explicit
    // checkEnableFtpProxy afterwards recomputes the field state once the final selection is in
    // place.
    jC_FtpProxyType.removeAllItems();
    for(int i=0;i<=FtpServer.getMaxFtpProxyType();i++)
      jC_FtpProxyType.addItem(GuiMsg.getString("List.FtpProxyType." + String.valueOf(i)));
    if(!(ftp.getFtp_proxy_type() == 0))
      jC_FtpProxyType.setSelectedIndex(ftp.getFtp_proxy_type());
    checkEnableFtpProxy();

    jT_FtpProxyPort.setMinimum(1);
    jT_FtpProxyPort.setMaximum(65535);
    jT_ConnPort.setMinimum(1);
    jT_ConnPort.setMaximum(65535);
    jT_Timeout.setMinimum(5);
    jT_Timeout.setMaximum(300);

  }
  
  /**
   * Copies every control back into ftp without validating. Validation happens afterwards in
   * loadServerConfiguration, so ftp holds the edited values even when validation fails. The
   * caching-proxy checkbox is not part of this copy.
   */
  protected void initializeFtpServer()
  {
    // For an editable combo, getSelectedItem returns the text the user typed, so any server name
    // can be stored here.
    ftp.setServer((String)jC_Server.getSelectedItem());
    ftp.setTimeout(jT_Timeout.getIntValue());
    // Type codes match checkConnType: 0 direct, 1 SOCKS4, 2 SOCKS5, 3 HTTP proxy. The button group
    // allows at most one selected button; if none is selected, the stored type is left unchanged.
    if(jR_direct.isSelected())
      ftp.setConnectionType(0);
    if(jR_Socks4.isSelected())
      ftp.setConnectionType(1);
    if(jR_Socks5.isSelected())
      ftp.setConnectionType(2);
    if(jR_HttpProxy.isSelected())
      ftp.setConnectionType(3);
    ftp.setConnectionHost(jT_ConnServer.getText());
    ftp.setConnectionPort(jT_ConnPort.getIntValue());
    ftp.setConnectionUserid(jT_ConnUserid.getText());
    // getPassword yields a char array, and String.valueOf turns it into the String the setter
    // takes.
    ftp.setConnectionPassword(String.valueOf(jLP_ConnPassword.getPassword()));
    // The combo index is stored as the proxy type, relying on the list order built from
    // FtpServer.getMaxFtpProxyType.
    ftp.setFtp_proxy_type(jC_FtpProxyType.getSelectedIndex());
    ftp.setFtp_proxy_host(jT_FtpProxy.getText());
    ftp.setFtp_proxy_port(jT_FtpProxyPort.getIntValue());
    ftp.setFtp_proxy_user(jT_FtpProxyUserid.getText());
    ftp.setFtp_proxy_password(String.valueOf(jP_FtpProxyPassword.getPassword()));
  }

  /**
   * Shows connection type ct in the UI: it selects the matching radio button, sets the host
   * caption, and enables the host, port, user and password fields for every type except 0. It is
   * called when values are loaded and from each radio button's listener. A value outside 0 to 3
   * selects no button, keeps the current caption and enables the fields.
   */
  private void checkConnType(int ct)
  {
    boolean enable = true;
    if(ct == 0)
    {
      // setSelected inside the ButtonGroup clears the other buttons and fires no action event, so
      // it does not call back into this method.
      jR_direct.setSelected(true);
      enable = false;
    }
    else if(ct == 1)
    {
      jR_Socks4.setSelected(true);
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
    }
    else if(ct == 2)
    {
      jR_Socks5.setSelected(true);
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
    }
    else if(ct == 3)
    {
      jR_HttpProxy.setSelected(true);
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.HttpProxy"));
    }
    jT_ConnServer.setEnabled(enable);
    jT_ConnPort.setEnabled(enable);
    jT_ConnUserid.setEnabled(enable);
    jLP_ConnPassword.setEnabled(enable);
  }
  
  /**
   * Common exit for every way of closing the dialog. With save false, the FtpServer backup is
   * restored. With save true, the values already written by initializeFtpServer are kept and the
   * checkbox is stored into AppData.
   */
  protected void closeWindow(boolean save)
  {
    if(save == false)
    {
      FtpServer.restoreBackupCopy();
    }
    if(save)
    {
      AppData.getAppData().setCaching_proxy_fix(jC_CachingProxy.isSelected());
    }
    
    // Hiding the modal dialog releases the setVisible call that is blocking in the constructor.
    setVisible(false);
    dispose();
    
    // The help window may never have been opened, so it is disposed only if it exists.
    if(helpWindow != null)helpWindow.dispose();
  }

  /**
   * Validates ftp and, only if it is valid, fetches the server configuration. It returns true only
   * when LoadServerConfiguration.getConfigFromServer reports success. The parent flag picks the
   * window handed to LoadServerConfiguration: the main window for OK and this dialog for the
   * connection test.
   */
  protected boolean loadServerConfiguration(boolean parent)
  {
    if(!ftp.validate(false))
    {
      // Builds one message: the intro text followed by the translated text of each error id,
      // appended directly. Two errors, for example, give intro + text1 + text2.
      String msg = GuiMsg.getString("NetworkSettings.Dialog.ValidationMsg.Intro");
      for(Messages errormsg:ftp.getErrorMessages())
      {
        msg += GuiMsg.getString(errormsg.getId());
      }
      JOptionPane.showMessageDialog(this, msg, GuiMsg.getString("NetworkSettings.Dialog.ValidationMsg.Title"), JOptionPane.PLAIN_MESSAGE);
      return false;
    }
    // MainWindow.getMainWindow is used when parent is true, otherwise this dialog.
    java.awt.Window parentw = parent?MainWindow.getMainWindow():this;
    LoadServerConfiguration lsc = new LoadServerConfiguration(parentw);
    return lsc.getConfigFromServer();
  }
  
  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane()
  {
    if(jContentPane == null)
    {
      // Row 0 holds the tab pane across five columns. Row 2 holds OK, Cancel, Reset, Test
      // connection and Help in columns 0 to 4. Test connection has weightx 1.0 and is centred, so
      // its cell takes the spare width and pushes Help, anchored east, to the right edge.
      java.awt.GridBagConstraints gridBagConstraints27 = new java.awt.GridBagConstraints();
      gridBagConstraints27.gridx = 2;
      gridBagConstraints27.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints27.gridy = 2;
      java.awt.GridBagConstraints gridBagConstraints26 = new java.awt.GridBagConstraints();
      gridBagConstraints26.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints26.gridx = 0;
      gridBagConstraints26.gridy = 5;
      gridBagConstraints26.insets = new Insets(10, 10, 0, 0);
      java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
      gridBagConstraints22.gridx = 3;
      gridBagConstraints22.weightx = 1.0;
      gridBagConstraints22.insets = new Insets(10, 10, 10, 10);
      gridBagConstraints22.anchor = java.awt.GridBagConstraints.CENTER;
      gridBagConstraints22.gridy = 2;
      GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
      gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints4.gridy = 0;
      gridBagConstraints4.weightx = 1.0;
      gridBagConstraints4.weighty = 1.0;
      gridBagConstraints4.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints4.gridwidth = 5;
      gridBagConstraints4.gridx = 0;
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.gridx = 4;
      gridBagConstraints3.fill = GridBagConstraints.NONE;
      gridBagConstraints3.anchor = GridBagConstraints.EAST;
      gridBagConstraints3.weightx = 0.0;
      gridBagConstraints3.insets = new Insets(10, 0, 10, 10);
      gridBagConstraints3.gridy = 2;
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 1;
      gridBagConstraints2.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints2.gridy = 2;
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = GridBagConstraints.RELATIVE;
      gridBagConstraints1.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints1.gridy = 2;
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      // OK uses RELATIVE for gridx and is added first, so it lands in column 0; the add order
      // matters for it.
      jContentPane.add(getJB_Ok(), gridBagConstraints1);
      jContentPane.add(getJB_Cancel(), gridBagConstraints2);
      jContentPane.add(getJB_Help(), gridBagConstraints3);
      jContentPane.add(getJTabPane(), gridBagConstraints4);
      jContentPane.add(getJB_TestConn(), gridBagConstraints22);
      jContentPane.add(getJB_Reset(), gridBagConstraints27);
    }
    return jContentPane;
  }

  /**
   * This method initializes jB_Ok
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Ok()
  {
    if(jB_Ok == null)
    {
      jB_Ok = new JButton();
      jB_Ok.setText(GuiMsg.getString("Common.jB_Ok"));
      // Writes the form into ftp, then validates and loads the server configuration. The dialog
      // closes only if that succeeds; otherwise it stays open with ftp already holding the edits.
      jB_Ok.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          initializeFtpServer();
          if(loadServerConfiguration(true))
            saveAndClose();
        }
      });
      // WHEN_IN_FOCUSED_WINDOW makes Ctrl+S work from any control in the dialog, running the same
      // steps as a click.
      jB_Ok.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK), "save");
      jB_Ok.getActionMap().put("save", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          initializeFtpServer();
          if(loadServerConfiguration(true))
          saveAndClose();
        }
      });
    }
    return jB_Ok;
  }

  /**
   * Save path shared by the OK click and Ctrl+S once loading has succeeded.
   */
  protected void saveAndClose()
  {
    closeWindow(true);
  }

  /**
   * This method initializes jB_Cancel
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Cancel()
  {
    if(jB_Cancel == null)
    {
      jB_Cancel = new JButton();
      // Mnemonic X triggers Cancel; Escape is bound below through the focused-window input map and
      // also restores the backup.
      jB_Cancel.setMnemonic('X');
      jB_Cancel.setText(GuiMsg.getString("Common.jB_Cancel"));
      jB_Cancel.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          closeWindow(false);
        }
      });
      jB_Cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
      jB_Cancel.getActionMap().put("cancel", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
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
  private JButton getJB_Help()
  {
    if(jB_Help == null)
    {
      jB_Help = new JButton();
      jB_Help.setText(GuiMsg.getString("Common.jB_Help"));
      jB_Help.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          getHelpWindow().setVisible(true);
        }
      });            
    }
    // F1 opens help from any control in the dialog, the same as clicking Help.
    jB_Help.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
    jB_Help.getActionMap().put("help", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        getHelpWindow().setVisible(true);
      }
    });            
    
    return jB_Help;
  }

  /**
   * Picks the help resource from the selected tab (0 for network settings, anything else for the
   * FTP proxy). It then creates the help window once, or points the existing window at the new
   * resource. The title stays the one given at creation.
   */
  protected ShowTextFile getHelpWindow()
  {
    String resource = null;
    if(jTabPane.getSelectedIndex()==0)
      resource = GuiMsg.getString("NetworkSettings.Help.File.NetworkSettings");
    else
      resource = GuiMsg.getString("NetworkSettings.Help.File.FtpProxySettings");
    if(helpWindow == null)
      helpWindow = new ShowTextFile(this,GuiMsg.getString("NetworkSettings.Help.NetworkSettings.Title"),resource);
    else
      helpWindow.setTextResource(resource); 
    return helpWindow;
  }

  /**
   * This method initializes jTabPane
   * 
   * @return javax.swing.JTabbedPane
   */
  private JTabbedPane getJTabPane()
  {
    if(jTabPane == null)
    {
      jTabPane = new JTabbedPane();
      jTabPane.addTab(GuiMsg.getString("NetworkSettings.TabPane.NetworkSettings.Title"), null, getJP_Network(),GuiMsg.getString("NetworkSettings.TabPane.NetworkSettings.Tooltip"));
      jTabPane.addTab(GuiMsg.getString("NetworkSettings.TabPane.FtpProxy.Title"), null, getJP_FtpProxy(),GuiMsg.getString("NetworkSettings.TabPane.FtpProxy.Tooltip"));
      // Mnemonics N and F switch to the network and FTP proxy tabs.
      jTabPane.setMnemonicAt(0, KeyEvent.VK_N);
      jTabPane.setMnemonicAt(1, KeyEvent.VK_F);
    }
    return jTabPane;
  }

  /**
   * This method initializes jP_Network
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Network()
  {
    if(jP_Network == null)
    {
      // Stacks the server, connection and other-options sections in rows 0 to 2 of one column. The
      // server section's weightx of 1.0 gives the column its spare width, and all three fill
      // horizontally, so they share that width.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints.weightx = 1.0D;
      gridBagConstraints.weighty = 1.0D;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints.gridy = 0;
      GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
      gridBagConstraints5.gridx = 0;
      gridBagConstraints5.insets = new Insets(0, 5, 5, 0);
      gridBagConstraints5.weightx = 0.0D;
      gridBagConstraints5.weighty = 1.0D;
      gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints5.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints5.gridy = 1;
      GridBagConstraints gridBagConstraintsOtherOptions = new GridBagConstraints();
      gridBagConstraintsOtherOptions.gridx = 0;
      gridBagConstraintsOtherOptions.insets = new Insets(0, 5, 5, 0);
      gridBagConstraintsOtherOptions.weightx = 0.0D;
      gridBagConstraintsOtherOptions.weighty = 1.0D;
      gridBagConstraintsOtherOptions.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraintsOtherOptions.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraintsOtherOptions.gridy = 2;
      jP_Network = new JPanel();
      jP_Network.setLayout(new GridBagLayout());
      jP_Network.add(getJP_Server(), gridBagConstraints);
      jP_Network.add(getJP_Socks(), gridBagConstraints5);

      jP_Network.add(getJP_OtherOptions(), gridBagConstraintsOtherOptions);
    }
    return jP_Network;
  }

  /**
   * This method initializes jP_FtpProxy
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_FtpProxy()
  {
    if(jP_FtpProxy == null)
    {
      GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
      gridBagConstraints36.gridx = 0;
      gridBagConstraints36.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints36.insets = new Insets(5, 10, 5, 0);
      gridBagConstraints36.gridy = 2;
      GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
      gridBagConstraints31.fill = java.awt.GridBagConstraints.VERTICAL;
      gridBagConstraints31.gridx = 4;
      gridBagConstraints31.gridy = 1;
      gridBagConstraints31.weightx = 0.0D;
      gridBagConstraints31.insets = new Insets(10, 10, 5, 10);
      GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
      gridBagConstraints30.insets = new Insets(10, 10, 5, 0);
      gridBagConstraints30.gridy = 1;
      gridBagConstraints30.gridx = 3;
      GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
      gridBagConstraints24.anchor = GridBagConstraints.WEST;
      gridBagConstraints24.gridwidth = 2;
      gridBagConstraints24.gridx = 0;
      gridBagConstraints24.gridy = 4;
      gridBagConstraints24.insets = new Insets(15, 10, 15, 5);
      GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
      gridBagConstraints34.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints34.gridx = 1;
      gridBagConstraints34.gridy = 3;
      gridBagConstraints34.weightx = 1.0D;
      gridBagConstraints34.weighty = 1.0D;
      gridBagConstraints34.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints34.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
      gridBagConstraints33.anchor = java.awt.GridBagConstraints.NORTHWEST;
      gridBagConstraints33.gridx = 0;
      gridBagConstraints33.gridy = 3;
      gridBagConstraints33.weighty = 1.0D;
      gridBagConstraints33.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
      gridBagConstraints32.fill = GridBagConstraints.BOTH;
      gridBagConstraints32.gridx = 1;
      gridBagConstraints32.gridy = 2;
      gridBagConstraints32.weightx = 1.0D;
      gridBagConstraints32.anchor = GridBagConstraints.WEST;
      gridBagConstraints32.insets = new Insets(5, 10, 5, 0);
      GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
      gridBagConstraints29.fill = GridBagConstraints.BOTH;
      gridBagConstraints29.gridx = 1;
      gridBagConstraints29.gridy = 1;
      gridBagConstraints29.weightx = 1.5D;
      gridBagConstraints29.insets = new Insets(10, 10, 5, 0);
      GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
      gridBagConstraints28.anchor = GridBagConstraints.WEST;
      gridBagConstraints28.gridx = 0;
      gridBagConstraints28.gridy = 1;
      gridBagConstraints28.insets = new Insets(10, 10, 5, 0);
      GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
      gridBagConstraints25.anchor = GridBagConstraints.WEST;
      gridBagConstraints25.insets = new Insets(15, 10, 15, 0);
      gridBagConstraints25.gridwidth = 1;
      gridBagConstraints25.gridx = 1;
      gridBagConstraints25.gridy = 0;
      gridBagConstraints25.weightx = 1.0D;
      gridBagConstraints25.fill = GridBagConstraints.BOTH;
      GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
      gridBagConstraints23.anchor = GridBagConstraints.WEST;
      gridBagConstraints23.gridx = 0;
      gridBagConstraints23.gridy = 0;
      gridBagConstraints23.insets = new Insets(15, 10, 15, 0);
      GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
      gridBagConstraints38.gridx = 1;
      gridBagConstraints38.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints38.weightx = 1.0D;
      gridBagConstraints38.weighty = 1.0D;
      gridBagConstraints38.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints38.insets = new Insets(10, 10, 0, 10);
      gridBagConstraints38.gridy = 1;
      // Grid layout: row 0 has the type label and combo. Row 1 has the host label and field, with
      // the port label and field in columns 3 and 4. Rows 2 and 3 hold user and password, and row
      // 4 a help hint spanning two columns.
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
      jP_FtpProxy.add(jL_FtpProxyType, gridBagConstraints23);
      jP_FtpProxy.add(getJC_FtpProxyType(), gridBagConstraints25);
      jP_FtpProxy.add(jL_FtpProxyServer, gridBagConstraints28);
      jP_FtpProxy.add(getJT_FtpProxy(), gridBagConstraints29);
      jP_FtpProxy.add(jL_FtpProxyUserid, gridBagConstraints36);
      jP_FtpProxy.add(getJT_FtpProxyUserid(), gridBagConstraints32);
      jP_FtpProxy.add(jL_FtpProxyPassword, gridBagConstraints33);
      jP_FtpProxy.add(getJP_FtpProxyPassword(), gridBagConstraints34);
      jP_FtpProxy.add(jL_FtpProxyHelp, gridBagConstraints24);
      jP_FtpProxy.add(jL_FtpProxyPort, gridBagConstraints30);
      jP_FtpProxy.add(getJT_FtpProxyPort(), gridBagConstraints31);

      // Each label is tied to its control through AccessRelation; these calls rely on the getters
      // above having already created the controls.
      new AccessRelation(jL_FtpProxyType).add(jC_FtpProxyType);
      new AccessRelation(jL_FtpProxyServer).add(jT_FtpProxy);
      new AccessRelation(jL_FtpProxyUserid).add(jT_FtpProxyUserid);
      new AccessRelation(jL_FtpProxyPassword).add(jP_FtpProxyPassword);
    }
    return jP_FtpProxy;
  }

  /**
   * This method initializes jP_Server
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Server()
  {
    if(jP_Server == null)
    {
      // Row 0 holds the server label and the editable combo spanning columns 1 and 2; row 1 holds
      // the timeout label, field and unit label.
      GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
      gridBagConstraints10.gridx = 2;
      gridBagConstraints10.weightx = 1.0D;
      gridBagConstraints10.anchor = GridBagConstraints.WEST;
      gridBagConstraints10.insets = new Insets(10, 0, 10, 10);
      gridBagConstraints10.gridy = 1;
      jL_Timeout_Unit = new JLabel();
      jL_Timeout_Unit.setText(GuiMsg.getString("NetworkSettings.jL_Timeout_Unit"));
      GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
      gridBagConstraints9.fill = java.awt.GridBagConstraints.VERTICAL;
      gridBagConstraints9.gridy = 1;
      gridBagConstraints9.weightx = 0.0D;
      gridBagConstraints9.insets = new Insets(10, 10, 10, 10);
      gridBagConstraints9.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints9.gridx = 1;
      GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
      gridBagConstraints8.gridx = 0;
      gridBagConstraints8.insets = new Insets(10, 10, 10, 0);
      gridBagConstraints8.gridy = 1;
      jL_Timeout = new JLabel();
      jL_Timeout.setText(GuiMsg.getString("NetworkSettings.jL_TimeOut"));
      GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
      gridBagConstraints7.insets = new Insets(10, 10, 0, 0);
      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      gridBagConstraints6.fill = GridBagConstraints.BOTH;
      gridBagConstraints6.gridy = 0;
      gridBagConstraints6.weightx = 0.0D;
      gridBagConstraints6.insets = new Insets(10, 10, 0, 10);
      gridBagConstraints6.gridwidth = 2;
      gridBagConstraints6.gridx = 1;
      jL_Server = new JLabel();
      jL_Server.setText(GuiMsg.getString("NetworkSettings.jL_Server"));
      jP_Server = new JPanel();
      jP_Server.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(SystemColor.windowBorder),
                GuiMsg.getString("NetworkSettings.jP_ServerBorder"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));
      jP_Server.setLayout(new GridBagLayout());
      jP_Server.add(jL_Server, gridBagConstraints7);
      jP_Server.add(getJC_Server(), gridBagConstraints6);
      jP_Server.add(jL_Timeout, gridBagConstraints8);
      jP_Server.add(getJT_Timeout(), gridBagConstraints9);
      jP_Server.add(jL_Timeout_Unit, gridBagConstraints10);
      
      // Both the timeout label and its unit label are tied to the timeout field.
      new AccessRelation(jL_Server).add(jC_Server);
      new AccessRelation(jL_Timeout).add(jT_Timeout);
      new AccessRelation(jL_Timeout_Unit).add(jT_Timeout);
    }
    return jP_Server;
  }

  /**
   * This method initializes jP_Socks
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Socks()
  {
    if(jP_Socks == null)
    {
      // Grid layout: row 0 has the connection-type buttons spanning three columns. Row 1 has the
      // host field in column 2 and the port label and field in columns 3 and 4. Row 2 has the user
      // id label and the nested user/password panel spanning three columns.
      GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
      gridBagConstraints18.gridx = 2;
      gridBagConstraints18.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints18.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints18.weightx = 1.0D;
      gridBagConstraints18.gridwidth = 3;
      gridBagConstraints18.gridy = 2;
      GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
      gridBagConstraints17.gridx = 0;
      gridBagConstraints17.insets = new Insets(5, 5, 5, 0);
      gridBagConstraints17.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints17.gridy = 2;
      jL_ConnUserid = new JLabel();
      jL_ConnUserid.setText(GuiMsg.getString("NetworkSettings.jL_ConnUserid"));
      GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
      gridBagConstraints16.fill = java.awt.GridBagConstraints.VERTICAL;
      gridBagConstraints16.gridy = 1;
      gridBagConstraints16.weightx = 0.0D;
      gridBagConstraints16.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints16.gridx = 4;
      GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
      gridBagConstraints15.gridx = 3;
      gridBagConstraints15.insets = new Insets(5, 10, 0, 5);
      gridBagConstraints15.gridy = 1;
      jL_ConnPort = new JLabel();
      jL_ConnPort.setText(GuiMsg.getString("NetworkSettings.jL_ConnPort"));
      GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
      gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints14.gridy = 1;
      gridBagConstraints14.weightx = 1.0D;
      gridBagConstraints14.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints14.gridx = 2;
      GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
      gridBagConstraints12.gridx = 0;
      gridBagConstraints12.insets = new Insets(5, 5, 0, 5);
      gridBagConstraints12.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints12.gridy = 1;
      jL_ConnServer = new JLabel();
      // Initial caption; checkConnType replaces it when the HTTP proxy type is loaded or chosen.
      jL_ConnServer.setText(GuiMsg.getString("NetworkSettings.jL_ConnServer.Socks"));
      GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
      gridBagConstraints13.gridx = 2;
      gridBagConstraints13.weightx = 1.0D;
      gridBagConstraints13.anchor = GridBagConstraints.WEST;
      gridBagConstraints13.insets = new Insets(0, 5, 0, 5);
      gridBagConstraints13.gridwidth = 3;
      gridBagConstraints13.gridy = 0;
      GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
      gridBagConstraints11.gridx = 0;
      gridBagConstraints11.insets = new Insets(0, 5, 0, 5);
      gridBagConstraints11.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints11.gridy = 0;
      jL_Type = new JLabel();
      jL_Type.setText(GuiMsg.getString("NetworkSettings.jL_Type"));
      jP_Socks = new JPanel();
      jP_Socks.setLayout(new GridBagLayout());
      jP_Socks.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(SystemColor.windowBorder),
                GuiMsg.getString("NetworkSettings.jP_SocksBorder"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));
      jP_Socks.add(jL_Type, gridBagConstraints11);
      jP_Socks.add(getJP_Type(), gridBagConstraints13);
      jP_Socks.add(jL_ConnServer, gridBagConstraints12);
      jP_Socks.add(getJT_ConnServer(), gridBagConstraints14);
      jP_Socks.add(jL_ConnPort, gridBagConstraints15);
      jP_Socks.add(getJT_ConnPort(), gridBagConstraints16);
      jP_Socks.add(jL_ConnUserid, gridBagConstraints17);
      jP_Socks.add(getJP_ConnUserPw(), gridBagConstraints18);
      
      // jL_ConnPassword is created inside getJP_ConnUserPw and the radio buttons inside
      // getJP_Type, so these relations must come after those getters run above, or they would be
      // built on null references.
      new AccessRelation(jL_Type).add(jR_direct).add(jR_Socks4).add(jR_Socks5).add(jR_HttpProxy);
      new AccessRelation(jL_ConnServer).add(jT_ConnServer);
      new AccessRelation(jL_ConnPort).add(jT_ConnPort);
      new AccessRelation(jL_ConnUserid).add(jT_ConnUserid);
      new AccessRelation(jL_ConnPassword).add(jLP_ConnPassword);

    }
    return jP_Socks;
  }

  /**
   * This method initializes jP_OtherOptions
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_OtherOptions()
  {
    if(jP_OtherOptions == null)
    {
      // A single checkbox, anchored west, fills the other-options section.
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.weightx = 1.0D;
      gridBagConstraints1.anchor = GridBagConstraints.WEST;
      gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
      gridBagConstraints1.gridwidth = 1;
      gridBagConstraints1.gridy = 0;
      jP_OtherOptions = new JPanel();
      jP_OtherOptions.setLayout(new GridBagLayout());
      jP_OtherOptions.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(SystemColor.windowBorder),
                GuiMsg.getString("NetworkSettings.jP_OtherOptionsBorder"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));
      jP_OtherOptions.add(getJC_CachingProxy(), gridBagConstraints1);
    }
    return jP_OtherOptions;
  }

  /**
   * The checkbox value is loaded from AppData in initialize and saved back only in
   * closeWindow(true).
   */
  private JCheckBox getJC_CachingProxy()
  {
    if(jC_CachingProxy == null)
      jC_CachingProxy = new JCheckBox(GuiMsg.getString("NetworkSettings.jC_CachingProxy"));
    return jC_CachingProxy;
  }

  /**
   * This method initializes jC_Server
   * 
   * @return javax.swing.JComboBox
   */
  private JComboBox getJC_Server()
  {
    if(jC_Server == null)
    {
      jC_Server = new JComboBox();
      // Editable, so the user may type a server that is not in the AppData list.
      jC_Server.setEditable(true);
    }
    return jC_Server;
  }

  /**
   * This method initializes jT_Timeout
   * 
   * @return JIntegerField
   */
  private JIntegerField getJT_Timeout()
  {
    if(jT_Timeout == null)
    {
      jT_Timeout = new JIntegerField();
      jT_Timeout.setColumns(3);
      // Minimum size is pinned to the preferred three-column width so GridBagLayout does not
      // collapse the field when space runs short.
      jT_Timeout.setMinimumSize(jT_Timeout.getPreferredSize());
    }
    return jT_Timeout;
  }

  /**
   * This method initializes jR_direct
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_direct()
  {
    if(jR_direct == null)
    {
      jR_direct = new JRadioButton();
      jR_direct.setText(GuiMsg.getString("NetworkSettings.jR_direct"));
      // The accessible name is set separately from the visible text.
      jR_direct.getAccessibleContext().setAccessibleName(GuiMsg.getString("NetworkSettings.jR_direct.AcName"));
      jR_direct.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Each radio button passes its own type code to checkConnType, which keeps the host
          // caption and field enablement in step with the selection.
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
  private JPanel getJP_Type()
  {
    if(jP_Type == null)
    {
      jP_Type = new JPanel();
      // FlowLayout puts the buttons in one row, in the same order as type codes 0 to 3.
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
  private JRadioButton getJR_Socks4()
  {
    if(jR_Socks4 == null)
    {
      jR_Socks4 = new JRadioButton();
      jR_Socks4.setText(GuiMsg.getString("NetworkSettings.jR_Socks4"));
      jR_Socks4.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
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
  private JRadioButton getJR_Socks5()
  {
    if(jR_Socks5 == null)
    {
      jR_Socks5 = new JRadioButton();
      jR_Socks5.setText(GuiMsg.getString("NetworkSettings.jR_Socks5"));
      jR_Socks5.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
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
  private JRadioButton getJR_HttpProxy()
  {
    if(jR_HttpProxy == null)
    {
      jR_HttpProxy = new JRadioButton();
      jR_HttpProxy.setText(GuiMsg.getString("NetworkSettings.jR_HttpProxy"));
      jR_HttpProxy.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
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
  private JTextField getJT_ConnServer()
  {
    if(jT_ConnServer == null)
    {
      jT_ConnServer = new JTextField();
    }
    return jT_ConnServer;
  }

  /**
   * This method initializes jT_ConnPort
   * 
   * @return javax.swing.JFormattedTextField
   */
  private JFormattedTextField getJT_ConnPort()
  {
    // The declared return type is JFormattedTextField while the field is a JIntegerField; the port
    // limits of 1 to 65535 are applied in initialize.
    if(jT_ConnPort == null)
    {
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
  private JPanel getJP_ConnUserPw()
  {
    if(jP_ConnUserPw == null)
    {
      // The user id field goes in column 0, and the password label and field in columns 1 and 2.
      // Both fields have weightx 1.0, so they split the spare width evenly.
      GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
      gridBagConstraints21.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints21.gridy = 0;
      gridBagConstraints21.weightx = 1.0D;
      gridBagConstraints21.insets = new Insets(5, 5, 5, 0);
      gridBagConstraints21.gridx = 2;
      GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
      gridBagConstraints20.gridx = 1;
      gridBagConstraints20.insets = new Insets(5, 10, 5, 5);
      gridBagConstraints20.gridy = 0;
      jL_ConnPassword = new JLabel();
      jL_ConnPassword.setText(GuiMsg.getString("NetworkSettings.jL_ConnPassword"));
      GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
      gridBagConstraints19.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints19.insets = new Insets(5, 0, 5, 5);
      gridBagConstraints19.weightx = 1.0D;
      jP_ConnUserPw = new JPanel();
      jP_ConnUserPw.setLayout(new GridBagLayout());
      jP_ConnUserPw.add(getJT_ConnUserid(), gridBagConstraints19);
      jP_ConnUserPw.add(jL_ConnPassword, gridBagConstraints20);
      jP_ConnUserPw.add(getJLP_ConnPassword(), gridBagConstraints21);
    }
    return jP_ConnUserPw;
  }

  /**
   * This method initializes jT_ConnUserid
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_ConnUserid()
  {
    if(jT_ConnUserid == null)
    {
      jT_ConnUserid = new JTextField();
    }
    return jT_ConnUserid;
  }

  /**
   * This method initializes jLP_ConnPassword
   * 
   * @return javax.swing.JPasswordField
   */
  private JPasswordField getJLP_ConnPassword()
  {
    if(jLP_ConnPassword == null)
    {
      jLP_ConnPassword = new JPasswordField();
    }
    return jLP_ConnPassword;
  }

  /**
   * This method initializes jB_TestConn
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_TestConn()
  {
    if(jB_TestConn == null)
    {
      jB_TestConn = new JButton();
      jB_TestConn.setText(GuiMsg.getString("NetworkSettings.jB_TestConn"));
      jB_TestConn.setToolTipText(GuiMsg.getString("NetworkSettings.jB_TestConn_Tooltip"));
      // Writes the form into ftp and runs the same validation and load as OK, but with this dialog
      // as owner and without closing; success shows an information message. The edits stay in ftp,
      // so a later Cancel still depends on the backup restore.
      jB_TestConn.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          initializeFtpServer();
          if(loadServerConfiguration(false))
            JOptionPane.showMessageDialog(NetworkSettings.this,
                      GuiMsg.getString("NetworkSettings.Dialog.TestConnection.Msg.Ok"),
                      GuiMsg.getString("NetworkSettings.Dialog.TestConnection.Title.Ok"),
                      JOptionPane.INFORMATION_MESSAGE);              
        }
      });
    }
    return jB_TestConn;
  }
  
  /**
   * Index 0 is the first list entry, proxy type 0, and disables the host, port, user and password
   * fields. Any other index enables them, including -1 while the combo is empty. The combo itself
   * stays enabled.
   */
  protected void checkEnableFtpProxy()
  {
    boolean enable = !(jC_FtpProxyType.getSelectedIndex()==0);
    jT_FtpProxy.setEnabled(enable);
    jT_FtpProxyPort.setEnabled(enable);
    jT_FtpProxyUserid.setEnabled(enable);
    jP_FtpProxyPassword.setEnabled(enable);
  }
  
  private JComboBox getJC_FtpProxyType()
  {
    if(jC_FtpProxyType == null)
    {
      jC_FtpProxyType = new JComboBox();
      // Runs on each selection change so that the proxy fields follow the chosen type.
      jC_FtpProxyType.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          checkEnableFtpProxy();
        }
      });
    }
    return jC_FtpProxyType;
  }

  private JTextField getJT_FtpProxy()
  {
    if(jT_FtpProxy == null)
    {
      jT_FtpProxy = new JTextField();
    }
    return jT_FtpProxy;
  }

  private JIntegerField getJT_FtpProxyPort()
  {
    if(jT_FtpProxyPort == null)
    {
      jT_FtpProxyPort = new JIntegerField();
      jT_FtpProxyPort.setColumns(5);
      // Minimum size is pinned to the five-column preferred width, as for the connection port.
      jT_FtpProxyPort.setMinimumSize(jT_FtpProxyPort.getPreferredSize());
    }
    return jT_FtpProxyPort;
  }

  private JTextField getJT_FtpProxyUserid()
  {
    if(jT_FtpProxyUserid == null)
    {
      jT_FtpProxyUserid = new JTextField();
    }
    return jT_FtpProxyUserid;
  }

  private JPasswordField getJP_FtpProxyPassword()
  {
    if(jP_FtpProxyPassword == null)
    {
      jP_FtpProxyPassword = new JPasswordField();
    }
    return jP_FtpProxyPassword;
  }

  private JButton getJB_Reset()
  {
    if(jB_Reset == null)
    {
      jB_Reset = new JButton();
      jB_Reset.setText(GuiMsg.getString("NetworkSettings.jB_Reset"));
      jB_Reset.setToolTipText(GuiMsg.getString("NetworkSettings.jB_Reset_Tooltip"));
      // The accessible name is the tooltip with each run of whitespace followed by three dots
      // removed, so "Reset settings ..." becomes "Reset settings"; three dots with no whitespace
      // before them stay.
      jB_Reset.getAccessibleContext().setAccessibleName(GuiMsg.getString("NetworkSettings.jB_Reset_Tooltip").replaceAll("\\s+\\.{3}", ""));
      
      jB_Reset.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Resets only when the user confirms with OK. FtpServer.reset changes the settings at
          // once and initializeFields then reloads the controls. The backup taken when the dialog
          // opened is untouched, so a later Cancel still restores it.
          if(JOptionPane.showConfirmDialog(NetworkSettings.this,
              GuiMsg.getString("MainWindow.Dialog.FtpReset.Msg"),GuiMsg.getString("MainWindow.Dialog.FtpReset.Title"), JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)
          {
            FtpServer.reset();
            initializeFields();
          }
        }
      });
    }
    return jB_Reset;
  }
}
