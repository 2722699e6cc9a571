/*
 * Shows a class path resource in a scrollable JEditorPane inside a non-modal dialog with a Close
 * button. The editor is created while initialize installs the content pane, before setTextResource
 * first loads a page. Each time the dialog is shown, setVisible repositions it diagonally off a
 * corner of its parent. Closing through the window frame or the button only hides the dialog, so
 * the instance and its loaded resource can be reused.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A non modal dialog that shows the contents of a class path resource
 * in a JEditorPane.
 */
public class ShowTextFile extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private JPanel jContentPane = null;

	private JPanel jP_Buttons = null;

	private JButton jB_Close = null;

	private JEditorPane jE_Text = null;

	private JScrollPane jSP_Editor = null;

	/**
	 * Name of the last resource loaded without an exception; an equal name skips reloading.
	 */
	private String activeResource = null;
	
	public ShowTextFile(Dialog owner, String title, String textresource) {
		super(owner, false);
		initialize(title, textresource);
	}
	
	public ShowTextFile(Frame owner, String title, String textresource) {
		super(owner, false);
		initialize(title, textresource);
	}

	public ShowTextFile(Window owner, String title, String textresource) {
		super(owner, Dialog.ModalityType.MODELESS);
		initialize(title, textresource);
	}
	
	private void initialize(String title, String textresource) {
        this.setSize(632, 341);
        this.setContentPane(getJContentPane());
        this.setTitle(title);
        // The listener added below routes the frame's close box through closeWindow.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Must follow setContentPane(getJContentPane()), which is what creates jE_Text.
        setTextResource(textresource);
        this.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
          	closeWindow();
          }
        });
        
	}
	
    public void setTextResource(String textresource) {
    	// The page is reloaded only for a new name; an equal name keeps the current page.
    	if ( (activeResource == null) || (!activeResource.equals(textresource)) ) {
    		try {
    			// The location is saved and restored around setPage. activeResource is updated
    			// only after setPage returns, so a load that throws keeps the old name, and a
    			// later call with the same name tries again.
    			Point position = this.getLocation();
				URL helpURL = getClass().getClassLoader().getResource(textresource);
	    		jE_Text.setPage(helpURL);
	    		activeResource = textresource;
	    		setLocation(position);
			} catch (Exception e) {;}
    	}
    }
    
    public void setVisible(boolean b) {
    	if (b) {
    		// The position is recomputed on every show, so the dialog follows a parent that has
    		// moved.
    		positionWindow();
    	}
    	super.setVisible(b);
    }
    
    // Places the dialog beside the parent, on the side with more free screen space.
    void positionWindow() {
    	Dimension screensize = this.getToolkit().getScreenSize();
    	Point point = getParent().getLocation();
        Dimension psize = getParent().getSize();
        Dimension wsize = this.getSize();
        int space_left = point.x;
        int space_right = screensize.width - point.x - psize.width;
        int space_top = point.y;
        int space_bottom = screensize.height - point.y - psize.height;
        // On each axis, picks the side with more room, with ties going right and below. It adds a
        // gap of at most 30 pixels, reduced to the space left after the dialog's width or height;
        // that gap can turn negative and overlap the parent. Example with a 1920x1080 screen, a
        // parent at (200,100) sized 800x600 and a 632x341 dialog: right space 920 gives x = 1000 +
        // min(30, 288) = 1030, and bottom space 380 gives y = 700 + min(30, 39) = 730.
        int x=0, y=0;
		if ( space_left > space_right) { 
        	x = point.x - wsize.width - ((space_left - wsize.width)>30?30:(space_left - wsize.width));
        } else {
        	x = point.x + psize.width + ((space_right - wsize.width)>30?30:(space_right - wsize.width));
        }
		if ( space_top > space_bottom) {
			y = point.y - wsize.height - ((space_top - wsize.height)>30?30:(space_top - wsize.height));
		} else {
			y = point.y + psize.height + ((space_bottom - wsize.height)>30?30:(space_bottom - wsize.height));			
		}
		this.setLocation(x, y);
    }


	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJP_Buttons(), BorderLayout.SOUTH);
			jContentPane.add(getJSP_Editor(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	private JPanel getJP_Buttons() {
		if (jP_Buttons == null) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new Insets(10, 10, 10, 10);
			jP_Buttons = new JPanel();
			jP_Buttons.setLayout(new GridBagLayout());
			jP_Buttons.add(getJB_Close(), gridBagConstraints);
		}
		return jP_Buttons;
	}

	private JButton getJB_Close() {
		if (jB_Close == null) {
			jB_Close = new JButton();
			jB_Close.setText(GuiMsg.getString("ShowTextFile.jB_Close"));
			jB_Close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeWindow();
				}
			});
		}
		return jB_Close;
	}
	
	/**
	 * Hides rather than disposes; both the Close button and the window's close box end up here.
	 */
	protected void closeWindow() {
		this.setVisible(false);
	}

	private JScrollPane getJSP_Editor() {
		if (jSP_Editor == null) {
			jSP_Editor = new JScrollPane(getJE_Text());
			// The vertical scroll bar is always shown, and the minimum height is 200 pixels.
			jSP_Editor.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jSP_Editor.setMinimumSize(new Dimension(100, 200));
		}
		return jSP_Editor;
	}

	private JEditorPane getJE_Text() {
		if (jE_Text == null) {
			jE_Text = new JEditorPane();
		}
		return jE_Text;
	}

}
