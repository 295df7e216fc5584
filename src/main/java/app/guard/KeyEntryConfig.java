/*
 * Read-only view of the settings that describe one key entry, from its algorithm and digest to its
 * cipher padding and block mode.
 */
package app.guard;

public interface KeyEntryConfig {
    String getAlgorithm();
    String getDigest();
    KeyValidity getValidity();
    KeyAuthorization getAuthorization();
    KeySource getSource();
    String getPadding();
    String getBlockMode();
}
