/*
 * Shows a modal, undecorated About box with an icon, a text built from the GUI version, a coloured
 * background panel and a close button. initialize() builds the content pane through the lazy
 * getters, then fills in the text and centres the box over its owner. The close button hides and
 * disposes the dialog.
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
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class AboutDialog extends JDialog {
  private static final long serialVersionUID = 1L;
  private JPanel jContentPane = null;
  private JLabel jL_Icon = null;
  private JLabel jL_Text = null;
  private JPanel jP_Background = null;
  private JButton jB_Close = null;

  /**
   * Creates the About dialog.
   * 
   */
  public AboutDialog(final Frame owner) {
    super(owner, true);
    initialize();
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    this.setUndecorated(true);
    // Fixed size, which the centring below also uses.
    final Dimension tsize = new Dimension(474, 397);
    this.setSize(tsize);
    this.setContentPane(getJContentPane());
    // Must follow getJContentPane(), because jL_Text is created there.
    this.jL_Text.setText(GuiMsg.getString("AboutDialog.Text", GuiMsg.formatVersion(gui.getVersion())));
    final Point point = getParent().getLocation();
    final Dimension psize = getParent().getSize();
    // Example: an owner at (100, 100) sized 1000 x 800 gives x = 100 + 526/2 = 363 and y = 100 +
    // 403/2 = 301.
    this.setLocation(point.x + ((psize.width - tsize.width) / 2), point.y + ((psize.height - tsize.height) / 2));
    final Border border = BorderFactory.createEtchedBorder();
    this.jContentPane.setBorder(border);
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (this.jContentPane == null) {
      // Grid: icon at (0,0), text in column 1 over rows 0 and 1, background panel filling column 0
      // over rows 1 and 2, close button at (1,2) in the bottom-right corner.
      final GridBagConstraints jB_NextToOkConstraints = new GridBagConstraints();
      jB_NextToOkConstraints.gridx = 1;
      jB_NextToOkConstraints.insets = new Insets(0, 10, 10, 10);
      jB_NextToOkConstraints.anchor = GridBagConstraints.SOUTHEAST;
      jB_NextToOkConstraints.gridy = 2;
      final GridBagConstraints jP_BackgroundConstraints = new GridBagConstraints();
      jP_BackgroundConstraints.gridx = 0;
      jP_BackgroundConstraints.fill = GridBagConstraints.BOTH;
      // weighty lets the background panel take the spare height, and weightx on the text lets it
      // take the spare width.
      jP_BackgroundConstraints.weighty = 1.0;
      jP_BackgroundConstraints.gridheight = 2;
      jP_BackgroundConstraints.insets = new Insets(0, 1, 1, 0);
      jP_BackgroundConstraints.gridy = 1;
      final GridBagConstraints jL_TextConstraints = new GridBagConstraints();
      jL_TextConstraints.gridx = 1;
      jL_TextConstraints.fill = GridBagConstraints.HORIZONTAL;
      jL_TextConstraints.weightx = 1.0;
      jL_TextConstraints.gridheight = 2;
      jL_TextConstraints.anchor = GridBagConstraints.NORTH;
      jL_TextConstraints.insets = new Insets(20, 20, 20, 10);
      jL_TextConstraints.gridy = 0;
      this.jL_Text = new JLabel();
      final GridBagConstraints jL_IconConstraints = new GridBagConstraints();
      jL_IconConstraints.gridx = 0;
      jL_IconConstraints.anchor = GridBagConstraints.WEST;
      jL_IconConstraints.insets = new Insets(1, 1, 0, 0);
      jL_IconConstraints.fill = GridBagConstraints.NONE;
      jL_IconConstraints.gridy = 0;
      this.jContentPane = new JPanel();
      this.jContentPane.setLayout(new GridBagLayout());
      this.jContentPane.add(getJL_Icon(), jL_IconConstraints);
      this.jContentPane.add(this.jL_Text, jL_TextConstraints);
      this.jContentPane.add(getJP_Background(), jP_BackgroundConstraints);
      this.jContentPane.add(getJB_Close(), jB_NextToOkConstraints);
    }
    return this.jContentPane;
  }

  /**
   * This method initializes jL_Icon
   * 
   * @return javax.swing.JLabel
   */
  private JLabel getJL_Icon() {
    // Unlike the other getters this is not lazy; each call makes a new label and replaces jL_Icon.
    final ImageIcon icon = createImageIcon("images/ibmlogo.gif", GuiMsg.getString("AboutDialog.IconText"));
    this.jL_Icon = new JLabel(icon);
    return this.jL_Icon;
  }

  /** Returns an ImageIcon, or null if the path was invalid. */
  private ImageIcon createImageIcon(final String path, final String description) {
    // The path is looked up on the classpath through the class loader; a missing resource yields
    // null, and the label then shows no icon.
    final URL imgURL = getClass().getClassLoader().getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL, description);
    } else {
      return null;
    }
  }

  /**
   * This method initializes jP_Background
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJP_Background() {
    if (this.jP_Background == null) {
      this.jP_Background = new JPanel();
      this.jP_Background.setLayout(new GridBagLayout());
      // The panel holds no components; it only supplies a coloured block beside the text.
      this.jP_Background.setBackground(new Color(120, 137, 251));
    }
    return this.jP_Background;
  }

  /**
   * This method initializes jB_Close
   * 
   * @return javax.swing.JButton
   */
  private JButton getJB_Close() {
    if (this.jB_Close == null) {
      this.jB_Close = new JButton();
      this.jB_Close.setText(GuiMsg.getString("AboutDialog.jB_Close"));
      this.jB_Close.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          AboutDialog.this.setVisible(false);
          // dispose() frees the window's native resources after hiding it.
          AboutDialog.this.dispose();
        }
      });
    }
    return this.jB_Close;
  }

}
