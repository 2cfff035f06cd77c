package com.synonex.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

/** 
 * Class to hold one field of an HTML form post
 */
public class WebFormField 
{

	public static final int TEXT_FIELD = 0;
	public static final int FILE_FIELD = 1;
	
	/**
	 * A text field with this name sends its value, unencoded, as the whole post body.
	 */
	public static final String RAW_POST_DATA = "_!_RAW_!_";
	
	/**
	 * This is static, so it turns tracing on or off for every field at once.
	 */
	public static boolean traceExecution = false;

	protected int fType = TEXT_FIELD;
	protected String fieldName = null;
	protected String fieldValue = null;
	protected File fileToUpload = null;

	/** Public constructor */
	public WebFormField() 
	{
 		
	}
	
	/** Public constructor
	 * @param type The field type must be one of the following:
	 * <li> WebFormField.TEXT_FIELD (the default)
	 * <li> WebFormField.FILE_FIELD
	 */
	public WebFormField(int type) throws Exception 
	{
		trace("Setting form field type to "+translateFieldType());
		
		setFieldType(type);
		
	}
	
	/** Public constructor
	 * @param type The field type must be one of the following:
	 * <li> WebFormField.TEXT_FIELD (the default)
	 * <li> WebFormField.FILE_FIELD
	 */
	public WebFormField(int type, String fldName, String fldValue) 
		throws Exception 
	{
		
		/* Delegate method calls to provide strict parameter checking */
		setFieldType(type);
		// The setters do the checking. setFieldType throws for any type other than TEXT_FIELD or
		// FILE_FIELD.
		setFieldName(fldName);
		setFieldValue(fldValue);
		
	}
	
	/** Sets the name of the form field.
	 * <br>This method will set the name of the form field.
	 * <br>Example:
	 <pre>
		WebFormField f = new WebFormField();
		f.setFieldName("UserName");
	 </pre>
	 * @param name The name of the form field. E.g. UserName in the following: 
	 <pre>
	 &lt;form action="index.do"&gt;
	 Username: &lt;input type="text" name="UserName"&gt;
	 Password: &lt;input type="password" name="Password"&gt;
	 &lt;input type="submit"&gt;
	 &lt;/form&gt;
	 </pre>
	 */
	public void setFieldName(String name) 
	{
		trace("Setting field name: "+name);
		
		this.fieldName = name;
	}

	public String getFieldName() 
	{
		return this.fieldName;
	}
	
	/** Sets the value of the form field.
	 * <br>Example:
	 <pre>
		WebFormField f = new WebFormField();
		f.setFieldValue("John Doe");
	 </pre>
	 * 
	 * @param value The value of the form field. E.g. John Doe in the following: 
	 <pre>
	 &lt;form action="index.do"&gt;
	 Username: &lt;input type="text" value="John Doe" name="UserName"&gt;
	 Password: &lt;input type="password" name="Password"&gt;
	 &lt;input type="submit"&gt;
	 &lt;/form&gt;
	 </pre>
	 */
	public void setFieldValue(String value) 
	{
		trace("Setting field value to: "+
			((value != null && value.length()>100)?(value.substring(0, 100)+"..."):value));
		
		this.fieldValue = value;
	}
	
	/** Sets the value of the form field to a file and makes it a file upload field.
	 * <br>Example:
	 <pre>
		WebFormField f = new WebFormField();
		f.setFieldValue(new File("Picture.jpg"));
	 </pre>
	 * 
	 * @param fileToUpload The file to upload with the form.
	 */
	public void setFieldValue(File fileToUpload) throws Exception 
	{
		try {
			// A null file throws NullPointerException here. Only an IOException from
			// getCanonicalPath is ignored.
			trace("Setting field value to a file: "+
				fileToUpload.getCanonicalPath());
		} catch (IOException e) {
			// don't worry about it.
		}
		
		// Setting a file always makes this a file field.
		setFieldType(FILE_FIELD);
		this.fileToUpload = fileToUpload;
	}

	/** Gets the value of the form field. */
	public String getFieldValue() 
	{
		
		// File fields report the file name, or "" when no file is set.
		if (this.fType == TEXT_FIELD) {
			
			return this.fieldValue;
			
		} else if (this.fileToUpload != null) {
			
			return this.fileToUpload.getName();
			
		} else {
			
			return "";
		}
	}

	/** Gets an InputStream for this field's file data content
	* @return an FileInputStream for this field's file value.
	*/
	public FileInputStream getFileInputStream() 
		throws IOException 
	{
		if (this.fileToUpload == null) {
			throw new FileNotFoundException("No file set for this field");
		}
		
		// Each call opens a new stream, and the caller must close it.
		return new FileInputStream(this.fileToUpload);
	}
	
	/** Gets the content type of the form field file.
	* @return image/gif or image/jpeg by file suffix, 
	* otherwise application/octet-stream
	*/
	public String getContentType() 
	{
		/* Default for unknown file types */
		String contentType = "application/octet-stream";
		
		String fName = getFileName();
		if (fName == null) {
			return "";
		}

		// Only the text after the last dot counts, ignoring case. "photo.JPG" gives image/jpeg,
		// while "a.tar.gz" and names with no dot give application/octet-stream.
		int suffixPosition = fName.lastIndexOf('.');
		if (suffixPosition != -1) {
			/* A suffix was found */
			
			String ext = fName.substring(suffixPosition+1);
			try {
				if (ext.equalsIgnoreCase("gif")) {
					contentType = "image/gif";
				} else if (ext.equalsIgnoreCase("jpg") ||
						   ext.equalsIgnoreCase("jpeg")) {
					contentType = "image/jpeg";
				} 
			} catch (Exception e) {
				System.out.println("Error examining file suffix in " +
					"WebFormField.getContentType(): "+ext);
				
				e.printStackTrace(System.out);
			}
		}
		
		trace("Returning form file upload content-type = "+contentType);
		
		return contentType;
	}

	/** Gets the string file name of the form field.
	* @return The filename of the file upload field, or "" if 
	* no file is set.
	*/
	public String getFileName() 
	{
		if (this.fileToUpload == null) {
			return "";
		} else {
			return this.fileToUpload.getName();
		}
	}
	
	/** Returns the length of the file (if any) that this field
	* contains as its value.
	* @return The length of the value of the form field. This will 
	* translate into the size of the actual file for FILE fields.
	*/
	public long getFileLength() 
	{
		if (this.fileToUpload == null) {
			return 0;
		} else {
			// File.length returns 0 for a missing file, so a missing file counts as empty.
			return this.fileToUpload.length();
		}
		
	}

	/** Is this a file upload field?
	 * @return True if the field is a file-upload field, false otherwise.
	 */
	public boolean isFileUploadField() 
	{
		return (this.fType == FILE_FIELD);
	}


	/** Changes the type of this field. Default is TEXT_FIELD.
	 * @param type one of the two field types: WebFormField.FILE_FIELD or WebFormField.TEXT_FIELD
	 */
	public void setFieldType(int type) throws Exception 
	{
		switch (type) {
			case TEXT_FIELD:
			case FILE_FIELD:
				this.fType = type;
				break;
	
			default:
				throw new Exception("Invalid form field type");
		}
	}

	/** Generates a valid standard web form post string for this field
	 * such that it can be posted over a TCP connection to the HTTP
	 * server. Form values are encoded as necessary.
	 * @return A string suitable for use as a Content-Type=application/x-www-form-urlencoded
	 * string.
	 */
	public String getEncodedField() 
	{
		// File fields add nothing to urlencoded output.
		if (this.fType != TEXT_FIELD) {
			return "";
		}
		
		if (RAW_POST_DATA.equals(this.fieldName)) {
			/* A special raw post data field discovered. Treat this fieldValue
			 * as the entire content of the post data.
			 */
			trace("Returning raw post data from getEncodedField()");
			// Returned verbatim, with no name and no "=".
			return this.fieldValue;
		}
				
		if (this.fieldValue == null) {
			trace("Null field VALUE");
			// A null name or value is replaced with "" in the field itself, so the change
			// persists.
			this.fieldValue = "";
		}
		if (this.fieldName == null) {
			trace("Null field NAME");
			this.fieldName = "";
		}
		
		// URLEncoder.encode(String) uses the platform default charset and turns spaces into "+".
		// For example, the name "User Name" with the value "a&b" gives "User+Name=a%26b".
		return (URLEncoder.encode(this.fieldName)+"="+
			URLEncoder.encode(this.fieldValue));
	}
    
	/** Returns the byte size of the encoded field */
	public int getEncodedFieldSize() 
	{
		if (this.fType == TEXT_FIELD) {
			// The byte count uses the platform default charset, the same as the form writer.
			return getEncodedField().getBytes().length;
		} else {
			return 0;
		}
	}
	
	/* Show the text of the current field type */
	private String translateFieldType() 
	{
		switch (this.fType) {
			case TEXT_FIELD:
				return "TEXT";
			case FILE_FIELD:
				return "FILE";
		}
		
		return "UNKNOWN";
	}

	private void trace(String s) {
		if (traceExecution) {
			System.out.println(s);
		}
	}
}
