package lotus.priv.CORBA.iiop;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.omg.CORBA.SystemException;

/**
 * The properties as they pertain to a Client-Style base application.
 * The actual file IS optional.
 *
 */

public class ClientStyleProperties extends Properties
{
    private static final String SCCSID = "@(#) 1.3 src/javaorb/com/ibm/CORBA/iiop/ClientStyleProperties.java, javaorb, boss, m9828.12 5/21/98 13:57:01 [7/20/98 10:23:51]";

    /**
     * Maps each known property key to a spec string of the form "int:min,max:default" or
     * "enum:v1,v2,...:default". The constructor reads the default from it, and fixValues reads the
     * allowed range or values. Keys that have no entry here are stored but never checked.
     */
    protected Hashtable specifiers;

    public ClientStyleProperties(String propFileURL, Properties updates)
    {
        // The table must be filled before the default loop and before fixValues, because both look
        // every key up in it.
        specifiers = new Hashtable();

        // these are the presumptions as they pertain to any client-style
        // application


        specifiers.put ("lotus.priv.CORBA.securityEnabled", "enum:yes,no:no");
        // In an enum spec, the text between the first and last colon lists the allowed values, and
        // the text after the last colon is the default. The check against that list is
        // case-sensitive.
        specifiers.put ("lotus.priv.CORBA.loginSource", "enum:prompt,environment:prompt");
        // In an int spec, the two numbers are inclusive bounds and the last field is the default.
        // Here 0 to 600 is allowed and 60 is the default.
        specifiers.put ("lotus.priv.CORBA.loginTimeout", "int:0,600:60");
        specifiers.put ("lotus.priv.CORBA.DCEServerAssociationEnabled", "enum:no,yes:no");
        specifiers.put ("lotus.priv.CORBA.SSLTypeIServerAssociationEnabled", "enum:no,yes:yes");
        specifiers.put ("lotus.priv.CORBA.SSLTypeIIServerAssociationEnabled", "enum:no,yes:no");
        // Each int spec must hold exactly two comma-separated bounds, because fixValues reads two
        // tokens and parses both as longs.
        specifiers.put ("lotus.priv.CORBA.SSLV3SessionTimeout", "int:0,86400:86400");
        specifiers.put ("lotus.priv.CORBA.SSLCredentialsTimeout", "int:0,31536000:86400");
        specifiers.put ("lotus.priv.CORBA.SSLSingleSignOnPort", "int:0,32768:30003");
        //QOP Models
        specifiers.put ("lotus.priv.CORBA.standardPerformQOPModels","enum:authenticity,integrity,confidentiality,advanced:authenticity");
        
          //QOP Components
        specifiers.put ("lotus.priv.CORBA.performClientAuthentication", "enum:yes,no:yes");
        specifiers.put ("lotus.priv.CORBA.performServerAuthentication", "enum:yes,no:yes");
        specifiers.put ("lotus.priv.CORBA.performMessageReplayDetection", "enum:no,yes:yes");
        specifiers.put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection", "enum:no,yes:yes");
        specifiers.put ("lotus.priv.CORBA.performMessageIntegrity", "enum:no,yes:yes");
        specifiers.put ("lotus.priv.CORBA.performMessageConfidentiality", "enum:no,yes:no");
       

        


        // set all properties to default values (the last item in each property spec)

        String key;
        String spec;

        // Seeds the table with every key's default. Later steps can then rely on getProperty
        // returning non-null for each specified key.
        for(Enumeration enumeration = specifiers.keys() ; enumeration.hasMoreElements() ;)
        {
            key = (String)enumeration.nextElement();
            spec = (String)specifiers.get(key);
            // The default is whatever follows the last colon. For "int:0,86400:86400", lastIndexOf
            // gives the colon before the final "86400", so the stored value is "86400".
            super.put (key, spec.substring (spec.lastIndexOf(":") + 1) );
        }

        // overwrite these default values with the values specified in the
        // file which is specified.

        if (propFileURL != null)
            loadPropertiesFile (propFileURL);

        // overwrite any previous values with the values in updates.

        if (updates != null)
            loadUpdates (updates);

        // Validation runs after the file and the updates are loaded, so a bad value from either
        // source still falls back to its default.
        fixValues();
        // Runs after fixValues, so every QOP-related value it reads is non-null and exactly one of
        // its spec's allowed tokens.
        fixQOPProperties();
    }



    /**
     * Creates an instance with specifiers left unset and no defaults. It can only be called from
     * inside this class.
     */
    private ClientStyleProperties()
    {
    }

    public boolean Type1SSLSecurityIsEnabled ()
    {
        if (getProperty("lotus.priv.CORBA.SSLTypeIServerAssociationEnabled").equalsIgnoreCase("yes"))
            return true;
        else
            return false;
    }

    /**
     * Reads a properties-format stream from the URL into this table, overwriting keys it already
     * holds and adding new ones. On a malformed URL or an I/O error, a message lookup is made with
     * the URL as an argument and the constructor carries on with the values it already has.
     */
    protected void loadPropertiesFile (String propFileURL)
        throws SystemException
    {

        // The constructor already checks for null. This guard covers direct calls from subclasses.
        if (propFileURL == null)
            return;

        try
        {

            // The URL string must include a protocol. Without one, new URL throws
            // MalformedURLException and no properties are read.
            InputStream is = (new URL(propFileURL)).openStream();
            load(is);
            is.close();
        }
        catch (MalformedURLException e)
        {
            // The exception is not rethrown, so a missing or unreadable file leaves the defaults
            // in place.
            Utility.getMessage ("ClientStyleProperties.MalFormedURLException",
            new String [] {"ClientStyleProperties", propFileURL});
        }
        catch (IOException e)
        {
            Utility.getMessage ("ClientStyleProperties.IOException",
            new String [] {"ClientStyleProperties", propFileURL});
        }


    }

    /**
     * Checks each stored key that has a spec. A value outside an int range, a non-numeric int or
     * an enum value that is not listed is replaced by the spec's default, followed by an
     * "InvalidValue.useDefault" message call with the key, the rejected value and the default.
     * Keys without a spec are left alone. Only values of existing keys are replaced while keys()
     * is being walked; no key is added or removed.
     */
    protected void fixValues()
    {

        String key, value, spec;
        int i, j;
        long l, m, n;

        for (Enumeration enumeration = keys() ; enumeration.hasMoreElements() ;)
        {
            key = (String) enumeration.nextElement();
            value = getProperty(key);
            spec = (String) specifiers.get(key);

            // Skips keys that came only from the file and are not in specifiers.
            if (spec == null)
                continue;

            // i marks the end of the type prefix and j marks the start of the default. The text
            // between them is the allowed range or list.
            i = spec.indexOf(":");
            j = spec.lastIndexOf(":");

            String defaultValue = spec.substring(j + 1);

            if (spec.startsWith("int:"))
            {
                // For "int:0,32768:30003", rest is "0,32768", giving l = 0 and m = 32768.
                String rest = spec.substring(i + 1, j);

                StringTokenizer st = new StringTokenizer(rest, ",");

                l = Long.parseLong(st.nextToken());
                m = Long.parseLong(st.nextToken());

                // a non-numeric value is treated as out of range
                boolean inRange;
                try
                {
                    // A value of "40000" against bounds 0 to 32768 gives inRange false. A value of
                    // "abc" throws NumberFormatException and is caught below, with the same
                    // result.
                    n = Long.parseLong(value);
                    inRange = n >= l && n <= m;
                }
                catch (NumberFormatException e)
                {
                    inRange = false;
                }

                // Example: a loginTimeout of "700" is outside 0 to 600, so it becomes "60".
                if (!inRange)
                {
                    super.put(key, defaultValue);
                    Utility.getMessage("InvalidValue.useDefault", 
                        new String[] {key, value, defaultValue}  );
                }

            }
            else if (spec.startsWith("enum:"))
            {
                // For "enum:yes,no:no", the tokens checked are "yes" and "no".
                StringTokenizer st = new StringTokenizer(spec.substring(i + 1, j), ",");

                boolean matched = false;

                while (st.hasMoreTokens())
                {
                    // The comparison is exact, so "YES" matches no token and is replaced by the
                    // default, even though later checks use equalsIgnoreCase.
                    if (st.nextToken().equals(value))
                    {
                        matched = true;
                        break;
                    }
                }


                // An empty value matches no token and also falls back to the default.
                if (! matched)
                {
                    super.put(key, defaultValue);
                    Utility.getMessage("InvalidValue.useDefault", 
                        new String [] {key, value, defaultValue} );
                }

            }
        } // for
    } // fixValues

   

    /**
     * Copies only two entries from the caller's Properties, each under a different key name in
     * this table. Every other entry in p is ignored. The copied values are not checked here;
     * fixValues checks them afterwards.
     */
    protected void loadUpdates (Properties p)
    {
        String tempProp;

        if (p == null)
            return;

        // The update key "EnableType1SSLSecurity" sets the SSLTypeIServerAssociationEnabled
        // setting.
        tempProp = p.getProperty ("lotus.priv.CORBA.EnableType1SSLSecurity");

        if ( tempProp != null)
            put ("lotus.priv.CORBA.SSLTypeIServerAssociationEnabled", tempProp);
        
    
        // The update key "EnableDCESecurity" sets the DCEServerAssociationEnabled setting.
        tempProp = p.getProperty("lotus.priv.CORBA.EnableDCESecurity");
        
        if (tempProp != null)
            put ("lotus.priv.CORBA.DCEServerAssociationEnabled", tempProp);
        
    }

    protected void fixQOPProperties()
    {
        
      
        boolean ssl1Enabled; //If ssl1 is enabled
        boolean dceEnabled; //If DCE is enabled
        
        // Codes: 0 is authenticity, 1 integrity, 2 confidentiality, 3 advanced. Because fixValues
        // leaves only those four tokens, one of the branches below always matches.
        int performQOPModel=0;
        int QOPflags = 0x00000000;
        
        
        //Determine which security mechanisms are enabled
        
          
        if (getProperty("lotus.priv.CORBA.SSLTypeIServerAssociationEnabled").equalsIgnoreCase("yes"))
            ssl1Enabled =true;
        else
            ssl1Enabled =false;
        
               
        // Like the SSL check above, this reads "yes" in any case as enabled. Any other value
        // counts as disabled.
        if (getProperty("lotus.priv.CORBA.DCEServerAssociationEnabled").equalsIgnoreCase("yes"))
            dceEnabled = true;
        else
            dceEnabled = false;   
        
            
        
        // Each branch reads the property again. The value does not change between reads, since
        // nothing here writes to this key.
        if (getProperty("lotus.priv.CORBA.standardPerformQOPModels").equalsIgnoreCase("authenticity"))
            performQOPModel=0;
        
        else if (getProperty("lotus.priv.CORBA.standardPerformQOPModels").equalsIgnoreCase("integrity"))
            performQOPModel=1;
        
        else if (getProperty("lotus.priv.CORBA.standardPerformQOPModels").equalsIgnoreCase("confidentiality"))
            performQOPModel=2;
        
        else if (getProperty("lotus.priv.CORBA.standardPerformQOPModels").equalsIgnoreCase("advanced"))
            performQOPModel=3;
            
      
        // Models 0 to 2 ignore any perform* values that were loaded and impose a fixed set of
        // flags.
        if (performQOPModel != 3)
        {
            //Fix the QOP model modules based on the model in standardPerformQOPModels property
            
            
            if (!ssl1Enabled && !dceEnabled) 
            {
                    
                // With neither mechanism enabled, every component is turned off whatever the
                // model.
                put ("lotus.priv.CORBA.performClientAuthentication", "no");
                put ("lotus.priv.CORBA.performServerAuthentication", "no");
                put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                put ("lotus.priv.CORBA.performMessageIntegrity", "no");
                put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                
                    
            }
                  
            else if (!ssl1Enabled && dceEnabled) 
            {
                // With DCE only, replay and out-of-sequence detection stay off in every model.
                // Integrity is added for models 1 and 2, and confidentiality only for model 2.
                if (performQOPModel == 0 ) //Authenticity
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "no");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                }
                
                else if (performQOPModel == 1) //Integrity
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                }
                
                else if (performQOPModel == 2) //Confidentiality
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "yes");
                
                    
                }
                                      
            }
            
            else if (ssl1Enabled && !dceEnabled) 
            {
                 if (performQOPModel == 0 ) //Authenticity
                 {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                 }
                
                 else if (performQOPModel == 1) //Integrity
                 {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                 }
                
                 else if (performQOPModel == 2) //Confidentiality
                 {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "yes");
                
                    
                 }
                                      
            }           
           
            else if (ssl1Enabled && dceEnabled) 
            {
                // With both mechanisms enabled, model 0 turns integrity off, unlike the SSL-only
                // table. Models 1 and 2 match the SSL-only table.
                if (performQOPModel == 0 ) //Authenticity
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "no");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                }
                
                else if (performQOPModel == 1) //Integrity
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                
                    
                }
                
                else if (performQOPModel == 2) //Confidentiality
                {
                    
                    put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                    put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                    put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                    put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                    put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                    put ("lotus.priv.CORBA.performMessageConfidentiality", "yes");
                
                    
                }
                                      
            }
           
                 
            
            }
            
            else   //standardPerformQOPModels is advanced
            {
                // Flags for client authentication, server authentication, replay detection,
                // out-of-sequence detection, message integrity and message confidentiality. Each
                // is true only when its property equals "yes", ignoring case.
                boolean PCAEnabled = false;
                boolean PSAEnabled = false;
                boolean RDEnabled = false;
                boolean OOSEnabled = false;
                boolean MIEnabled = false;
                boolean MCEnabled = false;
               
                
                //Determine the QOP components that have been enabled
                
                if (getProperty("lotus.priv.CORBA.performClientAuthentication").equalsIgnoreCase("yes"))
                    PCAEnabled = true;
                    
                if (getProperty("lotus.priv.CORBA.performServerAuthentication").equalsIgnoreCase("yes"))
                    PSAEnabled = true;
                
                if (getProperty("lotus.priv.CORBA.performMessageReplayDetection").equalsIgnoreCase("yes"))
                    RDEnabled = true;
                    
                if (getProperty("lotus.priv.CORBA.performMessageOutOfSequenceDetection").equalsIgnoreCase("yes"))
                    OOSEnabled = true;
                
                if (getProperty("lotus.priv.CORBA.performMessageIntegrity").equalsIgnoreCase("yes"))
                    MIEnabled = true;
            
                if (getProperty("lotus.priv.CORBA.performMessageConfidentiality").equalsIgnoreCase("yes"))
                    MCEnabled = true;
               
                if (getProperty("lotus.priv.CORBA.DCEServerAssociationEnabled").equalsIgnoreCase("yes"))
                    dceEnabled = true;
                else
                    dceEnabled = false;
            
                
                // An invalid combination is replaced by the default for the enabled mechanisms
                if (!ssl1Enabled && !dceEnabled)
                {
                    // With neither mechanism enabled, the only allowed combination is all six
                    // flags off. Any flag on causes all six to be reset to "no".
                    boolean validCombination = false;
                    if ( //Both ssl1 and DCE server association is false
                         !PCAEnabled && !PSAEnabled && !RDEnabled &&
                         !OOSEnabled && !MIEnabled  && !MCEnabled
                         
                       )
                    {
                        
                        validCombination = true;
                    }
                   
                    if ( !validCombination)
                    {
                        
                        put ("lotus.priv.CORBA.performClientAuthentication", "no");
                        put ("lotus.priv.CORBA.performServerAuthentication", "no");
                        put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                        put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                        put ("lotus.priv.CORBA.performMessageIntegrity", "no");
                        put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                        
                        Utility.getMessage("InvalidQOPCombination.useDefault",
                           new String [] {"\n\tSSLType1ServerAssociationEnabled = "+ssl1Enabled+
                                                                "\n\tDCEServerAssociationEnabled = "+dceEnabled+
                                                                "\n\tperformClientAuthentication = "+PCAEnabled+
                                                                "\n\tPerformSeverAuthentication = "+PSAEnabled+
                                                                "\n\tperformMessageReplayDetection = "+RDEnabled+
                                                                "\n\tperformMessageOutOfSequenceDetection = "+OOSEnabled+
                                                                "\n\tperformMessageIntegrity = "+MIEnabled+
                                                                "\n\tperformMessageConfidentiality = "+MCEnabled,
                                                                
                                                                "\n\tSSLType1ServerAssociationEnabled = false"+
                                                                "\n\tDCEServerAssociationEnabled = false"+
                                                                "\n\tperformClientAuthentication = false"+
                                                                "\n\tperformServerAuthentication = false"+
                                                                "\n\tperformMessageReplayDetection = false"+
                                                                "\n\tperformMessageOutOfSequenceDetection = false"+
                                                                "\n\tperformMessageIntegrity = false"+
                                                                "\n\tperformMessageConfidentiality = false"
                                                                
                                               });
                        
                    }                        
                                                               
                }
                else if (!ssl1Enabled && dceEnabled)
                {
                    boolean validCombination = false;
                        
                    // With DCE only, both authentication flags must be on and replay and sequence
                    // detection off. Integrity and confidentiality may be off/off, on/off or
                    // on/on. Confidentiality without integrity is rejected.
                    if (// DCEServer association is enabled
                         PCAEnabled && PSAEnabled && !RDEnabled &&
                         !OOSEnabled && !MIEnabled  && !MCEnabled 
                         
                         ||
                         
                         PCAEnabled && PSAEnabled && !RDEnabled &&
                         !OOSEnabled && MIEnabled  && !MCEnabled 
                         
                         ||
                         
                         PCAEnabled && PSAEnabled && !RDEnabled &&
                         !OOSEnabled && MIEnabled  && MCEnabled  
                         
                       )
                    {
                        validCombination = true;
                    }
                    
                    // The fallback for DCE only is authentication alone: both authentication flags
                    // "yes" and the other four "no".
                    if (!validCombination)
                    {
                        put ("lotus.priv.CORBA.performClientAuthentication", "yes");
                        put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                        put ("lotus.priv.CORBA.performMessageReplayDetection", "no");
                        put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","no");
                        put ("lotus.priv.CORBA.performMessageIntegrity", "no");
                        put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                        
                        // The first argument lists the rejected flags and the second lists the
                        // replacement values. Both are built as multi-line strings.
                        Utility.getMessage("InvalidQOPCombination.useDefault",
                           new String [] {"\n\tSSLType1ServerAssociationEnabled = "+ssl1Enabled+
                                                                ", \n\tDCEServerAssociationEnabled = "+dceEnabled+
                                                                ", \n\tperformClientAuthentication = "+PCAEnabled+
                                                                ", \n\tPerformSeverAuthentication = "+PSAEnabled+
                                                                ", \n\tperformMessageReplayDetection = "+RDEnabled+                                                              ", \n\tperformMessageOutOfSequenceDetection = "+OOSEnabled+
                                                                ", \n\tperformMessageIntegrity = "+MIEnabled+
                                                                ", \n\tperformMessageConfidentiality = "+MCEnabled,
                                                                
                                                                "\n\tSSLType1ServerAssociationEnabled = false"+
                                                                ", \n\tDCEServerAssociationEnabled = true"+
                                                                ", \n\tperformClientAuthentication = true"+
                                                                ", \n\tperformServerAuthentication = true"+
                                                                ", \n\tperformMessageReplayDetection = false"+
                                                                ", \n\tperformMessageOutOfSequenceDetection = false"+
                                                                ", \n\tperformMessageIntegrity = false"+
                                                                ", \n\tperformMessageConfidentiality = false"
                                                                
                                               });
                        
                    }   
                }
                else if (ssl1Enabled && !dceEnabled)
                {
                    
                    boolean validCombination = false;
                        
                    if (// DCEServer association is false
                         !PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && !MCEnabled 
                        
                         ||
                       
                         !PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && MCEnabled 
                         
                         ||
                         //PCA can be true or false   
                         PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && !MCEnabled
                        
                         ||
                       
                         PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && MCEnabled 
                         
                       )
                    {
                        validCombination = true;
                    }
                    
                    
                    if (!validCombination)
                    {
                        // The SSL-only fallback keeps server authentication, replay, sequence and
                        // integrity on, with client authentication and confidentiality off. For
                        // example, turning off integrity alone in advanced mode lands here.
                        put ("lotus.priv.CORBA.performClientAuthentication", "no");
                        put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                        put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                        put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                        put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                        put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                        
                        Utility.getMessage("InvalidQOPCombination.useDefault",
                           new String [] {"\n\tSSLType1ServerAssociationEnabled = "+ssl1Enabled+
                                                                "\n\tDCEServerAssociationEnabled = "+dceEnabled+
                                                                "\n\tperformClientAuthentication = "+PCAEnabled+
                                                                "\n\tPerformSeverAuthentication = "+PSAEnabled+
                                                                "\n\tperformMessageReplayDetection = "+RDEnabled+
                                                                "\n\tperformMessageOutOfSequenceDetection = "+OOSEnabled+
                                                                "\n\tperformMessageIntegrity = "+MIEnabled+
                                                                "\n\tperformMessageConfidentiality = "+MCEnabled,
                                                                
                                                                "\n\tSSLType1ServerAssociationEnabled = true"+
                                                                "\n\tDCEServerAssociationEnabled = false"+
                                                                "\n\tperformClientAuthentication = false"+
                                                                "\n\tperformServerAuthentication = true"+
                                                                "\n\tperformMessageReplayDetection = true"+
                                                                "\n\tperformMessageOutOfSequenceDetection = true"+
                                                                "\n\tperformMessageIntegrity = true"+
                                                                "\n\tperformMessageConfidentiality = false"
                                                                
                                               });
                        
                    }   
                    
                }
                else if (ssl1Enabled && dceEnabled)
                {
                    
                    boolean validCombination = false;
                        
                    // With both mechanisms enabled, server authentication, replay and sequence
                    // must be on. Without client authentication, integrity must be on and
                    // confidentiality is free. With client authentication, integrity and
                    // confidentiality may be off/off, on/off or on/on.
                    if (// DCEServer association is enabled
                         !PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && !MCEnabled 
                        
                         ||
                       
                         !PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && MCEnabled 
                         
                         ||
                         //PCA can be true or false   
                         PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && !MIEnabled  && !MCEnabled
                                             
                         ||
                         PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && !MCEnabled 
                         
                         ||
                         
                         PCAEnabled && PSAEnabled && RDEnabled &&
                         OOSEnabled && MIEnabled  && MCEnabled 
                         
                       )
                    {
                        validCombination = true;
                    }
                    
                    
                    if (!validCombination)
                    {
                         
                        // The fallback when both are enabled is the same set as for SSL only:
                        // client authentication and confidentiality off, the other four on.
                        put ("lotus.priv.CORBA.performClientAuthentication", "no");
                        put ("lotus.priv.CORBA.performServerAuthentication", "yes");
                        put ("lotus.priv.CORBA.performMessageReplayDetection", "yes");
                        put ("lotus.priv.CORBA.performMessageOutOfSequenceDetection","yes");
                        put ("lotus.priv.CORBA.performMessageIntegrity", "yes");
                        put ("lotus.priv.CORBA.performMessageConfidentiality", "no");
                        
                        
                        
                        // The labels are padded with tabs so that the values line up in columns.
                        // The second argument reports both mechanisms as enabled.
                        Utility.getMessage("InvalidQOPCombination.useDefault",
                           new String [] {"\n\tSSLType1ServerAssociationEnabled\t = "+ssl1Enabled+
                                                                "\n\tDCEServerAssociationEnabled\t\t = "+dceEnabled+
                                                                "\n\tperformClientAuthentication\t\t = "+PCAEnabled+
                                                                "\n\tPerformSeverAuthentication\t\t = "+PSAEnabled+
                                                                "\n\tperformMessageReplayDetection\t\t = "+RDEnabled+
                                                                "\n\tperformMessageOutOfSequenceDetection\t = "+OOSEnabled+
                                                                "\n\tperformMessageIntegrity\t\t\t = "+MIEnabled+
                                                                "\n\tperformMessageConfidentiality\t\t = "+MCEnabled,
                                                                
                                                                "\n\tSSLType1ServerAssociationEnabled\t = true"+
                                                                "\n\tDCEServerAssociationEnabled\t\t = true"+
                                                                "\n\tperformClientAuthentication\t\t = false"+
                                                                "\n\tperformServerAuthentication\t\t = true"+
                                                                "\n\tperformMessageReplayDetection\t\t = true"+
                                                                "\n\tperformMessageOutOfSequenceDetection\t = true"+
                                                                "\n\tperformMessageIntegrity\t\t\t = true"+
                                                                "\n\tperformMessageConfidentiality\t\t = false"
                                                                
                                               });
                        
                        
                    }   
                    
                }
            
            }
           
    
    }    
    
  }
