/*
 * Stand-in for the AddThis sharing SDK, which no package registry serves: only what the app
 * calls. Thrown by AddThis.shareItem when a share cannot be recorded.
 */
package com.addthis.error;

public class ATDatabaseException extends Exception {
    public ATDatabaseException(String message) {
        super(message);
    }
}
