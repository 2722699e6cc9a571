/*
 * Builds a modal password prompt on the default Display: a label showing the given user info, a
 * masked text field limited to 20 characters, and an OK button. The constructor creates and lays
 * out the widgets. show sizes and centres the shell on the default screen, runs an event loop
 * until the shell is disposed, and returns the text typed. The OK listener stores the text in
 * result and disposes the shell, which ends that loop. Without OK, result stays null.
 */
package com.ibm.de.komle.cm.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DialogKonnektorPassword {
	
	/**
	 * Set only by the OK listener.
	 */
	String result = null;
	String userInfo = null;
	Display display = null;
	Shell shell = null;
	
	public DialogKonnektorPassword (String userInfo) {
		super();
		this.userInfo = userInfo;
		
		// Display.setAppName affects only a Display created after the call, so it must come before
		// getDefault.
		Display.setAppName("KIM Clientmodul");

		display = Display.getDefault();
		shell = new Shell(display, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(GuiTools.windowTitle);
		shell.setBackground(GuiTools.getShellBackgroundColor(display));

		FormLayout shellLayout = new FormLayout();
		shell.setLayout(shellLayout);

		Composite composite = new Composite(shell, 0);
		composite.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		
		FormLayout compositeLayout = new FormLayout();
		compositeLayout.marginBottom = 10;
		composite.setLayout(compositeLayout);

		final Label cardContextName = new Label(composite, SWT.WRAP);

		cardContextName.setText(this.userInfo);

		cardContextName.setFont(GuiTools.getTextfieldLabelFont(cardContextName.getDisplay()));
		cardContextName.setBackground(GuiTools.getInfoLabelBackgroundColor(cardContextName.getDisplay()));
			
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 8);
		fd.left = new FormAttachment(0, 10);
		// The right edge is fixed at the label's preferred width plus 8 px, measured from the 10
		// px left offset.
		fd.right = new FormAttachment(0, 10 + cardContextName.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 8);
		cardContextName.setLayoutData(fd);
		cardContextName.pack();
		
		final Text passwordText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		passwordText.setFont(GuiTools.getTextfieldFont(passwordText.getDisplay()));
		passwordText.setForeground(GuiTools.getTextfieldColor(passwordText.getDisplay()));
		passwordText.setTextLimit(20);
		
		// Breite des Eingabefelds anhand von 20 Zeichen bestimmen
		Point p = null;
		// Twenty 'M' characters, a wide glyph, are measured and then cleared. This makes the field
		// wide enough for its 20-character limit without leaving text in it.
		StringWriter sw = new StringWriter();
		for (int j = 0; j < 20; j++)
			sw.append("M");
		passwordText.setText(sw.toString());
		p = passwordText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		passwordText.setText("");
		
		fd = new FormData();
		// Placed 10 px below the label's bottom edge.
		fd.top = new FormAttachment(cardContextName, 10, SWT.BOTTOM);
		fd.left = new FormAttachment(0, 10);
		fd.right = new FormAttachment(0, 10 + p.x + 10);
		passwordText.setLayoutData(fd);
		passwordText.pack();
		
		Button submitButton = null;
		submitButton = new Button(composite, SWT.PUSH);
		submitButton.setText(" OK ");
		submitButton.addSelectionListener(
			new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {

					// Read before dispose, because the widget can't be used after it is disposed.
					result = passwordText.getText();
					shell.setVisible(false);
					shell.dispose();
				}
			}
		);
		
		fd = new FormData();
		// Vertically centred on the text field, 5 px to its right, with the right edge 10 px
		// inside the composite.
		fd.top = new FormAttachment(passwordText,0, SWT.CENTER);
		fd.left = new FormAttachment(passwordText, 5);
		fd.right = new FormAttachment(100, -10);
		submitButton.setLayoutData(fd);
		
		composite.pack();
		shell.pack();
						
		
	} // constructor
	
	public String show() {
	
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int screenWidth = gd.getDisplayMode().getWidth();
        // The usable height is the screen height minus 50 px, used for both centring and clamping.
        int screenHeight = gd.getDisplayMode().getHeight() - 50;
		
		Rectangle bounds = display.getBounds();
		Rectangle rect = shell.getBounds();
	
		// Sizes come from the AWT default screen, while the origin comes from the SWT display
		// bounds. For example, a 1920x1080 screen gives a height of 1030, and a 400x200 shell
		// lands at x = bounds.x + 760, y = bounds.y + 415.
		int x = bounds.x + (screenWidth - rect.width) / 2;
		int y = bounds.y + (screenHeight - rect.height) / 2;
	
		// The height is capped at the reduced screen height, and y is clamped at 0 so the title
		// bar can't start above the top of the screen.
		shell.setSize(rect.width, Math.min(rect.height, screenHeight));
		shell.setLocation(x, Math.max(0, y));
		shell.open();
	
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	
		return result;
	}
	
}
