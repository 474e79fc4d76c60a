package com.motorola.ccc.sso.app;

/**
 * Marks the classes of the Motorola account setup.
 */
public interface IMotorolaAccountSetup {
}
