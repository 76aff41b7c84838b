/*
 * Unchecked exception that DlcSocket throws when a Bluetooth exchange fails, either wrapping the
 * stream error or marking a controller that stopped answering.
 */
package com.WelveNex.bluetoothaansturing;

public class DlcException extends RuntimeException {

    public DlcException(){
        super();
    }

    public DlcException(String message){
        super(message);
    }

    public DlcException(String message,Throwable cause){
        super(message,cause);
    }

    public DlcException(Throwable cause){
        super(cause);
    }
}
