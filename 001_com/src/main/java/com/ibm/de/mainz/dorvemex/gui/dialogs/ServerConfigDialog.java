/*
 * Shows a small modal, undecorated notice with two message lines and a server name above a single
 * Cancel button. initialize clears the canceled flag. The button and the ESC key both set the flag
 * and only hide the dialog, so after the modal setVisible call returns, the caller can read
 * isCanceled. The dialog is never disposed here.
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
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ServerConfigDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jP_Button = null;
	private JLabel JL_Line1 = null;
	private JLabel JL_Line2 = null;
	private JLabel jL_ServerName = null;
	private JButton jB_Cancel = null;
	private boolean canceled;

	private String servername;

	/**
	 * Without an owner, JDialog is modeless and uses Swing's shared hidden frame as parent, and
	 * centring is computed against that frame.
	 */
	public ServerConfigDialog( String servername) {
		initialize(servername);
	}

	public ServerConfigDialog(Frame owner, String servername) {
		super(owner, true);
		initialize(servername);
	}

	public ServerConfigDialog(Window owner, String servername) {
		// APPLICATION_MODAL blocks every other window of the application while the dialog is
		// shown.
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		initialize(servername);
	}

	public ServerConfigDialog(Dialog owner, String servername) {
		super(owner, true);
		initialize(servername);
	}

	/**
	 * Stays false unless Cancel or ESC was used after the last initialize.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	private void initialize(String servername) {
		this.canceled = false;
		// The name has to be stored before getJContentPane runs, because that method copies it
		// into jL_ServerName.
		this.servername = servername;
		this.setUndecorated(true);
		// This size is temporary; it is replaced below by the preferred size once the content is
		// in place.
		this.setSize(266, 204);
		this.setTitle(GuiMsg.getString("ServerConfigDialog.Title"));
		this.setContentPane(getJContentPane());

		// middel in parant
		Dimension tsize = getPreferredSize();
		// Only the width gets 40 extra pixels; the height stays at the preferred value.
		tsize.width += 40;
		this.setSize(tsize);

		Point point = this.getParent().getLocation();
		Dimension psize = this.getParent().getSize();

		// Same centring as the about dialog: for a parent 800x600 at (0,0) and a dialog 300x120,
		// the location is (250,240).
		this.setLocation(
				point.x + (psize.width - tsize.width) / 2,
				point.y + (psize.height - tsize.height) / 2);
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
			// The layout has four rows in one column, with equal-height cells for the three labels
			// and the button panel.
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
			// The button sits in its own FlowLayout panel, so it keeps its natural size instead of
			// stretching across the whole grid row.
			jContentPane.add(getJP_Button());

			// add a nice eged border on the main dialog
			Border border = BorderFactory.createEtchedBorder();
			jContentPane.setBorder(border);
		}
		return jContentPane;
	}

	private JPanel getJP_Button() {
		if (jP_Button == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.CENTER);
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
			// Alt+X triggers Cancel.
			jB_Cancel.setMnemonic(KeyEvent.VK_X);
			jB_Cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The flag is set before the dialog is hidden, so the value is already in
					// place when a blocked modal setVisible returns.
					ServerConfigDialog.this.canceled = true;
					ServerConfigDialog.this.setVisible(false);
				}
			});

			// add ESC key listener
			jB_Cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			// ESC works from any focused component in the window, with the same effect as clicking
			// Cancel.
			jB_Cancel.getActionMap().put("cancel", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					ServerConfigDialog.this.canceled = true;
					ServerConfigDialog.this.setVisible(false);
				}
			});
		}
		return jB_Cancel;
	}

}
