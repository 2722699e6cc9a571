/*
 * Asks the user to confirm quitting without saving, in a modal dialog with a warning icon and
 * Ja/Nein buttons. open returns true only if Ja was pressed. Each button's listener sets result
 * and closes the shell. open centres the shell over the parent and blocks in its own event loop
 * until the shell is disposed, then returns result.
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

public class DialogLeave extends Dialog {

	/**
	 * Starts false, so if the shell is closed without either button, open reports No.
	 */
	boolean result = false;
	/**
	 * Loaded from the classpath through ConfigDialog's class each time a DialogLeave is
	 * constructed.
	 */
	Image warnFlag = new Image(null, ConfigDialog.class.getResourceAsStream("/com/ibm/de/komle/cm/pictures/WarningFlagG3.png"));
	
	public DialogLeave(Shell parent, int style) {
		super(parent, style);
	}
	
	public DialogLeave(Shell parent)
	{
		this(parent, 0); 
	}
	
	public boolean open () {
		
		// create shell
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(GuiTools.windowTitle);
		shell.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		
		GridLayout layout = new GridLayout();
		// One column stacks the text composite above the button composite, with no gap between
		// them.
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		shell.setLayout(layout);
		
		Composite textCom = new Composite(shell, 0);
		textCom.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		GridLayout grid = new GridLayout();
		grid.marginHeight = 12;
		grid.marginWidth = 14;
		textCom.setLayout(grid);

		CLabel fehler = new CLabel(textCom, 0);
		fehler.setText("Wenn Sie die Anwendung ohne Speichern beenden,\ngehen vorgenommene Änderungen verloren.\n\nMöchten Sie wirklich beenden?");
		fehler.setFont(GuiTools.getTextfieldLabelFont(fehler.getDisplay()));
		fehler.setImage(warnFlag);
		fehler.setBackground(GuiTools.getInfoLabelBackgroundColor(fehler.getDisplay()));
		
		fehler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		fehler.pack();
		
		Composite butCom = new Composite(shell, 0);
		butCom.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		// Two columns: Ja takes the spare width and aligns right, so both buttons sit at the right
		// edge, side by side.
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 10;
		butCom.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		butCom.setLayoutData(gd);

		
		Button button1 = new Button(butCom, SWT.PUSH);			// Erstelle Ja-Button
		button1.setText("  Ja  ");
		shell.setDefaultButton(button1);
		button1.setFont(GuiTools.getTextfieldLabelFont(button1.getDisplay()));
		button1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		button1.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {			
						// Set before close, so the value is in place when the event loop in open
						// ends.
						result = true;
						shell.close();
					}
				}
				);
		button1.pack();
		shell.setDefaultButton(button1);

		Button button2 = new Button(butCom, SWT.PUSH);			// Erstelle Nein-Button
		button2.setText("  Nein  ");
		// This call comes after those for button1, so Nein is the default button and Enter chooses
		// No.
		shell.setDefaultButton(button2);
		button2.setFont(GuiTools.getTextfieldLabelFont(button2.getDisplay()));
		button2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		button2.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {			
						result = false;
						shell.close();
					}
				}
				);
		button2.pack();
		
		shell.pack();
		
		// Same centring as the other dialogs: half the size difference is added to the parent's
		// position, or the parent's edge is used when the shell is larger.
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
		// Blocks until one of the buttons closes and disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return result;
	}
	
}
