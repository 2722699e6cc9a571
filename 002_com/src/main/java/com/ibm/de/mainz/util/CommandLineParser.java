package com.ibm.de.mainz.util;

import com.ibm.de.mainz.exceptions.InvalidConfigFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** This CommandLineParser implements a simple and oversimplified Command line
 *  parser that support command lines capable for DorveMex Clients.
 *  (java [-options] args)
 */
public class CommandLineParser implements Cloneable {
	private final static int FLAG = 1;			// A switch without an argument
	private final static int BOOLEAN = 2;		// A switch that can be true or false
	private final static int VALUE = 3;			// A switch with an value
	private final static int INTEGER = 4; 		// A switch with an integer value
	private final static int LONG = 5; 			// A switch with an long value
	private final static int DOUBLE = 6; 		// A switch with an double value

	// Maps a Switch to her type
	private HashMap<String, Integer> switches = new HashMap<String, Integer>();
	// Maps a Switch with an argument to the value
	private HashMap<String, String> values = new HashMap<String, String>();
	// Maps a Boolean Switch to the setting
	private HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
	// Here I store all set Flags
	private HashSet<String> flags = new HashSet<String>();
	private ArrayList<String> arguments = new ArrayList<String>();
	private ArrayList<String> badSwitches = new ArrayList<String>();


	public CommandLineParser() {

	}
	/** Creates a copy of an exising but uninitialized CommandLineParser.
	 *  Use this for the child parsing.
	 * @param clp the Existing CommandLineParser
	 */
	public CommandLineParser(CommandLineParser clp) {
		// Only the switch definitions are carried over. Parsed values, flags and arguments start
		// empty.
		this();
		// everything should be empty, only the switches should be copied.
		this.switches = (HashMap<String, Integer>)clp.switches.clone();
	}
	/** Copies the settings from the given CommandLineParser to this instance
	 * @param clp the CommandLineParser who get cloned
	 */
	void copySettings(CommandLineParser clp) {
		this.values = (HashMap<String, String>)clp.values.clone();
		this.booleans = (HashMap<String, Boolean>)clp.booleans.clone();
		this.flags = (HashSet<String>)clp.flags.clone();
	}
	/** Adds the given CommandLineParser scores to this one.
	 *  Don't forget that parsed Arguments will completely get replaced
	 *  @param clp the CommandLineParser whose points are added to this
	 */
	public void join(CommandLineParser clp) {
		for(String key:clp.values.keySet())
			this.values.put(key, clp.values.get(key));
		for(String key:clp.booleans.keySet())
			this.booleans.put(key, clp.booleans.get(key));
		// The flags are copied to an array first, so adding to this set never iterates clp's live
		// set.
		for(String flag:clp.flags.toArray(new String[0])) {
			this.flags.add(flag);
		}
		// The argument list is shared with clp rather than copied, so later parses of either one
		// affect both.
		this.arguments = clp.arguments;
	}
	protected Object clone() throws CloneNotSupportedException
    {
		CommandLineParser clp = new CommandLineParser(this);
		clp.copySettings(this);
		// The argument list is copied separately because copySettings leaves it out.
		clp.arguments = (ArrayList<String>)this.arguments.clone();
        return clp;
    }
	/** Set an switch without an argument valid.
	 * @param f the flag
	 */
	public void flagSwitch(String f) {
		switches.put(f, FLAG);
	}
	/** Adds a switch to the CommandLineParser.
	 *  The switch has an boolean true/false setting.
	 *  It's <b>no</b> initially set. use <CODE>setDefault</CODE> to do this
	 *  The Switch has a <b>Nooo</b>- Counterpart.
	 *  You can set it by
	 *  <CODE>-</CODE><I>switch</I> and <CODE>-no</CODE><I>switch</I>
	 *  @param b Switchname 
	 */
	public void booleanSwitch(String b) {
		switches.put(b, BOOLEAN);
	}
	/** Adds a switch to the CommandLineParser.
	 *  The switch has an boolean true/false setting.
	 *  The {@code defaultValue} is initially set
	 *  The Switch has a <b>Nooo</b>- Counterpart.
	 *  You can set it by
	 *  <CODE>-</CODE><I>switch</I> and <CODE>-no</CODE><I>switch</I>
	 *  @param b Switchname
	 *  @param defaultValue the initial setting
	 *  @see setDefault()
	 */
	public void booleanSwitch(String b,Boolean defaultValue) {
		booleanSwitch(b);
		this.booleans.put(b, defaultValue);
	}
	/** Adds a switch to the CommandLineParser.
	 *  String switches need <code>name=value</code> like form.
	 *  @param v The Switchname.
	 */
	public void stringSwitch(String v) {
		switches.put(v, VALUE);
	}
	/** Create an Integer valued Switch.
	 *  <i>What else to say..</i>
	 */
	public void integerSwitch(String v) {
		switches.put(v, INTEGER);
	}
	/** Create an Long valued Switch.
	 *  <i>What else to say..</i>
	 */
	public void longSwitch(String v) {
		switches.put(v, LONG);
	}
	/** Create an Double valued Switch.
	 *  <i>What else to say..</i>
	 */
	public void doubleSwitch(String v) {
		switches.put(v, DOUBLE);
	}
	/** Sets a default value for a string switch.
	 *  Only applies if the switch was registered by <CODE>stringSwitch</CODE>.
	 * @param key Switchname
	 * @param value Default Value
	 */
	public void setDefault(String key,String value) {
		// Keys that are unregistered or registered under another type are ignored without a
		// message.
		if(switches.containsKey(key))
			if(switches.get(key)==VALUE)
				values.put(key, value);
	}
	/** Sets a default setting for a boolean switch.
	 *  Only applies if the switch was registered by <CODE>booleanSwitch</CODE>.
	 * @param key Switchname
	 * @param value Default Value
	 */
	public void setDefault(String key,boolean value) {
		if(switches.containsKey(key))
			if(switches.get(key)==BOOLEAN)
				booleans.put(key, value);
	}
	/** Asks if the given Switch is set.
	 *  For flags this is obvious.
	 *  For booleans the setting will only returned if the Switch is existent
	 *  @param key The Switch Name
	 *  @param defaultValue Returned if switch doesn't exist
	 */
	public boolean isSet(String key,boolean defaultValue) {
		// flagswitches true if its here
		if(flags.contains(key))
			return true;
			// booleans just returning their word..
		if(booleans.containsKey(key))
				return booleans.get(key);

		return defaultValue;
	}
	/** Asks if this Switch is set.
	 *  For flags this is obvious.
	 *  For othres only if set to true
	 * @param key Switch Name
	 * @return if Switch is set
	 */
	public boolean isSet(String key) {
		return isSet(key, false);
	}
	public boolean hasValue(String key) {
		return values.containsKey(key);
	}
	/** Returns the Value of the Switch which was set on the command line
	 * Returns null if the value is not existent
	 * @param key the Switch on the Commandline
	 * @return The set string
	 */
	public String getValue(String key) {
		if(values.containsKey(key))
			return values.get(key);
		return null;
	}
	/**
	 * @param key the Switch on the Commandline
	 * @param defaultValue the Value if the Switch doen't exists
	 */
	public String getValue(String key,String defaultValue) {
		if(values.containsKey(key))
			return values.get(key);
		return defaultValue;
	}
	/**
	 * @param key the Switch on the Commandline
	 * @param defaultValue the Value if the Switch doen't exists
	 */
	public int getValue(String key,int defaultValue) {
		if(values.containsKey(key))
			return new Integer(values.get(key));
		return defaultValue;
	}
	/**
	 * @param key the Switch on the Commandline
	 * @param defaultValue the Value if the Switch doen't exists
	 */
	public long getValue(String key,long defaultValue) {
		if(values.containsKey(key))
			return new Long(values.get(key));
		return defaultValue;
	}
	/**
	 * @param key the Switch on the Commandline
	 * @param defaultValue the Value if the Switch doen't exists
	 */
	public double getValue(String key,double defaultValue) {
		if(values.containsKey(key))
			return new Double(values.get(key));
		return defaultValue;
	}
	/**
	 *
	 * @return Returns all arguments from the command line that not start with <b>-</b> (minus)
	 */
	public String[] getArguments() {
		String result[] = new String[arguments.size()];
		result = arguments.toArray(result);
		return result;
	}
	/** Parses a Config File.
	 *  Files that are empty or larger than 2000 bytes are rejected.
	 *  @param path the Java Path to the File
	 * @throws  com.ibm.de.mainz.exceptions.InvalidConfigFileException
	 */
	public void parseFile(String path) throws FileNotFoundException, InvalidConfigFileException {
		BufferedReader input;
		String line;
		File file = new File(path);
		// The size check runs before the file is opened. A missing file has length 0 and so fails
		// here with InvalidConfigFileException, not FileNotFoundException.
		if (file.length() == 0 || file.length() > 2000) {
			throw new InvalidConfigFileException(Long.toString(file.length()));
		}
		input = new BufferedReader(new FileReader(path));
		try {
			// ready() stops the loop once no buffered input remains. Each line is parsed like a
			// command line and added to the current settings.
			while (input.ready()) {
				line = input.readLine();
				this.parse(line);
			}
			input.close();
		} catch (IOException e) {
			// When the read fails, the reader is not closed.
			throw new InvalidConfigFileException();
		}
	}
	/** Parses (splits) a given Line
	 * @param cmdline The line which get parsed
	 */
	public void parse(String cmdline) {
		// Runs of spaces count as one separator. A leading space yields an empty first argument,
		// which is then stored as an argument.
		parse(cmdline.split(" +"));
	}
	/** Parses given Array. In DorveMex its probably the <b>args</b> Of Main.
	 *  Goes thru all Args and sort them depending on their Structure.
	 *  After <code>--</code> everything is taken as an argument.
	 * @param args the Arguments which get parsed
	 */
	public void parse(String[] args) {
		boolean analyse = true;
		for(String argument: args) {
			// "--" itself is dropped. Everything after it, including dash-led words, becomes an
			// argument.
			if(argument.equals("--"))
				analyse=false;
			else if(analyse && argument.startsWith("-"))
				setSwitch(argument);
			else
				arguments.add(argument);
		}
	}
	/** Sorts dash-starting arguments into value switches and flag or boolean switches.
	 *
	 * @param argument the Argument to sort
	 */
	private void setSwitch(String argument) {
		int equalsign = argument.indexOf("=");
		// The sign must come after the dash for the word to be a value switch. "-=x" gives index 1
		// and is taken as the switch "" with the value "x". "=x" is never seen here because it has
		// no leading dash.
		if(equalsign>0)
			setValueSwitch(argument.substring(1,equalsign),argument.substring(equalsign+1));
		else
			setFlagOrBoolean(argument.substring(1));
	}
	/** Sort the Flag- and Boolean Switches (lang command line style :))
	 *  Set them if they are existent
	 * @param argument
	 */
	private void setFlagOrBoolean(String argument) {
		if(switches.containsKey(argument) && switches.get(argument)==FLAG) {
			flags.add(argument);
			return;
		}
		if(switches.containsKey(argument) && switches.get(argument)==BOOLEAN) {
			booleans.put(argument, true);
			return;
		}
		// Both "-nofoo" and "-no-foo" clear a boolean foo. "no-" is tested first, so the longer
		// prefix wins.
		String key=null;
		if(argument.startsWith("no-"))
			key = argument.substring(3);
		else if(argument.startsWith("no"))
				key = argument.substring(2);
		if(key!=null && switches.containsKey(key) && switches.get(key)==BOOLEAN)
			booleans.put(key, false);
		// if something is unclear then its just unclear
		else
			badSwitches.add("-"+argument);
	}
	/** Sort the Value Switches values. (lang command line style :))
	 *  Ignores them if they are not existent.
	 * @param key The Switch
	 * @param value The Value Argument
	 */
	private void setValueSwitch(String key,String value) {
		try {		
			if(!switches.containsKey(key))
				return;
				int type = switches.get(key);
				switch(type) {
					// The parse calls only validate the value, and their results are discarded.
					// The raw string is what gets stored.
					case VALUE: break;
					case INTEGER: Integer.parseInt(value); break;
					case LONG: Long.parseLong(value); break;
					case DOUBLE: Double.parseDouble(value); break;
					// Sorry no other Types..;)
					default:
						// A FLAG or BOOLEAN switch given "=value" lands here.
						badSwitches.add("-"+key+"="+value);
						return;
				}
				values.put(key, value);
		} catch(Exception e) {
			badSwitches.add("-"+key+"="+value);
		}
	}

	/** Becomes true if something is wrong with the command line switches
	 * @return is true if some switches are invalid
	 */
	public boolean hasBadSwitches() {
		return !badSwitches.isEmpty();
	}
	/**
	 *@return the badSwitches as String Array
	 */
	public String[] badSwitches() {
		String result[] = new String[badSwitches.size()];
		result = badSwitches.toArray(result);
		return result;
	}
	/** Writes the current settings to the given file in command line form.
	 */
	public void store(File file) throws IOException {
		// The output is in the "-no-" form, which setFlagOrBoolean reads back, so a stored file
		// can be reloaded with parseFile. The map iteration order is not defined.
		PrintWriter outfile = new PrintWriter(new FileWriter(file));
		// Store the Value Switches;
		for(String key:values.keySet()) {
			Object value = values.get(key);
			if(value != null)
			outfile.println("-"+key+"="+value);
		}
		// The Booleans..
		for(String key:booleans.keySet()) {
			Boolean value = booleans.get(key);
			if(value != null)
			// if value is true the switch then its just its name else its 'no'+switchname
			outfile.println((value ? "-":"-no-")+key);
		}
		// The flags set.
		for(String key:flags)
		// like the booleans but always -flag
			outfile.println("-"+key);
		outfile.close();
	}
}
