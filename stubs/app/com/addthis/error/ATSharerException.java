/*
 * Stand-in for the AddThis sharing SDK, which no package registry serves: only what the app
 * calls. Thrown by AddThis.shareItem for a service it cannot share to.
 */
package com.addthis.error;

public class ATSharerException extends Exception {
    public ATSharerException(String message) {
        super(message);
    }
}
