package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.dorvemex.messages.ErrorMissingId;
import com.ibm.de.mainz.dorvemex.messages.InvalidEmail;
import com.ibm.de.mainz.dorvemex.messages.InvalidPmrNumber;
import com.ibm.de.mainz.dorvemex.messages.InvalidRcmsId;
import com.ibm.de.mainz.dorvemex.messages.UnknownProject;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds what the user chose for one upload: its type, its id, the notify address, the files and
 * the flags, plus the errors from the last validate() call.
 */
public class TransferData {

	  /** Upload nach einer Pmr */	
	  public final static int PMR=0;
	  /** Upload nach einer RCMS */	
	  public final static int RCMS=1;
	  /** Upload nach einem Projekt */	
	  public final static int PROJECT=2;

	  /** Typ des Uploads PMR, RCMS oder PROJECT */	
      protected int upload_type=PMR;
	  /** ID des Uploads Pmr bzw. RCMS
	   *  	 */	
      protected String upload_id;
	  /** Email an die nach dem Upload eine Nachricht geschickt werden soll */	
      protected String notify;
	  /** Liste der Files fueer den Upload */	
      protected ArrayList<File> files;
      /** hat die Schachtel eine Verschlüsselung */
      protected boolean encrypted=false;
      /** hat die Schachtel eine Komprimierung */
      protected boolean compressed=false;
    
      /** Fehlermeldung die beim Validieren entstanden sind  */
      protected ArrayList<Messages> errors;
      
      /** set of filenames to identify double files
       *  Filename is absolute path getAbsolutePath()  */
      protected HashSet<String> filenames;

	  /**
	   * Speichert alle Daten eines Transfers ab.
	   */
	  public TransferData(){
		  files=new ArrayList<File>();
		  errors=new ArrayList<Messages>();
		  filenames=new HashSet<String>();
	  }

	  /**
	   * validates the upload_id and the notification email.
	   * The upload_id is invalid if it is missing or does not match
	   * the pattern of its upload type:<br>
	   * <ul>
	   * <li>PMR
	   * <li>RCMS
	   * </ul>
	   * if upload_type=PROJECT the id is validated against the
	   * projects regular expression of the application data
	   * 
	   * @return true if there are no invalid elements, else false
	   */
	  public boolean validate(){
		  return validate(true);
	  }

	  /**
	   * validates the upload_id and the notification email.
	   * The upload_id is invalid if it is missing or does not match
	   * the pattern of its upload type:<br>
	   * <ul>
	   * <li>PMR
	   * <li>RCMS
	   * </ul>
	   * if upload_type=PROJECT and serverConfigLoaded the id is validated
	   * against the projects regular expression of the application data
	   * 
       * @param serverConfigLoaded
       *            has the server config file been loaded? If not, project
       *            ids are not validated
       * 
	   * @return true if there are no invalid elements, else false
	   */
	  public boolean validate(boolean serverConfigLoaded){
		  AppData appdata=AppData.getAppData();
		  String country=null;
		  
		  // Errors from an earlier run are removed, so getErrorMessages() reflects only this call.
		  errors.clear();
		  
		  if (upload_id==null){
			  errors.add(new ErrorMissingId());
		  }else if (upload_type==PMR){
			  // Accepts, for example, "12345,ABC,678" or "12345.ABC.678"; comma and period may be
			  // mixed.
			  if (!upload_id.matches("^\\d{5}[.,]\\w{3}[.,]\\d{3}$")){
				  errors.add(new InvalidPmrNumber());
			  } else {
				  // Validation with country code
				  if (country!=null && appdata.getCountriesValidationRegex()!=null){
					  if (!country.matches(appdata.getCountriesValidationRegex())){
						  errors.add(new InvalidPmrNumber());
					  }
				  }
			  }
		  }else if (upload_type==RCMS){
			  // Accepts, for example, "AB12CD3.456" (seven word characters, a separator, then
			  // three digits).
			  if (!upload_id.matches("^\\w{7}[.,]\\d{3}$")){
				  errors.add(new InvalidRcmsId());
			  }else{
				  // Validation with country code
				  if (country!=null && appdata.getCountriesValidationRegex()!=null){
					  if (!country.matches(appdata.getCountriesValidationRegex())){
						  errors.add(new InvalidRcmsId());
					  }
				  }
			  }
		  }else if (upload_type==PROJECT){
       // Validate against the projects regex of the application data
		  if (serverConfigLoaded){
        if (upload_id==null){
          errors.add(new UnknownProject());
        } else if (appdata.getProjectsValidationRegex()==null) {
          errors.add(new UnknownProject(upload_id));
        } else {
          if (!upload_id.matches(appdata.getProjectsValidationRegex())){
            errors.add(new UnknownProject(upload_id));
          }
        }
        }
		  }
		  
      // email must be matching <name>@<domain>
      // domain must have at least 2 letters before the first dot
      if (notify!=null && !notify.matches("^\\S+@[^\\.]{2,}\\.\\S+$")) {
        errors.add(new InvalidEmail());
      }
		  
		  return errors.isEmpty();
	  }
	  
	  /**
	   * Liefert einen String mit Type und ID.
	   * @return Typ und ID, durch "-" getrennt
	   */
	  public String getIdString(){
		  // Commas become dots so both separators give the same string, e.g. "PMR-12345.ABC.678".
		  // This throws if upload_id is null.
		  return getUpload_typeAsString()+"-"+upload_id.replaceAll(",", ".");
	  }

	public int getUpload_type() {
		return upload_type;
	}
	
	/**
	 * Liefert die TransferTypen PMR, RCMS oder PROJECT als String
	 * @return der Typ als String
	 */
	public String getUpload_typeAsString() {
		return (upload_type ==PMR)?"PMR":(upload_type ==RCMS)?"RCMS":(upload_type ==PROJECT)?"PROJECT":"";
	}

	public void setUpload_type(int upload_type) {
		// Values other than PMR, RCMS or PROJECT are ignored and the previous type is kept.
		if (upload_type ==PMR || upload_type ==RCMS || upload_type ==PROJECT)
		  this.upload_type = upload_type;
	}

	public String getUpload_id() {
		return upload_id;
	}

	public void setUpload_id(String upload_id) {
		this.upload_id = upload_id;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		// The address is trimmed on the way in, so validate() and S000File see it without
		// surrounding whitespace.
		this.notify = StringUtils.trim(notify);
	}

	public ArrayList<File> getFiles() {
		return files;
	}

	public void addFile(File file) {
	  // Duplicates are detected by absolute path, so the same file added through a different
	  // relative path is still found.
	  String fn = file.getAbsolutePath();
	  // check if file is allready in files or file length is 0 
	  if (this.filenames.contains(fn)) return;
	  // Empty files are skipped, and so are files that do not exist, since File.length() returns 0
	  // for them.
	  if (file.length()==0) return;
      filenames.add(fn);
	  this.files.add(file);
	}

	public void clearFilesList() {
		files.clear();
		filenames.clear();
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	@Override
	public String toString() {
		StringBuffer output=new StringBuffer(100);
		if (upload_id!=null) switch(upload_type){
			  case 0: output.append("PMR: "+upload_id+"\n"); break;
			  case 1: output.append("RCMS: "+upload_id+"\n");break;
			  case 2: output.append("Project: "+upload_id+"\n");break;
		  }
		output.append("Compression: "+((compressed)?"on":"off")+"\n");
		output.append("Encryption : "+((encrypted)?"on":"off")+"\n");
		for(File file :files) output.append("File: "+file.getPath()+"\n");
		return output.toString();
	}

	public void clearFiles() {
		// The list is replaced and filenames is cleared, so the same files can be added again.
		files=new ArrayList<File>();
		filenames.clear();
	}

	/**
	 * Listet die Fehlermeldungen auf, die beim validate auftraten.
	 * @return Liste der Fehlermeldungen
	 */
	public ArrayList<Messages> getErrorMessages() {
		return errors;
	}

}
