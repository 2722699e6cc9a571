package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FileTransfer;
import com.ibm.de.mainz.dorvemex.Messages;
import com.ibm.de.mainz.dorvemex.TransferData;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.dorvemex.messages.TransferStatus;
import com.ibm.de.mainz.dorvemex.messages.TransferSuccess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This class represents the GUI for the file uploads.
 */
public class Upload extends JDialog implements Observer, Runnable {

    /** the serial Version UID. */
    private static final long serialVersionUID = 1L;

    /** the JPanel which is the ContentPane of this dlg */
    private JPanel jContentPane = null;

    /** label to display the transaction id */
    private JLabel jL_TransactionID = null;

    /** the progress bar */
    private JProgressBar jProgressBar = null;

    /** label to display the speed of the transfer */
    private JLabel jL_Speed = null;

    /** label to display the time of the transfer */
    private JLabel jL_Time = null;

    /**
     * field which contains the transaction id
     * 
     * @see jL_TransactionID
     */
    private JLabel jL_D_TransactionId = null;

    /**
     * field which contains the speed of the transfer
     * 
     * @see jL_Speed
     */
    private JLabel jL_D_Speed = null;

    /**
     * field which contains the speed unit of the transfer
     * 
     * @see jL_Speed
     */
    private JLabel jL_Speed_Unit = null;

    /**
     * field which contains the time used for the transfer currently and
     * finally too
     * 
     * @see jL_Time
     */
    private JLabel jL_D_Time = null;

    /** label which contains the unit of jL_D_Time */
    private JLabel jL_Time_Unit = null;

    /** button panel of the dlg */
    private JPanel jP_Button = null;

    /** the close button */
    private JButton jB_Close = null;

    /** the cancel button */
    private JButton jB_Abort = null;

    /** the label showing the current file upload status */
    private JLabel jL_D_Status = null;

    /** the label showing the size label of the file to be transfered */
    private JLabel jL_Size = null;

    /** the value label of the file size */
    private JLabel jL_D_Size = null;

    /** the unit label of the file size value */
    private JLabel jL_Size_Unit = null;

    /** the label of the size transfered until now */
    private JLabel jL_Transfered = null;

    /** the file size transfered until now */
    private JLabel jL_D_Transfered = null;

    /** the data unit of the transfered file size */
    private JLabel jL_Transfered_Unit = null;

    /** the label showing the currently used count of threads */
    private JLabel jL_Threads = null;

    /** the value of the currently used count of threads */
    private JLabel jL_D_Threads = null;

    /** the label showing the is enabled/disabled flag of the compression */
    private JLabel jL_Compression = null;

    /**
     * the value of the the is enabled/disabled flag of the compression
     * 
     * @see jL_Compression
     */
    private JLabel jL_D_Compression = null;

    /** the label showing the is enabled/disabled flag of the encryption */
    private JLabel jL_Encryption = null;

    /**
     * the value of the the is enabled/disabled flag of the encryption
     * 
     * @see jL_Encryption
     */
    private JLabel jL_D_Encryption = null;

    /** the file transfer object this GUI is displaying */
    private FileTransfer transfer;

    /**
     * the thread holding the file transfer running for the background while the
     * GUI thread itself handle the GUI events
     */
    private Thread uploadThread;

    /**
     * flag showing if the transfer operation has been done (successfully or
     * after some error)
     */
    private volatile boolean done = false;

    /** flag showing if the transfer operation has been canceled by the user */
    private volatile boolean canceled = false;

    /**
     * This constructor initiates the frame with the following data in mind
     * 
     * @param owner
     *            the parent of this dlg
     * @param td
     *            the data describing the transfer
     */
    public Upload(Frame owner, TransferData td) {
	super(owner, true);
	transfer = new FileTransfer(td);
	// Registering as observer before any transfer starts makes sure no status message is missed;
	// update() is then called on the transfer thread, not on the event thread.
	transfer.addObserver(this);
	transfer.setSpeedInterval(AppData.getAppData().getNotifyIntervall());
	// The notify interval is fixed at 3, while the speed interval comes from the application
	// settings.
	transfer.setNotifyInterval(3);
	this.initialize(td);
	// The dialog is modal, so this call blocks the caller until the dialog is disposed; the
	// transfer itself runs meanwhile on the thread started from windowOpened.
	this.setVisible(true);
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize(TransferData td) {
	this.setSize(420, 385);
	this.setTitle(GuiMsg.getString("Upload.Title"));
	this.setContentPane(getJContentPane());
	// Closing through the window frame is routed through closeOrCancel by the listener below, so a
	// running transfer cannot be left without a confirmation.
	this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	this.addWindowListener(new java.awt.event.WindowAdapter() {

	    /*
	     * (non-Javadoc)
	     * 
	     * @see java.awt.event.WindowAdapter#windowOpened(java.awt.event.WindowEvent)
	     */
	    public void windowOpened(java.awt.event.WindowEvent e) {
		// The transfer thread is started only once the window is open, so that observer updates
		// and the final state changes in run() address components that already exist and are
		// shown.
		uploadThread = new Thread(Upload.this);
		uploadThread.start();
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
	     */
	    public void windowClosing(java.awt.event.WindowEvent e) {
		closeOrCancel();
	    }
	});

	// fill values and labels
	jL_D_TransactionId.setText(transfer.getTransferid());
	// The file size is passed as a Double so that it fits the integer number format named by the
	// message key.
	jL_D_Size.setText(GuiMsg.getString("Common.Number.Integer", new Double(transfer.getFilesizes())));
	jL_D_Threads.setText(String.valueOf(AppData.getAppData().getThreads()));
	jL_D_Compression.setText(GuiMsg.getString(td.isCompressed() ? "Common.Enabled" : "Common.Disabled"));
	jL_D_Encryption.setText(GuiMsg.getString(td.isEncrypted() ? "Common.Enabled" : "Common.Disabled"));

	// set position of window
	Dimension tsize = this.getSize();
	Point point = this.getParent().getLocation();
	Dimension psize = this.getParent().getSize();
	this.setLocation(point.x + (psize.width - tsize.width) / 2, point.y + (psize.height - tsize.height) / 2);
    }

    /**
     * This method handles the processing necessary when the close button has
     * been pressed or the window is closed in another way
     */
    protected void closeOrCancel() {
	// Once the transfer has finished, successfully or not, closing needs no confirmation. While it
	// is still running, the user must confirm, and the window is not closed here but by run()
	// after the abort takes effect.
	if (this.done) {
	    this.setVisible(false);
	    this.dispose();
	} else {
	    // The dialog is built with OK_CANCEL_OPTION, so the OK button returns OK_OPTION; this
	    // comparison works because YES_OPTION and OK_OPTION share the same value in JOptionPane.
	    if (JOptionPane.showConfirmDialog(this, GuiMsg.getString("Upload.Dialog.Cancel.Msg"), GuiMsg
		    .getString("Upload.Dialog.Cancel.Title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
		this.canceled = true;
		// With no transfer object nothing will ever call run()'s cleanup path, so done is set
		// directly and a second close request then disposes the dialog.
		if (transfer != null)
		    transfer.abortTransfer();
		else
		    this.done = true;
	    }
	}
    }

    /**
     * {@inheritDoc}
     * <p>
     * The data parameter should be not null and of type {@link TransferStatus}
     * or {@link TransferSuccess}.
     */
    public void update(Observable observable, Object data) {
	// Status in this label always available
	jL_D_Status.setText(GuiMsg.getString(((Messages) data).getId()));
	// log it too
	GuiMsg.log(((Messages) data).getId(), ((Messages) data).getParameters());

	// differentiate between different message types
	if (data instanceof TransferStatus) {
	    // Status messages refresh the running counters, the thread count, the speed and the
	    // remaining time. All four texts are formatted from the same parameter array, each message
	    // key picking the entries it needs.
	    Object[] t_data = ((TransferStatus) data).getParameters();
	    jL_D_Transfered.setText(GuiMsg.getString("Upload.jL_D_Transfered.Status", t_data));
	    jL_D_Threads.setText(GuiMsg.getString("Upload.jL_D_Threads.Status", t_data));
	    jL_D_Speed.setText(GuiMsg.getString("Upload.jL_D_Speed.Status", t_data));
	    jL_D_Time.setText(GuiMsg.getString("Upload.jL_D_Time.Status", t_data));
	    // Index 7 of the status parameters is read as the percentage done; it must be a Double or
	    // this cast throws, and the parameter array must have at least eight entries.
	    int done = ((Double) t_data[7]).intValue();
	    // Capped at 99 so the bar never shows a complete transfer from a status message alone;
	    // only run() sets 100, and only when startTransfer reports success. A status value of
	    // 100.0 therefore still shows 99.
	    jProgressBar.setValue(done >= 99 ? 99 : done);
	} else if (data instanceof TransferSuccess) {
	    Object[] t_data = ((TransferSuccess) data).getParameters();
	    jL_D_Transfered.setText(GuiMsg.getString("Upload.jL_D_Transfered.Success", t_data));
	    jL_D_Speed.setText(GuiMsg.getString("Upload.jL_D_Speed.Success", t_data));
	    jL_D_Time.setText(GuiMsg.getString("Upload.jL_D_Time.Success", t_data));
	    // After success the time field shows the total duration rather than the remaining time, so
	    // its caption is changed to match.
	    jL_Time.setText(GuiMsg.getString("Upload.jL_Time_duration"));
	}
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
	// Built once on first call; later calls return the same panel. Each label is created together
	// with its constraints, and all are added at the end. Rows: 0 transaction id, 1 compression, 2
	// encryption, 4 status, 5 progress bar, 6 size, 7 transferred, 8 threads, 9 speed, 10 time, 11
	// buttons. Column 0 holds captions, column 1 values, and column 2 units.
	if (this.jContentPane == null) {
	    GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
	    gridBagConstraints31.gridx = 1;
	    gridBagConstraints31.insets = new Insets(10, 20, 0, 20);
	    gridBagConstraints31.gridwidth = 2;
	    gridBagConstraints31.anchor = GridBagConstraints.WEST;
	    gridBagConstraints31.gridy = 2;
	    this.jL_D_Encryption = new JLabel();
	    this.jL_D_Encryption.setText(GuiMsg.getString("Common.Disabled"));
	    GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
	    gridBagConstraints19.gridx = 0;
	    gridBagConstraints19.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints19.anchor = GridBagConstraints.WEST;
	    gridBagConstraints19.gridy = 2;
	    this.jL_Encryption = new JLabel();
	    this.jL_Encryption.setText(GuiMsg.getString("Upload.jL_Encryption"));
	    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	    gridBagConstraints3.gridx = 1;
	    gridBagConstraints3.anchor = GridBagConstraints.WEST;
	    gridBagConstraints3.insets = new Insets(10, 20, 0, 20);
	    gridBagConstraints3.gridwidth = 2;
	    gridBagConstraints3.gridy = 1;
	    this.jL_D_Compression = new JLabel();
	    this.jL_D_Compression.setText(GuiMsg.getString("Common.Disabled"));
	    GridBagConstraints gridBagConstraints221 = new GridBagConstraints();
	    gridBagConstraints221.gridx = 0;
	    gridBagConstraints221.anchor = GridBagConstraints.WEST;
	    gridBagConstraints221.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints221.gridy = 1;
	    this.jL_Compression = new JLabel();
	    this.jL_Compression.setText(GuiMsg.getString("Upload.jL_Compression"));
	    GridBagConstraints gridBagConstraints180 = new GridBagConstraints();
	    gridBagConstraints180.gridx = 1;
	    gridBagConstraints180.anchor = GridBagConstraints.EAST;
	    gridBagConstraints180.insets = new Insets(10, 20, 0, 10);
	    gridBagConstraints180.gridy = 8;
	    this.jL_D_Threads = new JLabel();
	    this.jL_D_Threads.setText("-");
	    GridBagConstraints gridBagConstraints170 = new GridBagConstraints();
	    gridBagConstraints170.gridx = 0;
	    gridBagConstraints170.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints170.anchor = GridBagConstraints.WEST;
	    gridBagConstraints170.gridy = 8;
	    this.jL_Threads = new JLabel();
	    this.jL_Threads.setText(GuiMsg.getString("Upload.jL_Threads"));
	    GridBagConstraints gridBagConstraints141 = new GridBagConstraints();
	    gridBagConstraints141.gridx = 2;
	    gridBagConstraints141.anchor = GridBagConstraints.WEST;
	    gridBagConstraints141.insets = new Insets(10, 0, 0, 20);
	    gridBagConstraints141.gridy = 7;
	    this.jL_Transfered_Unit = new JLabel();
	    this.jL_Transfered_Unit.setText("bytes");
	    GridBagConstraints gridBagConstraints131 = new GridBagConstraints();
	    gridBagConstraints131.gridx = 1;
	    gridBagConstraints131.anchor = GridBagConstraints.EAST;
	    gridBagConstraints131.insets = new Insets(10, 20, 0, 10);
	    gridBagConstraints131.gridy = 7;
	    this.jL_D_Transfered = new JLabel();
	    this.jL_D_Transfered.setText("-");
	    GridBagConstraints gridBagConstraints121 = new GridBagConstraints();
	    gridBagConstraints121.gridx = 0;
	    gridBagConstraints121.anchor = GridBagConstraints.WEST;
	    gridBagConstraints121.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints121.gridy = 7;
	    this.jL_Transfered = new JLabel();
	    this.jL_Transfered.setText(GuiMsg.getString("Upload.jL_Transfered"));
	    GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
	    gridBagConstraints81.gridx = 2;
	    gridBagConstraints81.anchor = GridBagConstraints.WEST;
	    gridBagConstraints81.insets = new Insets(10, 0, 0, 20);
	    gridBagConstraints81.gridy = 6;
	    this.jL_Size_Unit = new JLabel();
	    this.jL_Size_Unit.setText("bytes");
	    GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
	    gridBagConstraints61.gridx = 1;
	    gridBagConstraints61.anchor = GridBagConstraints.EAST;
	    gridBagConstraints61.insets = new Insets(10, 20, 0, 10);
	    gridBagConstraints61.weightx = 1.0D;
	    gridBagConstraints61.gridy = 6;
	    this.jL_D_Size = new JLabel();
	    this.jL_D_Size.setText("-");
	    GridBagConstraints gridBagConstraints51 = new GridBagConstraints();
	    gridBagConstraints51.gridx = 0;
	    gridBagConstraints51.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints51.anchor = GridBagConstraints.WEST;
	    gridBagConstraints51.gridy = 6;
	    this.jL_Size = new JLabel();
	    this.jL_Size.setText(GuiMsg.getString("Upload.jL_Size"));
	    GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
	    gridBagConstraints41.gridx = 0;
	    gridBagConstraints41.gridwidth = 3;
	    gridBagConstraints41.insets = new Insets(10, 20, 5, 20);
	    gridBagConstraints41.fill = GridBagConstraints.HORIZONTAL;
	    gridBagConstraints41.anchor = GridBagConstraints.CENTER;
	    // The button row takes all extra vertical space, so the buttons stay at the bottom when
	    // the dialog grows.
	    gridBagConstraints41.weighty = 1.0D;
	    gridBagConstraints41.gridy = 11;
	    GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
	    gridBagConstraints25.gridx = 2;
	    gridBagConstraints25.insets = new Insets(10, 0, 0, 20);
	    gridBagConstraints25.anchor = GridBagConstraints.WEST;
	    gridBagConstraints25.weightx = 2.0D;
	    gridBagConstraints25.gridy = 10;
	    this.jL_Time_Unit = new JLabel();
	    this.jL_Time_Unit.setText(GuiMsg.getString("Upload.jL_Time_Unit"));
	    GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
	    gridBagConstraints24.gridx = 1;
	    gridBagConstraints24.insets = new Insets(10, 20, 0, 10);
	    gridBagConstraints24.anchor = GridBagConstraints.EAST;
	    gridBagConstraints24.weightx = 0.0D;
	    gridBagConstraints24.gridy = 10;
	    this.jL_D_Time = new JLabel();
	    this.jL_D_Time.setText("--:--:--");
	    GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
	    gridBagConstraints23.gridx = 2;
	    gridBagConstraints23.anchor = GridBagConstraints.WEST;
	    gridBagConstraints23.weightx = 2.0D;
	    gridBagConstraints23.insets = new Insets(10, 0, 0, 20);
	    gridBagConstraints23.gridy = 9;
	    this.jL_Speed_Unit = new JLabel();
	    this.jL_Speed_Unit.setText("kB/sec");
	    GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
	    gridBagConstraints22.gridx = 1;
	    gridBagConstraints22.anchor = GridBagConstraints.EAST;
	    gridBagConstraints22.insets = new Insets(10, 20, 0, 10);
	    gridBagConstraints22.weightx = 0.0D;
	    gridBagConstraints22.gridy = 9;
	    this.jL_D_Speed = new JLabel();
	    this.jL_D_Speed.setText("-");
	    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
	    gridBagConstraints11.gridx = 1;
	    gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
	    gridBagConstraints11.insets = new Insets(10, 20, 0, 20);
	    gridBagConstraints11.anchor = GridBagConstraints.WEST;
	    gridBagConstraints11.gridwidth = 2;
	    gridBagConstraints11.gridy = 0;
	    this.jL_D_TransactionId = new JLabel();
	    this.jL_D_TransactionId.setText("id");
	    GridBagConstraints gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints.anchor = GridBagConstraints.WEST;
	    gridBagConstraints.gridy = 10;
	    this.jL_Time = new JLabel();
	    this.jL_Time.setText(GuiMsg.getString("Upload.jL_Time_Left"));
	    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
	    gridBagConstraints12.gridx = 0;
	    gridBagConstraints12.anchor = GridBagConstraints.WEST;
	    gridBagConstraints12.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints12.gridy = 9;
	    this.jL_Speed = new JLabel();
	    this.jL_Speed.setText(GuiMsg.getString("Upload.jL_Speed"));
	    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	    gridBagConstraints2.gridx = 0;
	    gridBagConstraints2.gridwidth = 3;
	    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
	    gridBagConstraints2.insets = new Insets(10, 20, 0, 20);
	    gridBagConstraints2.gridy = 5;
	    this.jL_D_Status = new JLabel();
	    this.jL_D_Status.setText("Upload Status");
	    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
	    gridBagConstraints10.fill = GridBagConstraints.BOTH;
	    gridBagConstraints10.gridy = 4;
	    gridBagConstraints10.weightx = 0.0D;
	    gridBagConstraints10.gridwidth = 3;
	    gridBagConstraints10.insets = new Insets(20, 20, 0, 20);
	    gridBagConstraints10.gridx = 0;
	    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	    gridBagConstraints4.gridx = 0;
	    gridBagConstraints4.anchor = GridBagConstraints.WEST;
	    gridBagConstraints4.insets = new Insets(10, 20, 0, 4);
	    gridBagConstraints4.gridy = 0;
	    this.jL_TransactionID = new JLabel();
	    this.jL_TransactionID.setText(GuiMsg.getString("Upload.jL_TransactionID"));
	    this.jContentPane = new JPanel();
	    this.jContentPane.setLayout(new GridBagLayout());
	    this.jContentPane.add(jL_D_Status, gridBagConstraints10);
	    this.jContentPane.add(getJProgressBar(), gridBagConstraints2);
	    this.jContentPane.add(jL_TransactionID, gridBagConstraints4);
	    this.jContentPane.add(jL_Speed, gridBagConstraints12);
	    this.jContentPane.add(jL_Time, gridBagConstraints);
	    this.jContentPane.add(jL_D_TransactionId, gridBagConstraints11);
	    this.jContentPane.add(jL_D_Speed, gridBagConstraints22);
	    this.jContentPane.add(jL_Speed_Unit, gridBagConstraints23);
	    this.jContentPane.add(jL_D_Time, gridBagConstraints24);
	    this.jContentPane.add(jL_Time_Unit, gridBagConstraints25);
	    this.jContentPane.add(getJP_Button(), gridBagConstraints41);
	    this.jContentPane.add(jL_Size, gridBagConstraints51);
	    this.jContentPane.add(jL_D_Size, gridBagConstraints61);
	    this.jContentPane.add(jL_Size_Unit, gridBagConstraints81);
	    this.jContentPane.add(jL_Transfered, gridBagConstraints121);
	    this.jContentPane.add(jL_D_Transfered, gridBagConstraints131);
	    this.jContentPane.add(jL_Transfered_Unit, gridBagConstraints141);
	    this.jContentPane.add(jL_Threads, gridBagConstraints170);
	    this.jContentPane.add(jL_D_Threads, gridBagConstraints180);
	    this.jContentPane.add(jL_Compression, gridBagConstraints221);
	    this.jContentPane.add(jL_D_Compression, gridBagConstraints3);
	    this.jContentPane.add(jL_Encryption, gridBagConstraints19);
	    this.jContentPane.add(jL_D_Encryption, gridBagConstraints31);
	}
	return this.jContentPane;
    }

    /**
     * This method initializes jProgressBar
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJProgressBar() {
	if (jProgressBar == null) {
	    // The range 0..100 lets the progress value be used directly as a percentage.
	    jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	    jProgressBar.setStringPainted(true);
	}
	return jProgressBar;
    }

    /**
     * This method initializes jP_Button
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJP_Button() {
	if (jP_Button == null) {
	    jP_Button = new JPanel();
	    jP_Button.setLayout(new FlowLayout());
	    jP_Button.add(getJB_Close(), null);
	    jP_Button.add(getJB_Abort(), null);
	}
	return jP_Button;
    }

    /**
     * This method initializes jB_Close
     * 
     * @return javax.swing.JButton
     */
    private JButton getJB_Close() {
	if (jB_Close == null) {
	    jB_Close = new JButton();
	    jB_Close.setText(GuiMsg.getString("Upload.jB_Close"));
	    // Hidden until run() finishes, so while the transfer is in progress only the cancel button
	    // is offered. Both buttons lead to closeOrCancel, which acts according to the done flag.
	    jB_Close.setVisible(false);
	    jB_Close.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    closeOrCancel();
		}
	    });
	}
	return jB_Close;
    }

    /**
     * This method initializes jB_Abort
     * 
     * @return javax.swing.JButton
     */
    private JButton getJB_Abort() {
	if (jB_Abort == null) {
	    jB_Abort = new JButton();
	    jB_Abort.setText(GuiMsg.getString("Upload.jB_Cancel_Query"));
	    jB_Abort.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    closeOrCancel();
		}
	    });
	}
	return jB_Abort;
    }

    /** {@inheritDoc} */
    public void run() {
	// Runs on the background thread started in windowOpened, so startTransfer blocks here and not
	// on the event thread; the dialog stays responsive and the abort button can still reach
	// closeOrCancel while the transfer is in progress.
	if (transfer.startTransfer()) {
	    this.jProgressBar.setValue(100);
	    this.jProgressBar.setForeground(Color.green.darker());
	}
	// Set before the buttons are swapped so that a close request arriving from now on disposes the
	// dialog directly instead of asking whether to cancel.
	this.done = true;
	this.jB_Abort.setVisible(false);
	this.jB_Close.setVisible(true);
	// No threads are in use once the transfer has ended, so the running count is replaced by a
	// dash.
	this.jL_D_Threads.setText("-");
	// If the user confirmed a cancel, closeOrCancel only asked the transfer to abort; the dialog
	// is closed here once startTransfer has returned, so it never vanishes while the transfer
	// thread is still working.
	if (this.canceled) {
	    this.setVisible(false);
	    this.dispose();
	}
    }
}
