// Stand-in for the Easemob chat SDK 2.x EaseMobException (com.easemob.exceptions).
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
