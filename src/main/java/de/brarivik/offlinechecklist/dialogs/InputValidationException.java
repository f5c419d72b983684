/*
 * Checked exception carrying a user-facing message about invalid dialog input.
 */
package de.brarivik.offlinechecklist.dialogs;

public class InputValidationException extends Exception {

    public InputValidationException(String message) {
        super(message);
    }
}
