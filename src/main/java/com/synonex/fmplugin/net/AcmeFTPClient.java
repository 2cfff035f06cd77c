/*
 * Wraps an Apache Commons Net FTPClient with connection, login, listing, transfer and directory
 * operations. A connect with credentials runs on a second thread that executes run() on this
 * object, while the caller waits up to ConnectTimeout seconds and then reads the shared Connected
 * flag and the socket state. Uploads and downloads go through line-by-line ASCII copying or the
 * library's own byte copying, chosen by FileTransferMode. ascii(), image() and binary() set that
 * mode together with the server's file type. In debug mode the object also receives every protocol
 * command and reply and prints a transcript with password lines masked.
 */
package com.synonex.fmplugin.net;

import com.synonex.fm.FMPluginBroker;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketException;

public class AcmeFTPClient extends Thread implements ProtocolCommandListener {
    
    /**
     * Prefix put before every transcript line printed by the protocol listener methods.
     */
    private String FTP_TRANSCRIPT_ID = "[FTP] ";
    public final static int NO_ACTION = 0;
    public final static int CONNECT = 1;
    public final static int DOWNLOAD = 2;
    public final static int UPLOAD = 3;
    protected FTPClient ftp = null;
    protected String LastServerMessage = null;
    protected int CurrentAction = NO_ACTION;
    /**
     * Seconds, not milliseconds: connect() and the join in the three-argument connect() both
     * multiply it by 1000, so the default 30 gives 30000 ms.
     */
    protected int ConnectTimeout = 30; // default 30 seconds
    /**
     * Set true by connect(host) once the server greets positively, then overwritten by the login
     * result in run(); logout() and disconnect() clear it. It therefore tracks login, while
     * isConnected() reports only the socket.
     */
    protected boolean Connected = false;
    private String Host = null;
    private String UserName = null;
    private String Pass = null;
    /**
     * Starts at ASCII, matching the FTP protocol's default type; the store and retrieve methods
     * choose their copying path from this field, so it must stay in step with the server's type.
     */
    private int FileTransferMode = FTP.ASCII_FILE_TYPE;
    
    /** Creates new AcmeFTPClient */
    public AcmeFTPClient() {
        try {
            ftp = new FTPClient();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // The listener is registered only when debugging, so the transcript methods below are
        // never called otherwise.
        if (FMPluginBroker._debug) {
            System.out.println("Adding protocol listener.");
            ftp.addProtocolCommandListener(this);
        }
    }
    
    /**
     * Body of the connect thread started by connect(host, userName, password); it uses the Host,
     * UserName and Pass fields stored just before start().
     */
    public void run() {
        try {
            FMPluginBroker.debug(this, "Beginning async connection to " + Host);
            
            this.connect(Host);
            // connect() has already disconnected on a refused greeting, so this branch only logs;
            // login is attempted only after a positive reply.
            if (! FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                FMPluginBroker.debug(this, "FTP Server refused connection");
                ftp.disconnect();
            } else {
                // A read timeout of 0 waits without limit for replies once the session is open.
                ftp.setSoTimeout(0);
                // A failed login leaves Connected false even though the socket is open, so the
                // waiting caller sees false.
                Connected = this.login(UserName, Pass);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            LastServerMessage = "ERR: " + ex.getMessage();
        } finally {
            FMPluginBroker.debug(this, "Connect thread finished and dying.");
        }
    }
    
    public boolean connect(String host) throws IOException, SocketException {
        boolean rval = false;
        try {
            FMPluginBroker.debug(this, "Connect Timeout = " + ftp.getDefaultTimeout());
            // The default timeout applies to the socket opened by ftp.connect, bounding how long
            // opening the connection may take.
            ftp.setDefaultTimeout(this.ConnectTimeout * 1000);
            FMPluginBroker.debug(this, "Connect Timeout = " + ftp.getDefaultTimeout());
            ftp.connect(host);
            if (! FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                LastServerMessage = "FTP server refused connection.";
                return false;
            }
            Connected = true;
            rval = true;
        } finally {
            FMPluginBroker.debug(this, "resetting default netops timeout to 0");
            // Runs on success, refusal and exception alike, so sockets opened later get no default
            // timeout. Exceptions from ftp.connect still propagate after this.
            ftp.setDefaultTimeout(0);
        }
        return rval;
    }
    
    /**
     * Returns only what is seen when join returns: if the thread is still working after
     * ConnectTimeout seconds, the result reflects the state at that moment and the thread keeps
     * running. Errors raised on the thread are not thrown here; check getLastServerMessage().
     */
    public boolean connect(String host, String userName, String password) throws IOException, SocketException {
        FMPluginBroker.debug(this, "Initiating connection to ftp server");
        
        Host = host;
        UserName = userName;
        Pass = password;
        Thread connectThread = new Thread(this);
        connectThread.start();
        try {
            // Waits at most ConnectTimeout * 1000 ms, for example 30000 ms with the default.
            connectThread.join(this.ConnectTimeout * 1000);
            return ftp.isConnected() && Connected;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public boolean login(String userName, String password) throws IOException, SocketException {
        return ftp.login(userName, password);
    }
    
    public void logout() throws IOException {
        ftp.logout();
        // Only the session ends here; the socket stays open and isConnected() can still be true.
        LastServerMessage = ftp.getReplyString();
        Connected = false;
    }
    
    public void disconnect() throws IOException {
        try {
            // If logout throws, the finally block still closes the socket and clears Connected
            // before the exception propagates.
            ftp.logout();
        } finally {
            ftp.disconnect();
            Connected = false;
        }
    }
    
    /**
     * A null path lists the server's current working directory instead.
     */
    public FTPFile[] ls(String path) throws IOException {
        if (path == null) {
            return ftp.listFiles(this.printWorkingDirectory());
        }
        return ftp.listFiles(path);
    }
    
    public FTPFile[] listFiles(String path) throws IOException {
        return ls(path);
    }
    
    /**
     * path must not be null. A relative path is resolved against the working directory, so
     * "docs/a.txt" with working directory "/home" becomes "/home/docs/a.txt".
     */
    public FTPFile getFileInfo(String path) throws IOException {
        // does it have a leading slash?
        if (! path.startsWith("/")) {
            // no, so add current directory & '/'
            path = printWorkingDirectory() + "/" + path;
        }
        
        FTPFile[] files = this.ls(path);
        if (files == null) {
            return null;
        } else if (files.length == 1 && path.endsWith("/" + files[0].getName())) {
            return files[0];
        } else {
            // this is odd; the filename cannot be the root directory ('/')
            // or the server returned more than one file with the same name
            if (path.equals("/")) {
                throw new IOException("Can't get info about the root directory");
            } else {
                // remove trailing '/' if present
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                
                // Lists the parent and searches it for the last path segment: for "/home/docs" it
                // lists "/home" and looks for "docs".
                files = this.ls(path.substring(0, path.lastIndexOf("/")));
                if (files != null) {
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().equals(name)) {
                            return files[i];
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * A single entry counts only if its name equals the path or its last segment; several entries
     * mean the path is a directory with contents. An empty directory lists no entries and returns
     * false.
     */
    public boolean remoteFileExists(String path) throws IOException {
        if (path == null) {
            throw new IOException("No file name or path specified");
        }
        FTPFile[] files = ftp.listFiles(path);
        if (files == null || files.length == 0) {
            return false;
        } else if (files.length == 1) {
            return files[0].getName().equals(path) || path.endsWith("/" + files[0].getName());
        } else {
            return true;
        }
    }
    
    public String listHelp(String command) throws IOException {
        // A null command asks the server for its general help text.
        if (command == null) {
            return ftp.listHelp();
        } else {
            return ftp.listHelp(command);
        }
    }
    
    public String[] remoteListNames(String path) throws IOException {
        if (path == null) {
            return ftp.listNames(this.printWorkingDirectory());
        } else {
            return ftp.listNames(path);
        }
    }
    
    /**
     * Reads the local data as lines in the platform's default charset and writes each with CRLF,
     * so LF and CRLF input both go out as CRLF.
     */
    private boolean storeAsciiStream(String remotePath, InputStream localStream) throws CopyStreamException, IOException {
        String s = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        
        OutputStream remoteStream = ftp.storeFileStream(remotePath);
        // A null stream means the server did not open the data connection; its reply text becomes
        // the exception message.
        if (remoteStream == null) {
            throw new IOException(ftp.getReplyString());
        }
        
        reader = new BufferedReader(new InputStreamReader(localStream));
        writer = new PrintWriter(new OutputStreamWriter(remoteStream));
        
        while ((s = reader.readLine()) != null) {
            writer.print(s + "\r\n");
        }
        writer.flush();
        // The data connection must be closed before completePendingCommand, which reads the
        // server's transfer-complete reply; without closing, that reply would not arrive.
        writer.close();
        return ftp.completePendingCommand();
    }
    
    /**
     * Stores a file on the server using the supplied name. Returns
     * true on success or false on error.
     */
    public boolean storeFile(String localPath, String remoteName) throws FileNotFoundException, IOException {
        FileInputStream localStream = null;
        File localFile = null;
        try {
            localFile = new File (localPath);
            if (! localFile.exists()) {
                throw new FileNotFoundException(localPath + " not found");
            }
            
            if (localFile.isDirectory()) {
                throw new IOException(localPath + " is a directory.");
            }
            
            // With no remote name, the local file's own name is used, so the file lands in the
            // server's current working directory.
            if (remoteName == null) {
                remoteName = localFile.getName();
                int i = remoteName.lastIndexOf("/");
                if (i >=0) {
                    remoteName = remoteName.substring(i + 1);
                }
            }
            localStream = new FileInputStream(localFile);
            if (FileTransferMode == FTP.ASCII_FILE_TYPE) {
                return this.storeAsciiStream(remoteName, localStream);
            } else {
                return ftp.storeFile(remoteName, localStream);
            }
        } catch (FTPConnectionClosedException e) {
            e.fillInStackTrace();
            throw e;
        } catch (CopyStreamException e) {
            e.fillInStackTrace();
            e.getIOException().printStackTrace();
            System.out.println("Bytes transferred before error: " + e.getTotalBytesTransferred());
            throw e;
        } catch (IOException e) {
            e.fillInStackTrace();
            throw e;
        } finally {
            // Closes the local file on success and on every failure path.
            if (localStream != null) {
                localStream.close();
            }
        }
    }
    
    public boolean storeString(String content, String remoteName) throws IOException {
        InputStream localStream = null;
        try {
            // A null content uploads an empty file; getBytes below uses the platform's default
            // charset.
            if (content == null) {
                content = "";
            }
            
            if ((remoteName == null) || (remoteName.length() == 0)) {
                throw new IOException("Missing remote file name");
            }
            
            localStream = new ByteArrayInputStream(content.getBytes());
            if (FileTransferMode == FTP.ASCII_FILE_TYPE) {
                return this.storeAsciiStream(remoteName, localStream);
            } else {
                return ftp.storeFile(remoteName, localStream);
            }
        } catch (FTPConnectionClosedException e) {
            e.fillInStackTrace();
            throw e;
        } catch (CopyStreamException e) {
            e.fillInStackTrace();
            e.getIOException().printStackTrace();
            System.out.println("Bytes transferred before error: " + e.getTotalBytesTransferred());
            throw e;
        } catch (IOException e) {
            e.fillInStackTrace();
            throw e;
        } finally {
            if (localStream != null) {
                localStream.close();
            }
            localStream = null;
        }
    }
 
    /**
     * println ends each line with the platform's line separator, so CRLF lines from the server are
     * rewritten to local line endings. The local stream is flushed but not closed; callers close
     * it.
     */
    private boolean retrieveAsciiStream(String remotePath, OutputStream localStream) throws CopyStreamException, IOException {
        String s = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        
        InputStream remoteStream = ftp.retrieveFileStream(remotePath);
        if (remoteStream == null) {
            throw new IOException(ftp.getReplyString());
        }
        
        reader = new BufferedReader(new InputStreamReader(remoteStream));
        writer = new PrintWriter(new OutputStreamWriter(localStream));
        
        try {
            while ((s = reader.readLine()) != null) {
                writer.println(s);
            }
            writer.flush();
        } finally {
            // Closing the reader closes the data connection, which must happen before
            // completePendingCommand can read the final reply.
            reader.close();
        }
        // PrintWriter does not throw on write errors, so checkError() is needed to report a failed
        // local write as false.
        return ftp.completePendingCommand() && ! writer.checkError();
    }
    
    /**
     * Retrieves a file from the server using the supplied name. Returns
     * true on success or false on error.
     */
    public boolean retrieveFile(String remotePath, String localPath, boolean replace) throws FileNotFoundException, IOException {
        FileOutputStream localStream = null;
        boolean success = false;
        boolean localFileOpened = false;
        File localFile = null;
        
        try {
            localFile = new File (localPath);
            boolean localFileExists = localFile.exists();
            if (localFileExists && (! replace)) {
                throw new FileNotFoundException(localPath + " exists. specify replace option to overwrite it.");
            }
            
            if (localFileExists && localFile.isDirectory()) {
                throw new IOException(localPath + " is a directory.");
            }
            
            if (localFileExists) {
                localFile.delete();
            }
            // Set before the stream is opened so the cleanup in finally also removes a file that
            // was created but failed part way.
            localFileOpened = true;
            localStream = new FileOutputStream(localFile);

            if (FileTransferMode == FTP.ASCII_FILE_TYPE) {
                success = this.retrieveAsciiStream(remotePath, localStream);
            } else {
                success = ftp.retrieveFile(remotePath, localStream);
            }
            return success;
        } catch (FTPConnectionClosedException e) {
            e.fillInStackTrace();
            throw e;
        } catch (CopyStreamException e) {
            e.fillInStackTrace();
            e.getIOException().printStackTrace();
            System.out.println("Bytes transferred before error: " + e.getTotalBytesTransferred());
            throw e;
        } catch (IOException e) {
            e.fillInStackTrace();
            throw e;
        } finally {
            try {
                if (localStream != null) {
                    localStream.close();
                }
                // remove a partially written local file
                if (! success) {
                    if ((localFile != null) && (localFileOpened)) {
                        localFile.delete();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Always uses the ASCII line copy whatever FileTransferMode is. A transfer that returns false
     * yields "ERR: " plus the reply text instead of throwing, so callers must check for that
     * prefix.
     */
    public String retrieveFileToString(String remotePath) throws IOException {
        // Starting capacity only; the buffer grows as needed. toString decodes with the platform's
        // default charset.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2096);
        try {
            if ((remotePath == null) || (remotePath.length() == 0)) {
                throw new IOException("Missing remote file name or path");
            }
            if (this.retrieveAsciiStream(remotePath, buffer)) {
                return buffer.toString();
            } else {
                return "ERR: " + this.getReplyString();
            }
        } catch (FTPConnectionClosedException e) {
            e.fillInStackTrace();
            throw e;
        } catch (CopyStreamException e) {
            e.fillInStackTrace();
            e.getIOException().printStackTrace();
            System.out.println("Bytes transferred before error: " + e.getTotalBytesTransferred());
            throw e;
        } catch (IOException e) {
            e.fillInStackTrace();
            throw e;
        } finally {
            if (buffer != null) {
                buffer.close();
            }
        }
    }
    
    public boolean deleteFile(String path) throws IOException {
        return ftp.deleteFile(path);
    }
    
    public boolean rename(String from, String to) throws IOException {
        return ftp.rename(from, to);
    }
    
    public boolean sendNoOp() throws IOException {
        return ftp.sendNoOp();
    }
    
    public boolean ascii() throws IOException {
        FileTransferMode = FTP.ASCII_FILE_TYPE;
        return ftp.setFileType(FTP.ASCII_FILE_TYPE);
    }
    
    /**
     * image() and binary() do the same thing: both select the IMAGE type, so transfers copy bytes
     * unchanged.
     */
    public boolean image() throws IOException {
        FileTransferMode = FTP.IMAGE_FILE_TYPE;
        return ftp.setFileType(FTP.IMAGE_FILE_TYPE);
    }
    
    public boolean binary() throws IOException {
        FileTransferMode = FTP.IMAGE_FILE_TYPE;
        return ftp.setFileType(FTP.IMAGE_FILE_TYPE);
    }
    
    /**
     * Affects only data connections opened after the call, such as those for listings and
     * transfers.
     */
    public void enterPassiveMode() throws IOException {
        ftp.enterLocalPassiveMode();
    }
    
    public void enterActiveMode() throws IOException {
        ftp.enterLocalActiveMode();
    }
    
    /**
     * Any mode other than local active, including remote modes, is reported as "PASSIVE".
     */
    public String getConnectionMode() throws IOException {
        if (ftp.getDataConnectionMode() == FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE) {
            return "ACTIVE";
        } else {
            return "PASSIVE";
        }
    }
    
    public String getSystemName() throws IOException {
        return ftp.getSystemName();
    }
    
    public String printWorkingDirectory() throws IOException {
        if (ftp == null) {
            throw new IOException("AcmeFTPClient: Null FTP client");
        }
        return ftp.printWorkingDirectory();
    }
    
    public String pwd() throws IOException {
        return ftp.printWorkingDirectory();
    }
    
    public boolean changeWorkingDirectory(String path) throws IOException {
        return ftp.changeWorkingDirectory(path);
    }
    
    public boolean cwd(String path) throws IOException {
        return ftp.changeWorkingDirectory(path);
    }
    
    public boolean changeToParentDirectory() throws IOException {
        return ftp.changeToParentDirectory();
    }
    
    public boolean makeDirectory(String path) throws IOException {
        return ftp.makeDirectory(path);
    }
    
    public boolean rmdir(String path, boolean recurse) throws IOException {
        if (recurse) {
            return recursiveRemoveDirectory(path);
        } else {
            return this.removeDirectory(path);
        }
    }
    
    public boolean removeDirectory(String path) throws IOException {
        return ftp.removeDirectory(path);
    }
    
    /**
     * Removes depth first: files and symbolic links are deleted, subdirectories are removed
     * recursively, and the directory itself goes last because it must be empty. The first failed
     * delete returns false and leaves the rest of the tree in place.
     */
    public boolean recursiveRemoveDirectory(String path) throws IOException {
        if (path == null) {
            throw new IOException("No directory path specified");
        }
        
        // clean up path
        if (path.endsWith("/")) {
            // chop off ending '/'
            path = path.substring(0, path.length() - 1);
        }
        if (! path.startsWith("/")) {
            // if there's no leading '/', the path is relative and we
            // have to translate it to an absolute path
            String pwd = this.pwd();
            // Avoids a double slash: working directory "/" with "tmp" gives "/tmp", and "/home"
            // with "tmp" gives "/home/tmp".
            if (! pwd.endsWith("/")) {
                path = pwd + "/" + path;
            } else {
                path = pwd + path;
            }
        }
        
        FTPFile[] contents = null;
        contents = ftp.listFiles(path);
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                // Symbolic links are deleted as links even if they point to directories, so the
                // recursion never follows them.
                if ((! contents[i].isDirectory()) || contents[i].isSymbolicLink()) {
                    FMPluginBroker.debug(this, "Removing file: " + path + "/" + contents[i].getName());
                    if (! ftp.deleteFile(path + "/" + contents[i].getName())) {
                        return false;
                    }
                } else {
                    if (! this.recursiveRemoveDirectory(path + "/" + contents[i].getName())) {
                        return false;
                    }
                }
            }
        }
        
        System.out.println("Removing dir: " + path);
        return ftp.removeDirectory(path);
    }
    
    public String getLastServerMessage() {
        return LastServerMessage;
    }
    
    public int getReplyCode() throws IOException {
        return ftp.getReplyCode();
    }
    
    public String[] getReplyStrings() throws IOException {
        return ftp.getReplyStrings();
    }
    
    public String getReplyString() throws IOException {
        return ftp.getReplyString();
    }
    
    /**
     * True when the last reply code is in the 2xx completion range.
     */
    public boolean isPositiveReply() {
        return FTPReply.isPositiveCompletion(ftp.getReplyCode());
    }
    
    public void setConnectTimeout(int timeout) {
        // Zero or negative values become 20 seconds. The new value applies from the next connect.
        if (timeout <= 0) {
            timeout = 20;
        }
        ConnectTimeout = timeout;
    }
    
    /**
     * Reports only the control socket; after a failed login this can be true while the Connected
     * flag is false.
     */
    public boolean isConnected() {
        return ftp.isConnected();
    }
    
    /**
     * Implementation of ProtocolCommandListener interface
     */
    public void protocolCommandSent(ProtocolCommandEvent evt) {
        try {
            String msg = evt.getMessage();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(msg.getBytes())));
            String s = null;
            while ((s = rdr.readLine()) != null) {
                if (s.indexOf("PASS") >= 0) {
                    System.out.println(FTP_TRANSCRIPT_ID + "PASS XXXXXXX");
                } else {
                    System.out.println(FTP_TRANSCRIPT_ID + s);
                }
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * Replies are printed unmasked, line by line, with the same prefix.
     */
    public void protocolReplyReceived(ProtocolCommandEvent evt) {
        try {
            String msg = evt.getMessage();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(msg.getBytes())));
            String s = null;
            while ((s = rdr.readLine()) != null) {
                System.out.println(FTP_TRANSCRIPT_ID + s);
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * Logs out if the socket is still open; the socket is not closed here, and all exceptions are
     * discarded during finalization.
     */
    protected void finalize() {
        try {
            if (this.isConnected()) {
                ftp.logout();
            }
        } catch (Exception ex) {
            // don't do anything, just prevent an exception from happening
            // at object finalization time
        }
    }
}
