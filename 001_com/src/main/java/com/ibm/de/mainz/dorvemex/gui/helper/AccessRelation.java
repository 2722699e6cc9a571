/*
 * Links one label to the components it describes through accessibility relations. The constructor
 * caches the label's relation set once, and each add call records the link in both directions.
 */
package com.ibm.de.mainz.dorvemex.gui.helper;

import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRelationSet;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class AccessRelation {

	protected JLabel jLabel;	
	protected AccessibleRelationSet as_jLabel;	

	public AccessRelation(JLabel j_Label) {
		jLabel = j_Label;
		as_jLabel = jLabel.getAccessibleContext().getAccessibleRelationSet();
	}

	public AccessRelation add(JComponent jComponent) {
		AccessibleRelationSet as_jComponent;
		AccessibleRelation ar_labelFor;
		AccessibleRelation ar_labeledBy;

		as_jComponent = jComponent.getAccessibleContext().getAccessibleRelationSet();

		//Establish label for relation
		ar_labelFor = new AccessibleRelation(AccessibleRelation.LABEL_FOR, jComponent);
		as_jLabel.add(ar_labelFor);

		//Establish labeled by relation
		ar_labeledBy = new AccessibleRelation(AccessibleRelation.LABELED_BY, jLabel);
		as_jComponent.add(ar_labeledBy);
	
		// Returning this allows chained calls such as new AccessRelation(l).add(a).add(b).
		return this;
	}

		
}
