/*
 * Builds and runs the program's only upload window, where the user chooses an ID type and ID,
 * compression and encryption options, a notify text and a list of files, then starts an upload.
 * Each component is built on the first call to its getter and cached in a field, so
 * getJContentPane and getJJMenuBar together build the whole tree. Checkbox and radio listeners
 * write each choice back into the shared ClientConfig. File list changes and configurationIsOk
 * both go through controlUploadEnableStatus, which gates the upload controls. uploadFiles copies
 * the form into a TransferData, validates it and passes it to the Upload dialog; exitProgram
 * writes the settings to the config file and ends the JVM.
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
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.util.CommandLineParser;

import bririnia.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * The main application window.
 *
 */
public class MainWindow extends JFrame {
	
	// we use only one MainWindow
	private static MainWindow mainWindowObject = null;
	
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
	private JTextField jT_ID = null;
	private JLabel jL_Notify = null;
	
	/**
	 * Shows the entries of the files model below, so changes to the model appear in the list at
	 * once.
	 */
	private JList jL_Files = null;
	private JPanel jPanelFileButtons = null;
	private JButton jB_AddFile = null;
	private JButton jB_RemoveFile = null;
	private JButton jB_ClearList = null;
	private JButton jB_upload = null;
	private JButton jB_exit = null;

	private JScrollPane jScrollPane_Files = null;
	
	// control only one type radiobutton to be selected at the same time
	private ButtonGroup bg_idtyp =  new ButtonGroup();
	
	/**
	 * One chooser is kept for the whole session, so each addFiles call reuses its state instead of
	 * starting fresh.
	 */
	private JFileChooser fc = new JFileChooser() ;
	/**
	 * Holds the absolute File objects queued for upload. It is the source both for uploadFiles and
	 * for deciding whether upload is enabled.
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
	
	/**
	 * Must be set through setConfig before initialize runs, because initialize and every option
	 * listener read or write it.
	 */
	private ClientConfig config;
	/**
	 * The file that exitProgram overwrites with the current settings.
	 */
	private File configFile;
	/**
	 * Only stored and handed out through getCommandLineParser; nothing in this window reads it.
	 */
	private CommandLineParser clp;
	
	// set to true, if the config from the server is loaded and valid
	private boolean configLoaded = false;
	
	// reference to the Help window, so we can reuse it
	private ShowTextFile helpWindow = null;
	
	private JMenuItem jM_ReloadConfig = null;
	private JMenu jM_Help = null;
	private JMenuItem jM_Using = null;
	private JMenuItem jM_About = null;
	private JTextField jT_Notify = null;
	private JPanel jP_Notify = null;
	private JMenuItem jM_HelpConfigFiles = null;
	
	/**
	 * accessor for singleton
	 * @return the MainWindow object
	 */
	public static MainWindow getMainWindow() {
		// Created on the first call. The constructor builds no components, so setConfig and then
		// initialize must follow before the window can be used.
		if (null == mainWindowObject) {
			mainWindowObject = new MainWindow();
		}
		return mainWindowObject;
	}
	
	/**
	 * Private so that getMainWindow is the only way to get an instance.
	 */
	private MainWindow() {
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	public void initialize() {

		// The size must be set before center runs, because center reads getSize.
		this.setSize(595, 568);
		// Building the menu bar and content pane creates every component, so jT_Notify, the radio
		// buttons and the checkboxes exist before the config values below are applied to them.
		this.setJMenuBar(getJJMenuBar());
		this.setContentPane(getJContentPane());
		this.setTitle(GuiMsg.getString("MainWindow.title"));
		setIconImage(createIcon("images/IBM_Icon32.gif"));
		// Each call selects its radio button in the shared group. If several flags are true, the
		// last call wins; if none is true, Project stays selected from its getter, and the ID
		// label keeps its generic text.
		if (config.isPmr())  setTypPmr();
		if (config.isRcms()) setTypRcms();
		if (config.isProject()) setTypProject();
		jT_Notify.setText(config.getNotify());
		// setSelected fires the item listener only when the state changes, and the listener then
		// writes the same value back into config.
		jC_Compression.setSelected(config.isCompressed());
		jC_Encryption.setSelected(config.isEncrypted());
		center();
		setVisible(true);
		// Closing the window from its title bar also goes through exitProgram, so the settings are
		// saved there too.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				exitProgram();
			}
		});

		// A bad log file only produces a warning; start-up continues.
		if (!config.isLogfileValid())
			JOptionPane.showMessageDialog(this, 
									GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Message", config.getLogfile()),
									GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Title"),
									JOptionPane.PLAIN_MESSAGE);
		// Runs last, once the window is visible. The upload controls were created disabled and
		// stay so until configurationIsOk(true) sets configLoaded.
		loadServerConfiguration();
	}
	
	/**
	 * Center main window on primary screen.
	 */
	public void center() {
        Dimension screenSize= this.getToolkit().getScreenSize();
        Dimension frameSize= this.getSize();  
        // The cast applies to the difference, and integer division follows. For example, a
        // 1920x1080 screen and a 595x568 frame give (1325/2, 512/2) = (662, 256).
        this.setLocation((int)(screenSize.getWidth()-frameSize.getWidth())/2, (int)(screenSize.getHeight()-frameSize.getHeight()) /2);
    }

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Row 1 holds the upload info panel (column 0, takes extra width) and the options panel
		// (column 1). The notify panel spans row 2, the file panel spans row 4 and takes all extra
		// height, and the button row spans row 5. GridBagLayout collapses the unused rows 0 and 3.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.insets = new Insets(10, 10, 0, 10);
			gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.gridwidth = 2;
			gridBagConstraints7.gridy = 2;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.insets = new Insets(10, 10, 2, 2);
			gridBagConstraints6.anchor = GridBagConstraints.CENTER;
			gridBagConstraints6.weightx = 1.0D;
			gridBagConstraints6.gridy = 1;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 1;
			gridBagConstraints9.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints9.insets = new Insets(10, 10, 2, 10);
			gridBagConstraints9.ipadx = 5;
			gridBagConstraints9.gridy = 1;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridwidth = 2;
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.weightx = 1.0D;
			gridBagConstraints5.weighty = 1.0D;
			gridBagConstraints5.insets = new Insets(10, 10, 0, 10);
			gridBagConstraints5.gridy = 4;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridheight = 1;
			gridBagConstraints4.gridwidth = 2;
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.insets = new Insets(10, 10, 10, 10);
			gridBagConstraints4.gridy = 5;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBackground(Color.white);
			jContentPane.add(getJPanelUploadInfo(), gridBagConstraints6);
			jContentPane.add(getJPanelOptions(), gridBagConstraints9);
			jContentPane.add(getJPanelFiles(), gridBagConstraints5);
			jContentPane.add(getJPanelButtons(), gridBagConstraints4);
			jContentPane.add(getJP_Notify(), gridBagConstraints7);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelUploadInfo	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelUploadInfo() {
		// The type label sits at (0,0). PMR and RCMS use RELATIVE, which places each right after
		// the previously added component in row 0, giving columns 1 and 2. Project is at column 3
		// and takes the spare width. The ID label and field fill row 1, with the field spanning
		// two columns.
		if (jPanelUploadInfo == null) {
			
			// idtyp
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.anchor = GridBagConstraints.EAST;
			gridBagConstraints10.insets = new Insets(5, 5, 5, 20);
			gridBagConstraints10.gridy = 0;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.anchor = GridBagConstraints.EAST;
			gridBagConstraints8.insets = new Insets(5, 0, 5, 20);
			gridBagConstraints8.gridy = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = GridBagConstraints.RELATIVE;
			gridBagConstraints3.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints3.gridy = GridBagConstraints.RELATIVE;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = GridBagConstraints.RELATIVE;
			gridBagConstraints2.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints2.gridy = GridBagConstraints.RELATIVE;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 3;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.weightx = 1.0D;
			gridBagConstraints1.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints1.gridy = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.gridx = 1;
			// jL_Notify is created here but placed by getJP_Notify, so this getter must run first.
			// getJContentPane keeps that order.
			jL_Notify = new JLabel();
			jL_Notify.setText(GuiMsg.getString("MainWindow.jL_Notify"));
			jL_ID = new JLabel();
			jL_ID.setText(GuiMsg.getString("MainWindow.id-generic"));
			jL_IdTyp = new JLabel();
			jL_IdTyp.setText(GuiMsg.getString("MainWindow.IdTyp"));
			jPanelUploadInfo = new JPanel();
			jPanelUploadInfo.setLayout(new GridBagLayout());
			jPanelUploadInfo.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("MainWindow.PanelUploadInfo"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jPanelUploadInfo.setBackground(Color.white);
			jPanelUploadInfo.add(jL_IdTyp, gridBagConstraints10);
			jPanelUploadInfo.add(getJR_Typ_PMR(), gridBagConstraints3);
			jPanelUploadInfo.add(getJR_Typ_RCMS(), gridBagConstraints2);
			jPanelUploadInfo.add(getJR_Typ_Project(), gridBagConstraints1);
			jPanelUploadInfo.add(jL_ID, gridBagConstraints8);
			jPanelUploadInfo.add(getJT_ID(), gridBagConstraints);
			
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
			// BoxLayout needs its target panel. The field is already assigned at this point, so
			// the nested getter call returns it rather than building again.
			jPanelOptions.setLayout(new BoxLayout(getJPanelOptions(), BoxLayout.Y_AXIS));
			jPanelOptions.setName(GuiMsg.getString("MainWindow.PanelOptions"));
			jPanelOptions.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("MainWindow.PanelOptions"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jPanelOptions.setBackground(Color.white);
			jPanelOptions.add(getJC_Compression(), null);
			jPanelOptions.add(getJC_Encryption(), null);
		}
		return jPanelOptions;
	}

	
	/**
	 * This method initializes jPanelFiles	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelFiles() {
		// The scroll pane takes all the weight, so it grows with the window while the file buttons
		// stay a fixed row anchored to the west below it.
		if (jPanelFiles == null) {
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.fill = GridBagConstraints.BOTH;
			gridBagConstraints14.weighty = 1.0;
			gridBagConstraints14.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints14.gridx = 0;
			gridBagConstraints14.gridy = 0;
			gridBagConstraints14.weightx = 1.0;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.anchor = GridBagConstraints.WEST;
			gridBagConstraints13.gridy = 1;
			jPanelFiles = new JPanel();
			jPanelFiles.setLayout(new GridBagLayout());
			jPanelFiles.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("MainWindow.PanelFiles"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jPanelFiles.setBackground(Color.white);
			jPanelFiles.add(getJScrollPane_Files(), gridBagConstraints14);
			jPanelFiles.add(getJPanelFileButtons(), gridBagConstraints13);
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
			jPanelButtons.setBackground(Color.white);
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
			jC_Compression.setBackground(Color.white);
			// Keeps config in step with the checkbox, so exitProgram saves the last choice.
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
			jC_Encryption.setBackground(Color.white);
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
			jR_Typ_PMR.setBackground(Color.white);
			jR_Typ_PMR.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_PMR"));
			// VK_UNDEFINED means this button gets no mnemonic, unlike the menus.
			jR_Typ_PMR.setMnemonic(KeyEvent.VK_UNDEFINED);
			// Runs only on a user click. It updates the label and config together; initialize
			// calls setTypPmr alone because config already says PMR there.
			jR_Typ_PMR.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setTypPmr();
					config.setPmr() ;
				}
			});
			// The group lets only one of the three type buttons be selected at a time.
			bg_idtyp.add(jR_Typ_PMR);
		}
		return jR_Typ_PMR;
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
			jR_Typ_RCMS.setBackground(Color.white);
			jR_Typ_RCMS.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setTypRcms();
					config.setRcms() ;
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
			jR_Typ_Project.setBackground(Color.white);
			jR_Typ_Project.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jR_Typ_Project"));
			jR_Typ_Project.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setTypProject();
					config.setProject() ;
				}
			});
			// The default selection, which holds when none of the config type flags is set.
			jR_Typ_Project.setSelected(true);
			bg_idtyp.add(jR_Typ_Project);
		}
		return jR_Typ_Project;
	}
	
	/**
	 * Selects and labels the PMR type. 
	 */
	protected void setTypPmr() { 
		// Changes only the display, not config. It needs jL_ID and jT_ID, so it may only run after
		// getJPanelUploadInfo.
		jR_Typ_PMR.setSelected(true);
		jL_ID.setText(GuiMsg.getString("MainWindow.pmr_id"));
		jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.pmr_id"));
	}
	
	/**
	 * Selects and labels the RCMS type. 
	 */
	protected void setTypRcms() { 
		jR_Typ_RCMS.setSelected(true);
		jL_ID.setText(GuiMsg.getString("MainWindow.rcms_id"));
		jT_ID.setToolTipText(GuiMsg.getString("MainWindow.tooltip.rcms_id"));
	}
	
	/**
	 * Selects and labels the Project type. 
	 */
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
		}
		return jT_ID;
	}

	/**
	 * This method initializes jL_Files	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getJL_Files() {
		if (jL_Files == null) {
			jL_Files = new JList(files);
			// The wide cell width lets long paths be read through the horizontal scrollbar
			// instead of being clipped; the height grows with the list, so it scrolls.
			jL_Files.setFixedCellWidth(2000);
			// Seven rows set the list's preferred height; more entries are reached by scrolling.
			jL_Files.setVisibleRowCount(7);
			jL_Files.setToolTipText(GuiMsg.getString("MainWindow.tooltip.jL_Files"));
			// Single selection lets the remove button delete exactly one index.
			jL_Files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
			jPanelFileButtons.setBackground(Color.white);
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
			jB_AddFile.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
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
			jB_RemoveFile.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// getSelectedIndex returns -1 when nothing is selected, so this guard keeps
					// remove from getting an invalid index.
					if (!jL_Files.isSelectionEmpty()) {
						files.remove(jL_Files.getSelectedIndex());
					}
					// Removing the last file must disable upload again.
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
			jB_ClearList.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Emptying the list always leaves upload disabled after the check below.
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
			// Starts disabled; controlUploadEnableStatus turns it on once the config is loaded and
			// at least one file is listed.
			jB_upload.setEnabled(false);
			jB_upload.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					uploadFiles();
				}
			});
		}
		return jB_upload;
	}
	
	/**
	 * Upload the files specified in the files list, using the selected
	 * upload type (0 = PMR, 1 = RCMS, 2 = project), id and options.
	 */
	protected void uploadFiles() {
		// The group allows at most one selected type, so at most one branch runs. Each branch sets
		// type code 0, 1 or 2.
		TransferData td = new TransferData();
		if(jR_Typ_PMR.isSelected()) {
			td.setUpload_type(0);
			td.setUpload_id(jT_ID.getText());
		}
		else if(jR_Typ_RCMS.isSelected()) {
			td.setUpload_type(1);
			td.setUpload_id(jT_ID.getText());
		}
		else if(jR_Typ_Project.isSelected()) {
			td.setUpload_type(2);
			// Only project IDs are upper-cased; for example "ab12x" becomes "AB12X". PMR and RCMS
			// IDs pass as typed.
			String project = jT_ID.getText();
			if (project != null)
				project = project.toUpperCase();
			td.setUpload_id(project);
		}
		// Reads the widgets directly. These match config because the item listeners keep the two
		// in step.
		td.setCompressed(jC_Compression.isSelected());
		td.setEncrypted(jC_Encryption.isSelected());
		td.setNotify(jT_Notify.getText());

		// Files are added in list order.
		for(Object o: files.toArray()) {
			File file = (File) o;
			td.addFile(file);
		}
		
		// On failure the dialog shows the intro text followed by the text looked up for each
		// message ID. Nothing is uploaded, and the form and list stay as they are for correction.
		if (!td.validate()) {
			String msg = GuiMsg.getString("MainWindow.Dialog.ValidationMsg.Intro");
			for (Messages errormsg: td.getErrorMessages()) {
				msg += GuiMsg.getString(errormsg.getId());
			}
			JOptionPane.showMessageDialog(this, 
										msg,
										GuiMsg.getString("MainWindow.Dialog.ValidationMsg.Title"),
										JOptionPane.PLAIN_MESSAGE);
			return;
		}

		// The version banner goes to the log before the Upload dialog is given the checked
		// transfer data.
		GuiMsg.log("Banner", GuiMsg.formatVersion(gui.getVersion()));
		new Upload(this, td);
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
			jB_exit.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					exitProgram();}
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
			jScrollPane_Files.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			jScrollPane_Files.setViewportView(getJL_Files());
		}
		return jScrollPane_Files;
	}
	
	/**
	 * Exits the program. 
	 */
	void exitProgram() {
		
		// save the notification
		config.setNotify(jT_Notify.getText());
		
		// The windows are closed first, so the user sees the program end while the settings are
		// still being written.
		setVisible(false);
		dispose();
		if (helpWindow != null)
			helpWindow.dispose();
		// The file is rewritten in a fixed order: client config, then FTP server, then app data,
		// each as its toString text. Any failure while writing is ignored, so the program still
		// exits.
		try {
			// save current config to config file
			PrintWriter outfile = new PrintWriter(new FileWriter(configFile));
			outfile.print(config.toString());
			outfile.print(FtpServer.getFtpServer().toString());
			outfile.print(AppData.getAppData().toString());
			outfile.close();
		} catch (Exception e) {
		}
		// Exits with status 0 whatever happened while saving.
		System.exit(0);
	}

	/**
	 * This method initializes jM_Transfer	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getJM_Transfer() {
		// The Transfer menu offers add, clear, upload and exit, with separators grouping them; the
		// upload item is gated like the button.
		if (jM_Transfer == null) {
			jM_Transfer = new JMenu();
			jM_Transfer.setText(GuiMsg.getString("MainWindow.jM_Transfer"));
			jM_Transfer.setMnemonic(KeyEvent.VK_T);
			jM_Transfer.add(getJM_Add());
			jM_Transfer.add(getJM_ClearList());
			jM_Transfer.addSeparator();
			jM_Transfer.add(getJM_Upload());
			jM_Transfer.addSeparator();
			jM_Transfer.add(getJM_Exit());
			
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
			jM_Exit.addActionListener(new ActionListener(){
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
		// Menu order on the bar is Transfer, Options, Help.
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getJM_Transfer());
			jJMenuBar.add(getJM_Options());
			jJMenuBar.add(getJM_Help());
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
			jM_Options.add(getJM_Settings());
			jM_Options.add(getJM_NetworkOptions());
			jM_Options.addSeparator();
			jM_Options.add(getJM_ReloadConfig());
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
			jM_Settings.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// A new settings dialog is created on each click, owned by this window.
					new ProgramSettings(MainWindow.this);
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
			jM_NetworkOptions.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					new NetworkSettings(MainWindow.this);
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
			jM_Add.setMnemonic(KeyEvent.VK_A);
			jM_Add.addActionListener(new ActionListener(){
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
			// Starts disabled and is enabled and disabled together with the upload button.
			jM_Upload.setEnabled(false);
			jM_Upload.addActionListener(new ActionListener(){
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
			jM_ClearList.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					files.clear();
					controlUploadEnableStatus();
				}
			});
		}
		return jM_ClearList;
	}

	/**
	 * Select and add files to the list of files to transfer.
	 */
	protected void addFiles() {
		
		// Allows several plain files to be chosen at once; directories cannot be chosen.
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Starts in the directory remembered in config, if there is one.
		File directory = config.getDirectory();
		if (directory != null)
			fc.setCurrentDirectory(directory);
		
		// On cancel nothing is added, though the chooser still holds its last selection.
		boolean approved = fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
		
		// Integer division gives the list limit; for example, 10 slices give 998/10 = 99 files,
		// and 1 slice gives 998.
		int maxfiles = 998 / AppData.getAppData().getMaxSlices();
		boolean limitreached = false;
		
		// Snapshots the current list: fileset catches the very same file again, and filenameset
		// catches a different file with the same base name.
		HashSet<File> fileset = new HashSet<File>();
		HashSet<String> filenameset = new HashSet<String>();
		for (Object o: files.toArray()) {
			File file = (File) o;
			fileset.add(file);
			filenameset.add(file.getName());
		}
		
		ArrayList<File> duplicates = new ArrayList<File>();

		// After a cancel this loops over an empty array, so only the directory update and the
		// checks below run.
		for (File file: approved ? fc.getSelectedFiles() : new File[0]) {
			// Unreadable files, files already listed and zero-length files are skipped without any
			// message.
			if (!file.canRead()) continue;
			if (fileset.contains(file)) continue;
			if (file.length() == 0)	continue;
			// A same-named file from another path is not added but is reported in the dialog
			// below.
			if (filenameset.contains(file.getName())) {
				duplicates.add(file);
				continue;
			}
			// The limit counts the list as it grows. For example, with a limit of 99, 98 files
			// listed and 3 chosen, one is added and two set limitreached.
			if (files.getSize() >= maxfiles) {
				limitreached = true;
				continue;
			}
			// Absolute paths are stored, so list entries stay valid whatever the working directory
			// is.
			files.addElement(file.getAbsoluteFile());

		}

		// The directory is remembered even after a cancel; exitProgram saves it with the config.
		config.setDirectory(fc.getCurrentDirectory());
		
		// build windows with dialog messages if needed
		if (!duplicates.isEmpty() || limitreached) {
			String msg = GuiMsg.getString("MainWindow.Dialog.AddFileName.Intro");
			if (!duplicates.isEmpty()) {
				msg += GuiMsg.getString("MainWindow.Dialog.DupFileName.Intro");
				for (File file: duplicates) {
					msg += GuiMsg.getString("MainWindow.Dialog.DupFileName.Line", 
											file.getAbsolutePath(), 
											file.getName());
				}
				msg += GuiMsg.getString("MainWindow.Dialog.DupFileName.End");
			}
			if (limitreached) {
				msg += GuiMsg.getString("MainWindow.Dialog.TooManyFiles", maxfiles);
			}
			JOptionPane.showMessageDialog(this, 
										msg,
										GuiMsg.getString("MainWindow.Dialog.AddFileName.Title"),
										JOptionPane.PLAIN_MESSAGE);
		}
		
		// Adding files may be what enables upload.
		controlUploadEnableStatus();
	}
	
	public ClientConfig getConfig() {
		return config;
	}

	public void setConfig(ClientConfig config) {
		this.config = config;
	}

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
	 * Records whether the server configuration is usable and refreshes the upload controls to
	 * match.
	 */
	public void configurationIsOk(boolean isOk) {
		configLoaded = isOk;
		controlUploadEnableStatus();
	}

	/**
	 * enables/disables the upload button depending on the status of the config loading and
	 * the number of files to transfer
	 */
	protected void controlUploadEnableStatus() {
		// Both conditions are needed; for example, a loaded config with an empty list, or three
		// files without a loaded config, both leave upload disabled. Both controls must already
		// exist, so this runs only after initialize.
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
			jM_ReloadConfig.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					loadServerConfiguration();
				}
			});
		}
		return jM_ReloadConfig;
	}
	
	/**
	 * A new loader is made on each call. It runs at start-up and from the reload menu item, and
	 * its result is passed back to the caller.
	 */
	public boolean loadServerConfiguration() {
		LoadServerConfiguration lsc = new LoadServerConfiguration(this);
		return lsc.getConfigFromServer();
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
			jM_Help.add(getJM_Using());
			jM_Help.add(getJM_HelpConfigFiles());
			jM_Help.addSeparator();
			jM_Help.add(getJM_About());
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
			jM_Using.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Both help items share one window, which getHelpWindow retargets to this
					// text.
					getHelpWindow("MainWindow.Help.Using").setVisible(true);
				}
			});
		}
		return jM_Using;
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
			jM_About.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					new AboutDialog(MainWindow.this).setVisible(true);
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
		// The label sits in column 0 and the text field fills columns 1 and 2, taking all spare
		// width. jL_Notify must already have been created by getJPanelUploadInfo.
		if (jP_Notify == null) {
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.gridwidth = 2;
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.gridy = 0;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.insets = new Insets(5, 0, 5, 10);
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridy = 0;
			gridBagConstraints11.insets = new Insets(5, 5, 5, 20);
			jP_Notify = new JPanel();
			jP_Notify.setBorder(BorderFactory.createTitledBorder(null, GuiMsg.getString("MainWindow.PanelNotify"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jP_Notify.setLayout(new GridBagLayout());
			jP_Notify.add(jL_Notify, gridBagConstraints11);
			jP_Notify.setBackground(Color.white);
			jP_Notify.add(getJT_Notify(), gridBagConstraints12);
		}
		return jP_Notify;
	}
	
	/**
	 * Builds the resource keys from textid: for example "MainWindow.Help.Using" gives
	 * "MainWindow.Help.Using.Title" and "MainWindow.Help.Using.File". The first call creates the
	 * window; later calls swap its text and title, so only one help window ever exists and
	 * exitProgram can dispose it.
	 */
	protected ShowTextFile getHelpWindow(String textid) {
		if (helpWindow == null) {
			helpWindow = new ShowTextFile(this, 
									GuiMsg.getString(textid+".Title"), 
									GuiMsg.getString(textid+".File"));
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
			jM_HelpConfigFiles.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					getHelpWindow("MainWindow.Help.ConfigFile").setVisible(true);
				}
			});
		}
		return jM_HelpConfigFiles;
	}
	
	/**
	 * Create an image icon
	 * @param path
	 * @return icon image
	 */
	private Image createIcon(String path) {
		// The path is resolved from the classpath root through the class loader, not relative to
		// this class's package.
		URL imgURL = getClass().getClassLoader().getResource(path);
		Image img = getToolkit().getImage(imgURL);
		return img;
	}

}
