package com.enterprisedt.util.getopt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to parse command-line options. Arguments must be passed as a String
 * array, and options as a String. The class mimics the unix getopt()
 * library call. 
 * <code>
 *   String args[] = ... 
 *   String options = "ab:c:d::e"
 *   GetOpt opt = new GetOpt("myprogram", args, options);
 *   int c;
 *   while ( (c = opt.getopt()) != -1) {
 *     switch (c) {
 *       case 'a' : 
 *         a = true;
 *         break;
 *       case 'b' :   
 *         b = opt.getOptArg();
 *         break;
 *       case 'c' :
 *         c = opt.getOptArg();
 *         break;
 *       case 'd' :   
 *         if (opt.getOptArg() != null) 
 *           d = opt.getOptArg();
 *         else 
 *           d = "default";
 *         break;
 *       case 'e' :
 *         e = true;
 *         break;
 *     }
 *   }
 * </code>
 */
public class GetOpt {
    
    /**
     * Map of option letter to option specification
     */
    private Map optionMap = new HashMap();
    
    /**
     * List of Short options we need to process. This arises when the argument
     * is of the form "-abc" where a, b and c are options and there are 
     * no arguments.
     */
     private List pendingOpts = new ArrayList();
     
    /**
     * The argument array
     */
    private String[] arguments;
    
    /**
     * Index of the next argument to process
     */
    private int argIndex = 0;
    
    /**
     * The argument associated with the currently-found option
     */
    private String optArg;
    
    /**
     * Name of the program
     */
    private String program;
    
    /**
     * The raw option string
     */
    private String optionString; 
    
    /**
     * Flag indicates whether we print error messages
     */
    private boolean opterr = true;
    
    /** 
     * Buffer for error messages
     */
    private StringBuffer errorMessages = new StringBuffer();
    
    /**
     * Constructor which specifies a program name, the 
     * command-line arguments and the raw option string.
     *
     * @param pname the program name
     * @param args the command line arguments
     * @param optstr the raw option string e.g. "ab:c:d::ef"
     */
    public GetOpt(String pname, String[] args, String optstr) {
        // Passing 0 as the first argument makes the parser work on the caller's own array, not a
        // copy.
        this(pname, args, 0, optstr);
    }
    
    /**
     * Constructor which specifies first argument, program name, the 
     * command-line arguments and the raw option string.
     *
     * @param pname the program name
     * @param args the command line arguments
     * @param optstr the raw option string e.g. "ab:c:d::ef"
     */
    public GetOpt(String pname, String[] args, int firstArg, String optstr) {
        this.program = pname;
        optionString = optstr;

        parseOptions(optstr);
        
        // Zero shares the array. A first argument inside the array copies the tail: with 5
        // arguments and firstArg 2, args[2..4] become 3 arguments. A negative or too-large first
        // argument gives an empty list, so the first getopt() call returns -1.
        if (firstArg == 0) {
            arguments = args;
        }
        else if (firstArg > 0 && firstArg < args.length) {
            String[] arr = new String[args.length-firstArg];
            for (int i=0; i<args.length-firstArg; i++) {
                arr[i] = args[firstArg+i];
            }
            arguments = arr;
        }
        // there are no arguments left after the options
        else {
            arguments = new String[0];
        }
    }
    
    /**
     * Parse the string and store the definition
     * of the options in a temporary variable to aid
     * processing.
     *
     * @param optstr the raw option string e.g. "ab:c:d::ef"
     */
    private void parseOptions(String optstr) {
        int index = 0;

        // parse the option string     
        while (index < optstr.length()) {
           
            boolean mayHaveArgument = false;
            boolean needArgument = false;
            char c = optstr.charAt(index++);

            // A single colon after a letter means the argument is required, as in "b:". A double
            // colon means it is optional, as in "d::". So "ab:c:d::e" gives a none, b and c
            // required, d optional, e none.
            if (index < optstr.length() && optstr.charAt(index) == ':') {
                mayHaveArgument = true;
                needArgument = true;
                index++;
                
                if (index < optstr.length() && optstr.charAt(index) == ':') {
                    needArgument = false;
                    index++;
                }
            }
            // add entry into map
            optionMap.put(String.valueOf(c),
                new ShortOpt(c, mayHaveArgument, needArgument));
        }
    }
    
    /**
     * Returns the next option letter and, possibly, its argument (if any). 
     * Successive calls will return succeeding elements of the argument vector 
     * until -1 is returned.
     *
     * @return next option letter
     */
    public int getopt() {
        // see if we are working through a set of options from one of the
        // args
        if (pendingOpts.size() > 0) {
            // Letters queued from a bundle such as "-abc" are handed out one per call before the
            // next argument is read. optArg stays null from the call that queued them.
            ShortOpt option = (ShortOpt)pendingOpts.remove(0);
            
            if (option.isUnknown()) {
                reportError("Unknown option '" + option.getLetter() + "'.");
                return (int)'?';
            }
            else if (option.requiresArgument()) {
                reportError("Argument required for option '"
                    + option.getLetter() + "' but not found.");
                return (int)'?';
            }
            
            // all sorted - give client option letter
            return option.getLetter();
        }
        
        // otherwise, signal that we've finished processing
        if (argIndex >= arguments.length) {
            return -1;
        }
        
        char opt;
        optArg = null;
        
        // get argument
        String argument = arguments[argIndex++];
        // This is tested after the index advances, so it is true when no argument follows this
        // one.
        boolean isLastArgument = (argIndex == arguments.length);
            
        // check that we have at least two characters i.e. something like "-a"
        if (argument.length() <= 1 || argument.charAt(0) != '-') {
            // Plain operands and a lone "-" are reported here and skipped. The next call moves on
            // to the following argument.
            reportError("Invalid syntax '" + argument + "'.");
            return '?';
        }
        
        opt = argument.charAt(1);
        ShortOpt shortOpt = null;
         
        // unknown option?               
        if ( (shortOpt = (ShortOpt)optionMap.get(String.valueOf(opt))) == null) {
            if (opterr) {
                reportError("Unknown option '" + opt+ "'.");
            }
            return '?';
        }
        
        // if there are more characters, process them
        if (argument.length() > 2) {
            
            // if the argument could take an option, the remainder is 
            // interpreted as the argument
            if (shortOpt.maybeArgument()) {
                // An attached remainder is the argument for both required and optional options:
                // "-bfoo" gives optArg "foo".
                optArg = argument.substring(2);
            }
            
            // otherwise, the remainder is interpreted multiple short options
            else {
                
                // Here the first letter takes no argument, so every remaining character is an
                // option letter. This holds even for letters that accept arguments.
                for (int i=2; i<argument.length(); i++) {
                    char ch = argument.charAt(i); 
                    ShortOpt nextOpt = null;
                    
                    // is this an known opt?
                    if ( (nextOpt = (ShortOpt)optionMap.get(String.valueOf(ch))) != null) {
                        pendingOpts.add(nextOpt);
                    } else {
                        // Unknown letters are still queued, so their error is reported in order,
                        // on their own call.
                        nextOpt = new ShortOpt(ch, false, false); 
                        nextOpt.setUnknown(true);
                        pendingOpts.add(nextOpt);
                    }    
                }
            }
        }
        else if (shortOpt.maybeArgument() && shortOpt.requiresArgument()) {
                
            // error if we are at end    
            if (isLastArgument) {
                reportError("Argument required for option '" + opt + 
                    "' but not found.");
                return '?';
            }
            // The next word is consumed whatever it is. In "-b -a", the argument of b is "-a".
            optArg = arguments[argIndex++];
        }
        // return option letter
        return opt;
    }
    
    /**
     * Reports an error, if enabled
     * 
     * @param message message to report
     */
    private void reportError(String message) {
        if (opterr)
             System.err.println(message);
        // Messages are appended with no separator, whether or not they were printed.
        errorMessages.append(message);
    }
    
    /**
     * Returns any error messages raised
     * 
     * @return all error messages reported
     */
    public String getErrorMessages() {
        return errorMessages.toString();
    }

    /**
     * getopt sets the argument associated with the currently-found option
     *
     * @return the argument
     */
    public String getOptArg() {
        return optArg;
    }

    /**
     * return the binary name of the executable
     * 
     * @return the program name
     */
    public String getProgram() {
        return program;
    }

    /**
     * returns the raw option string
     * 
     * @return the raw options specification
     */
    public String getOptions() {
        return optionString;
    }

    /**
     * Set the option for whether we want error messages printed to stderr
     * 
     * @param err true => errors go to stderr
     */
    public void setOpterr(boolean err) {
        opterr = err;
    }

    /**
     * Simple test harness for getopt 
     *
     * @param argv commandline args
     */
    public static void main(String argv[]) {
        // The first command-line word is the option string and the rest are parsed against it. At
        // least one word is required.
        String[] args = new String[argv.length-1];
        for (int i = 1; i < argv.length; i++)
            args[i-1] = argv[i];
        GetOpt opt = new GetOpt("test", args, argv[0]);
        int c;
        while ( (c = opt.getopt()) != -1) {
            System.out.println("Option=" + (char)c + ",arg=" + opt.getOptArg());
        }
    }
}
