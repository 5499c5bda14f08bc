/*
 * Sends push tags in the background. Stored selections are read from Realm and applied to the
 * configured tags whose loginRequired equals the given login state. The list then goes to
 * HPush.sendTags with the execute argument, and the listener runs on the main thread afterwards.
 */
package com.landaria.push;

import android.os.AsyncTask;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTagItem;
import com.landaria.helpers.HPush;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the configuration's tags of one login state (the logged-in ones require login) with the
 * user's stored choices, all off when the task follows a login state change, then tells the
 * listener.
 */
public class SendTagsAsyncTask extends AsyncTask<Boolean, Void, Void> {

    public interface SendTagsListener {
        void onTagsSent();
    }

    private final boolean mIsLoggedIn;
    private final SendTagsListener mListener;

    public SendTagsAsyncTask(boolean isLoggedIn, SendTagsListener listener) {
        mIsLoggedIn = isLoggedIn;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Boolean... afterLoggedXChange) {
        // The Realm instance is closed before the tags are touched, so only the id-to-selection
        // map carries over.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().build());
        Map<String, Boolean> storedSelection = new HashMap<>();
        for (ConfTagItem item : realm.where(ConfTagItem.class).findAll())
            storedSelection.put(item.getId(), item.isSelected());
        realm.close();

        List<ConfTagItem> tags = new ArrayList<>();
        for (ConfTagItem tag : AppConfig.instance().pushNotifications.tags) {
            tag.mapToRealm();
            if (tag.loginRequired == mIsLoggedIn) {
                // A tag with no stored choice keeps its configured selection.
                if (storedSelection.get(tag.getId()) != null)
                    tag.setSelected(storedSelection.get(tag.getId()));
                tags.add(tag);
            }
        }

        // Only the first execute argument is read, so execute must be given at least one Boolean.
        HPush.sendTags(tags, afterLoggedXChange[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null)
            mListener.onTagsSent();
    }
}
