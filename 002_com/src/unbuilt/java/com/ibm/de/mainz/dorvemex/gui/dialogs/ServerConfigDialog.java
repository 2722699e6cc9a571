/*
 * Shows a borderless, etched-frame panel with two message lines from GuiMsg, the given server name
 * and a Cancel button, sized to its contents and centered over its parent. Each constructor calls
 * initialize once, which builds the component tree through the lazy getters. The three
 * owner-taking constructors make the dialog modal, so a caller's setVisible(true) returns once the
 * dialog is hidden. The caller can then read isCanceled, which is true only if Cancel was pressed.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * An undecorated dialog that shows two message lines and a server name,
 * centered over its parent, with a button to cancel.
 */
public class ServerConfigDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JPanel jP_Button = null;

	private JLabel JL_Line1 = null;

	private JLabel JL_Line2 = null;

	private JLabel jL_ServerName = null;

	private JButton jB_Cancel = null;

	/**
	 * False after initialize; only the Cancel button's listener sets it, to true, and nothing
	 * resets it afterwards.
	 */
	private boolean canceled;

	private String servername;

	/**
	 * Unlike the other constructors, this one does not request modality.
	 */
	public ServerConfigDialog(String servername) {
		super();
		initialize(servername);
	}

	public ServerConfigDialog(Frame owner, String servername) {
		super(owner, true);
		initialize(servername);
	}


	public ServerConfigDialog(Window owner, String servername) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		initialize(servername);
	}
	
	public ServerConfigDialog(Dialog owner, String servername) {
		super(owner, true);
		initialize(servername);
	}
	
	
	
    public boolean isCanceled() {
		return canceled;
	}

	/**
	 * servername must be stored before getJContentPane runs, because the name label reads the
	 * field.
	 */
	private void initialize(String servername) {
    	canceled = false;
    	this.servername = servername;
        this.setUndecorated(true);
        // This fixed size is replaced a few lines below by the preferred size.
        this.setSize(266, 204);
        this.setTitle(GuiMsg.getString("ServerConfigDialog.Title"));
        this.setContentPane(getJContentPane());
        // The preferred size is read only after the content pane is set, because it is computed
        // from the labels and the button; 40 pixels of horizontal slack are then added.
        Dimension tsize = getPreferredSize();
        tsize.width += 40;
        setSize(tsize);
        Point point = getParent().getLocation();
        Dimension psize = getParent().getSize();
        // Centers the dialog over the parent using the final size: a parent at (100,100) sized
        // 800x600 and a dialog of 300x150 give (100+250, 100+225) = (350,325). A dialog larger
        // than its parent is placed left of or above the parent's corner.
        this.setLocation(point.x + (psize.width - tsize.width)/2, point.y + (psize.height - tsize.height)/2);
    }

    private JPanel getJContentPane() {
        if (jContentPane == null) {
            
            JL_Line1 = new JLabel();
            JL_Line1.setText(GuiMsg.getString("ServerConfigDialog.jL_Line1"));
            JL_Line1.setHorizontalAlignment(SwingConstants.CENTER);
            
            JL_Line2 = new JLabel();
            JL_Line2.setText(GuiMsg.getString("ServerConfigDialog.jL_Line2"));
            JL_Line2.setHorizontalAlignment(SwingConstants.CENTER);
            
            jL_ServerName = new JLabel();
            jL_ServerName.setText(servername);
            jL_ServerName.setHorizontalAlignment(SwingConstants.CENTER);
            
            // Four equal-height rows in one column hold the two message lines, the server name and
            // the button panel; the horizontal gap has no effect with a single column.
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows(4);
            gridLayout.setVgap(0);
            gridLayout.setHgap(7);
            gridLayout.setColumns(1);
            
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            jContentPane = new JPanel();
            jContentPane.setLayout(gridLayout);
            jContentPane.add(JL_Line1, null);
            jContentPane.add(JL_Line2, null);
            jContentPane.add(jL_ServerName, null);
            jContentPane.add(getJP_Button());
            
            Border bd2 = BorderFactory.createEtchedBorder();
            jContentPane.setBorder(bd2);
        }
        return jContentPane;
    }

    private JPanel getJP_Button() {
        if (jP_Button == null) {
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.CENTER);
            jP_Button = new JPanel();
            jP_Button.setLayout(flowLayout);
            jP_Button.add(getJB_Cancel(), null);
        }
        return jP_Button;
    }

    private JButton getJB_Cancel() {
        if (jB_Cancel == null) {
            jB_Cancel = new JButton();
            jB_Cancel.setText(GuiMsg.getString("Common.jB_Cancel"));
            jB_Cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// Hiding rather than disposing ends a modal setVisible(true) call in the
                	// caller, which then sees canceled as true.
                	canceled = true;
                	setVisible(false);
                }
            });
        }
        return jB_Cancel;
    }

}
