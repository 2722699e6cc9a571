/*
 * Shows a modal, undecorated about box of fixed size, centred over its owner frame. A GridBag
 * layout holds a logo, a version text, a coloured background panel and a close button. Clicking
 * the button or pressing ESC hides and disposes the dialog.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import bririnia.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JLabel jL_Icon = null;

	private JLabel jL_Text = null;

	private JPanel jP_Background = null;

	private JButton jB_Close = null;

	/**
	 * The dialog is modal, so making it visible blocks the caller until it is closed.
	 */
	public AboutDialog(Frame owner) {
		super(owner, true);
		initialize();
	}

	private void initialize() {
		this.setUndecorated(true);
		Dimension tsize = new Dimension(674, 497);
		this.setSize(tsize);
		this.setContentPane(getJContentPane());

		// This must follow setContentPane, because getJContentPane is what creates jL_Text; called
		// earlier, jL_Text would still be null.
		jL_Text.setText(GuiMsg.getString("AboutDialog.Text", GuiMsg
				.formatVersion(gui.getVersion())));

		// center to parent postion
		Point point = this.getParent().getLocation();
		Dimension psize = this.getParent().getSize();
		// Integer division centres the dialog: for a parent 1000x800 at (100,50), x = 100 + 326/2
		// = 263 and y = 50 + 303/2 = 201. For a parent smaller than the dialog, the offsets go
		// negative and the dialog spills past the parent's top left.
		this.setLocation(
				point.x + (psize.width - tsize.width) / 2,
				point.y + (psize.height - tsize.height) / 2);

		Border border = BorderFactory.createEtchedBorder();
		jContentPane.setBorder(border);
	}

	/**
	 * Built once, on the first call. The icon sits at (0,0), the text spans column 1 rows 0-1, the
	 * background fills column 0 rows 1-2, and the close button sits at (1,2), anchored south-east.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 1;
			gridBagConstraints4.insets = new Insets(0, 10, 10, 10);
			gridBagConstraints4.anchor = GridBagConstraints.SOUTHEAST;
			gridBagConstraints4.gridy = 2;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			// Only the background cell has a vertical weight, so all extra height goes to it.
			gridBagConstraints3.weighty = 1.0;
			gridBagConstraints3.gridheight = 2;
			gridBagConstraints3.insets = new Insets(0, 1, 1, 0);
			gridBagConstraints3.gridy = 1;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			// The text cell takes all extra width, which keeps column 0 only as wide as the icon.
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.gridheight = 2;
			gridBagConstraints2.anchor = GridBagConstraints.NORTH;
			gridBagConstraints2.insets = new Insets(20, 20, 20, 10);
			gridBagConstraints2.gridy = 0;
			jL_Text = new JLabel();
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.insets = new Insets(1, 1, 0, 0);
			gridBagConstraints1.fill = GridBagConstraints.NONE;
			gridBagConstraints1.gridy = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJL_Icon(), gridBagConstraints1);
			jContentPane.add(jL_Text, gridBagConstraints2);
			jContentPane.add(getJP_Background(), gridBagConstraints3);
			jContentPane.add(getJB_Close(), gridBagConstraints4);
		}
		return jContentPane;
	}

	/**
	 * Unlike the other getters, this one builds a new label on each call; getJContentPane calls it
	 * once. If the image is not found, the icon is null and the label stays empty.
	 */
	private JLabel getJL_Icon() {
		ImageIcon icon = createImageIcon("images/ibmlogo.gif", GuiMsg
				.getString("AboutDialog.IconText"));
		jL_Icon = new JLabel(icon);
		return jL_Icon;
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	private ImageIcon createImageIcon(String path, String description) {
		// The path is resolved by the class loader, so it is relative to the classpath root, not
		// to this package.
		URL imgURL = this.getClass().getClassLoader().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			return null;
		}
	}

	private JPanel getJP_Background() {
		if (jP_Background == null) {
			jP_Background = new JPanel();
			jP_Background.setLayout(new GridBagLayout());
			jP_Background.setBackground(new Color(120, 137, 251));
		}
		return jP_Background;
	}

	private JButton getJB_Close() {
		if (jB_Close == null) {
			jB_Close = new JButton();
			jB_Close.setText(GuiMsg.getString("AboutDialog.jB_Close"));
			// Alt+X triggers the button.
			jB_Close.setMnemonic(KeyEvent.VK_X);
			jB_Close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AboutDialog.this.setVisible(false);
					AboutDialog.this.dispose();
				}
			});

			// add ESC key listener
			jB_Close.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			// ESC is bound with WHEN_IN_FOCUSED_WINDOW, so it closes the dialog whichever
			// component has focus, and it runs the same hide and dispose as the click.
			jB_Close.getActionMap().put("cancel", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					AboutDialog.this.setVisible(false);
					AboutDialog.this.dispose();
				}
			});
		}
		return jB_Close;
	}
}
