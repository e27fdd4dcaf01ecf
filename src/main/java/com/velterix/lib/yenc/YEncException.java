package com.velterix.lib.yenc;

/**
 * This error is specific to yEnc implementation issues.
 * 
 * This is the parent of all yEnc exceptions.
 */
public class YEncException extends Exception {
    
    /**
    * Creates a generic yEnc exception.
    *
    * @param message the error message that should accompany this exception
    */
    public YEncException(String message) {
        // A checked exception, so methods throwing any subclass must declare or handle it.
        super(message);
    }
    
}
