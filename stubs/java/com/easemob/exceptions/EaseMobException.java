// Stand-in for the Easemob chat SDK's EaseMobException (com.easemob.exceptions), thrown e.g. when
// a message attribute is missing.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
