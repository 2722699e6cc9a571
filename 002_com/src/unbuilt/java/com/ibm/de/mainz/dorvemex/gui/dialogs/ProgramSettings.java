/*
 * Shows a modal settings dialog that reads transfer, logging and language values from the shared
 * AppData and ClientConfig objects, lets the user change them with sliders, radio buttons and a
 * text field, and writes them back only when OK is pressed. The constructor fetches both shared
 * objects and builds the component tree through lazy getters, starting from getJContentPane. It
 * then fills the controls from the stored values and blocks in setVisible until the dialog closes.
 * OK, Cancel and the window close box all go through closeWindow, which either stores and checks
 * the values or discards them. The help button opens a text window that is created once, owned by
 * this dialog and disposed with it.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Class for the dialog to edit Application Settings
 *
 */
public class ProgramSettings extends JDialog {

    private static final long serialVersionUID = 1L;

    private JPanel            jContentPane     = null;

    private JPanel            jP_TransferOptions = null;
    private JPanel            jPanel = null;

    private JPanel            jP_Logging         = null;

    private JPanel            jP_Language        = null;
    private JPanel            jPButtons          = null;

    private JButton           jB_Ok              = null;

    private JButton           jB_Cancel          = null;

    private JButton                   jB_Help          = null;

    private JLabel                    jL_Threads       = null;

    private JLabel                    jL_Blocksize     = null;

    /**
     * Shows the current thread slider value as text; initialize sets it first and the slider's
     * change listener keeps it in sync afterwards.
     */
    private JLabel                    jL_D_Threads     = null;

    private JSlider                   jS_Threads       = null;

    /**
     * Shows the current block size slider value in KiB, not bytes; the unit text sits in
     * jL_Blocksize_Unit next to it.
     */
    private JLabel                    jL_D_Blocksize   = null;

    private JSlider                   jS_Blocksize     = null;

    /**
     * Shared application data holding the thread count and the transfer block size in bytes;
     * fetched once in the constructor and written only by closeWindow(true).
     */
    private AppData                   appdata;
    /**
     * Shared client configuration holding the log level, log file path and language code; read by
     * initialize and written by closeWindow(true).
     */
    private ClientConfig              config;

    private JLabel                    jL_LogLevel      = null;

    private JLabel                    jL_LogFile       = null;
    private JButton                   jB_LogfileSelect = null;
    private JPanel                    jP_LogLevel      = null;
    private JRadioButton              jR_Log_None      = null;
    private JRadioButton              jR_Log_Normal    = null;
    private JLabel                    jL_Language      = null;
    private JPanel                    jP_Language_rbs  = null;
    private JLabel                    jL_Language_explain  = null;
    private JRadioButton              jR_Lang_en  = null;
    private JRadioButton              jR_Lang_de  = null;

    private JRadioButton              jR_Log_Debug     = null;
    /**
     * Keeps the three log level buttons mutually exclusive, so closeWindow finds at most one of
     * them selected.
     */
    private ButtonGroup               bg_loglevel      = new ButtonGroup();
    /**
     * Keeps the two language buttons mutually exclusive, so at most one language code is written
     * on OK.
     */
    private ButtonGroup               bg_language      = new ButtonGroup();
    private JTextField                jT_Logfile       = null;
    private JLabel                    jL_Blocksize_Unit = null;
    /**
     * Null until the help button is first pressed; closeWindow disposes it so it does not outlive
     * this dialog.
     */
    private ShowTextFile              helpWindow        = null;

    /**
     * Because the dialog is modal, the setVisible(true) call at the end blocks the caller until
     * closeWindow hides it. The constructor therefore returns only after the user has finished,
     * and on OK the new values are already in AppData and ClientConfig.
     */
    public ProgramSettings(java.awt.Frame parent) {
        super(parent, true);
        appdata = AppData.getAppData();
        config = ClientConfig.getClientConfig();
        // initialize must run before setVisible so the controls already show the stored values
        // when the dialog appears.
        initialize();
        setVisible(true);
    }

    /**
     * This method initialises this
     */
    private void initialize() {
        // Provisional size; it is replaced further down by the preferred size plus padding once
        // the content pane exists.
        this.setSize(533, 412);
        this.setTitle(GuiMsg.getString("ProgramSettings.Title"));
        // Building the content pane creates the labels, sliders and radio buttons as a side
        // effect, so this must come before the field setup below, which would otherwise
        // dereference null fields.
        this.setContentPane(getJContentPane());
        // The frame's close box does nothing by itself; the listener below sends it to
        // closeWindow(false), so closing the window acts like Cancel and also disposes the help
        // window.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new java.awt.event.WindowAdapter() { 
            public void windowClosing(java.awt.event.WindowEvent e) {
                closeWindow(false);
            } 	
        });
        /*
         * Initialize elements
         */
        jL_D_Blocksize.setText(String.valueOf(appdata.getTransferBlockSize()/1024));
        // Block size is stored in bytes but shown in KiB. Integer division truncates, so 65536
        // shows as 64 while 100000 would show as 97.
        jS_Blocksize.setValue(appdata.getTransferBlockSize()/1024);
        // getJS_Threads already set the slider to this same value, so setValue below fires no
        // change event; without setting the label here it would stay empty.
        jL_D_Threads.setText(String.valueOf(appdata.getThreads()));
        jS_Threads.setValue(appdata.getThreads());
        jT_Logfile.setText(config.getLogfile());
        // Log levels: 0 = none, 1 = normal, 2 = debug
        jR_Log_Debug.setSelected(config.getLogLevel() == 2);
        jR_Log_None.setSelected(config.getLogLevel() == 0);
        jR_Log_Normal.setSelected(config.getLogLevel() == 1);
        // The default comes from the message bundle's "language" key; a configured language, when
        // not null, overrides it.
        String language = GuiMsg.getString("language");
        String conf_lang = config.getLang();
        if (conf_lang != null) {
        	language = conf_lang;
        }
        // Only the code "de" selects German. Null or any other code, for example "fr", falls back
        // to English, so pressing OK will then store "en".
        if (language == null) {
            jR_Lang_en.setSelected(true);        
        } else if (language.equals("de")) {
            jR_Lang_de.setSelected(true);        
        } else {
            jR_Lang_en.setSelected(true);
        }
        
        // Adjust Size and position of Dialog
        Dimension tsize = this.getPreferredSize();
        // The preferred size is computed from the components just built; the fixed extra width and
        // height are added on top of it.
        tsize.width += 150;		// Hard coded extra space
        tsize.height += 30;
        this.setSize(tsize);
        
        // Centres the dialog over its parent. For a parent at (100,100) sized 800x600 and a dialog
        // of 683x442, the location is (100+58, 100+79) = (158,179). A dialog larger than its
        // parent gets a negative offset and reaches past the parent's left or top edge.
        Point point = this.getParent().getLocation();
        Dimension psize = this.getParent().getSize();
        this.setLocation(point.x + (psize.width - tsize.width) / 2, point.y
                         + (psize.height - tsize.height) / 2);

    }

    /**
     * This method initialises jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Built once on first call. Rows 0, 2 and 3 hold the transfer, logging and language
        // panels; they span columns 1 and 2 and carry weights, so they take up extra space when
        // the dialog grows. Row 4 puts the OK/Cancel panel at the lower left of column 1 and the
        // help button at the right of column 2.
        if (jContentPane == null) {
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 2;
            gridBagConstraints5.anchor = GridBagConstraints.EAST;
            gridBagConstraints5.insets = new Insets(10, 0, 5, 10);
            gridBagConstraints5.gridy = 4;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 1;
            gridBagConstraints4.anchor = GridBagConstraints.SOUTHWEST;
            gridBagConstraints4.insets = new Insets(10, 10, 5, 10);
            gridBagConstraints4.gridy = 4;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 1;
            gridBagConstraints3.fill = GridBagConstraints.BOTH;
            gridBagConstraints3.gridwidth = 2;
            gridBagConstraints3.weightx = 1.0D;
            gridBagConstraints3.weighty = 1.0D;
            gridBagConstraints3.insets = new Insets(10, 10, 0, 10);
            gridBagConstraints3.gridy = 3;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.fill = GridBagConstraints.BOTH;
            gridBagConstraints2.gridwidth = 2;
            gridBagConstraints2.weighty = 1.0D;
            gridBagConstraints2.weightx = 1.0D;
            gridBagConstraints2.insets = new Insets(0, 10, 0, 10);
            gridBagConstraints2.gridy = 2;
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.weighty = 1.0D;
            gridBagConstraints.insets = new Insets(5, 10, 0, 10);
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.gridy = 0;
            jContentPane = new JPanel();
            jContentPane.setLayout(new GridBagLayout());
            // The getters called here construct the nested panels and controls, so this is where
            // every lazily created component first comes into existence.
            jContentPane.add(getJP_TransferOptions(), gridBagConstraints);
            jContentPane.add(getJPanel(), gridBagConstraints1);
            jContentPane.add(getJP_Logging(), gridBagConstraints2);
            jContentPane.add(getJP_Language(), gridBagConstraints3);
            jContentPane.add(getJPButtons(), gridBagConstraints4);
            jContentPane.add(getJB_Help(), gridBagConstraints5);
        }
        return jContentPane;
    }

    /**
     * This method initialises jP_TransferOptions	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJP_TransferOptions() {
        // Two rows, one per setting. Column 0 holds the caption, column 1 the current value and
        // column 2 the unit (block size row only). Column 3 holds the slider, which alone
        // stretches horizontally.
        if (jP_TransferOptions == null) {
            GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
            gridBagConstraints111.gridx = 2;
            gridBagConstraints111.insets = new Insets(0, 5, 0, 15);
            gridBagConstraints111.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints111.gridy = 1;
            jL_Blocksize_Unit = new JLabel();
            jL_Blocksize_Unit.setText(GuiMsg.getString("ProgramSettings.jL_BlockSize_Unit"));
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.fill = GridBagConstraints.BOTH;
            gridBagConstraints11.gridy = 1;
            gridBagConstraints11.weightx = 1.0D;
            gridBagConstraints11.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints11.gridx = 3;
            GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            gridBagConstraints10.gridx = 1;
            gridBagConstraints10.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints10.gridy = 1;
            gridBagConstraints10.anchor = GridBagConstraints.NORTHEAST;
            // The value labels are created without text; initialize fills them and the slider
            // listeners update them later.
            jL_D_Blocksize = new JLabel();
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.fill = GridBagConstraints.BOTH;
            gridBagConstraints9.gridy = 0;
            gridBagConstraints9.weightx = 1.0D;
            gridBagConstraints9.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints9.gridx = 3;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.gridx = 1;
            gridBagConstraints8.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints8.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints8.gridy = 0;
            jL_D_Threads = new JLabel();
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.gridx = 0;
            gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints7.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints7.gridy = 1;
            jL_Blocksize = new JLabel();
            jL_Blocksize.setText(GuiMsg.getString("ProgramSettings.jL_BlockSize"));
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.gridx = 0;
            gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints6.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints6.gridy = 0;
            jL_Threads = new JLabel();
            jL_Threads.setText(GuiMsg.getString("ProgramSettings.jL_Threads"));
            jP_TransferOptions = new JPanel();
            jP_TransferOptions.setLayout(new GridBagLayout());
            // Uses the same title font and colour as the logging and language panels, so the three
            // sections look alike.
            jP_TransferOptions.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("ProgramSettings.jP_TransferOptions_Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            jP_TransferOptions.add(jL_Threads, gridBagConstraints6);
            jP_TransferOptions.add(jL_Blocksize, gridBagConstraints7);
            jP_TransferOptions.add(jL_D_Threads, gridBagConstraints8);
            jP_TransferOptions.add(getJS_Threads(), gridBagConstraints9);
            jP_TransferOptions.add(jL_D_Blocksize, gridBagConstraints10);
            jP_TransferOptions.add(getJS_Blocksize(), gridBagConstraints11);
            jP_TransferOptions.add(jL_Blocksize_Unit, gridBagConstraints111);        }
        return jP_TransferOptions;
    }

    /**
     * This method initialises jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJPanel() {
        if (jPanel == null) {
            jPanel = new JPanel();
            jPanel.setLayout(new GridBagLayout());
        }
        return jPanel;
    }

    /**
     * This method initialises jP_Logging	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJP_Logging() {
        // Row 0 holds the level caption and the radio button panel, which spans columns 1 and 2.
        // Row 1 holds the file caption, the path text field stretching in column 1 and the browse
        // button in column 2.
        if (jP_Logging == null) {
            GridBagConstraints gridBagConstraints151 = new GridBagConstraints();
            gridBagConstraints151.fill = GridBagConstraints.BOTH;
            gridBagConstraints151.gridy = 1;
            gridBagConstraints151.weightx = 1.0D;
            gridBagConstraints151.insets = new Insets(0, 5, 5, 5);
            gridBagConstraints151.gridx = 1;
            GridBagConstraints gridBagConstraints00 = new GridBagConstraints();
            gridBagConstraints00.gridx = 1;
            gridBagConstraints00.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints00.weightx = 1.0D;
            gridBagConstraints00.gridwidth = 2;
            gridBagConstraints00.anchor = GridBagConstraints.WEST;
            gridBagConstraints00.gridy = 0;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.insets = new Insets(0, 0, 5, 5);
            gridBagConstraints.gridy = 1;
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.gridx = 0;
            gridBagConstraints13.insets = new Insets(0, 5, 5, 5);
            gridBagConstraints13.anchor = GridBagConstraints.WEST;
            gridBagConstraints13.gridy = 1;
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints12.anchor = GridBagConstraints.WEST;
            gridBagConstraints12.gridy = 0;
            jL_LogFile = new JLabel();
            jL_LogFile.setText(GuiMsg.getString("ProgramSettings.jL_LogFile"));
            jL_LogLevel = new JLabel();
            jL_LogLevel.setText(GuiMsg.getString("ProgramSettings.jL_LogLevel"));
            jP_Logging = new JPanel();
            jP_Logging.setLayout(new GridBagLayout());
            jP_Logging.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("ProgramSettings.jP_Logging_Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            jP_Logging.add(jL_LogLevel, gridBagConstraints12);
            jP_Logging.add(jL_LogFile, gridBagConstraints13);
            jP_Logging.add(getJB_LogfileSelect(), gridBagConstraints);
            jP_Logging.add(getJP_LogLevel(), gridBagConstraints00);
            jP_Logging.add(getJT_Logfile(), gridBagConstraints151);
        }
        return jP_Logging;
    }

    /**
     * This method initialises jP_Language	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJP_Language() {
        // Row 0 pairs the caption with the radio button panel; row 1 carries an explanatory label
        // across both columns.
        if (jP_Language == null) {
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.anchor = GridBagConstraints.WEST;
            gridBagConstraints3.gridwidth = 2;
            gridBagConstraints3.weightx = 1.0D;
            gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
            gridBagConstraints3.gridy = 1;
            jL_Language_explain = new JLabel();
            jL_Language_explain.setText(GuiMsg.getString("ProgramSettings.jL_Language_explain"));
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.anchor = GridBagConstraints.WEST;
            gridBagConstraints2.insets = new Insets(0, 5, 0, 5);
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints1.gridy = 0;
            jL_Language = new JLabel();
            jL_Language.setText(GuiMsg.getString("ProgramSettings.jL_Language"));
            jP_Language = new JPanel();
            jP_Language.setLayout(new GridBagLayout());
            jP_Language.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("ProgramSettings.jP_Language.Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            jP_Language.add(jL_Language, gridBagConstraints1);
            jP_Language.add(getJP_Language_rbs(), gridBagConstraints2);
            jP_Language.add(jL_Language_explain, gridBagConstraints3);
        }
        return jP_Language;
    }

    /**
     * This method initialises jPButtons	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJPButtons() {
        // OK and Cancel share one flow-laid panel, so they stay side by side in a single grid
        // cell.
        if (jPButtons == null) {
            jPButtons = new JPanel();
            jPButtons.setLayout(new FlowLayout());
            jPButtons.add(getJB_Ok(), null);
            jPButtons.add(getJB_Cancel(), null);
        }
        return jPButtons;
    }

    /**
     * This method initialises jB_Ok	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJB_Ok() {
        // OK stores the values; if the log file is rejected the dialog stays open, so the user may
        // have to press OK again.
        if (jB_Ok == null) {
            jB_Ok = new JButton();
            jB_Ok.setText(GuiMsg.getString("Common.jB_Ok"));
            jB_Ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeWindow(true);
                }
            });
        }
        return jB_Ok;
    }

    /**
     * Stores the values, closes the window and disposes the dialog
     * if the makeChange flag is set. If the log file is not valid,
     * a message is shown and the dialog stays open.
     * Closes the window and disposes the dialog without storing
     * if the makeChange flag is not set.
     * 
     * @param makeChange
     **/
    protected void closeWindow(boolean makeChange) {
        // Slider values go straight into AppData. The thread count is stored as is, and the block
        // size is converted back from KiB to bytes, so 64 becomes 65536.
        if (makeChange) {
            appdata.setThreads(jS_Threads.getValue());
            appdata.setTransferBlockSize(jS_Blocksize.getValue()*1024);
            // The button group allows at most one level to be selected, so at most one setter
            // runs; with none selected, the stored level is left unchanged.
            if (jR_Log_None.isSelected()) {
                config.setLogNone();
            }
            if (jR_Log_Normal.isSelected()) {
                config.setLogNormal();
            }
            if (jR_Log_Debug.isSelected()) {
                config.setLogDebug();
            }
            // The path is stored exactly as typed, even when empty; it is checked only after every
            // setting has been written.
            config.setLogfile(jT_Logfile.getText());
            // Only one of the two language buttons can be selected; the codes written here are the
            // same ones initialize compares against.
            if (jR_Lang_de.isSelected()) {
            	config.setLang("de");
            }
            if (jR_Lang_en.isSelected()) {
            	config.setLang("en");
            }
            // When the log file is invalid, all values above are already stored. The early return
            // skips hiding and disposing, so the user can correct the path and press OK again.
            // Pressing Cancel afterwards closes the dialog without undoing what was stored.
            if (!config.isLogfileValid()) {
            	JOptionPane.showMessageDialog(this, GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Message", config.getLogfile()), 
            			GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Title"), JOptionPane.PLAIN_MESSAGE);
            	return;
            }
        }
        // Both the store path and the discard path end here; the help window is owned by this
        // dialog and is disposed as well so it does not stay open on its own.
        this.setVisible(false);
        this.dispose();
        if (helpWindow != null) {
            helpWindow.dispose();
        }
    }

    /**
     * This method initialises jB_Cancel	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJB_Cancel() {
        // Cancel discards all edits, because closeWindow(false) skips storing and only closes.
        if (jB_Cancel == null) {
            jB_Cancel = new JButton();
            jB_Cancel.setText(GuiMsg.getString("Common.jB_Cancel"));
            jB_Cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeWindow(false);
                }
            });
        }
        return jB_Cancel;
    }

    /**
     * This method initialises jB_Help	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJB_Help() {
        // Each press shows the same help window instance, which is created on first use.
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
     * Get the Help-Window
     * 
     * @return The Helpwindow
     */
    protected ShowTextFile getHelpWindow() {
        // Created on first request with this dialog as owner; the title and file name both come
        // from the message bundle.
        if (helpWindow == null) {
            helpWindow = new ShowTextFile(this, 
                                          GuiMsg.getString("ProgramSettings.Help.ProgramSettings.Title"), 
                                          GuiMsg.getString("ProgramSettings.Help.ProgramSettings.File")); 
        }
        return helpWindow;
    }

    /**
     * This method initialises jS_Threads	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getJS_Threads() {
        // Range is 1 to getMaxThreads, with a minor tick per thread. The listener copies every
        // change into jL_D_Threads.
        if (jS_Threads == null) {
            jS_Threads = new JSlider();
            jS_Threads.setMinimum(1);
            jS_Threads.setMaximum(appdata.getMaxThreads());
            jS_Threads.setValue(appdata.getThreads());
            jS_Threads.setSnapToTicks(true);
            jS_Threads.setMinorTickSpacing(1);
            jS_Threads.setPaintTicks(true);
            jS_Threads.addChangeListener(new javax.swing.event.ChangeListener() { 
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    // Fires on every value change, including while dragging, so the label follows
                    // the thumb and not only the release.
                    jL_D_Threads.setText(String.valueOf(jS_Threads.getValue()));
                }
            });
        }
        return jS_Threads;
    }

    /**
     * This method initialises jS_Blocksize	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getJS_Blocksize() {
        // Range is 4 to 256 KiB, with a minor tick every 4 KiB and a major tick every 16 KiB.
        // Snapping to minor ticks makes a dragged value land on a multiple of 4, such as 4, 8 and
        // so on up to 256.
        if (jS_Blocksize == null) {
            jS_Blocksize = new JSlider();
            jS_Blocksize.setMinimum(4);
            jS_Blocksize.setMaximum(256);
            jS_Blocksize.setToolTipText(GuiMsg.getString("ProgramSettings.jS_BlockSize_Tooltip"));
            jS_Blocksize.setValue(appdata.getThreads());
            jS_Blocksize.setSnapToTicks(true);
            jS_Blocksize.setMinorTickSpacing(4);
            jS_Blocksize.setMajorTickSpacing(16);
            jS_Blocksize.setPaintTicks(true);
            jS_Blocksize.addChangeListener(new javax.swing.event.ChangeListener() { 
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    // Shows the raw slider value, which is in KiB; conversion to bytes happens
                    // only when closeWindow stores it.
                    jL_D_Blocksize.setText(String.valueOf(jS_Blocksize.getValue()));
                }
            });
        }
        return jS_Blocksize;
    }


    /**
     * This method initialises jB_LogfileSelect	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJB_LogfileSelect() {
        // Opens a file chooser that starts at the path currently typed and allows files only. An
        // approved choice replaces the text field with the absolute path and a cancelled one
        // leaves it untouched; nothing is stored until OK.
        if (jB_LogfileSelect == null) {
            jB_LogfileSelect = new JButton();
            jB_LogfileSelect.setText(GuiMsg.getString("ProgramSettings.jB_LogfileSelect"));
            jB_LogfileSelect.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JFileChooser fc = new JFileChooser(jT_Logfile.getText());
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    // This dialog is passed as the chooser's parent, so the chooser is modal over
                    // it and placed relative to it.
                    if ( fc.showOpenDialog(ProgramSettings.this) == JFileChooser.APPROVE_OPTION) {
                        jT_Logfile.setText(fc.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }
        return jB_LogfileSelect;
    }

    /**
     * This method initialises jP_LogLevel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJP_LogLevel() {
        // Adds the three level buttons in None, Normal, Debug order; their getters also register
        // each one with bg_loglevel.
        if (jP_LogLevel == null) {
            jP_LogLevel = new JPanel();
            jP_LogLevel.setLayout(new FlowLayout());
            jP_LogLevel.add(getJR_Log_None(), null);
            jP_LogLevel.add(getJR_Log_Normal(), null);
            jP_LogLevel.add(getJR_Log_Debug(), null);
        }
        return jP_LogLevel;
    }

    /**
     * This method initialises jR_Log_None	
     * 	
     * @return javax.swing.JRadioButton	
     */
    private JRadioButton getJR_Log_None() {
        // Registering with bg_loglevel at creation time makes the buttons exclusive before
        // initialize selects one.
        if (jR_Log_None == null) {
            jR_Log_None = new JRadioButton();
            jR_Log_None.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_None"));
            jR_Log_None.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_None_Tooltip"));
            bg_loglevel.add(jR_Log_None);
        }
        return jR_Log_None;
    }

    /**
     * This method initialises jR_Log_Normal	
     * 	
     * @return javax.swing.JRadioButton	
     */
    private JRadioButton getJR_Log_Normal() {
        if (jR_Log_Normal == null) {
            jR_Log_Normal = new JRadioButton();
            jR_Log_Normal.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Normal"));
            jR_Log_Normal.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Normal_Tooltip"));
            bg_loglevel.add(jR_Log_Normal);
        }
        return jR_Log_Normal;
    }

    /**
     * This method initialises jP_Language_rbs	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJP_Language_rbs() {
        // GridLayout defaults to one row, and with a nonzero row count the column setting does not
        // drive placement, so the two buttons sit side by side in a single row.
        if (jP_Language_rbs == null) {
            GridLayout gridLayout = new GridLayout();
            gridLayout.setColumns(3);
            jP_Language_rbs = new JPanel();
            jP_Language_rbs.setLayout(gridLayout);
            jP_Language_rbs.add(getJR_Lang_en(), null);
            jP_Language_rbs.add(getJR_Lang_de(), null);
        }
        return jP_Language_rbs;
    }

    /**
     * This method initialises jR_Lang_en	
     * 	
     * @return javax.swing.JRadioButton	
     */
    private JRadioButton getJR_Lang_en() {
        // The label is fixed text rather than a GuiMsg lookup, so each language is shown under its
        // own name whatever the current interface language.
        if (jR_Lang_en == null) {
            jR_Lang_en = new JRadioButton();
            jR_Lang_en.setText("English");
            bg_language.add(jR_Lang_en);
        }
        return jR_Lang_en;
    }

    /**
     * This method initialises jR_Lang_de	
     * 	
     * @return javax.swing.JRadioButton	
     */
    private JRadioButton getJR_Lang_de() {
        if (jR_Lang_de == null) {
            jR_Lang_de = new JRadioButton();
            jR_Lang_de.setText("Deutsch");
            bg_language.add(jR_Lang_de);
        }
        return jR_Lang_de;
    }

    /**
     * This method initialises jR_Log_Debug	
     * 	
     * @return javax.swing.JRadioButton	
     */
    private JRadioButton getJR_Log_Debug() {
        if (jR_Log_Debug == null) {
            jR_Log_Debug = new JRadioButton();
            jR_Log_Debug.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Debug"));
            jR_Log_Debug.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Debug_Tooltip"));
            bg_loglevel.add(jR_Log_Debug);
        }
        return jR_Log_Debug;
    }

    /**
     * This method initialises jT_Logfile	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJT_Logfile() {
        // The field starts empty; initialize fills it from config.getLogfile(), and the browse
        // button may replace the text later.
        if (jT_Logfile == null) {
            jT_Logfile = new JTextField();
        }
        return jT_Logfile;
    }

}
