package com.dranotia.provision

/**
 * All failure categories of a provisioning code.
 *
 * [userMessage] is the short, human-facing text shown by the UI.
 */
enum class ProvisionError(val userMessage: String) {
    NOT_LESHA("Not a lesha setup code."),
    CORRUPTED("This setup code is damaged or incomplete. Ask for a fresh one."),
    BAD_VERSION("Update the app to use this setup code."),
    EXPIRED("This setup code has expired. Generate a new one.");
}
