package com.motorola.ccc.devicemanagement.syncSettings;

/**
 * Device management command interface
 */
public interface Command {
	/**
	 * Key of the command version.
	 */
	public static final String VERSION = "version";

	/**
	 * Key of the command that updates system settings with the given values.
	 */
	public static final String UPDATE_SETTINGS = "update-settings";

	/**
	 * Takes no arguments, so implementations hold their inputs from construction.
	 */
	public void execute();
	
}
