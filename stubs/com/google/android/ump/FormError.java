// Stand-in for Google's consent SDK (UMP), not served here (see README.md).
package com.google.android.ump;

/** An error of the consent flow. */
public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
