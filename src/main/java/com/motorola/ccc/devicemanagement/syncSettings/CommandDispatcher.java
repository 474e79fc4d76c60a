package com.motorola.ccc.devicemanagement.syncSettings;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

/**
 * Dispatches commands based on names.
 */
public class CommandDispatcher {
	private static final String TAG = "3CDM.syncSettings.CommandDispatcher";

	private CommandDispatcher() {
	}

	/**
	 * Create and execute a device management command from a name.
	 * 
	 * @param context
	 *            Context
	 * @param reader
	 *            JSON command
	 * @throws IOException
	 *             Failed to read the JSON command
	 */
	public static void processCommand(Context context, JsonReader reader)
			throws IOException {
		// Consume the very first token from the JSON
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			Log.d(TAG, "processCommand - name = " + name);

			// Command names are matched case-insensitively.
			if (name.equalsIgnoreCase(Command.UPDATE_SETTINGS)) {
				// Expects {"update-settings":[{"name":int},...]}. Each element holds one name/int
				// pair; a second pair or a non-integer value makes the reader throw.
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					String settingName = reader.nextName();
					int settingValue = reader.nextInt();
					reader.endObject();
					Log.d(TAG, "processCommand - settingName: " + settingName
							+ " settingValue: " + settingValue);

					Command cmd = new UpdateSettingCommand(context, settingName,
							settingValue);
					// Each setting is applied as soon as it is read, so settings before a parse
					// error stay applied.
					cmd.execute();
				}
				reader.endArray();
			} else {
				// Skip all commands except update-settings
				reader.skipValue();
			}
		}
		reader.endObject();
	}
}
