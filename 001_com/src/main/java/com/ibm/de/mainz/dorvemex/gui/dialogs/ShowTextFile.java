/*
 * A non-modal dialog that loads a classpath resource into a read-only editor pane and places
 * itself beside its parent window. Each constructor calls initialize, which builds the lazily
 * created components and then loads the text through setTextResource. Closing by the window
 * button, the Close button or Escape always goes through closeWindow, which only hides the dialog.
 * Each setVisible(true) recomputes the position, and the Close button keeps focus while passing
 * scroll keys on to the text pane.
 */
package com.ibm.de.mainz.dorvemex.gui.dialogs;

import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class ShowTextFile extends JDialog {

	private static final long serialVersionUID = 1L;

	private  JPanel         jContentPane    = null;

	private  JPanel         jP_Buttons      = null;
	private  JButton        jB_Close        = null;
	private  JEditorPane    jE_Text         = null;
	private  JScrollPane    jSP_Editor      = null;

	/**
	 * Name of the last resource that loaded without an exception; it is set only after setPage
	 * returns, so a failed name is tried again on the next call.
	 */
	private String activeResource = null; 
	
	public ShowTextFile(final java.awt.Frame parent, final String title, final String textresource)
	{
		// Only this constructor adds the listener that moves focus to the Close button whenever
		// the dialog is activated.
		super(parent, false);
		initialize(title, textresource);
		addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(final WindowEvent e) {
                jB_Close.requestFocus();
            }
        } );
	}

	public ShowTextFile(final java.awt.Window parent, final String title, final String textresource)
	{
		super(parent, Dialog.ModalityType.MODELESS);
		initialize(title, textresource);
	}

	public ShowTextFile(final java.awt.Dialog parent, final String title, final String textresource)
	{
		super(parent, false);
		initialize(title, textresource);
	}

	private void initialize(final String title, final String textresource) {
		this.setSize(632, 341);
		// Must run before setTextResource because it creates jE_Text; otherwise setPage would
		// throw on null and the catch would silently drop the text.
		this.setContentPane(getJContentPane());
		this.setTitle(title);
		// Closing is routed to closeWindow instead, so a subclass overriding closeWindow also
		// controls the window button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTextResource(textresource);
   		addWindowListener(new WindowAdapter() 
		{
			@Override
            public void windowClosing(final WindowEvent e) 
			{
				closeWindow();
			}
		});

	}
	
	public void setTextResource(final String textresource) {
		// The same name is not loaded twice; any exception leaves the old text and activeResource
		// unchanged.
		if(activeResource==null || !activeResource.equals(textresource)) {
			try {
				final Point position = getLocation();
				// The class loader looks the name up from the classpath root, not relative to this
				// class's package.
				final URL helpURL = this.getClass().getClassLoader().getResource(textresource);
				jE_Text.setPage(helpURL);
				activeResource = textresource;
				setLocation(position);
			} catch(final Exception e) {}
		}
	}
 
	@Override
    public void setVisible( final boolean b ) {
	  if(b) {
	        positionWindow();
	    }
	  super.setVisible( b );
	  jB_Close.requestFocus();
 }
	
	/**
	 * Puts the dialog on whichever side of the parent has more screen room, horizontally and
	 * vertically, with a gap of at most 30 pixels. Example: screen 1920x1080, parent at (100,100)
	 * sized 800x600, dialog 632x341; right room 1020 beats 100, so x = 900 + min(30, 388) = 930;
	 * bottom room 380 beats 100, so y = 700 + min(30, 39) = 730.
	 */
	void positionWindow() {
        final Dimension screensize 	= getToolkit().getScreenSize();
        final Point point 			= this.getParent().getLocation();
        final Dimension psize 		= this.getParent().getSize();
        final Dimension wsize 		= this.getSize();

        
        final int space_left 	= point.x;
        final int space_right 	= screensize.width -point.x -psize.width;
        final int space_top 	= point.y;
        final int space_bottom 	= screensize.height -point.y -psize.height;
        int x=0;
        int y=0;
        
        if(space_left > space_right) {
        	// When the room minus the dialog width is 30 or less, this reduces to x = point.x -
        	// space_left = 0, so the dialog sits flush with the left screen edge.
        	x = point.x - wsize.width - (space_left - wsize.width > 30 ? 30 : space_left - wsize.width);
        } else {     	
        	// With little room this yields screen width minus dialog width, flush with the right
        	// screen edge.
        	x = point.x +psize.width +(space_right - wsize.width   > 30 ? 30 : space_right - wsize.width);
        }
        if(space_top > space_bottom) {
        	y = point.y - wsize.height - (space_top - wsize.height > 30 ? 30 : space_top - wsize.height);
        } else {
        	y = point.y +psize.height +(space_bottom  - wsize.height   > 30 ? 30 : space_bottom - wsize.height);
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

	/**
	 * This method initializes jP_Buttons	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJP_Buttons() {
		if (jP_Buttons == null) {
			final GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new java.awt.Insets(10,10,10,10);
			jP_Buttons = new JPanel();
			jP_Buttons.setLayout(new GridBagLayout());
			jP_Buttons.add(getJB_Close(), gridBagConstraints);
		}
		return jP_Buttons;
	}

	/**
	 * This method initializes jB_Close	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJB_Close() {
		if (jB_Close == null) {
			jB_Close = new JButton();
			jB_Close.setText(GuiMsg.getString("ShowTextFile.jB_Close"));
			jB_Close.setMnemonic(KeyEvent.VK_X);
			jB_Close.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					closeWindow();
				}
			});
			// Scroll keys pressed on the button scroll the text; arrows scroll page-wise
			jB_Close.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(final KeyEvent e) {
					if(e.getKeyCode()== KeyEvent.VK_PAGE_DOWN || e.getKeyCode()== KeyEvent.VK_PAGE_UP || e.getKeyCode()== KeyEvent.VK_DOWN || e.getKeyCode()== KeyEvent.VK_UP )
					{
						if(e.getKeyCode()== KeyEvent.VK_DOWN) {
							e.setKeyCode(KeyEvent.VK_PAGE_DOWN);
						} 
						if(e.getKeyCode()== KeyEvent.VK_UP) {
							e.setKeyCode(KeyEvent.VK_PAGE_UP);
						} 
						// Hands the key event to the text pane so it scrolls while focus stays on
						// the button.
						jE_Text.dispatchEvent(e);
					}
				}});
			// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog from any component in it, not
			// just when the button has focus.
			jB_Close.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"cancel");
			jB_Close.getActionMap().put("cancel",new AbstractAction()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					closeWindow();
				}
			});
		}
		return jB_Close;
	}

	/**
	 * Hides instead of disposing, so the same instance can be shown again and keeps its loaded
	 * text.
	 */
	protected void closeWindow() {
		this.setVisible(false);
	}

	/**
	 * This method initializes jSP_Editor	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJSP_Editor() {
		if (jSP_Editor == null) {
			jSP_Editor = new JScrollPane(getJE_Text());
			jSP_Editor.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jSP_Editor.setMinimumSize(new java.awt.Dimension(100,200));
		}
		return jSP_Editor;
	}

	/**
	 * This method initializes jE_Text	
	 * 	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getJE_Text() {
		if (jE_Text == null) {
			jE_Text = new JEditorPane();
			jE_Text.setEditable(false);
			// Makes the pane use its own component font and colours for text that sets none.
			jE_Text.putClientProperty (JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		}
		return jE_Text;
	}

}
