/*
 * Finds secrets files in the conf directory whose names end in 20 digits and cuts those digits out
 * as ICCSNs. It also reads property files and checks command-line key=value arguments against the
 * known configuration and secrets parameter names. getExistingSecretFileNames runs the search and
 * fails when nothing matches. Its conf/-prefixed paths, relative to the working directory, feed
 * getIccsnFromSecretsFileList.
 */
package com.ibm.de.komle.cm.util;

import com.ibm.de.komle.cm.conf.CmPropertyProvider;
import com.ibm.de.komle.cm.conf.CmSecretsProvider;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.codehaus.plexus.util.DirectoryScanner;

public class PropertyUtil {
	
    /**
     * Throws instead of returning an empty list, so callers may assume at least one entry.
     */
    public static List<String> getExistingSecretFileNames () throws FileNotFoundException {
    	
    	List<String> existingSecretFileNames = searchSecretFiles ();
    	
    	if (!existingSecretFileNames.isEmpty()) {
    		
    		return existingSecretFileNames;
    	}
    	else {
    		
    		throw new FileNotFoundException("No secret file found in 'conf' subdirectory!");
    	}
    }
    
    public static List<String> searchSecretFiles () {
    	
    	DirectoryScanner scanner = new DirectoryScanner();
    	
    	scanner.setIncludes(new String[]{
    		    "*.sec",
    		});

    	scanner.setBasedir("conf");
        
    	// Case-insensitive matching lets X.SEC through the scanner, but the later regex needs a
    	// lower-case sec, so such a file is dropped.
    	scanner.setCaseSensitive(false);
      
    	scanner.scan();
      
    	String[] foundFiles = scanner.getIncludedFiles();

    	List<String> secFileNames = new ArrayList<String>();

    	for (String s : foundFiles) {
    		
    		if (matchesSecretsFileNamePattern(s)) {
    			
    			secFileNames.add("conf/" + s);
    		}
    	}

    	return secFileNames;
    }
    
    public static String getIccsnFromSecretsFile(String secretsFileName) throws Exception {
    	
    	if (matchesSecretsFileNamePattern(secretsFileName)) {
    		
    		// The pattern puts 20 digits right before the last four characters. For
    		// conf/a12345678901234567890.sec (length 30) this takes substring(6, 26), which is
    		// exactly those digits.
    		int indexOfFirstIccsnDigit = (secretsFileName.length() - 24);
    		
    		int indexOfDot = (secretsFileName.length() - 4);
    		
    		return secretsFileName.substring(indexOfFirstIccsnDigit, indexOfDot);
    	}
    	else {
    		
    		throw new Exception("secrets file name does not match file name pattern!");
    	}
    }
    
    /**
     * The first name that fails the pattern throws and aborts the whole list. Otherwise the output
     * keeps the input order.
     */
    public static List<String> getIccsnFromSecretsFileList(List<String> existingSecretFileNames) throws Exception {
    	
    	List<String> iccsnList = new ArrayList<String>();
    	
    	// iterate over all existing secrets properties files ... 
    	
    	for (String  fileName : existingSecretFileNames) {
    		
    		String iccsn = getIccsnFromSecretsFile(fileName);
    		iccsnList.add(iccsn);
    	}
    	
    	return iccsnList;
    }
    
	public static boolean matchesIccsnPattern (String iccsn) {
		
		// Requires exactly 20 digits starting with 80276. Unlike the file name check, nothing may
		// come before or after them.
		return Pattern.matches("80276\\d{15}", iccsn);	 
	}
	
	public static boolean matchesSecretsFileNamePattern (String fileName) {
		
		return Pattern.matches(".*\\d{20}.sec$", fileName);	 
	}
	
	/**
	 * Never throws: a missing or unreadable file is only logged and gives empty or partly loaded
	 * Properties, which callers cannot tell apart from an empty file.
	 */
	public static Properties readPropertyFile (String fileName) {
		
    	FehlerLogger.writeFehlerLogInfo(null, "try to read file '" + fileName + "'");
    	
    	Properties propsFromFile = new Properties();
    	
    	try (FileInputStream fileInStream = new FileInputStream(fileName)) {

			propsFromFile.load(fileInStream);
    	}
    	catch (FileNotFoundException e) {
    		
    		FehlerLogger.writeFehlerLog(null, "failed to read propertyFile - file not found: '" + fileName + "'");
    	} 
		catch (Exception e) {
			FehlerLogger.writeFehlerLog(null, "error in readPropertyFile '" + fileName + "' : " + e.getMessage());
		}
		
    	return propsFromFile;
	}
	
    public static HashMap<String, String> convertCmdLineParameter(String[] args) throws Exception {

    	HashMap<String, String> callParams = new HashMap<String, String>();
    	
    	boolean isValidParameter;
    	String  paramName;
    	String  paramValue;
    	
    	for (String s : args) {
    		
    		isValidParameter = false;
    	
    		// The limit 2 keeps any later = in the value, so a=b=c gives name a and value b=c, and
    		// x= gives an empty value. An argument without = is rejected.
    		String[] split = s.split("=", 2);	
    		
    		if (split.length == 2) {
    			
        		paramName = split[0];
        		paramValue = split[1];
    			
        		for (CmPropertyProvider.Parameter p : CmPropertyProvider.Parameter.values()) { 
    				
        			if (paramName.equals(p.getConfigName())) {
        				
        				// A later argument with the same name overwrites the earlier value.
        				callParams.put(paramName, paramValue);
        				isValidParameter = true;
        				break;
        			}
        		}

        		for (CmSecretsProvider.SecretsParameter sp : CmSecretsProvider.SecretsParameter.values()) {
        			
        			if (paramName.equals(sp.getConfigName())) {
        				
        				callParams.put(paramName, paramValue);
        				isValidParameter = true;
        				break;
        			}
        		}
    		}
    		
    		// An argument passes if its name matches either enum. The first unknown argument is
    		// logged and thrown, and no arguments give an empty map.
    		if (!isValidParameter) {
    			
        		String errorText = "invalid/unknown command line parameter: '" + s + "'";
    			FehlerLogger.writeFehlerLog(null, errorText);
    			throw new Exception(errorText);
    		}

    	} // end of outer for loop
    	
    	return callParams;
    } // end of method convertCmdLineParameter
}
