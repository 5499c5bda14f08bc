/*
 * Switches the app to another remote configuration by storing a config URL built around the given
 * id, clearing the loaded-once flag and starting the launcher screen.
 */
package com.landaria.helpers;

import android.app.Activity;
import android.content.Intent;

import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ws.utils.UPersistent;

public class HGeneralActions
{

	public static void onConfigurationSelected(final Activity source, String configurationId)
	{
		final String API_URL_WITHOUT_CONFIG_ID = "https://config.example/api/config/";
		String apiUrlAfterId = "?key=YOUR_API_KEY";


		// The id is placed between the fixed path prefix and the query suffix.
		String overriddenRemoteUrl = API_URL_WITHOUT_CONFIG_ID + configurationId + apiUrlAfterId;

		UPersistent.setString(source, overriddenRemoteUrl, "overridden_remote_url");
		UPersistent.setBoolean(source, false, "loaded_remote_at_least_once");

		Intent launcherActivityIntent = new Intent(source, LauncherActivity.class);
		source.startActivity(launcherActivityIntent);
	}


}
