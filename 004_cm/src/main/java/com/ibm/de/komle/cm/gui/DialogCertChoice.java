/*
 * Shows a modal dialog that lists the cards returned by the connector's getAllHbaSmcbCards as
 * checkable rows, and returns the ICCSNs of the rows ticked when Schließen is pressed. open first
 * calls getCards, which loads the plaintext configuration from the property provider and then asks
 * the Konnektor singleton for cards using the IDs in the crypto context. A failure there is logged
 * and makes open return null. Rows whose ICCSN is in previouslyChosenCards start ticked. The shell
 * is centred over the parent, and open runs its own event loop, returning only after the shell is
 * disposed.
 */
package com.ibm.de.komle.cm.gui;

import com.ibm.de.komle.cm.conf.CmPropertyProvider;
import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.konnektor.data.Card;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DialogCertChoice extends Dialog {
	
	/**
	 * Pixel margins and spacing applied by open to the inner composite's GridLayout.
	 */
	static final int DEFAULT_MARGIN_TOP = 0;
	static final int DEFAULT_MARGIN_BOTTOM = 3;
	static final int DEFAULT_MARGIN_LEFT = 3;
	static final int DEFAULT_MARGIN_RIGHT = 3;
	static final int DEFAULT_HORIZONTAL_SPACING = 10;
	static final int DEFAULT_VERTICAL_SPACING = 10;

	public DialogCertChoice(Shell parent, int style) {
		super(parent, style);
		
	}
	public DialogCertChoice(Shell parent) {
		this(parent, 0); 	}
	
	/**
	 * Returns null if reading the cards fails; otherwise a list of ICCSN strings, possibly empty,
	 * that only the close button's listener fills. previouslyChosenCards may be null.
	 */
	public ArrayList<String> open (CmPropertyProvider propProv, CryptoCardContext cryptoCtx, List<String> previouslyChosenCards) {
		List<Card> currentCards = null;
		try {
			currentCards = DialogCertChoice.getCards(propProv, cryptoCtx);
		} catch (Exception e1) {
			FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId() ,"error on reading card info from connector");
			return null;
		}
		// Created before the listener so the anonymous class can capture it; open returns this
		// same instance after the event loop ends.
		ArrayList<String> chosenCards = new ArrayList<String>();
		
		// create shell
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setText(GuiTools.windowTitle);
		shell.setBackground(GuiTools.getInfoLabelBackgroundColor(shell.getDisplay()));
		
			
		GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		
		Composite allComp = new Composite(shell, 0);
		GridLayout allCompLayout = new GridLayout(1, false);
		allComp.setBackground(GuiTools.getShellBackgroundColor(shell.getDisplay()));
		allCompLayout.marginTop = 3;
		allCompLayout.marginBottom = DEFAULT_MARGIN_BOTTOM;
		allCompLayout.marginLeft = DEFAULT_MARGIN_LEFT;
		allCompLayout.marginRight = DEFAULT_MARGIN_RIGHT;
		allCompLayout.horizontalSpacing = DEFAULT_HORIZONTAL_SPACING;
		allCompLayout.verticalSpacing = DEFAULT_VERTICAL_SPACING;
		allComp.setLayout(allCompLayout);
		
		// zeige Mitteilung Label zu Tabelle
		Label l = new Label(allComp, SWT.WRAP);
		l.setFont(GuiTools.getTextfieldLabelFont(l.getDisplay()));
		l.setForeground(GuiTools.getInfoLabelColor(l.getDisplay()));
		l.setBackground(GuiTools.getInfoLabelBackgroundColor(l.getDisplay()));		
		l.setText("Karten zur Konfigurationsverschlüsslung auswählen");		
		l.setAlignment(SWT.LEFT);
		l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// setze Eigenschaften Tabelle
		final Table table = new Table(allComp, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		TableColumn chosen = new TableColumn(table, SWT.NONE);
		chosen.setText("ausgewählt");
		TableColumn type = new TableColumn(table, SWT.NONE);
		type.setText("Typ");
		TableColumn holder  = new TableColumn(table, SWT.NONE);
		holder.setText("Name");
		TableColumn ctid  = new TableColumn(table, SWT.NONE);
		ctid.setText("Kartenterminal");
		TableColumn iccsn  = new TableColumn(table, SWT.NONE);
		iccsn.setText("ICCSN");
		
		// fülle Tabelle mit aktuellen, zertifikatstragenden Karten
		for(Card card : currentCards){
		  TableItem item = new TableItem(table, SWT.NONE);
		  // Matching uses List.contains, so an ICCSN must be an equal string; a null list leaves
		  // every row unticked.
		  item.setChecked(previouslyChosenCards!=null && previouslyChosenCards.contains(card.iccsn)); 
		  item.setText(1, card.type);
		  item.setText(2, card.holder);
		  item.setText(3, card.ctid);
		  item.setText(4, card.iccsn);
		}
		
		// Each column is sized to its header and contents before the ICCSN column is collapsed
		// below.
		for (int loopIndex = 0; loopIndex < table.getColumnCount(); loopIndex++) {
			table.getColumn(loopIndex).pack();
		}
		// Only the width is zeroed, so the ICCSN text stays in every item, and the listener can
		// still read it.
		iccsn.setWidth(0);		// letzte Spalte (ICCSN) ausblenden
		
		Button closeButton = new Button(allComp, SWT.PUSH);			// Erstelle Schließen-Button
		closeButton.setText("  Schließen  ");
		shell.setDefaultButton(closeButton);
		closeButton.setFont(GuiTools.getTextfieldLabelFont(closeButton.getDisplay()));
		// horizontal am Ende ausrichten (GridData.END)
		closeButton.setLayoutData(new GridData(3, SWT.FILL, false, false));
		shell.setDefaultButton(closeButton);
		closeButton.addSelectionListener(
				new SelectionAdapter() 
				{		        				
					public void widgetSelected(SelectionEvent e) 
					{								
						// Clearing first means the list holds only the rows ticked at the moment
						// of closing.
						chosenCards.clear();
	        			for (int loopIndex = 0; loopIndex < table.getItemCount(); loopIndex++) {
	        				if(table.getItem(loopIndex).getChecked()){
	        					// Index 4 is the hidden ICCSN column.
	        					chosenCards.add(table.getItem(loopIndex).getText(4));
	        				}
	        			}
	    				shell.close();
					}
				}
				);
		closeButton.pack();
		
		shell.pack();
		
		// Centres on the parent, e.g. parent x=100, width 800 and shell width 300 give 100 + 250 =
		// 350; a shell wider than the parent is aligned to the parent's left edge instead.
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
		// Blocks until shell.close in the listener disposes the shell; only then is chosenCards
		// returned.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return chosenCards;
	}
	
	/**
	 * Konfiguration is updated from propProv before the Konnektor instance is fetched and queried,
	 * and null is passed as the first argument. Any exception reaches the caller, and open turns
	 * it into a null result.
	 */
	public static List<Card> getCards (CmPropertyProvider propProv, CryptoCardContext cryptoCtx) throws Exception
	{ 	 	
		// Load Properties
		Konfiguration.setPlaintextParameter(propProv);
		
		Konnektor kon = Konnektor.getInstance();
		List<Card> allCards = kon.getAllHbaSmcbCards(null, cryptoCtx.getClientsystemId(), cryptoCtx.getMandantId(), cryptoCtx.getUserId(), cryptoCtx.getWorkplaceId());
		
		return allCards;
	}
	
}
