/*
 * Swing text field that accepts only whole numbers and clamps them to minimum..maximum, which
 * default to 0..100. initialize builds an integer-only NumberFormat and installs it through a
 * formatter factory, with a clamping formatter used while editing. getIntValue reads the committed
 * value and falls back to minimum when the field is empty.
 */
package com.ibm.de.mainz.dorvemex.gui.helper;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * this is a special JTextfield which will look like a regular text field. 
 * it enforces the entry of integer. 
 * it can have a minimum and maximum value set. if the number is larger than than the maximum value, the maximum will be set. 
 * if it is smaller than the minimum value the minimum value will be set.
 * 
 */

public class JIntegerField extends JFormattedTextField {

	private static final long serialVersionUID = 6227610764189428998L;
	/**
	 * The clamping formatter reads these fields on each conversion, so changing them affects later
	 * conversions but not a value already stored.
	 */
	private int minimum = 0;
    private int maximum = 100;

    public JIntegerField() {
        super();
        initialize();
    }
    public JIntegerField(int value) {
        super(Integer.valueOf(value));
        initialize();
    }
    private void initialize() {
    	
    	// Uses the default locale's number format, and with grouping off 1234 shows without
    	// separators.
    	NumberFormat nf = NumberFormat.getInstance();
    	  		
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		
		
        // Edit formatter that clamps in both directions, so typing 150 with maximum 100 commits
        // 100, and a stored 150 is shown as 100 for editing.
        NumberFormatter myFormater = new NumberFormatter(nf) {
				private static final long serialVersionUID = 955687779236235204L;

				@Override
                public String valueToString(Object o) throws ParseException {
                    Number number = (Number) o;
                    if (number!=null) {
	                    // Maximum is checked first, so if minimum exceeds maximum the minimum
	                    // wins: with minimum 50 and maximum 10, 30 becomes 10 and then 50.
	                    if (number.intValue() > maximum) {
	                        number = new Integer(maximum);
	                    }
	                    if (number.intValue() < minimum) {
	                        number = new Integer(minimum);
	                    }
                    }
                    return super.valueToString(number);
                }
                
                @Override
                public Object stringToValue(String text) throws ParseException {
                    Number number = (Number) super.stringToValue(text);
                    if (number!=null) {	  
	                    if (number.intValue() > maximum) {
	                        number = new Integer(maximum);
	                    }
	                    if (number.intValue() < minimum) {
	                        number = new Integer(minimum);
	                    }
                    }
                    return number;
                }                                        
            };
        // The default and display formatters do not clamp; only editing goes through the clamping
        // formatter.
        this.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(nf),new NumberFormatter(nf),myFormater));
        this.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public JIntegerField(int minimum,int maximum) {
        // Bounds are set after initialize, which still works because the formatter reads the
        // fields on each conversion.
        this();
        setMinimum(minimum);
        setMaximum(maximum);

    }
    public int getMinimum() {
        return minimum;
    }
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }
    public int getMaximum() {
        return maximum;
    }
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }
    public int getIntValue() {
        Number number = (Number) getValue();
        // An empty field reports minimum rather than failing.
        if (number==null) {
        	return minimum;
        }
        return number.intValue();
    }
}
