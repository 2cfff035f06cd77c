package com.synonex.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * Class to implement a form post.
 */
public class WebForm 
{
	/**
	 * Fields keep insertion order, and parts and pairs are written in this order.
	 */
	protected Vector priv_fields = new Vector();
	/**
	 * Created once and reused, so the boundary in the Content-Type header matches the one in the
	 * body. clearFields keeps it.
	 */
	protected String boundaryString = null;

	String formEncType = "application/x-www-form-urlencoded";
	/**
	 * Only setEncodingType clears this. The encoding given to the constructor does not stop auto
	 * switching.
	 */
	boolean autoSetFormEncoding = true;
	
	/** Public constructor */
	public WebForm() 
	{

	}

	/** Public constructor that sets the encoding type immediately.
	* @param encodingType one of "application/x-www-form-urlencoded" or "multipart/form-data"
	*/
	public WebForm(String encodingType) 
	{
		privSetEncodingType(encodingType);
	}

	/** Add a field to the form. The field should be constructed using the WebFormField class.
	* @param newField the object to add.
	*/
	public void addField(WebFormField newField) 
	{
		this.priv_fields.addElement(newField);
		
		/* Auto-switch the encoding type if we add a file upload field */
		if (newField.isFileUploadField() && this.autoSetFormEncoding) {
			// The switch is one-way. Nothing switches back to urlencoded, and a field whose type
			// changes after being added is not re-checked.
			this.formEncType = "multipart/form-data";
		}
	}

	/** How many fields are in the form?
	* @return the number of fields in the form.
	*/
	public int countFields() 
	{
		return this.priv_fields.size();
	}

	/** Clear out all currently set fields. */
	public void clearFields()
	{
		this.priv_fields= new Vector();
	}
	
	/** Get the content type header for the entire form's data content.
	 * @return a HTTP header string suitable for use in a HTTP request 
	 * containing this form.
	 */
	public String getContentTypeHeader() 
	{
		// The boundary is made even for urlencoded forms, so a later switch to multipart reuses
		// it.
		if (this.boundaryString == null) {
			this.boundaryString = makeBoundaryString();
		}
		if (this.formEncType.equalsIgnoreCase("multipart/form-data")) {
			return "multipart/form-data; boundary="+this.boundaryString;
		} else {
			return "application/x-www-form-urlencoded";
		}
	}
    
	/** Create a form boundary string */
	private String makeBoundaryString() 
	{
		// The millisecond clock is the only part that varies. Nothing checks that the boundary is
		// absent from the field data.
		return "------=EMCA=---------"+System.currentTimeMillis();
	}
	
	/** Get an encoded string representative of this form's fields. Spaces and other control 
	 * characters are translated according to their encoding method.
	 * @return An encoded string which can be easily sent in an HTTP connection.
	 */
	public String getEncodedForm() throws IOException 
	{
		
		String returnVal = null;
		
		// An empty form yields "" rather than a lone closing boundary.
		if (countFields() == 0) {
			/* No fields, nothing to return */
			return "";
		}
		
		if (this.formEncType.equalsIgnoreCase("multipart/form-data")) {
			
			/* Make a string that separates each field. Just make something at random. 
			   * and hope its unique inside the posted form data. 
			*/
			if (this.boundaryString == null) {
				this.boundaryString = makeBoundaryString();
			}

			returnVal="";

			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);

				if (f.isFileUploadField() ) {
					
					/* Important to keep the relative order of the fields with 
					 * respect to each other. Formatting of the string and 
					 * finding the size of a files content is what its all about */
					returnVal+="\r\n--"+this.boundaryString
						+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"; filename=\""+f.getFileName()+"\""
						+"\r\nContent-Type: "+f.getContentType()
						+"\r\n\r\n";
					
					// The whole file is held in memory, sized from the file's length before it is
					// opened.
					byte[] buf = new byte[(int) f.getFileLength()];
					
					/* Create the input stream */
					FileInputStream fIn = f.getFileInputStream();
					
					try {
						// ISO-8859-1 maps each byte to one char from 0 to 255. The content comes
						// back intact only if the string is turned back into bytes with
						// ISO-8859-1.
						fIn.readNBytes(buf, 0, buf.length);
					
						/* Append this string value to the return string, one char a byte */
						returnVal+=new String(buf, "ISO-8859-1");
					} finally {
						/* Close this file for now */
						try {
							if (fIn != null)
								fIn.close();
						} catch (Exception e) {
							// do nothing
						}
					}
				} else {
					/* A regular text field - just append it */
					returnVal+="\r\n--"+this.boundaryString
						+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"\r\n\r\n"
						+f.getFieldValue();
				}
			} 
			/* next field */
			
			/* Don't forget to add the final boundary string after the 
				* last data content. Note that there are an extra 2 dashes
				* after the boundaryString.
				*/
			returnVal+="\r\n--"+this.boundaryString+"--\r\n";
            
		} else {
            
			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);
				// returnVal starts null, so no "&" comes before the first pair. For example,
				// fields a=1 and b=2 give "a=1&b=2".
				if (returnVal == null) {
					returnVal = f.getEncodedField();
				} else {
					returnVal += "&" + f.getEncodedField();
				}
			}
		}
		return returnVal;
	}

	/** Get an encoded string representative of this form's fields.
	 * @return The length (in bytes) of the form data that writeEncodedForm() writes 
	 */
	public int getEncodedFormLength() throws IOException 
	{
		// This must count exactly the bytes that writeEncodedForm writes, because callers send it
		// as Content-Length.
		int totalSize = 0;
		
		if (countFields() == 0) {
			/* No fields, nothing to return */
			return 0;
		}
		
		if (this.formEncType.equalsIgnoreCase("multipart/form-data")) {
			/* Make a string that separates each field. Just make something at random. 
			and hope its unique inside the posted form data.
			*/
			if (this.boundaryString == null) {
				this.boundaryString = makeBoundaryString();
			}

			String returnVal="";

			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);
				
				if (f.isFileUploadField()) {
					/* Important to keep the relative order of the fields with 
					 * respect to each other. Formatting of the string and 
					 * finding the size of a files content is what its all about */
					returnVal="\r\n--"+this.boundaryString
						+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"; filename=\""+f.getFileName()+"\""
						+"\r\nContent-Type: "+f.getContentType()
						+"\r\n\r\n";
					
					// Part headers are measured with the same default-charset getBytes() that the
					// writer uses.
					totalSize += returnVal.getBytes().length;
					// File bytes are counted from the file's length, not read.
					totalSize += f.getFileLength();
				} else {
					/* A regular text field - just append it to the other */
					returnVal="\r\n--"+this.boundaryString
						+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"\r\n\r\n"
						+f.getFieldValue();
					totalSize += returnVal.getBytes().length;
				}
			} 
			/* next field */
						
			/* Don't forget to add the final boundary string after the 
				* last data content. Note that there are an extra 2 dashes
				* after the boundaryString.
				*/
			
			returnVal="\r\n--"+this.boundaryString+"--\r\n";
			
			// The closing delimiter is CR LF, two dashes, the boundary, two dashes and CR LF. That
			// is the boundary length plus 8, e.g. 42 for a 34-char boundary.
			totalSize += returnVal.length();
		} else {
	
			
			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);
				
				if (i==0) {
					// For example, "a=1" then "&b=2" count 3 + 4 = 7 bytes.
					totalSize += f.getEncodedField().getBytes().length;
				} else {
					totalSize += ("&"+f.getEncodedField()).getBytes().length;
				}
			}
		}
		return totalSize;
	}


	/** Write an encoded string representative of this form's fields to the specified stream.
	 * @param out The stream to which the resulting form data will be written.
	 */
	public void writeEncodedForm(OutputStream out) throws IOException 
	{
		FileInputStream fIn = null;
		
		if (countFields() == 0) {
			/* No fields, nothing to return */
			return;
		}
		
		if (this.formEncType.equalsIgnoreCase("multipart/form-data")) {
			
			/* Make a string that separates each field. Just make something at random. 
				* and hope its unique inside the posted form data.
				*/
			if (this.boundaryString == null) {
				this.boundaryString = makeBoundaryString();
			}
						
			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);
				
				if (f.isFileUploadField() ) {
					/* Important to keep the relative order of the fields with 
					 * respect to each other. Formatting of the string and 
					 * finding the size of a files content is what its all about */
					
				out.write(("\r\n--"+this.boundaryString
					+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"; filename=\""+f.getFileName()+"\""
					+"\r\nContent-Type: "+f.getContentType()
					+"\r\n\r\n").getBytes());
					
					long lengthOfInputStream = f.getFileLength();
					int numRead = 0;
					int totalRead = 0;
					// File data is copied in 8 KB chunks, so the whole file is never in memory at
					// once.
					byte[] buffer = new byte[8192];
					
					fIn = f.getFileInputStream();
					
					try {
						/* Copy exactly 'lengthOfInputStream' bytes of the file */
						while (totalRead < lengthOfInputStream) {
							// Copying stops once the byte count from getFileLength has been
							// reached.
							numRead = fIn.read(buffer);
							totalRead += numRead;
							
							/* Write to the stream now */
							out.write(buffer, 0, numRead);
						}
					} finally {
						try {
							if (fIn != null)
								fIn.close();
						} catch (Exception e) {
							// do nothing
						}
					}

				} else {
					
					/* A regular text field - just append it to the other */
					out.write(("\r\n--"+this.boundaryString
						+"\r\nContent-Disposition: form-data; name=\""+f.getFieldName()+"\"\r\n\r\n"
						+f.getFieldValue()).getBytes());
				} // end if-then-else: file upload or other?
			} /* next field */
						
			/* Don't forget to add the final boundary string after the 
				* last data content. Note that there are an extra 2 dashes
				* after the boundaryString.
				*/
			out.write(("\r\n--"+this.boundaryString+"--\r\n").getBytes());
            
		} else { /* not a file upload - url encode it */
	
			for (int i=0; i<this.priv_fields.size(); i++) {
				
				WebFormField f = (WebFormField) this.priv_fields.elementAt(i);
				
				if (i==0) {
					// Only the later pairs get a leading "&", the same as in getEncodedFormLength.
					out.write(f.getEncodedField().getBytes());
				} else {
					out.write(("&"+f.getEncodedField()).getBytes());
				}
			}
		}
	}

	/** Does this form contain file upload fields?
	 * @return True if the form contains at least one file upload type field
	 */
	public boolean isFileUpload() 
	{
		for (int i=0; i<this.priv_fields.size(); i++) {
			if (((WebFormField) this.priv_fields.elementAt(i)).isFileUploadField()) {
				return true;
			}
		}
		return false;
	}

	/** Set the encoding type for the form. Use one of the two valid encoding types, 
	 * application/x-www-form-urlencoded or multipart/form-data. Calling this method 
	 * will prevent any auto switching of encoding type based on uploaded files.
	 * @param encodingType One of the following constants: 
	 * 'application/x-www-form-urlencoded' or 
	 * 'multipart/form-data' for file upload forms.
	 */
	public void setEncodingType(String encodingType)
	{
		// Once the encoding is set here, addField no longer switches it.
		this.autoSetFormEncoding = false;
		this.formEncType = encodingType;
	}

	private void privSetEncodingType(String encodingType)
	{
		this.formEncType = encodingType;
	}

	/* Helper for testing the form post methods: returns the n-th whitespace-separated token */
	static public String getArg(String in, int argNumber)
	{
		StringTokenizer toks = new StringTokenizer(in);
		// argNumber counts from 1. Asking for more tokens than the line has throws
		// NoSuchElementException.
		for (int i=1; i<argNumber; i++) toks.nextToken();

		return toks.nextToken();
	}

	/** Main test routine */
	static public void main(String args[])
	{
		mainLoop(args);
	}

	static public void mainLoop(String args[])
	{

		boolean done = false;

		String prompt = "[q, new, add[file], dump, dumptofile <filename>, ?]";
		WebForm form = new WebForm();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		while (done == false) {
			try {
				System.out.println(prompt);
				System.out.print("==>");

				String line = in.readLine();

				// A null line means the end of input.
				if (line == null || line.equals("q")) {
					done = true;
				} else if (line.startsWith("new") || line.startsWith("n")) {
					form = new WebForm();
				} else if (line.startsWith("addfile") || line.startsWith("af")) {
					WebFormField f = null;

					// The syntax is addfile <name> <path>.
					File aFile = new File(getArg(line,3));
					f = new WebFormField();
					f.setFieldName( getArg(line,2) );
					f.setFieldValue( aFile );

					form.addField(f);

					System.out.println("Adding file to form: "+
					f.getFieldName()+" = "+aFile.getName());

				} else if (line.startsWith("add") || line.startsWith("a")) {
					WebFormField f = null;

					f = new WebFormField();
					f.setFieldName( getArg(line,2) );
					// The value is everything after the field name and one separator. For example,
					// "add user John Doe" gives the name user and the value John Doe.
					f.setFieldValue( line.substring(
						line.indexOf(f.getFieldName(), getArg(line,1).length())+
						f.getFieldName().length()+1) );

					form.addField(f);

					System.out.println("Adding file to form: "+
					f.getFieldName()+" = "+f.getFieldValue());

				} else if (line.startsWith("dumptofile")) {
					String filename = getArg(line,2);
					FileOutputStream out = new FileOutputStream(filename);
					try {
						// The length line comes from the same form as the body, so it must match
						// what writeEncodedForm writes.
						out.write(("Content-Length: "+form.getEncodedFormLength()+"\r\n").getBytes());
						form.writeEncodedForm(out);
					} finally {
						out.close();
					}
				} else if (line.startsWith("dump") || line.startsWith("d")) {
					
					System.out.println("Content-Length: "+form.getEncodedFormLength());
					System.out.println("Content-Type: "+form.getContentTypeHeader());
					form.writeEncodedForm(System.out);
					
				} else {
					System.out.println("You said: "+line);
				}

				System.out.println("");

			} catch (Exception e) {
				// Errors are printed and the loop keeps reading commands.
				e.printStackTrace();
			}
		} /* end: while */

		System.out.println("Bye.");
	} 
}
