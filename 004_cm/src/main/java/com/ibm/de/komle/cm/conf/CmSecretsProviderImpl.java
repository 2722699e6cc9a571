/*
 * Keeps the secrets of a CM instance (keystore and truststore pins plus context ids) in one
 * Properties store, filled from call parameters whose names match a SecretsParameter config name
 * and optionally from a secrets file. readSecretsFile merges file values without overriding call
 * parameters and builds the CryptoCardContext from the file. saveConfigToFile snapshots the pins,
 * encrypts them through a CardEncryptor into ENC(...) form, writes them with the context ids to
 * conf/<iccsn>.sec and then restores the plaintext. decrypt does the reverse in place, and the
 * check methods inspect the same store.
 */
package com.ibm.de.komle.cm.conf;

import com.ibm.de.komle.cm.conf.crypto.CardEncryptor;
import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.util.PropertyUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

public class CmSecretsProviderImpl implements CmSecretsProvider{

    /**
     * Keyed by config name; reads through getParameterValue fall back to the parameter's default
     * value when a key is absent.
     */
    private Properties secretsProperties;
    /**
     * Kept so readSecretsFile can tell which keys came from the call and must not be replaced by
     * file values.
     */
    private HashMap<String, String> callParameter;
    /**
     * Created on the first encrypt or decrypt call and reused afterwards.
     */
    private CardEncryptor cardEncryptor;
    /**
     * Snapshot of the pins taken before encryption and written back by restorePlaintextValues.
     */
    private HashMap<SecretsParameter, String> plaintextValues;
    /**
     * The six pins that are encrypted and decrypted; an EnumSet iterates them in enum declaration
     * order.
     */
    private EnumSet<SecretsParameter> passwordSet = EnumSet.of(
            SecretsParameter.SMTP_KEYPIN_SERVER,
            SecretsParameter.SMTP_KEYPIN_CLIENT,
            SecretsParameter.POP3_KEYPIN_SERVER,
            SecretsParameter.POP3_KEYPIN_CLIENT,
            SecretsParameter.SMTP_TRUSTPIN_CLIENT,
            SecretsParameter.POP3_TRUSTPIN_CLIENT
            );

    public CmSecretsProviderImpl(HashMap<String, String> callParameter){
        this.callParameter = callParameter;

        // get the secrets (from call parameter)
        secretsProperties = new Properties();
        // Only names equal to some SecretsParameter config name are copied; any other call
        // parameter stays only in callParameter.
        for(String paramName : callParameter.keySet()){
            String paramValue = callParameter.get(paramName); 
            for(SecretsParameter sp : SecretsParameter.values()){
                if( paramName.equals(sp.getConfigName()) ){ 
                    secretsProperties.put(paramName, paramValue);
                    break;
                }    
            }
        }
    }

    /**
     * Linear search over all parameters; returns null for a name that matches none of them.
     */
    public SecretsParameter getSecretsParameterByConfigName( String configName ){
        for( SecretsParameter p : SecretsParameter.values() ){
            if( p.getConfigName().equals(configName) ){
                return p;
            }
        }
        return null;
    }

    public String getParameterValue( SecretsParameter param ){
        return secretsProperties.getProperty( 
                param.getConfigName(), 
                param.getDefaultValue()
                ); 
    }

    public void setParameterValue( SecretsParameter param, String value ){
        this.secretsProperties.put(param.getConfigName(),value);
    }

    /**
     * Returns the live store, so changes made by a caller affect this provider directly.
     */
    public Properties getProperties(){
        return secretsProperties; 
    }

    /**
     * Encryption requires a complete context. Pins are snapshotted, encrypted in place, the
     * context ids added, the file written, and the plaintext restored even when a step throws.
     */
    public void saveConfigToFile(CryptoCardContext ctx) throws Exception{
        if( ctx.isContextComplete() == false ){
            throw new Exception("encryption context is incomplete!");
        } else {
            // Must run before encrypt, because encrypt overwrites the pin values in the same
            // store.
            savePlaintextValues();
            try {
                encrypt( ctx );    
                // save context info into secrets object (to be saved in file)
                setParameterValue(SecretsParameter.MANDANT_ID, ctx.getMandantId());
                setParameterValue(SecretsParameter.CLIENTSYSTEM_ID, ctx.getClientsystemId());
                setParameterValue(SecretsParameter.WORKPLACE_ID, ctx.getWorkplaceId());
                // the user id is optional: a context from the command line without it holds null
                if (ctx.getUserId() != null) {
                    setParameterValue(SecretsParameter.USER_ID, ctx.getUserId());
                }
                // The file name comes from the card's ICCSN, e.g. ICCSN "123" gives conf/123.sec
                // relative to the working directory.
                saveEncryptedConfigToFile( "conf/"+ctx.getIccsn()+".sec" );
            } finally {
                // Runs whether saving succeeded or threw, so the properties never keep the
                // ENC(...) values.
                restorePlaintextValues();
            }
        }
    }
    
    private void saveEncryptedConfigToFile( String secretsFileName ) throws Exception {
        // True when any non-empty pin is still not in ENC(...) form; writing is refused then.
        if( isEncryptionNeeded() == true ){
            FehlerLogger.writeFehlerLog(null, "encyption of passwords is not completed, cannot save them into file!");
            throw new Exception("encyption of passwords is not completed, cannot save them into file!");
        } else {
            try (OutputStream fileOutStream = new FileOutputStream( secretsFileName )) {

                Properties toBeStored = new Properties();
                // Keys set by the constructor or setParameterValue are config names, so the lookup
                // finds them; only parameters allowed in the file are copied.
                for (String key : secretsProperties.stringPropertyNames()) {
                    if( getSecretsParameterByConfigName(key).mayBeSavedInFile() ){
                        toBeStored.put(key, secretsProperties.getProperty(key));
                    }
                }
                toBeStored.store(fileOutStream, null);
                FehlerLogger.writeFehlerLogInfo(null,"successfully saved secrets to '"+secretsFileName+"'");
            } catch (Exception e) {
                // Logged and rethrown so that saveConfigToFile still restores the plaintext in its
                // finally block.
                FehlerLogger.writeFehlerLog(null, e.getMessage());
                throw e;
            }
        }
    }

    /** reads the secrets file
     * 
     * @param secretsFileName
     * @return the crypto card context built from the file contents
     * @throws Exception if the file contains no secrets or the context data is incomplete
     */
    public CryptoCardContext readSecretsFile(String secretsFileName) throws Exception{

        Properties secretsFromFile = PropertyUtil.readPropertyFile(secretsFileName);
        if( secretsFromFile.isEmpty() == false ){
            FehlerLogger.writeFehlerLogInfo(null,"successfully read '"+secretsFileName+"'");
            // integrate secrets info from file (don't overwrite call parameters)
            for (String key : secretsFromFile.stringPropertyNames()) {
                SecretsParameter p = getSecretsParameterByConfigName(key);
                // Unknown keys and keys not allowed in the file are only logged and never applied.
                if( (p==null) || (p.mayBeSavedInFile() == false) ){
                    FehlerLogger.writeFehlerLogInfo(null, "invalid/unknown parameter from config file: '"+key+"'");
                } else {
                    // A call parameter wins: if the same key was passed on the call, the file
                    // value is skipped.
                    if( callParameter.containsKey(key) == false ){
                        // put property value into config if not overwritten by call parameter
                        setParameterValue(p, secretsFromFile.getProperty(key));
                    }
                }
            }
            // The ICCSN is taken from the file name by PropertyUtil and added to the raw file
            // properties, so the context is built from file contents only, without call-parameter
            // overrides.
            String iccsn = PropertyUtil.getIccsnFromSecretsFile(secretsFileName);
            secretsFromFile.put("ICCSN", iccsn);
            // CryptoCardContext for decryption
            CryptoCardContext ctx = new CryptoCardContext(secretsFromFile);
            // An incomplete context is rejected here rather than failing later during decryption.
            if( !ctx.isContextComplete() ){
                throw new Exception("context data incomplete in '"+secretsFileName+"'");
            } else {
                return ctx;    
            }
            
        } else {
            // An empty or unreadable result is treated as a file without secrets.
            throw new Exception("file does not contain any secrets");
        }
    }
    
    /**
     * The four keystore pins are always required; each trust pin is only required when
     * Konfiguration reports the matching trust client as set.
     */
    public boolean allMandatoryFieldsFilledForCmStart(){
        ArrayList<SecretsParameter> mandatoryFields = new ArrayList<SecretsParameter>();

        // Keystore pins
        mandatoryFields.add(SecretsParameter.SMTP_KEYPIN_SERVER);
        mandatoryFields.add(SecretsParameter.SMTP_KEYPIN_CLIENT);
        mandatoryFields.add(SecretsParameter.POP3_KEYPIN_SERVER);
        mandatoryFields.add(SecretsParameter.POP3_KEYPIN_CLIENT);

        for( SecretsParameter p : mandatoryFields  ){
            if( getParameterValue(p).isEmpty() ){
                return false;
            }
        }
        if( (Konfiguration.isSMTPTrustClientSet()==true) && getParameterValue(SecretsParameter.SMTP_TRUSTPIN_CLIENT).isEmpty() ){
            return false;
        }
        if( (Konfiguration.isPOP3TrustClientSet()==true) && getParameterValue(SecretsParameter.POP3_TRUSTPIN_CLIENT).isEmpty() ){
            return false;
        }
        return true;
    }

    /**
     * USER_ID is not in this list, so a missing user id does not block encryption.
     */
    public boolean allMandatoryFieldsFilledForConfigEncryption(){
        // mandatory fields for encryption are a superset of those for starting a CM instance -> check them, too
        if(allMandatoryFieldsFilledForCmStart() == false ){
            return false;
        } else {
            ArrayList<SecretsParameter> mandatoryFields = new ArrayList<SecretsParameter>();
            mandatoryFields.add(SecretsParameter.MANDANT_ID);
            mandatoryFields.add(SecretsParameter.CLIENTSYSTEM_ID);
            mandatoryFields.add(SecretsParameter.WORKPLACE_ID);
            mandatoryFields.add(SecretsParameter.ICCSN);

            for( SecretsParameter p : mandatoryFields  ){
                if( getParameterValue(p).isEmpty() ){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true at the first pin found in ENC(...) form and logs which outcome was reached.
     */
    public boolean isDecryptionNeeded(){
        for( SecretsParameter sp : this.passwordSet){  
            String val = getParameterValue(sp);
            if( isValueEncrypted(val) ){
                FehlerLogger.writeFehlerLogInfo(null, "decryption is needed");
                return true;
            }
        }
        FehlerLogger.writeFehlerLogInfo(null, "no encrypted value found");

        return false;
    }

    /**
     * Empty pins are skipped. Example: SMTP_KEYPIN_SERVER "abc" gives true, while pins that are
     * all ENC(...) or empty give false.
     */
    public boolean isEncryptionNeeded(){
        for( SecretsParameter sp : this.passwordSet){
            String val = getParameterValue(sp);
            if( val.isEmpty() == false){
                if( isValueEncrypted(val) == false ){
                    return true;
                }
            }
        }
        return false;
    }

    private void encrypt( CryptoCardContext ctx ) throws Exception{
        if( this.cardEncryptor == null ){
            this.cardEncryptor = new CardEncryptor();
        }
        // Cache keyed by plaintext for this call only; if two pins share the value "x", the card
        // encrypts once and both receive the same ENC(...) string.
        HashMap<String,String> cryptoCache = new HashMap<String,String>();

        for( SecretsParameter sp : passwordSet){
            String plainValue = getParameterValue(sp);
            if( plainValue.isEmpty() == false ){
                String encryptedWrapped = cryptoCache.get(plainValue);
                if( encryptedWrapped == null ){
                    String encrypted = cardEncryptor.encrypt(ctx, plainValue);
                    // The ENC(...) wrapper is the form isValueEncrypted recognizes and decrypt
                    // strips off.
                    encryptedWrapped = "ENC("+encrypted+")";
                    // save previously encrypted values to avoid multiple encryption of same value (-> a lot of card communication!)
                    cryptoCache.put(plainValue, encryptedWrapped);
                }
                setParameterValue(sp, encryptedWrapped);
            }
        } 
    }

    public void decrypt( CryptoCardContext ctx ) throws Exception{
        if( this.cardEncryptor == null ){
            this.cardEncryptor = new CardEncryptor();
        }
        // Cache keyed by the wrapped ciphertext, so identical stored pins cost one card
        // decryption.
        HashMap<String,String> cryptoCache = new HashMap<String,String>();

        for( SecretsParameter sp : passwordSet){
            String encryptedWrapped = getParameterValue(sp);
            // reset (unused) trustclient passwords
            if ( ( sp.equals(SecretsParameter.POP3_TRUSTPIN_CLIENT) )
                    && ( (Konfiguration.isPOP3TrustClientSet() == false) || (encryptedWrapped.isEmpty()) )
                    )  {
                setParameterValue(sp, "");
            } else if ( ( sp.equals(SecretsParameter.SMTP_TRUSTPIN_CLIENT) )
                    && ( (Konfiguration.isSMTPTrustClientSet() == false) || (encryptedWrapped.isEmpty()) )
                    )  {
                setParameterValue(sp, "");
            // decrypt value
            } else if( isValueEncrypted(encryptedWrapped) ){
                String plain = cryptoCache.get(encryptedWrapped);
                if( plain == null ){
                    // pwd not already decrypted
                    String encrypted = encryptedWrapped.substring( 4, (encryptedWrapped.length())-1 );
                    plain = cardEncryptor.decrypt(ctx, encrypted);
                    // save previously decrypted value to avoid multiple decryption of same value (-> a lot of card communication!)
                    cryptoCache.put(encryptedWrapped, plain);
                }
                setParameterValue(sp, plain);
            } else {
                // Pins not in ENC(...) form, including empty keystore pins, are logged and left
                // unchanged.
                FehlerLogger.writeFehlerLog(null, "value of "+"parameter '"+sp.getConfigName()+"' does not match encrypted value pattern - cannot be decrypted!");
            }
        } 
    }

    /**
     * Depends on savePlaintextValues having run first, since plaintextValues is only created
     * there.
     */
    private void restorePlaintextValues(){
        for( SecretsParameter p : passwordSet ){
            setParameterValue(p, this.plaintextValues.get(p));
        }
    }

    /**
     * Stores the values as returned by getParameterValue, so an absent pin is snapshotted, and
     * later restored, as its default value.
     */
    private void savePlaintextValues(){
        plaintextValues = new HashMap<SecretsParameter,String>();
        for( SecretsParameter p : passwordSet ){
            plaintextValues.put( p, getParameterValue(p) );
        }
    }
    
    /**
     * Requires more than five characters so "ENC()" with nothing inside is not treated as
     * encrypted, while "ENC(a)" is.
     */
    private boolean isValueEncrypted( String value ){
        return  (value!=null) &&  // check for null because of trustpasswords can be optional
                (!value.isEmpty()) && 
                (value.length() > 5) && 
                (Pattern.matches("^ENC\\(.*\\)$", value)==true);
    }

   
}
