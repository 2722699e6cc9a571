/*
 * A modal settings dialog for the number of transfer threads, the transfer block size, the log
 * level, the log file and the interface language. The constructor builds every component through
 * lazy getters, loads the current values from the shared AppData and ClientConfig objects, and
 * then shows itself. Each numeric setting has an integer field and a slider that copy their values
 * to each other. Every way of closing the dialog goes through closeWindow. Only the OK path, which
 * the OK button or Ctrl+S triggers, writes the values back, and it refuses to close while the log
 * file is not valid.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.gui.helper.AccessRelation;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.dorvemex.gui.helper.JIntegerField;
import com.ibm.de.mainz.util.SupportedLanguages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ProgramSettings
	extends JDialog
{
	private static final long		serialVersionUID	= 1L;
	private JPanel					jContentPane		= null;
	private JPanel					jP_TransferOptions	= null;
	private JPanel					jPanel				= null;
	private JPanel					jP_Logging			= null;
	private JPanel					jP_Language			= null;
	private JPanel					jPButtons			= null;
	private JButton					jB_Ok				= null;
	private JButton					jB_Cancel			= null;
	private JButton					jB_Help				= null;
	private JLabel					jL_Threads			= null;
	private JLabel					jL_Blocksize		= null;
	private JIntegerField					jT_Threads			= null;
	private JIntegerField					jT_Blocksize		= null;
	private JSlider					jS_Threads			= null;
	private JSlider					jS_Blocksize		= null;
	/**
	 * Converts between language display names shown in the combo box and the language values
	 * stored in the client config.
	 */
	private SupportedLanguages		supportedLanguages	= null;
	/**
	 * Shared application data that holds the thread count and the transfer block size; the block
	 * size is kept in bytes and shown here in kilobytes.
	 */
	private AppData					appdata;
	/**
	 * Shared client configuration that holds the log level, the log file and the language.
	 */
	private ClientConfig				config;
	private JLabel					jL_LogLevel			= null;
	private JLabel					jL_LogFile			= null;
	private JButton					jB_LogfileSelect	= null;
	private JPanel					jP_LogLevel			= null;
	private JRadioButton			jR_Log_None			= null;
	private JRadioButton			jR_Log_Normal		= null;
	private JLabel					jL_Language			= null;
	private JPanel					jP_Language_rbs		= null;
	private JLabel					jL_Language_explain	= null;
	private JRadioButton			jR_Log_Debug		= null;
	/**
	 * Created with the field so that it already exists when the radio-button getters add the three
	 * log-level buttons; it makes them mutually exclusive.
	 */
	private ButtonGroup				bg_loglevel			= new ButtonGroup();
	private JTextField				jT_Logfile			= null;
	private JLabel					jL_Blocksize_Unit	= null;
	/**
	 * Created on the first help request and then reused; closeWindow disposes it together with the
	 * dialog.
	 */
	private ShowTextFile			helpWindow			= null;
	private JComboBox				jC_Language			= null;

	/**
	 * Creates the modal settings dialog and shows it
	 */
	public ProgramSettings(Frame owner)
	{
		// The dialog is modal, so the setVisible(true) call below blocks until the dialog is
		// hidden, and the constructor returns only after the user has closed it.
		super(owner, true);
		appdata = AppData.getAppData();
		config = ClientConfig.getClientConfig();
		supportedLanguages = new SupportedLanguages();
		initialize();
		setVisible(true);
	}

	/**
	 * This method initializes this
	 *  
	 */
	private void initialize()
	{
		this.setSize(533, 412);
		this.setTitle(GuiMsg.getString("ProgramSettings.Title"));
		// Building the content pane creates every field, slider and button through the getters, so
		// it must run before the value-loading steps below, which use those fields directly.
		this.setContentPane(getJContentPane());
		// Closing from the title bar is routed to closeWindow(false), so it behaves like Cancel
		// and stores nothing.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				closeWindow(false);
			}
		});
		// Load actual values from config
		jS_Blocksize.setValue(appdata.getTransferBlockSize() / 1024);
		jT_Threads.setValue(appdata.getThreads());
		jS_Threads.setValue(appdata.getThreads());
		jT_Logfile.setText(config.getLogfile());
		// Log level 0 selects None, 1 selects Normal and 2 selects Debug; any other value leaves
		// all three buttons unselected.
		jR_Log_Debug.setSelected(config.getLogLevel() == 2);
		jR_Log_None.setSelected(config.getLogLevel() == 0);
		jR_Log_Normal.setSelected(config.getLogLevel() == 1);
		// The default language comes from the message bundle. A language stored in the config
		// takes precedence, and index 0 of the combo box is used only when neither value exists.
		String language = GuiMsg.getString("language");
		String conf_lang = config.getLang();
		if (conf_lang != null)
			language = conf_lang;
		if (language == null)
			jC_Language.setSelectedIndex(0);
		else
			jC_Language.setSelectedItem(supportedLanguages.getLanguageName(language));
		// The window size set at the start is replaced here by the preferred size plus a margin of
		// 150 pixels in width and 30 pixels in height.
		Dimension tsize = getPreferredSize();
		tsize.width += 150;
		tsize.height += 30;
		this.setSize(tsize);
		Point point = getParent().getLocation();
		Dimension psize = getParent().getSize();
		// Centers the dialog over its owner. For example, an owner at (100,100) of size 800x600
		// and a dialog of 683x442 give a location of (158,179); a dialog larger than its owner
		// gets a position left of or above the owner.
		setLocation(point.x + (psize.width - tsize.width) / 2, point.y + (psize.height - tsize.height) / 2);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		// Lays the content out in five rows: transfer options (row 0), an empty panel in column 0
		// (row 1), logging (row 2), language (row 3), and finally the OK/Cancel buttons on the
		// left with Help on the right (row 4). The three option panels have weighty 1.0, so they
		// share any extra height.
		if (jContentPane == null)
		{
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			gridBagConstraints16.gridx = 2;
			gridBagConstraints16.anchor = GridBagConstraints.EAST;
			gridBagConstraints16.insets = new Insets(10, 0, 5, 10);
			gridBagConstraints16.gridy = 4;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.anchor = GridBagConstraints.SOUTHWEST;
			gridBagConstraints3.insets = new Insets(10, 10, 5, 10);
			gridBagConstraints3.gridy = 4;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridwidth = 2;
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.weighty = 1.0D;
			gridBagConstraints2.insets = new Insets(10, 10, 0, 10);
			gridBagConstraints2.gridy = 3;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 1;
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridwidth = 2;
			gridBagConstraints5.weighty = 1.0D;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.insets = new Insets(0, 10, 0, 10);
			gridBagConstraints5.gridy = 2;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.gridy = 1;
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
			jContentPane.add(getJP_TransferOptions(), gridBagConstraints);
			jContentPane.add(getJPanel(), gridBagConstraints12);
			jContentPane.add(getJP_Logging(), gridBagConstraints5);
			jContentPane.add(getJP_Language(), gridBagConstraints2);
			jContentPane.add(getJPButtons(), gridBagConstraints3);
			jContentPane.add(getJB_Help(), gridBagConstraints16);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jP_TransferOptions
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJP_TransferOptions()
	{
		// Row 0 holds the threads label, field and slider. Row 1 holds the block-size label,
		// field, unit label and slider. The sliders sit in column 3 with weightx 1.0, so only they
		// stretch.
		if (jP_TransferOptions == null)
		{
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridx = 2;
			gridBagConstraints15.insets = new Insets(0, 5, 0, 15);
			gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints15.gridy = 1;
			jL_Blocksize_Unit = new JLabel();
			jL_Blocksize_Unit.setText(GuiMsg.getString("ProgramSettings.jL_BlockSize_Unit"));
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridy = 1;
			gridBagConstraints9.weightx = 1.0;
			gridBagConstraints9.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints9.gridx = 3;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 1;
			gridBagConstraints8.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints8.gridy = 1;
			gridBagConstraints8.anchor = GridBagConstraints.NORTHEAST;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 0;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints7.gridx = 3;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 1;
			gridBagConstraints6.anchor = GridBagConstraints.NORTHEAST;
			gridBagConstraints6.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints6.gridy = 0;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints11.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints11.gridy = 1;
			jL_Blocksize = new JLabel();
			jL_Blocksize.setText(GuiMsg.getString("ProgramSettings.jL_BlockSize"));
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.gridx = 0;
			gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints14.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints14.gridy = 0;
			jL_Threads = new JLabel();
			jL_Threads.setText(GuiMsg.getString("ProgramSettings.jL_Threads"));
			jP_TransferOptions = new JPanel();
			jP_TransferOptions.setLayout(new GridBagLayout());
			jP_TransferOptions.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder), GuiMsg.getString("ProgramSettings.jP_TransferOptions_Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
			jP_TransferOptions.add(jL_Threads, gridBagConstraints14);
			jP_TransferOptions.add(jL_Blocksize, gridBagConstraints11);
			// getJT_Threads must run before getJT_Blocksize, because the block-size field takes
			// its minimum size from the threads field.
			jP_TransferOptions.add(getJT_Threads(), gridBagConstraints6);
			jP_TransferOptions.add(getJS_Threads(), gridBagConstraints7);
			jP_TransferOptions.add(getJT_Blocksize(), gridBagConstraints8);
			jP_TransferOptions.add(getJS_Blocksize(), gridBagConstraints9);
			jP_TransferOptions.add(jL_Blocksize_Unit, gridBagConstraints15);
			// Registers each label with its input field through AccessRelation.
			new AccessRelation(jL_Threads).add(jT_Threads);
			new AccessRelation(jL_Blocksize).add(jT_Blocksize);
		}
		return jP_TransferOptions;
	}

	/**
	 * This method initializes jT_Threads
	 * 
	 * @return com.ibm.de.mainz.dorvemex.gui.helper.JIntegerField
	 */
	private JIntegerField getJT_Threads()
	{
		// The field accepts values from 1 to the maximum thread count that AppData reports, which
		// is the same range as the threads slider.
		if (jT_Threads == null)
		{
			jT_Threads = new JIntegerField();
			jT_Threads.setColumns(3);
			jT_Threads.setMinimum(1);
			jT_Threads.setMaximum(appdata.getMaxThreads());
			jT_Threads.setValue(appdata.getThreads());
			// Pins the minimum size to the preferred size so that GridBagLayout does not collapse
			// the three-column field when space is short.
			jT_Threads.setMinimumSize(jT_Threads.getPreferredSize());
			jT_Threads.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusLost(java.awt.event.FocusEvent focusEvent)
				{
					// Commits the typed text first so that getIntValue returns what the user
					// entered, then moves the slider to match.
					jT_Threads.commitEdit();
					jS_Threads.setValue(jT_Threads.getIntValue());
				}
			});
		}
		return jT_Threads;
	}

	private JIntegerField getJT_Blocksize()
	{
		// The range 4 to 256 is in kilobytes and must stay equal to the range of the block-size
		// slider; closeWindow multiplies the value by 1024.
		if (jT_Blocksize == null)
		{
			jT_Blocksize = new JIntegerField();
			jT_Blocksize.setColumns(3);
			jT_Blocksize.setMinimum(4);
			jT_Blocksize.setMaximum(256);
			jT_Blocksize.setValue(appdata.getTransferBlockSize() / 1024);
			// Reads jT_Threads, so this getter fails if it is called before getJT_Threads has
			// created that field.
			jT_Blocksize.setMinimumSize(jT_Threads.getPreferredSize());
			jT_Blocksize.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusLost(java.awt.event.FocusEvent focusEvent)
				{
					// Commits the typed value, then moves the slider to match, in the same way as
					// the threads field.
					jT_Blocksize.commitEdit();
					jS_Blocksize.setValue(jT_Blocksize.getIntValue());
				}
			});
		}
		return jT_Blocksize;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel()
	{
		// An empty panel with no children that fills cell (0,1) of the content pane.
		if (jPanel == null)
		{
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
		}
		return jPanel;
	}

	/**
	 * This method initializes jP_Logging
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJP_Logging()
	{
		// Row 0 holds the log-level label and the radio-button panel, which spans two columns. Row
		// 1 holds the log-file label, the stretching text field and the select button.
		if (jP_Logging == null)
		{
			GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
			gridBagConstraints20.fill = GridBagConstraints.BOTH;
			gridBagConstraints20.gridy = 1;
			gridBagConstraints20.weightx = 1.0;
			gridBagConstraints20.insets = new Insets(0, 5, 5, 5);
			gridBagConstraints20.gridx = 1;
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.gridx = 1;
			gridBagConstraints19.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints19.weightx = 1.0D;
			gridBagConstraints19.gridwidth = 2;
			gridBagConstraints19.anchor = GridBagConstraints.WEST;
			gridBagConstraints19.gridy = 0;
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			gridBagConstraints18.gridx = 2;
			gridBagConstraints18.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints18.gridy = 1;
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 0;
			gridBagConstraints17.insets = new Insets(0, 5, 5, 5);
			gridBagConstraints17.anchor = GridBagConstraints.WEST;
			gridBagConstraints17.gridy = 1;
			jL_LogFile = new JLabel();
			jL_LogFile.setText(GuiMsg.getString("ProgramSettings.jL_LogFile"));
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints13.anchor = GridBagConstraints.WEST;
			gridBagConstraints13.gridy = 0;
			jL_LogLevel = new JLabel();
			jL_LogLevel.setText(GuiMsg.getString("ProgramSettings.jL_LogLevel"));
			jP_Logging = new JPanel();
			jP_Logging.setLayout(new GridBagLayout());
			jP_Logging.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder), GuiMsg.getString("ProgramSettings.jP_Logging_Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
			jP_Logging.add(jL_LogLevel, gridBagConstraints13);
			jP_Logging.add(jL_LogFile, gridBagConstraints17);
			jP_Logging.add(getJB_LogfileSelect(), gridBagConstraints18);
			jP_Logging.add(getJP_LogLevel(), gridBagConstraints19);
			jP_Logging.add(getJT_Logfile(), gridBagConstraints20);
			// Registers each logging label with the controls that belong to it through
			// AccessRelation.
			new AccessRelation(jL_LogLevel).add(jR_Log_None).add(jR_Log_Normal).add(jR_Log_Debug);
			new AccessRelation(jL_LogFile).add(jT_Logfile).add(jB_LogfileSelect);
		}
		return jP_Logging;
	}

	/**
	 * This method initializes jP_Language
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJP_Language()
	{
		// Row 0 holds the empty radio-button panel in column 1. Row 1 holds the language label and
		// the combo box. Row 2 holds the explanation text across both columns.
		if (jP_Language == null)
		{
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints22.anchor = GridBagConstraints.WEST;
			gridBagConstraints22.gridy = 1;
			gridBagConstraints22.weightx = 1.0;
			gridBagConstraints22.gridx = 1;
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 0;
			gridBagConstraints21.anchor = GridBagConstraints.WEST;
			gridBagConstraints21.gridwidth = 2;
			gridBagConstraints21.weightx = 1.0D;
			gridBagConstraints21.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints21.gridy = 2;
			jL_Language_explain = new JLabel();
			jL_Language_explain.setText(GuiMsg.getString("ProgramSettings.jL_Language_explain"));
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 1;
			gridBagConstraints10.gridy = 0;
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.insets = new Insets(0, 5, 0, 5);
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints4.gridy = 1;
			jL_Language = new JLabel();
			jL_Language.setText(GuiMsg.getString("ProgramSettings.jL_Language"));
			jP_Language = new JPanel();
			jP_Language.setLayout(new GridBagLayout());
			jP_Language.setBorder(BorderFactory.createTitledBorder(new LineBorder(SystemColor.windowBorder), GuiMsg.getString("ProgramSettings.jP_Language.Border"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
			jP_Language.add(jL_Language, gridBagConstraints4);
			jP_Language.add(getJP_Language_rbs(), gridBagConstraints10);
			jP_Language.add(jL_Language_explain, gridBagConstraints21);
			jP_Language.add(getJComboBox(), gridBagConstraints22);
			new AccessRelation(jL_Language).add(jC_Language);
		}
		return jP_Language;
	}

	/**
	 * This method initializes jPButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPButtons()
	{
		if (jPButtons == null)
		{
			FlowLayout flowLayout1 = new FlowLayout();
			jPButtons = new JPanel();
			jPButtons.setLayout(flowLayout1);
			jPButtons.add(getJB_Ok(), null);
			jPButtons.add(getJB_Cancel(), null);
		}
		return jPButtons;
	}

	/**
	 * This method initializes jB_Ok
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJB_Ok()
	{
		if (jB_Ok == null)
		{
			jB_Ok = new JButton();
			jB_Ok.setText(GuiMsg.getString("Common.jB_Ok"));
			jB_Ok.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					closeWindow(true);
				}
			});
			// WHEN_IN_FOCUSED_WINDOW lets Ctrl+S confirm the dialog from any focused component,
			// not only from the OK button.
			jB_Ok.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK), "save");
			jB_Ok.getActionMap().put("save", new AbstractAction()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					closeWindow(true);
				}
			});
		}
		return jB_Ok;
	}

	/**
	 * With ok set to false, nothing is stored; the dialog is hidden and disposed, together with
	 * the help window if one was opened.
	 */
	protected void closeWindow(boolean ok)
	{
		if (ok)
		{
			// The block size is converted back from kilobytes to bytes, so a field value of 64 is
			// stored as 65536.
			appdata.setThreads(jT_Threads.getIntValue());
			appdata.setTransferBlockSize(jT_Blocksize.getIntValue() * 1024);
			// The radio buttons share one ButtonGroup, so at most one of these three setters runs;
			// if none is selected, the stored log level stays unchanged.
			if (jR_Log_None.isSelected())
				config.setLogNone();
			if (jR_Log_Normal.isSelected())
				config.setLogNormal();
			if (jR_Log_Debug.isSelected())
				config.setLogDebug();
			config.setLogfile(jT_Logfile.getText());
			// Maps the selected display name back to the language value that the config stores.
			config.setLang(supportedLanguages.getLanguage((String) jC_Language.getSelectedItem()));
			// Every value above has already been written before this check. If the log file is not
			// valid, a message is shown and the method returns, so the dialog stays open for the
			// user to correct the path.
			if (!config.isLogfileValid())
			{
				JOptionPane.showMessageDialog(this, GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Message", config.getLogfile()), GuiMsg.getString("MainWindow.Dialog.LogFileProblem.Title"), JOptionPane.PLAIN_MESSAGE);
				return;
			}
		}
		this.setVisible(false);
		this.dispose();
		if (helpWindow != null)
			helpWindow.dispose();
	}

	/**
	 * This method initializes jB_Cancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJB_Cancel()
	{
		if (jB_Cancel == null)
		{
			jB_Cancel = new JButton();
			// Alt+X activates Cancel through the button mnemonic.
			jB_Cancel.setMnemonic(java.awt.event.KeyEvent.VK_X);
			jB_Cancel.setText(GuiMsg.getString("Common.jB_Cancel"));
			jB_Cancel.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					closeWindow(false);
				}
			});
			// Escape cancels from anywhere in the dialog, in the same way as Ctrl+S for OK.
			jB_Cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			jB_Cancel.getActionMap().put("cancel", new AbstractAction()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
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
		if (jB_Help == null)
		{
			jB_Help = new JButton();
			jB_Help.setText(GuiMsg.getString("Common.jB_Help"));
			jB_Help.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					getHelpWindow().setVisible(true);
				}
			});
			// F1 opens help from any focused component in the dialog, just like clicking the Help
			// button.
			jB_Help.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
			jB_Help.getActionMap().put("help", new AbstractAction()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					getHelpWindow().setVisible(true);
				}
			});
		}
		return jB_Help;
	}

	/**
	 * Creates the help window on first use, with this dialog as its owner and the title and file
	 * name taken from the message bundle; later calls return the same instance.
	 */
	protected ShowTextFile getHelpWindow()
	{
		if (helpWindow == null)
			helpWindow = new ShowTextFile(this, GuiMsg.getString("ProgramSettings.Help.ProgramSettings.Title"), GuiMsg.getString("ProgramSettings.Help.ProgramSettings.File"));
		return helpWindow;
	}

	/**
	 * The slider range (1 to the maximum thread count) matches the threads field. The slider
	 * cannot take focus, so keyboard input stays with the text fields.
	 */
	private JSlider getJS_Threads()
	{
		if (jS_Threads == null)
		{
			jS_Threads = new JSlider();
			jS_Threads.setMinimum(1);
			jS_Threads.setMaximum(appdata.getMaxThreads());
			jS_Threads.setValue(appdata.getThreads());
			jS_Threads.setSnapToTicks(true);
			jS_Threads.setMinorTickSpacing(1);
			jS_Threads.setPaintTicks(true);
			jS_Threads.setRequestFocusEnabled(false);
			jS_Threads.setFocusable(false);
			jS_Threads.addChangeListener(new javax.swing.event.ChangeListener()
			{
				public void stateChanged(javax.swing.event.ChangeEvent e)
				{
					// Copies every slider change into the text field; together with the field's
					// focus listener, this keeps both controls showing the same value.
					jT_Threads.setValue(jS_Threads.getValue());
				}
			});
		}
		return jS_Threads;
	}

	/**
	 * The slider range 4 to 256 kilobytes matches the block-size field. Minor ticks every 4 with
	 * snapping make a drag settle on multiples of 4, and major ticks mark every 16.
	 */
	private JSlider getJS_Blocksize()
	{
		if (jS_Blocksize == null)
		{
			jS_Blocksize = new JSlider();
			jS_Blocksize.setMinimum(4);
			jS_Blocksize.setMaximum(256);
			jS_Blocksize.setToolTipText(GuiMsg.getString("ProgramSettings.jS_BlockSize_Tooltip"));
			jS_Blocksize.setValue(appdata.getTransferBlockSize() / 1024);
			jS_Blocksize.setSnapToTicks(true);
			jS_Blocksize.setMinorTickSpacing(4);
			jS_Blocksize.setMajorTickSpacing(16);
			jS_Blocksize.setPaintTicks(true);
			jS_Blocksize.setRequestFocusEnabled(false);
			jS_Blocksize.setFocusable(false);
			jS_Blocksize.addChangeListener(new javax.swing.event.ChangeListener()
			{
				public void stateChanged(javax.swing.event.ChangeEvent e)
				{
					// Copies every slider change into the block-size field.
					jT_Blocksize.setValue(jS_Blocksize.getValue());
				}
			});
		}
		return jS_Blocksize;
	}

	/**
	 * This method initializes jB_LogfileSelect
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJB_LogfileSelect()
	{
		if (jB_LogfileSelect == null)
		{
			jB_LogfileSelect = new JButton();
			jB_LogfileSelect.setText(GuiMsg.getString("ProgramSettings.jB_LogfileSelect"));
			jB_LogfileSelect.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// The chooser opens at the path currently in the text field and allows only
					// files to be selected.
					JFileChooser fc = new JFileChooser(jT_Logfile.getText());
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// Only an approved selection replaces the text, with the absolute path;
					// cancelling the chooser leaves the field unchanged.
					if (fc.showOpenDialog(ProgramSettings.this) == JFileChooser.APPROVE_OPTION)
					{
						jT_Logfile.setText(fc.getSelectedFile().getAbsolutePath());
					}
				}
			});
		}
		return jB_LogfileSelect;
	}

	/**
	 * This method initializes jP_LogLevel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJP_LogLevel()
	{
		if (jP_LogLevel == null)
		{
			// Lays out the three log-level buttons in a row in the order None, Normal, Debug.
			FlowLayout flowLayout2 = new FlowLayout();
			jP_LogLevel = new JPanel();
			jP_LogLevel.setLayout(flowLayout2);
			jP_LogLevel.add(getJR_Log_None(), null);
			jP_LogLevel.add(getJR_Log_Normal(), null);
			jP_LogLevel.add(getJR_Log_Debug(), null);
		}
		return jP_LogLevel;
	}

	/**
	 * This method initializes jR_Log_None
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJR_Log_None()
	{
		if (jR_Log_None == null)
		{
			// Joins the shared button group so that selecting this button clears the other two.
			jR_Log_None = new JRadioButton();
			jR_Log_None.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_None"));
			jR_Log_None.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_None_Tooltip"));
			bg_loglevel.add(jR_Log_None);
		}
		return jR_Log_None;
	}

	/**
	 * This method initializes jR_Log_Normal
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJR_Log_Normal()
	{
		if (jR_Log_Normal == null)
		{
			// Joins the shared button group like the other log-level buttons.
			jR_Log_Normal = new JRadioButton();
			jR_Log_Normal.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Normal"));
			jR_Log_Normal.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Normal_Tooltip"));
			bg_loglevel.add(jR_Log_Normal);
		}
		return jR_Log_Normal;
	}

	/**
	 * This method initializes jP_Language_rbs
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJP_Language_rbs()
	{
		if (jP_Language_rbs == null)
		{
			// A grid of three columns with no components added here; it is placed empty in row 0
			// of the language panel.
			GridLayout gridLayout2 = new GridLayout();
			gridLayout2.setColumns(3);
			jP_Language_rbs = new JPanel();
			jP_Language_rbs.setLayout(gridLayout2);
		}
		return jP_Language_rbs;
	}

	/**
	 * This method initializes jR_Log_Debug
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJR_Log_Debug()
	{
		if (jR_Log_Debug == null)
		{
			// Joins the shared button group; initialize selects it when the config log level is 2.
			jR_Log_Debug = new JRadioButton();
			jR_Log_Debug.setText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Debug"));
			jR_Log_Debug.setToolTipText(GuiMsg.getString("ProgramSettings.jR_Log_Level_Debug_Tooltip"));
			bg_loglevel.add(jR_Log_Debug);
		}
		return jR_Log_Debug;
	}

	/**
	 * This method initializes jT_Logfile
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJT_Logfile()
	{
		if (jT_Logfile == null)
		{
			// A plain text field that initialize fills from the config; closeWindow stores its
			// text as the log file and then checks it.
			jT_Logfile = new JTextField();
		}
		return jT_Logfile;
	}

	/**
	 * This method initializes jC_Language
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBox()
	{
		if (jC_Language == null)
		{
			// Fills the combo box with the display names in the order getLanguageNames returns
			// them; initialize falls back to the first entry when no language is known.
			jC_Language = new JComboBox();
			for (String langname : supportedLanguages.getLanguageNames())
			{
				jC_Language.addItem(langname);
			}
		}
		return jC_Language;
	}

}
