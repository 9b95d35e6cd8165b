package pl.com.jalrovia.sync.commons;

/**
 * What a start of the notes synchronization service asks it to do.
 */
public enum SynchronizationStartParam {
    /** Plain synchronization. */
    SYNCHRONIZE,
    /** Generate a new key pair and register its public key, replacing the one on the server. */
    FORCE_REGISTRATION,
    /** Replace local notes the server rejected as inconsistent with the server's copies. */
    REPLACE_INCONSISTENT,
    /** Remove local recommendations the server reported as disabled. */
    REMOVE_DISABLED
}
