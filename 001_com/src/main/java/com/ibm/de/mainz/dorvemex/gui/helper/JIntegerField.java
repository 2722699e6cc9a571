/*
 * A right-aligned Swing field for whole numbers that clamps them into a minimum–maximum range, 0
 * to 100 by default. One integer-only NumberFormat backs three formatters, and only the edit
 * formatter clamps. Out-of-range text is therefore pulled to the nearest bound when it is
 * committed or shown while the field is being edited. getIntValue commits pending text first and
 * returns the minimum when no value is set.
 */
package com.ibm.de.mainz.dorvemex.gui.helper;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * <pre>
 * private static final int MAX_PORT = 99999;
 * private static final int MIN_PORT = 0;
 * private JIntegerField jportField;
 * 
 * jportField = new JIntegerField(MIN_PORT, MAX_PORT);
 * </pre>
 */
public class JIntegerField extends JFormattedTextField {

	private static final long serialVersionUID = 6227610764189428998L;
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
		// IntegerFormat
		NumberFormat nf = NumberFormat.getInstance();
		// Parsing stops at the decimal point, so "12.7" becomes 12. Turning grouping off keeps
		// 1234 from showing as "1,234".
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);


		NumberFormatter myFormater = new NumberFormatter(nf){
			private static final long serialVersionUID = 955687779236235204L;
			public String valueToString	(Object o) throws ParseException {
				Number number = (Number)o;
				if (number != null) {
					// With the range 0..100, a value of 150 is displayed as "100".
					if (number.intValue()>maximum) {
						number = new Integer(maximum);
					}
					if (number.intValue()<minimum) {
						number = new Integer(minimum);
					}
				}
				return super.valueToString(number);
			}

			public Object stringToValue(String text) throws ParseException {
				Number number = (Number)super.stringToValue(text);
				if (number != null) {
					if (number.intValue()>maximum) {
						number = new Integer(maximum);
					}
					// Typed "-5" in the range 0..100 commits as 0.
					if (number.intValue()<minimum) {
						number = new Integer(minimum);
					}
				}
				return number;
			}};
			this.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(nf), new NumberFormatter(nf), myFormater));
		this.setHorizontalAlignment(SwingConstants.RIGHT);

	}

	/**
	 * The bounds can be set after initialize because the formatter reads these fields on every
	 * call.
	 */
	public JIntegerField(int minimum, int maximum) {
		this();
		this.setMinimum(minimum);	
		this.setMaximum(maximum);
	}

	/**
	 * @return Returns the minimum.
	 */
	public int getMinimum() {
		return minimum;
	}
	/**
	 * @param minimum The minimum to set.
	 */
	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}
	/**
	 * @return Returns the maximum.
	 */
	public int getMaximum() {
		return maximum;
	}
	/**
	 * @param maximum The maximum to set.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
	
	 public int getIntValue() {
		commitEdit(); 
		Number number = (Number)this.getValue();
		if (number == null) {
			return minimum;
		} else {
			return number.intValue();
		}
	}
	
	/**
	 * On a parse failure the previous value stays, so getIntValue returns the last valid number.
	 */
	public void commitEdit() {
		try {
			super.commitEdit();
		} catch (ParseException fault){ // parse errors are ignored
		}
	}
}
