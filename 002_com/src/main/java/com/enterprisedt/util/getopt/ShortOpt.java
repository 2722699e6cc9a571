package com.enterprisedt.util.getopt;

/**
 * Specification of one option letter and whether it may or must take an argument. The parser sets
 * "requires" only together with "may".
 */
public class ShortOpt {
    
    /**
     * Flag - may this option take an argument
     */
    private boolean mayTakeArgument = false;
    
    /**
     * Flag - must this option take an argument
     */
    private boolean requiresArgument = false;
    
    /** 
     * Flag - true is this option not known
     */
    private boolean unknown = false;
    
    /**
     * Character defining the option
     */
    private char letter;

    public ShortOpt(char ch, boolean mayTake, boolean requires) {
        letter = ch;
        mayTakeArgument = mayTake;
        requiresArgument = requires;
    }

    /**
     * Accessor - is this a possible argument
     * 
     * @return true if it is
     */
    public boolean maybeArgument() {
        return this.mayTakeArgument;
    }
    
    /**
     * Accessor - letter defining option
     * 
     * @return letter defining option
     */
    public char getLetter() {
        return letter;
    }
    
    /**
     * This is true only for a single-colon letter. Unknown letters created for bundles have it
     * false.
     */
    public boolean requiresArgument() {
        return requiresArgument;
    }
    
    /**
     * Accessor - true is option is unknown
     * 
     * @return the unknown
     */
    public boolean isUnknown() {
        return unknown;
    }

    /**
     * Setter - true is option is unknown
     * 
     * @param unknown the boolean
     */
    void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

}
