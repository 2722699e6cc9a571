/*
 * Shows a caller-supplied message next to a warning icon in a modal dialog with a single Schließen
 * button. The button only closes the shell. open centres the dialog over the parent, then blocks
 * in an event loop until the shell is disposed and returns the result field.
 */
package com.ibm.de.komle.cm.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DialogWarn extends Dialog {

	Object result;
	/**
	 * Set by the (Shell, String) constructor; the (Shell, int) constructor leaves it null, and the
	 * label is then given null text.
	 */
	String message = null;
	/**
	 * Loaded from the classpath through ConfigDialog's class each time a DialogWarn is
	 * constructed.
	 */
	Image warnFlag = new Image(null, ConfigDialog.class.getResourceAsStream("/com/ibm/de/komle/cm/pictures/WarningFlagG3.png"));
	
	public DialogWarn(Shell parent, int style) {
		super(parent, style);
	}
	
	public DialogWarn(Shell parent, String message)
	{
		this(parent, 0); 
		this.message = message;
	}
	
	public Object open () {
		
		// create shell
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(GuiTools.windowTitle);
		shell.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		shell.setLayout(layout);

		Composite textCom = new Composite(shell, 0);
		textCom.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		GridLayout grid = new GridLayout();
		// Wide margins: 22 px above and below the message and 54 px on each side.
		grid.marginHeight = 22;
		grid.marginWidth = 54;
		textCom.setLayout(grid);

		CLabel fehler = new CLabel(textCom, 0);
		fehler.setText(message);
		fehler.setFont(GuiTools.getTextfieldLabelFont(fehler.getDisplay()));
		fehler.setImage(warnFlag);
		fehler.setBackground(GuiTools.getInfoLabelBackgroundColor(fehler.getDisplay()));
		
		
		fehler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		fehler.pack();
		
		Composite butCom = new Composite(shell, 0);
		butCom.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		// One column; the button takes the spare width and aligns right.
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 10;
		butCom.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		butCom.setLayoutData(gd);

		
		Button button1 = new Button(butCom, SWT.PUSH);			// Erstelle Schließen-Button
		button1.setText("  Schließen  ");
		shell.setDefaultButton(button1);
		button1.setFont(GuiTools.getTextfieldLabelFont(button1.getDisplay()));
		button1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		shell.setDefaultButton(button1);
		button1.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {			
						// Only closes the shell; no value is recorded for the caller.
						shell.close();
					}
				}
				);
		button1.pack();
		
		shell.pack();
		
		// Centres on the parent, e.g. parent y=50, height 600 and shell height 200 give 50 + 200 =
		// 250; a taller shell is aligned to the parent's top edge.
		int locationX = 0;
		if (parent.getSize().x > shell.getSize().x)
			locationX = parent.getLocation().x + (parent.getSize().x - shell.getSize().x) / 2;
		else
			locationX = parent.getLocation().x;

		int locationY = 0;
		if (parent.getSize().y > shell.getSize().y)
			locationY = parent.getLocation().y + (parent.getSize().y - shell.getSize().y) / 2;
		else
			locationY = parent.getLocation().y;
		shell.setLocation(locationX, locationY);
		
		shell.open();

		Display display = parent.getDisplay();
		// Blocks until the Schließen button closes and disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return result;
	}
	
}
