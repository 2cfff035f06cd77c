/*
 * Checked exception thrown by sendAndReceive, carrying the failing step's ERR: response text.
 */
package com.synonex.fmplugin.net;

public class TelnetDialogueException extends Exception {
    
    public TelnetDialogueException() {
        
        super();
    }
    
    public TelnetDialogueException(String s) {
        
        super(s);
    }

}
