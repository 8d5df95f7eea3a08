/*
 * Holds one shared app config object whose data holds per-key JSON sections. All methods are
 * synchronized on the single instance. serverConfig starts null, so insertAppProperties must run
 * before inserting or loading a section.
 */
package com.cymevia.general.database;

import com.cymevia.general.utils.PropertiesObj;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigStorage {

	private final static ServerConfigStorage INSTANCE = new ServerConfigStorage();

	private PropertiesObj serverConfig;

	private ServerConfigStorage() {
	}

	public static ServerConfigStorage getInstance() {
		return INSTANCE;
	}

	public synchronized void insertAppProperties(final PropertiesObj properties) {
		serverConfig = properties;
	}

    /**
     * Replaces any section already under the same key; a JSONException is printed, not rethrown.
     */
    public synchronized void insertProperties(final String key, final JSONObject properties) {
        try {
            serverConfig.getData().put(key, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public synchronized PropertiesObj loadAppProperties() {
		return serverConfig;
	}

    public synchronized JSONObject loadProperties(final String key) {
        try {
            if (! serverConfig.getData().has(key))
                return null;

            // The stored value must be a JSONObject, since a value of another type makes this cast
            // throw uncaught.
            return (JSONObject)serverConfig.getData().get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
