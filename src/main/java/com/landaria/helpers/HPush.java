/*
 * Controls push notifications through the OneSignal SDK: enabling or disabling pushes, sending
 * username and topic tags, and wiping stored notification items from the default Realm. init
 * enables pushes and sends the logged-out tags before the logged-in ones, while clear disables
 * pushes and, for a logged-out user, resets the tags. Topic tags go out as one JSON object mapping
 * each id to "on" or "off".
 */
package com.landaria.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.onesignal.OneSignal;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTagItem;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.global.App;
import com.landaria.loginregister.HUser;
import com.landaria.push.SendTagsAsyncTask;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.ws.entities.notifications.ENotificationItem;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HPush
{
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";


	public static final String TAG = UString.makeTag(HPush.class);

	private Context mCtx;


	public HPush(Context ctx)
	{
		mCtx = ctx;
	}


	public static void init(Context ctx)
	{
		OneSignal.provideUserConsent(true);
		OneSignal.disablePush(false);

		App.timings.addSplit("enable pushes ");

		//always send the logged-out tags first, then the logged-in ones if the user is logged in

		sendTags(false, false, null);

		// Login state is read once here, so the authorize tag and the second tag batch agree with
		// each other.
		boolean isLoggedIn = HUser.instance().isLoggedIn();

		setAuthorizeTag(ctx, isLoggedIn);

		App.timings.addSplit("send authorize and notification tags enabled ");

		if (isLoggedIn)
		{
			sendTags(true, false, null);
		}

		//send the configuration id as a OneSignal tag

		try
		{
			String configurationSelectionURL = MConfigSingletonBase.getLocalConfig(ctx).general.configurationSelectionURL;

			App.timings.addSplit("Get local config to send configuration id ");

			// The configuration tag is sent only when the local config has a selection URL; its
			// value comes from the current AppConfig, not from the local one.
			if (UString.stringExists(configurationSelectionURL))
			{
				//adding confID in onesignal tags

				OneSignal.sendTag("configuration", AppConfig.instance().general.configurationId);

				App.timings.addSplit("send configuration id tag");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When the user is logged out, resets the username tag and sends the tags; the listener clears
	 * shown notifications and disables pushes again only after the tags went out, and only if
	 * clearLibraries is set.
	 */
	public static void clear(Context ctx, final boolean clearLibraries)
	{
		if (!HUser.instance().isLoggedIn())
		{
			setAuthorizeTag(ctx, false);

			sendTags(true, true, new SendTagsAsyncTask.SendTagsListener()
			{
				@Override
				public void onTagsSent()
				{
					if (clearLibraries)
					{
						OneSignal.clearOneSignalNotifications();
						OneSignal.disablePush(true);
					}
				}
			});
		}

		// Runs in every case and right away, before any tag task finishes, so a logged-in user
		// only has pushes disabled.
		OneSignal.disablePush(true);
	}

	public static void sendTags(boolean isLoggedIn, boolean isThisTaskAfterALoggedXChange, SendTagsAsyncTask.SendTagsListener tagsListener)
	{
		new SendTagsAsyncTask(isLoggedIn, tagsListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isThisTaskAfterALoggedXChange);
	}

	public static void sendTags(List<ConfTagItem> tagsSnapshot)
	{
		sendTags(tagsSnapshot, false);
	}

	public static void clearAllPushItemsInDb(Context context)
	{
		if (context == null)
		{
			UDebug.log("ERROR :: Failed for clearAllPushItemsInDb because context was null");
			return;
		}

		// Realm Db
		RealmConfiguration myConfig = new RealmConfiguration.Builder().build();
		Realm realm;

		try
		{
			realm = Realm.getInstance(myConfig);
		}
		catch (RealmMigrationNeededException e)
		{
			// When the stored schema needs migration, the whole default Realm file is deleted
			// before reopening, losing all of its data and not just the notifications.
			Realm.deleteRealm(myConfig);

			//Realm file has been deleted.
			realm = Realm.getInstance(myConfig);
		}

		realm.beginTransaction();

		realm.where(ENotificationItem.class).findAll().deleteAllFromRealm();

		realm.commitTransaction();
		realm.close();
	}

	/**
	 * Splits items by selection, and allOff sends every valid item as "off": items a (selected)
	 * and b (not) give {a:on, b:off}, or {a:off, b:off} when allOff is true.
	 */
	public static void sendTags(List<ConfTagItem> tagsFromUserSettings, boolean allOff)
	{
		List<String> confTagsTurnedOn = new ArrayList<>();

		List<String> confTagsTurnedOff = new ArrayList<>();

		//on or off

		for (ConfTagItem item : tagsFromUserSettings)
		{
			if (item != null && UString.stringExists(item.getId()))
			{
				if (item.isSelected() && !allOff)
				{
					confTagsTurnedOn.add(item.getId());
				}
				else
				{
					confTagsTurnedOff.add(item.getId());
				}
			}
		}

		//send to OneSignal

		sendOneSignalTags(confTagsTurnedOn, confTagsTurnedOff);
	}


	private static void setAuthorizeTag(Context ctx, boolean enabled)
	{
		if (enabled)
		{
			String userIdentifier = HUser.instance().getOneSignalUserIdentifierFromPref(ctx);

			OneSignal.sendTag("username", userIdentifier);
		}
		else
		{
			OneSignal.sendTag("username", "ok");
			OneSignal.sendTag("username", "");
		}
	}

	private static void sendOneSignalTags(List<String> confTagsTurnedOn, List<String> confTagsTurnedOff)
	{
		JSONObject tagsToSend = new JSONObject();

		// Off tags are put after on tags, so if the same id is in both lists the JSON ends with
		// "off".
		for (String enabledTags : confTagsTurnedOn)
		{
			putTagLoggingIfException(tagsToSend, enabledTags, true);
		}
		for (String disabledTags : confTagsTurnedOff)
		{
			putTagLoggingIfException(tagsToSend, disabledTags, false);
		}

		OneSignal.sendTags(tagsToSend);
	}

	private static void putTagLoggingIfException(JSONObject json, String key, boolean on)
	{
		try
		{
			json.put(key, on ? "on" : "off");
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

}
