/*
 * Builds the main upload window as one lazily created frame whose parts are each built on first
 * request by a getter, so the content pane and menu bar getters assemble the whole tree. A caller
 * sets the client configuration and config file, then calls initialize, which restores ID type,
 * notify address, compression and window geometry from the configuration, shows the frame and
 * fetches server settings. Upload stays disabled until the server configuration is marked as
 * loaded and the file list is non-empty. Uploading packs the inputs into a transfer object,
 * validates it and opens the upload dialog; exiting writes settings back to the config file and
 * ends the JVM.
 */
package com.ibm.de.mainz.dorvemex.gui;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.Messages;
import com.ibm.de.mainz.dorvemex.TransferData;
import com.ibm.de.mainz.dorvemex.gui.dialogs.AboutDialog;
import com.ibm.de.mainz.dorvemex.gui.dialogs.NetworkSettings;
import com.ibm.de.mainz.dorvemex.gui.dialogs.ProgramSettings;
import com.ibm.de.mainz.dorvemex.gui.dialogs.ShowTextFile;
import com.ibm.de.mainz.dorvemex.gui.dialogs.Upload;
import com.ibm.de.mainz.dorvemex.gui.helper.AccessRelation;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.util.CommandLineParser;

import bririnia.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Main window of the application
 */
public class MainWindow extends JFrame {

  /**
   * Single shared instance, created on the first call to getMainWindow and kept for the life of
   * the program.
   */
  private static MainWindow mainWindowObject = null;

  /**
   * Singleton implementation for main window
   * @return mainWindow object
   */
  public static MainWindow getMainWindow() {
    // Creates the frame on the first call only; the private constructor builds no components, so
    // callers must still set the configuration and call initialize before the window is usable.
    if (mainWindowObject == null) {
      mainWindowObject = new MainWindow();
    }
    return mainWindowObject;
  }

  private static final long serialVersionUID = 1L;
  private JPanel jContentPane = null;
  private JPanel jPanelUploadInfo = null;
  private JPanel jPanelOptions = null;
  private JPanel jPanelFiles = null;
  private JPanel jPanelButtons = null;
  private JLabel jL_IdTyp = null;
  private JLabel jL_ID = null;
  private JCheckBox jC_Compression = null;
  private JCheckBox jC_Encryption = null;
  private JRadioButton jR_Typ_PMR = null;
  private JRadioButton jR_Typ_RCMS = null;
  private JRadioButton jR_Typ_Project = null;
  private JRadioButton jR_Typ_Case = null;
  private JTextField jT_ID = null;
  private JLabel jL_Notify = null;
  private JList jL_Files = null;
  private JPanel jPanelFileButtons = null;
  private JButton jB_AddFile = null;
  private JButton jB_RemoveFile = null;
  private JButton jB_ClearList = null;
  private JButton jB_upload = null;
  private JButton jB_exit = null;
  private JScrollPane jScrollPane_Files = null;
  private ButtonGroup bg_idtyp = new ButtonGroup();
  /**
   * One chooser is kept for all add actions, so its settings and last browsed directory persist
   * between calls.
   */
  private JFileChooser fc = new JFileChooser();
  /**
   * List model shared by the file list view and by the add, remove, clear and upload logic; its
   * elements are File objects, and whether it is empty drives the upload enable state.
   */
  private DefaultListModel files = new DefaultListModel();
  private JMenu jM_Transfer = null;
  private JMenuItem jM_Exit = null;
  private JMenuBar jJMenuBar = null;
  private JMenu jM_Options = null;
  private JMenuItem jM_Settings = null;
  private JMenuItem jM_NetworkOptions = null;
  private JMenuItem jM_Add = null;
  private JMenuItem jM_Upload = null;
  private JMenuItem jM_ClearList = null;
  private JMenuItem jM_KeyMapping = null;
  /**
   * Client settings read by initialize and setVisible and updated by the controls; setConfig must
   * be called before initialize, since both dereference it.
   */
  private ClientConfig config;
  /**
   * Target that exitProgram overwrites with the current settings on exit; must be set through
   * setConfigFile before then.
   */
  private File configFile;
  private CommandLineParser clp;
  /**
   * Set only through configurationIsOk; upload actions stay disabled while this is false, even
   * when files are listed.
   */
  private boolean configLoaded = false;
  /**
   * Created on the first help request and then reused for every help topic; disposed in
   * exitProgram.
   */
  private ShowTextFile helpWindow = null;

  private JMenuItem jM_ReloadConfig = null;
  private JMenu jM_Help = null;
  private JMenuItem jM_Using = null;
  private JMenuItem jM_About = null;
  private JTextField jT_Notify = null;
  private JPanel jP_Notify = null;
  private JMenuItem jM_HelpConfigFiles = null;

  /**
   * Makes setVisible restore the saved position and size only the first time the window is shown.
   */
  private boolean firstMakeVisible = true;

  /**
   * This is the default constructor
   */
  private MainWindow() {
    super();
  }

  /**
   * Initialize main window
   */
  public void initialize() {
    // always use the OS look and feel for GUIs
    try {
      // Set before the menu bar and content pane are built below, so the whole component tree uses
      // the system look.
      javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex) {}
    // Modify text fonts and colors
    UIManager.put("TitledBorder.titleColor", UIManager.getColor("controlText"));
    // Every text-bearing component type gets the menu font, so labels, buttons and fields match
    // the menu bar; these defaults must be in place before the getters below create the
    // components.
    UIManager.put("Label.font", UIManager.getFont("Menu.font"));
    UIManager.put("Button.font", UIManager.getFont("Menu.font"));
    UIManager.put("RadioButton.font", UIManager.getFont("Menu.font"));
    UIManager.put("CheckBox.font", UIManager.getFont("Menu.font"));
    UIManager.put("TextField.font", UIManager.getFont("Menu.font"));
    UIManager.put("FormattedTextField.font", UIManager.getFont("Menu.font"));
    UIManager.put("TitledBorder.font", UIManager.getFont("Menu.font"));
    UIManager.put("ComboBox.font", UIManager.getFont("Menu.font"));
    UIManager.put("TabbedPane.font", UIManager.getFont("Menu.font"));
    UIManager.put("EditorPane.font", UIManager.getFont("Menu.font"));
    UIManager.put("TextPane.font", UIManager.getFont("Menu.font"));
    UIManager.put("PasswordField.font", UIManager.getFont("Menu.font"));
    // Applies the new look and font defaults to the frame itself, which already exists before its
    // components are added.
    SwingUtilities.updateComponentTreeUI(this);
    // Default size; the setVisible override only replaces it with a saved size that is larger in
    // both dimensions.
    this.setSize(695, 568);
    this.setJMenuBar(getJJMenuBar());
    // Builds the full component tree; after this every control field used below is non-null.
    this.setContentPane(getJContentPane());
    // set window title and icon
    this.setTitle(GuiMsg.getString("MainWindow.title"));
    this.setIconImage(createIcon("images/IBM_Icon32.gif"));
    // restore last settings
    if (config.isPmr())
      setTypPmr();
    // The four checks run in sequence, so if the configuration reports several types the last true
    // one wins, with project taking precedence. If none is set, the project button stays selected
    // from its getter but the ID label keeps its generic text.
    if (config.isRcms())
      setTypRcms();
    if (config.isCase())
      setTypCase();
    if (config.isProject())
      setTypProject();
    // The notify text is only read back into the configuration at exit, not on each edit.
    jT_Notify.setText(config.getNotify());
    // Changing the box state fires its item listener, which writes the same value back to the
    // configuration.
    jC_Compression.setSelected(config.isCompressed());
    // encryption is always used and cannot be switched off
    jC_Encryption.setSelected(true);
    // The box starts unselected, so selecting it fires its listener and records encryption as on
    // in the configuration before the box is disabled.
    jC_Encryption.setEnabled(false);
    // Centers using the default size; the setVisible override then moves the frame to a saved
    // position if that position fits the screen.
    center();
    this.setVisible(true);
    // all done, now we can enable the window closing listener
    this.addWindowListener(new WindowAdapter() {
      // Routes the window close button through exitProgram, so settings are saved and the JVM
      // exits just as with the exit button.
      public void windowClosing(WindowEvent e) {
        exitProgram();
      }
    });
    // Warns at start-up when the configured log file is not usable; the frame is already visible,
    // so the dialog has a shown parent.
    if (!config.isLogfileValid()) {
      JOptionPane.showMessageDialog(this,
          GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Message", config.getLogfile()),
          GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Title"), JOptionPane.PLAIN_MESSAGE);
    }
    // Fetches server settings last, once the window and all its controls exist.
    loadServerConfiguration();
  }

  /**
   * Center window on screen
   */
  public void center() {
    // Center window on screen
    Dimension screensize = getToolkit().getScreenSize();
    Dimension app_size = getSize();
    // The cast applies to the difference before the integer division: on a 1920x1080 screen with
    // the 695x568 default size the frame lands at (612, 256).
    setLocation((int) (screensize.getWidth() - app_size.getWidth()) / 2, (int) (screensize.getHeight() - app_size.getHeight()) / 2);
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Lays out a two-column grid: upload info at (0,1) with the options panel beside it at (1,1),
    // the notify panel across both columns on row 2, the file panel on row 4 and the buttons on
    // row 5. Only the file panel has a vertical weight, so it absorbs all extra height when the
    // window grows.
    if (jContentPane == null) {
      GridBagConstraints gbc_infopanel = new GridBagConstraints();
      gbc_infopanel.gridx = 0;
      gbc_infopanel.insets = new Insets(10, 10, 0, 10);
      gbc_infopanel.fill = GridBagConstraints.HORIZONTAL;
      gbc_infopanel.gridwidth = 2;
      gbc_infopanel.gridy = 2;
      GridBagConstraints gbc_infopanel1 = new GridBagConstraints();
      gbc_infopanel1.gridx = 0;
      gbc_infopanel1.fill = GridBagConstraints.HORIZONTAL;
      gbc_infopanel1.insets = new Insets(10, 10, 2, 2);
      gbc_infopanel1.anchor = GridBagConstraints.CENTER;
      gbc_infopanel1.weightx = 1.0;
      gbc_infopanel1.gridy = 1;
      GridBagConstraints gbc_optionspanel = new GridBagConstraints();
      gbc_optionspanel.gridx = 1;
      gbc_optionspanel.fill = GridBagConstraints.VERTICAL;
      gbc_optionspanel.insets = new Insets(10, 10, 2, 10);
      gbc_optionspanel.ipadx = 5;
      gbc_optionspanel.gridy = 1;
      GridBagConstraints gbc_filepanel = new GridBagConstraints();
      gbc_filepanel.gridx = 0;
      gbc_filepanel.gridwidth = 2;
      gbc_filepanel.fill = GridBagConstraints.BOTH;
      gbc_filepanel.weightx = 1.0;
      gbc_filepanel.weighty = 1.0;
      gbc_filepanel.insets = new Insets(10, 10, 0, 10);
      gbc_filepanel.gridy = 4;
      GridBagConstraints gbc_buttonpanel = new GridBagConstraints();
      gbc_buttonpanel.gridx = 0;
      gbc_buttonpanel.gridheight = 1;
      gbc_buttonpanel.gridwidth = 2;
      gbc_buttonpanel.fill = GridBagConstraints.HORIZONTAL;
      gbc_buttonpanel.insets = new Insets(10, 10, 10, 10);
      gbc_buttonpanel.gridy = 5;
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      // Upload info must be built before the notify panel, because the notify label that
      // getJP_Notify places is created inside getJPanelUploadInfo; the add order matters here, not
      // the grid rows.
      jContentPane.add(getJPanelUploadInfo(), gbc_infopanel1);
      jContentPane.add(getJPanelOptions(), gbc_optionspanel);
      jContentPane.add(getJPanelFiles(), gbc_filepanel);
      jContentPane.add(getJPanelButtons(), gbc_buttonpanel);
      jContentPane.add(getJP_Notify(), gbc_infopanel);
    }
    return jContentPane;
  }

  /**
   * This method initializes jPanelUploadInfo
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanelUploadInfo() {
    // The type label and the four type buttons share row 0; the ID label and ID field sit on row
    // 1.
    if (jPanelUploadInfo == null) {
      GridBagConstraints gbc_typlabel = new GridBagConstraints();
      gbc_typlabel.gridx = 0;
      gbc_typlabel.anchor = GridBagConstraints.EAST;
      gbc_typlabel.insets = new Insets(5, 5, 5, 20);
      gbc_typlabel.gridy = 0;
      GridBagConstraints gbc_idlabel = new GridBagConstraints();
      gbc_idlabel.gridx = 0;
      gbc_idlabel.anchor = GridBagConstraints.EAST;
      gbc_idlabel.insets = new Insets(5, 0, 5, 20);
      gbc_idlabel.gridy = 1;
      GridBagConstraints gbc_RPMR = new GridBagConstraints();
      // A grid position of -1 is GridBagConstraints.RELATIVE, so each of these buttons goes right
      // after the previously added component in its row; the add order below therefore sets their
      // left-to-right order.
      gbc_RPMR.gridx = -1;
      gbc_RPMR.insets = new Insets(5, 0, 5, 0);
      gbc_RPMR.gridy = -1;
      GridBagConstraints gbc_RCASE = new GridBagConstraints();
      gbc_RCASE.gridx = -1;
      gbc_RCASE.insets = new Insets(5, 0, 5, 0);
      gbc_RCASE.gridy = -1;
      GridBagConstraints gbc_RRCMS = new GridBagConstraints();
      gbc_RRCMS.gridx = -1;
      gbc_RRCMS.insets = new Insets(5, 0, 5, 0);
      gbc_RRCMS.gridy = -1;
      GridBagConstraints gbc_RPROJECT = new GridBagConstraints();
      // The project button is pinned to column 4 and takes all spare width of the row, so the type
      // buttons stay packed to the left.
      gbc_RPROJECT.gridx = 4;
      gbc_RPROJECT.anchor = GridBagConstraints.WEST;
      gbc_RPROJECT.fill = GridBagConstraints.HORIZONTAL;
      gbc_RPROJECT.weightx = 1.0;
      gbc_RPROJECT.insets = new Insets(5, 0, 5, 0);
      gbc_RPROJECT.gridy = 0;
      GridBagConstraints gbc_idfield = new GridBagConstraints();
      gbc_idfield.fill = GridBagConstraints.BOTH;
      gbc_idfield.gridy = 1;
      gbc_idfield.gridwidth = 2;
      gbc_idfield.insets = new Insets(5, 0, 5, 0);
      gbc_idfield.anchor = GridBagConstraints.CENTER;
      gbc_idfield.gridx = 1;
      // The notify label is created here but placed in getJP_Notify, so this panel must be built
      // first.
      jL_Notify = new JLabel();
      jL_Notify.setText(GuiMsg.getString("MainWindow.jL_Notify"));
      jL_ID = new JLabel();
      jL_ID.setText(GuiMsg.getString("MainWindow.id-generic"));
      jL_IdTyp = new JLabel();
      jL_IdTyp.setText(GuiMsg.getString("MainWindow.IdTyp"));
      jPanelUploadInfo = new JPanel();
      jPanelUploadInfo.setLayout(new GridBagLayout());
      jPanelUploadInfo.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder),
          GuiMsg.getString("MainWindow.PanelUploadInfo"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
      jPanelUploadInfo.add(jL_IdTyp, gbc_typlabel);
      jPanelUploadInfo.add(getJR_Typ_PMR(), gbc_RPMR);
      jPanelUploadInfo.add(getJR_Typ_Case(), gbc_RCASE);
      jPanelUploadInfo.add(getJR_Typ_RCMS(), gbc_RRCMS);
      jPanelUploadInfo.add(getJR_Typ_Project(), gbc_RPROJECT);
      jPanelUploadInfo.add(jL_ID, gbc_idlabel);
      jPanelUploadInfo.add(getJT_ID(), gbc_idfield);
      new AccessRelation(jL_IdTyp).add(jR_Typ_PMR).add(jR_Typ_RCMS).add(jR_Typ_Project).add(jR_Typ_Case);
      new AccessRelation(jL_ID).add(jT_ID);
    }
    return jPanelUploadInfo;
  }

  /**
   * This method initializes jPanelOptions
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanelOptions() {
    if (jPanelOptions == null) {
      jPanelOptions = new JPanel();
      // getJPanelOptions returns the panel just assigned, since the field is no longer null, so
      // this call does not recurse; BoxLayout needs the target container passed in.
      jPanelOptions.setLayout(new BoxLayout(getJPanelOptions(), BoxLayout.Y_AXIS));
      jPanelOptions.setName(GuiMsg.getString("MainWindow.PanelOptions"));
      jPanelOptions.add(getJC_Compression(), null);
      jPanelOptions.add(getJC_Encryption(), null);
      TitledBorder border = BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder),
          GuiMsg.getString("MainWindow.PanelOptions"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION);
      jPanelOptions.setBorder(border);
      // A titled border can need more width for its title than the check boxes need. Widening the
      // preferred size keeps the title from being cut: for a border needing 150 pixels around a
      // 120-pixel-wide panel, the preferred size becomes 150 by the panel's minimum height.
      Dimension border_min_size = border.getMinimumSize(jPanelOptions);
      Dimension panel_min_size = jPanelOptions.getMinimumSize();
      if (border_min_size.width > panel_min_size.width) {
        // enforce larger size caused by panel border
        Dimension realDimension  = new Dimension (border_min_size.width, panel_min_size.height);  
        jPanelOptions.setPreferredSize(realDimension);
      }
    }
    return jPanelOptions;
  }

  /**
   * This method initializes jPanelFiles
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanelFiles() {
    // The list's scroll pane takes all extra space in this panel; the file buttons sit below it,
    // anchored to the left.
    if (jPanelFiles == null) {
      GridBagConstraints gbc_listdescription = new GridBagConstraints();
      gbc_listdescription.fill = GridBagConstraints.BOTH;
      gbc_listdescription.weighty = 1.0;
      gbc_listdescription.insets = new Insets(0, 5, 0, 5);
      gbc_listdescription.gridx = 0;
      gbc_listdescription.gridy = 0;
      gbc_listdescription.weightx = 1.0;
      GridBagConstraints gbc_filebuttons = new GridBagConstraints();
      gbc_filebuttons.gridx = 0;
      gbc_filebuttons.anchor = GridBagConstraints.WEST;
      gbc_filebuttons.gridy = 1;
      jPanelFiles = new JPanel();
      jPanelFiles.setLayout(new GridBagLayout());
      jPanelFiles.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder),
          GuiMsg.getString("MainWindow.PanelFiles"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
      jPanelFiles.add(getJScrollPane_Files(), gbc_listdescription);
      jPanelFiles.add(getJPanelFileButtons(), gbc_filebuttons);
    }
    return jPanelFiles;
  }

  /**
   * This method initializes jPanelButtons
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanelButtons() {
    if (jPanelButtons == null) {
      jPanelButtons = new JPanel();
      jPanelButtons.setLayout(new FlowLayout());
      jPanelButtons.add(getJB_upload(), null);
      jPanelButtons.add(getJB_exit(), null);
    }
    return jPanelButtons;
  }

  /**
   * This method initializes jC_Compression
   * 
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJC_Compression() {
    if (jC_Compression == null) {
      jC_Compression = new JCheckBox();
      jC_Compression.setText(GuiMsg.getString("MainWindow.jC_Compression"));
      jC_Compression.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jC_Compression"));
      jC_Compression.setMnemonic(KeyEvent.VK_M);
      // Each toggle is stored straight into the configuration, so the choice is written to the
      // config file by exitProgram.
      jC_Compression.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          config.setCompressed(jC_Compression.isSelected());
        }
      });
    }
    return jC_Compression;
  }

  /**
   * This method initializes jC_Encryption
   * 
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJC_Encryption() {
    if (jC_Encryption == null) {
      jC_Encryption = new JCheckBox();
      jC_Encryption.setText(GuiMsg.getString("MainWindow.jC_Encryption"));
      jC_Encryption.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jC_Encryption"));
      jC_Encryption.setMnemonic(KeyEvent.VK_E);
      jC_Encryption.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          config.setEncrypted(jC_Encryption.isSelected());
        }
      });
    }
    return jC_Encryption;
  }

  /**
   * This method initializes jR_Typ_PMR
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_Typ_PMR() {
    if (jR_Typ_PMR == null) {
      jR_Typ_PMR = new JRadioButton();
      jR_Typ_PMR.setText("PMR");
      jR_Typ_PMR.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_PMR"));
      jR_Typ_PMR.setMnemonic(KeyEvent.VK_P);
      // A click updates the ID label and tooltip, records the type in the configuration and moves
      // focus to the ID field; all four type buttons follow this pattern.
      jR_Typ_PMR.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setTypPmr();
          config.setPmr();
          jT_ID.requestFocus();
        }
      });
      // The button group keeps exactly one of the four type buttons selected at a time.
      bg_idtyp.add(jR_Typ_PMR);
    }
    return jR_Typ_PMR;
  }

  /**
   * Unlike the other type buttons this one sets no mnemonic, and IDs entered under it are
   * normalized by auto_complete_id.
   */
  private JRadioButton getJR_Typ_Case() {
    if (jR_Typ_Case == null) {
      jR_Typ_Case = new JRadioButton();
      jR_Typ_Case.setText("IBM Support");
      jR_Typ_Case.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_CASE"));
      jR_Typ_Case.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setTypCase();
          config.setCase();
          jT_ID.requestFocus();
        }
      });
      bg_idtyp.add(jR_Typ_Case);
    }
    return jR_Typ_Case;
  }

  /**
   * This method initializes jR_Typ_RCMS
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_Typ_RCMS() {
    if (jR_Typ_RCMS == null) {
      jR_Typ_RCMS = new JRadioButton();
      jR_Typ_RCMS.setText("RCMS");
      jR_Typ_RCMS.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_RCMS"));
      jR_Typ_RCMS.setMnemonic(KeyEvent.VK_R);
      jR_Typ_RCMS.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setTypRcms();
          config.setRcms();
          jT_ID.requestFocus();
        }
      });
      bg_idtyp.add(jR_Typ_RCMS);
    }
    return jR_Typ_RCMS;
  }

  /**
   * This method initializes jR_Typ_Project
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJR_Typ_Project() {
    if (jR_Typ_Project == null) {
      jR_Typ_Project = new JRadioButton();
      jR_Typ_Project.setText(GuiMsg.getString("MainWindow.jR_Typ_Project"));
      jR_Typ_Project.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_Project"));
      jR_Typ_Project.setMnemonic(KeyEvent.VK_J);
      jR_Typ_Project.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setTypProject();
          config.setProject();
          jT_ID.requestFocus();
        }
      });
      // Project is the selected type until initialize restores a saved one.
      jR_Typ_Project.setSelected(true);
      bg_idtyp.add(jR_Typ_Project);
    }
    return jR_Typ_Project;
  }

  /**
   * Used both on click and during start-up restore. setSelected does not fire action listeners, so
   * restoring through this setter and the three below does not write the type back to the
   * configuration.
   */
  protected void setTypPmr() {
    jR_Typ_PMR.setSelected(true);
    jL_ID.setText(GuiMsg.getString("MainWindow.pmr_id"));
    jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.pmr_id"));
  }

  protected void setTypCase() {
    jR_Typ_Case.setSelected(true);
    jL_ID.setText(GuiMsg.getString("MainWindow.case_id"));
    jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.case_id"));
  }

  protected void setTypRcms() {
    jR_Typ_RCMS.setSelected(true);
    jL_ID.setText(GuiMsg.getString("MainWindow.rcms_id"));
    jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.rcms_id"));
  }

  protected void setTypProject() {
    jR_Typ_Project.setSelected(true);
    jL_ID.setText(GuiMsg.getString("MainWindow.project_id"));
    jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.project_id"));
  }

  /**
   * This method initializes jT_ID
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_ID() {
    if (jT_ID == null) {
      jT_ID = new JTextField();
      // Both Enter and leaving the field normalize a case ID, so the text is already in canonical
      // form when upload reads it.
      jT_ID.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          auto_complete_id();
        }
      });
      jT_ID.addFocusListener(new FocusListener() {
        public void focusLost(FocusEvent e) {
          auto_complete_id();
        }

        public void focusGained(FocusEvent e) {
        }
      });
    }
    return jT_ID;
  }

  /**
   * Normalize a case id to the form TS followed by nine digits
   */
  private void auto_complete_id() {
    // Only case IDs are rewritten; under the other types the text is kept as typed.
    if (jR_Typ_Case.isSelected()) {
      String upload_id = jT_ID.getText();
      if (upload_id == null)
        return;
      // Four to nine digits always fit in an Integer, so parsing cannot overflow. For example
      // TS1234 becomes TS000001234 and a bare 12345 becomes TS000012345; text with fewer than four
      // or more than nine digits, or in any other form, is written back unchanged.
      if (upload_id.matches("^TS\\d{4,9}$")) {
        Integer case_number = new Integer(upload_id.substring(2));
        upload_id = String.format("TS%09d", case_number);
      } else if (upload_id.matches("^\\d{4,9}$")) {
        Integer case_number = new Integer(upload_id);
        upload_id = String.format("TS%09d", case_number);
      }
      jT_ID.setText(upload_id);
    }
  }

  /**
   * This method initializes jL_Files
   * 
   * @return javax.swing.JList
   */
  private JList getJL_Files() {
    if (jL_Files == null) {
      // The view and the add, remove and upload code share the same model, so every change to it
      // shows up here at once.
      jL_Files = new JList(files);
      // The wide fixed cell width, together with the scroll pane never showing a horizontal
      // bar, makes the list fill the available width. Long paths are cut off rather than scrolled.
      jL_Files.setFixedCellWidth(2000);
      jL_Files.setVisibleRowCount(7);
      jL_Files.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jL_Files"));
      // Single selection makes getSelectedIndex the one selected entry, which both remove paths
      // rely on.
      jL_Files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // handle delete keys
      jL_Files.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "remove");
      jL_Files.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
      jL_Files.getActionMap().put("remove", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          if (!jL_Files.isSelectionEmpty()) {
            files.remove(jL_Files.getSelectedIndex());
          }
          // Runs even when nothing was removed, so the upload controls always match the current
          // list.
          controlUploadEnableStatus();
        }
      });
      // handle insert key like add button
      jL_Files.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "add");
      jL_Files.getActionMap().put("add", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          addFiles();
        }
      });
    }
    return jL_Files;
  }

  /**
   * This method initializes jPanelFileButtons
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanelFileButtons() {
    if (jPanelFileButtons == null) {
      jPanelFileButtons = new JPanel();
      jPanelFileButtons.setLayout(new FlowLayout());
      jPanelFileButtons.add(getJB_AddFile(), null);
      jPanelFileButtons.add(getJB_RemoveFile(), null);
      jPanelFileButtons.add(getJB_ClearList(), null);
    }
    return jPanelFileButtons;
  }

  /**
   * This method initializes jB_AddFile
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_AddFile() {
    if (jB_AddFile == null) {
      jB_AddFile = new JButton();
      jB_AddFile.setText(GuiMsg.getString("MainWindow.jB_AddFile"));
      jB_AddFile.setToolTipText(GuiMsg.getString("MainWindow.tooltip.JB_AddFile"));
      // Removes whitespace followed by three dots from the label for the accessible name, so a
      // label such as "Add files ..." is announced as "Add files".
      jB_AddFile.getAccessibleContext().setAccessibleName(GuiMsg.getString("MainWindow.jB_AddFile").replaceAll("\\s+\\.{3}", ""));
      jB_AddFile.setMnemonic(KeyEvent.VK_A);
      jB_AddFile.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          addFiles();
        }
      });
    }
    return jB_AddFile;
  }

  /**
   * This method initializes jB_RemoveFile
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_RemoveFile() {
    if (jB_RemoveFile == null) {
      jB_RemoveFile = new JButton();
      jB_RemoveFile.setText(GuiMsg.getString("MainWindow.jB_RemoveFile"));
      jB_RemoveFile.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jB_RemoveFile"));
      jB_RemoveFile.setMnemonic(KeyEvent.VK_D);
      jB_RemoveFile.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Same removal logic as the Delete and Backspace keys on the list.
          if (!jL_Files.isSelectionEmpty()) {
            files.remove(jL_Files.getSelectedIndex());
          }
          controlUploadEnableStatus();
        }
      });
    }
    return jB_RemoveFile;
  }

  /**
   * This method initializes jB_ClearList
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_ClearList() {
    if (jB_ClearList == null) {
      jB_ClearList = new JButton();
      jB_ClearList.setText(GuiMsg.getString("MainWindow.jB_ClearList"));
      jB_ClearList.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jB_ClearList"));
      jB_ClearList.setMnemonic(KeyEvent.VK_C);
      jB_ClearList.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Clearing an already empty list is harmless; the status update then disables upload.
          files.clear();
          controlUploadEnableStatus();
        }
      });
    }
    return jB_ClearList;
  }

  /**
   * This method initializes jB_upload
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_upload() {
    if (jB_upload == null) {
      jB_upload = new JButton();
      jB_upload.setText(GuiMsg.getString("MainWindow.jB_upload"));
      jB_upload.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jB_upload"));
      // Starts disabled; only controlUploadEnableStatus turns it on.
      jB_upload.setEnabled(false);
      jB_upload.setMnemonic(KeyEvent.VK_U);
      jB_upload.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          uploadFiles();
        }
      });
    }
    return jB_upload;
  }

  /**
   * Transfer meta data and file object to Upload class and start file transfer
   */
  protected void uploadFiles() {
    // prepare upload object and validate it
    TransferData td = new TransferData();
    // Maps the selected type to a numeric code: PMR 0, RCMS 1, project 2, case 3; the case branch
    // is recognized again by code 3 after validation.
    if (jR_Typ_PMR.isSelected()) {
      td.setUpload_type(0);
      td.setUpload_id(jT_ID.getText());
    } else if (jR_Typ_Case.isSelected()) {
      td.setUpload_type(3);
      td.setUpload_id(jT_ID.getText());
    } else if (jR_Typ_RCMS.isSelected()) {
      td.setUpload_type(1);
      td.setUpload_id(jT_ID.getText());
    } else if (jR_Typ_Project.isSelected()) {
      td.setUpload_type(2);
      // project ids are converted to uppercase
      String project = jT_ID.getText();
      if (project != null)
        project = project.toUpperCase();
      td.setUpload_id(project);
    }
    td.setCompressed(jC_Compression.isSelected());
    td.setEncrypted(jC_Encryption.isSelected());
    td.setNotify(jT_Notify.getText());
    // Files are handed over in list order.
    for (Object o : files.toArray()) {
      File file = (File) o;
      td.addFile(file);
    }
    // Each validation message ID is translated and appended after the intro text, and all are
    // shown in one dialog; in this branch no upload is started.
    if (!td.validate()) {
      String msg = GuiMsg.getString("MainWindow.Dialog.ValidationMsg.Intro");
      for (Messages errormsg : td.getErrorMessages()) {
        msg += GuiMsg.getString(errormsg.getId());
      }
      JOptionPane.showMessageDialog(this, msg, GuiMsg.getString("MainWindow.Dialog.ValidationMsg.Title"), JOptionPane.PLAIN_MESSAGE);
    } else {
      // after a successful validation TransferData contains the normalized case
      // id value hence update the IDFIELD if it is a case ID
      if (td.getUpload_type()==3) {
        jT_ID.setText(td.getUpload_id());
      }
      // now the data of the client is valid, log software version
      GuiMsg.log("Banner", GuiMsg.formatVersion(bririnia.gui.getVersion()));
      // validation successful, start upload
      new Upload(this, td);
    }
  }

  /**
   * This method initializes jB_exit
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_exit() {
    if (jB_exit == null) {
      jB_exit = new JButton();
      jB_exit.setText(GuiMsg.getString("MainWindow.jb_exit"));
      jB_exit.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jb_exit"));
      jB_exit.setMnemonic(KeyEvent.VK_X);
      jB_exit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          exitProgram();
        }
      });
    }
    return jB_exit;
  }

  /**
   * This method initializes jScrollPane_Files
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getJScrollPane_Files() {
    if (jScrollPane_Files == null) {
      jScrollPane_Files = new JScrollPane();
      jScrollPane_Files.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      jScrollPane_Files.setViewportView(getJL_Files());
    }
    return jScrollPane_Files;
  }

  /**
   * Order matters: the notify text is copied first, setVisible(false) then stores the window
   * position and size into the configuration while the frame is still on screen, and only after
   * that is the configuration written. The file receives, in turn, the client settings, the FTP
   * server settings and the application data, each as its toString text, replacing any previous
   * content.
   */
  void exitProgram() {
    // transfer notification address to config
    config.setNotify(jT_Notify.getText());
    // The help window is closed explicitly before the main frame is disposed.
    if (helpWindow!=null) {
      helpWindow.dispose();
    }
    this.setVisible(false);
    this.dispose();
    try {
      PrintWriter outfile = new PrintWriter(new FileWriter(configFile));
      outfile.print(config.toString());
      outfile.print(FtpServer.getFtpServer().toString());
      outfile.print(AppData.getAppData().toString());
      outfile.close();

    } catch (Exception e) {
    }
    // Ends the JVM once the settings have been written out.
    System.exit(0);
  }

  /**
   * This method initializes jM_Transfer
   * 
   * @return javax.swing.JMenu
   */
  private JMenu getJM_Transfer() {
    // Menu order is add, clear, upload, exit, with separators around upload.
    if (jM_Transfer == null) {
      jM_Transfer = new JMenu();
      jM_Transfer.setText(GuiMsg.getString("MainWindow.jM_Transfer"));
      jM_Transfer.setMnemonic(KeyEvent.VK_T);
      jM_Transfer.add(this.getJM_Add());
      jM_Transfer.add(this.getJM_ClearList());
      jM_Transfer.addSeparator();
      jM_Transfer.add(this.getJM_Upload());
      jM_Transfer.addSeparator();
      jM_Transfer.add(this.getJM_Exit());
    }
    return jM_Transfer;
  }

  /**
   * This method initializes jM_Exit
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_Exit() {
    if (jM_Exit == null) {
      jM_Exit = new JMenuItem();
      jM_Exit.setText(GuiMsg.getString("MainWindow.jM_Exit"));
      jM_Exit.setMnemonic(KeyEvent.VK_X);
      // Alt+X, matching the exit button's mnemonic.
      jM_Exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK));
      jM_Exit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          exitProgram();
        }
      });
    }
    return jM_Exit;
  }

  /**
   * This method initializes jJMenuBar
   * 
   * @return javax.swing.JMenuBar
   */
  private JMenuBar getJJMenuBar() {
    if (jJMenuBar == null) {
      jJMenuBar = new JMenuBar();
      jJMenuBar.add(this.getJM_Transfer());
      jJMenuBar.add(this.getJM_Options());
      jJMenuBar.add(this.getJM_Help());
    }
    return jJMenuBar;
  }

  /**
   * This method initializes jM_Options
   * 
   * @return javax.swing.JMenu
   */
  private JMenu getJM_Options() {
    if (jM_Options == null) {
      jM_Options = new JMenu();
      jM_Options.setText(GuiMsg.getString("MainWindow.jM_Options"));
      jM_Options.setMnemonic(KeyEvent.VK_O);
      jM_Options.add(this.getJM_Settings());
      jM_Options.add(this.getJM_NetworkOptions());
      jM_Options.addSeparator();
      jM_Options.add(this.getJM_ReloadConfig());
    }
    return jM_Options;
  }

  /**
   * This method initializes jM_Settings
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_Settings() {
    if (jM_Settings == null) {
      jM_Settings = new JMenuItem();
      jM_Settings.setText(GuiMsg.getString("MainWindow.jM_Settings"));
      jM_Settings.setMnemonic(KeyEvent.VK_P);
      // The accelerator is Alt+S while the mnemonic inside the menu is P.
      jM_Settings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
      jM_Settings.getAccessibleContext().setAccessibleName(
          GuiMsg.getString("MainWindow.jM_Settings").replaceAll("\\s+\\.{3}", ""));
      jM_Settings.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Only constructing the dialog is needed here; the reference is not kept.
          @SuppressWarnings("unused")
          ProgramSettings sd = new ProgramSettings(MainWindow.this);
        }
      });
    }
    return jM_Settings;
  }

  /**
   * This method initializes jM_NetworkOptions
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_NetworkOptions() {
    if (jM_NetworkOptions == null) {
      jM_NetworkOptions = new JMenuItem();
      jM_NetworkOptions.setText(GuiMsg.getString("MainWindow.jM_NetworkOptions"));
      jM_NetworkOptions.setMnemonic(KeyEvent.VK_N);
      jM_NetworkOptions.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK));
      jM_NetworkOptions.getAccessibleContext().setAccessibleName(
          GuiMsg.getString("MainWindow.jM_NetworkOptions").replaceAll("\\s+\\.{3}", ""));
      jM_NetworkOptions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          @SuppressWarnings("unused")
          NetworkSettings ns = new NetworkSettings(MainWindow.this);
        }
      });
    }
    return jM_NetworkOptions;
  }

  /**
   * This method initializes jM_Add
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_Add() {
    if (jM_Add == null) {
      jM_Add = new JMenuItem();
      jM_Add.setText(GuiMsg.getString("MainWindow.jM_Add"));
      jM_Add.getAccessibleContext().setAccessibleName(GuiMsg.getString("MainWindow.jM_Add").replaceAll("\\s+\\.{3}", ""));
      jM_Add.setMnemonic(KeyEvent.VK_A);
      jM_Add.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK));
      jM_Add.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          addFiles();
        }
      });
    }
    return jM_Add;
  }

  /**
   * This method initializes jM_Upload
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_Upload() {
    if (jM_Upload == null) {
      jM_Upload = new JMenuItem();
      jM_Upload.setText(GuiMsg.getString("MainWindow.jM_Upload"));
      jM_Upload.setMnemonic(KeyEvent.VK_U);
      jM_Upload.setEnabled(false);
      // Upload uses Ctrl+U, unlike the Alt shortcuts of the other items, and starts disabled like
      // the upload button.
      jM_Upload.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
      jM_Upload.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          uploadFiles();
        }
      });
    }
    return jM_Upload;
  }

  /**
   * This method initializes jM_ClearList
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_ClearList() {
    if (jM_ClearList == null) {
      jM_ClearList = new JMenuItem();
      jM_ClearList.setText(GuiMsg.getString("MainWindow.jM_ClearList"));
      jM_ClearList.setMnemonic(KeyEvent.VK_C);
      jM_ClearList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
      jM_ClearList.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          files.clear();
          controlUploadEnableStatus();
        }
      });
    }
    return jM_ClearList;
  }

  /**
   * Shows the chooser, then merges the approved selection into the list under the readability,
   * duplicate and size-limit rules below.
   */
  protected void addFiles() {
    // prepare File Chooser dialog
    fc.setMultiSelectionEnabled(true);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    File directory = config.getDirectory();
    if (directory != null)
      fc.setCurrentDirectory(directory);
    // The chooser is created with the frame, before initialize sets the look and fonts, so its UI
    // is refreshed to pick them up.
    fc.updateUI();
    // On cancel the loop adds nothing. The chooser is reused, so the last directory carries over
    // between calls.
    boolean approved = fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
    // validate selection (file limit, duplicate names) and extend the file list
    int maxfiles = AppData.getAppData().getMaxFilesPerTransfer();
    boolean limitreached = false;
    // copy file objects and names of files already in the list
    HashSet<File> fileset = new HashSet<File>();
    HashSet<String> filenameset = new HashSet<String>();
    // Snapshot of the list before this call: whole files to catch exact repeats and bare names to
    // catch name clashes.
    for (Object o : files.toArray()) {
      File file = (File) o;
      fileset.add(file);
      filenameset.add(file.getName());
    }
    ArrayList<File> duplicates = new ArrayList<File>();
    for (File file : approved ? fc.getSelectedFiles() : new File[0]) {
      // Unreadable files, empty files and files already listed are skipped silently; only name
      // clashes and the limit are reported. With a limit of 10 and 9 files listed, selecting three
      // new, distinctly named files adds the first and sets limitreached for the other two.
      if (file.canRead() && !fileset.contains(file) && (file.length() != 0)) {
        if (filenameset.contains(file.getName())) {
          duplicates.add(file);
        } else {
          if (files.getSize() >= maxfiles) {
            // warn if limit has been reached
            limitreached = true;
          } else {
            // The absolute form is stored, so the list shows full paths.
            files.addElement(file.getAbsoluteFile());
          }
        }
      }
    }
    // Saved even when the dialog was cancelled, so the next call opens where the user last
    // browsed.
    config.setDirectory(fc.getCurrentDirectory());
    // One dialog collects both problems: an intro, one line per duplicate with its path and name,
    // then the limit note with the maximum count.
    if (!duplicates.isEmpty() || limitreached) {
      // at least one invalid filename selected or too many files
      String msg = GuiMsg.getString("MainWindow.Dialog.AddFileName.Intro");
      if (!duplicates.isEmpty()) {
        // report duplicate file names
        msg = msg + GuiMsg.getString("MainWindow.Dialog.DupFileName.Intro");
        for (File file : duplicates) {
          msg += GuiMsg.getString("MainWindow.Dialog.DupFileName.Line", file.getAbsolutePath(), file.getName());
        }
        msg += GuiMsg.getString("MainWindow.Dialog.DupFileName.End");
      }
      if (limitreached) {
        msg += GuiMsg.getString("MainWindow.Dialog.TooManyFiles", Integer.valueOf(maxfiles));
      }
      JOptionPane.showMessageDialog(this, msg, GuiMsg.getString("MainWindow.Dialog.AddFileName.Title"), JOptionPane.PLAIN_MESSAGE);
    }
    // enable file upload buttons if a file is selected
    controlUploadEnableStatus();
  }

  public ClientConfig getConfig() {
    return config;
  }

  /**
   * Must be called before initialize, which reads the configuration throughout.
   */
  public void setConfig(ClientConfig config) {
    this.config = config;
  }

  /**
   * Must be set before exitProgram, which writes to this file.
   */
  public void setConfigFile(File configFile) {
    this.configFile = configFile;
  }

  public CommandLineParser getCommandLineParser() {
    return clp;
  }

  public void setCommandLineParser(CommandLineParser clp) {
    this.clp = clp;
  }

  /**
   * Public hook recording whether the server configuration is usable; it updates both upload
   * controls at once.
   */
  public void configurationIsOk(boolean isOk) {
    configLoaded = isOk;
    controlUploadEnableStatus();
  }

  /**
   * Keeps the button and the menu item in step: both are enabled only when the configuration is
   * loaded and at least one file is listed.
   */
  protected void controlUploadEnableStatus() {
    boolean enable = configLoaded && !files.isEmpty();
    jB_upload.setEnabled(enable);
    jM_Upload.setEnabled(enable);
  }

  /**
   * This method initializes jM_ReloadConfig
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_ReloadConfig() {
    if (jM_ReloadConfig == null) {
      jM_ReloadConfig = new JMenuItem();
      jM_ReloadConfig.setText(GuiMsg.getString("MainWindow.jM_ReloadConfig"));
      jM_ReloadConfig.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          loadServerConfiguration();
        }
      });
    }
    return jM_ReloadConfig;
  }

  /**
   * Load the configuration from the server
   * @return result of the server configuration load
   */
  public boolean loadServerConfiguration() {
    // A fresh loader is used on each call, so reloading from the menu repeats the whole fetch.
    LoadServerConfiguration lsc = new LoadServerConfiguration(this);
    return (lsc.getConfigFromServer());
  }

  /**
   * This method initializes jM_Help
   * 
   * @return javax.swing.JMenu
   */
  private JMenu getJM_Help() {
    if (jM_Help == null) {
      jM_Help = new JMenu();
      jM_Help.setText(GuiMsg.getString("MainWindow.jM_Help"));
      jM_Help.setMnemonic(KeyEvent.VK_H);
      jM_Help.add(this.getJM_Using());
      jM_Help.add(this.getJM_KeyMapping());
      jM_Help.add(this.getJM_HelpConfigFiles());
      jM_Help.addSeparator();
      jM_Help.add(this.getJM_About());
    }
    return jM_Help;
  }

  /**
   * This method initializes jM_Using
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_Using() {
    if (jM_Using == null) {
      jM_Using = new JMenuItem();
      jM_Using.setText(GuiMsg.getString("MainWindow.jM_Using"));
      // F1 without modifiers opens the usage help.
      jM_Using.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
      jM_Using.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          getHelpWindow("MainWindow.Help.Using").setVisible(true);
        }
      });
    }
    return jM_Using;
  }

  /**
   * This method initializes jM_KeyMapping
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_KeyMapping() {
    if (jM_KeyMapping == null) {
      jM_KeyMapping = new JMenuItem();
      jM_KeyMapping.setText(GuiMsg.getString("MainWindow.jM_KeyMapping"));
      jM_KeyMapping.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          getHelpWindow("MainWindow.Help.KeyMapping").setVisible(true);
        }
      });
    }
    return jM_KeyMapping;
  }

  /**
   * This method initializes jM_About
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_About() {
    if (jM_About == null) {
      jM_About = new JMenuItem();
      jM_About.setText(GuiMsg.getString("MainWindow.jM_About"));
      jM_About.addActionListener(new ActionListener() {
        // A new about dialog is created on every selection.
        public void actionPerformed(ActionEvent e) {
          (new AboutDialog(MainWindow.this)).setVisible(true);
        }
      });
    }
    return jM_About;
  }

  /**
   * This method initializes jT_Notify
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJT_Notify() {
    if (jT_Notify == null) {
      jT_Notify = new JTextField();
      jT_Notify.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jT_Notify"));
    }
    return jT_Notify;
  }

  /**
   * This method initializes jP_Notify
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Notify() {
    if (jP_Notify == null) {
      // The label sits in column 0 and the field spans columns 1 and 2, taking all extra width.
      GridBagConstraints gbc_notifyText = new GridBagConstraints();
      gbc_notifyText.fill = GridBagConstraints.BOTH;
      gbc_notifyText.gridwidth = 2;
      gbc_notifyText.gridx = 1;
      gbc_notifyText.gridy = 0;
      gbc_notifyText.weightx = 1.0;
      gbc_notifyText.insets = new Insets(5, 0, 5, 10);
      GridBagConstraints gbc_notifyLabel = new GridBagConstraints();
      gbc_notifyLabel.anchor = GridBagConstraints.WEST;
      gbc_notifyLabel.gridx = 0;
      gbc_notifyLabel.gridy = 0;
      gbc_notifyLabel.insets = new Insets(5, 5, 5, 20);
      jP_Notify = new JPanel();
      jP_Notify.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder),
          GuiMsg.getString("MainWindow.PanelNotify"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
      jP_Notify.setLayout(new GridBagLayout());
      // jL_Notify must already exist, which getJContentPane ensures by building the upload info
      // panel before this one.
      jP_Notify.add(jL_Notify, gbc_notifyLabel);
      jP_Notify.add(getJT_Notify(), gbc_notifyText);
      new AccessRelation(jL_Notify).add(jT_Notify);

    }
    return jP_Notify;
  }

  /**
   * Show help window and initialize it with text strings from messages properties
   * @param textid Text id for title and file reference
   * @return ShowTextFile object
   */
  protected ShowTextFile getHelpWindow(String textid) {
    // A single window serves all help topics: the first call creates it, later calls swap its
    // title and text resource. Keys are formed by appending ".Title" and ".File" to the given ID,
    // so "MainWindow.Help.Using" reads "MainWindow.Help.Using.Title".
    if (helpWindow==null) {
      helpWindow = new ShowTextFile(this,GuiMsg.getString(textid+".Title"),GuiMsg.getString(textid+".File"));
    } else {
      helpWindow.setTextResource(GuiMsg.getString(textid+".File"));
      helpWindow.setTitle(GuiMsg.getString(textid+".Title"));
    }
    return helpWindow;
  }

  /**
   * This method initializes jM_HelpConfigFiles
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJM_HelpConfigFiles() {
    if (jM_HelpConfigFiles == null) {
      jM_HelpConfigFiles = new JMenuItem();
      jM_HelpConfigFiles.setText(GuiMsg.getString("MainWindow.jM_HelpConfigFiles"));
      jM_HelpConfigFiles.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          getHelpWindow("MainWindow.Help.ConfigFile").setVisible(true);
        }
      });
    }
    return jM_HelpConfigFiles;
  }
  
  private Image createIcon(String path) {
    // Resolved through the class loader, so the path is relative to the class path root, not to
    // this package.
    URL imgURL = getClass().getClassLoader().getResource(path);
    Image img = getToolkit().getImage(imgURL);
    return img;
  }

  /**
   * Set visibility of main window. Used to refresh state.
   * During first visibility set to true, window position and
   * size are taken from configuration.
   * At termination of application (set visibility to false)
   * The calculated window position and size are saved to
   * configuration. This covers resizing and moving by user.
   * @param visibility Desired visibility state
   */
  @Override
  public void setVisible(boolean visibility) {
    // Runs only on the first show. On a 1920x1080 screen a saved position of (1850, 40) is ignored
    // because 1850 is not below 1820, so at least 100 pixels of the frame stay on screen. A saved
    // 800x500 size is ignored against the 695x568 default because its height is not larger.
    if (visibility && firstMakeVisible) {
      Dimension screensize = getToolkit().getScreenSize();
      Dimension windowsize = getSize();
      // always set window position when starting application
      if ((config.getPosx()>=0)&&
          (config.getPosy()>=0)&&
          (config.getPosx()<(screensize.width-100))&&
          (config.getPosy()<(screensize.height-100)))
        setLocation(config.getPosx(), config.getPosy());
      // only set window size when saved value is greater than default size
      if ((config.getWidth()>windowsize.width)&&
          (config.getHeight()>windowsize.height))
        setSize(config.getWidth(), config.getHeight());
      firstMakeVisible=false;
    }
    if (!visibility) {
      // getLocationOnScreen needs the frame to be showing, so the geometry is read here, before
      // super.setVisible(false) hides it.
      Point pos = getLocationOnScreen();
      Dimension size = getSize();
      config.setPosx(pos.x);
      config.setPosy(pos.y);
      config.setWidth(size.width);
      config.setHeight(size.height);
    }
    super.setVisible(visibility);
  }
} // @jve:decl-index=0:visual-constraint="10,10"
