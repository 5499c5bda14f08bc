/*
 * Shows the alerts settings page: a master push switch persisted under
 * SHARED_PREF_RECEIVE_PUSH_BOOL and a Realm-backed list of per-tag switches. On view creation it
 * opens Realm and attaches the adapter; setupItems then merges the configured push tags into Realm
 * on a pool thread and, back on the main thread, reloads them into items filtered by login state.
 * A tag switch writes its selection in an async transaction and sends that tag through HPush. The
 * master switch enables or disables the rows, starts or clears push, and raises
 * FTabAlerts.isSwitchMove, which the adapter lowers after binding the last row.
 */
package com.landaria.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTagItem;
import com.landaria.helpers.HPush;
import com.landaria.loginregister.HUser;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.customviews.ToggleView;
import com.landaria.ui.fragments.bases.FAlertsBase;
import com.landaria.ui.fragments.interfaces.IAlertsTabChildrenCommunicator;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FSettings
        extends FAlertsBase
        implements ToggleView.ToggleViewWithExtrasCallback.OnToggleViewWithExtrasListener<ConfTagItem>,
        ToggleView.IToggleViewListener {

    //region constants
    private static final String SHARED_PREF_RECEIVE_PUSH_BOOL = "receive_push_bool";
    /**
     * Used when the key has never been written, so a fresh install reads push as on, both here and
     * in shouldReceivePushNotifs.
     */
    private static final boolean DEFAULT_RECEIVE_PUSH = true;
    //endregion

    //region UI
    private AlertsAdapter adapter;
    /**
     * Rows shown by the adapter; null until the first setupItems run delivers its list, which the
     * adapter treats as an empty list.
     */
    private ArrayList<ConfTagItem> items;
    //endregion

    private Realm realm;
    /**
     * Parent that opens URLs for this page; null when built with the no-arg constructor, in which
     * case the learn-more button does nothing.
     */
    private IAlertsTabChildrenCommunicator listener;

    //region lifecycle
    public FSettings() {
        this.listener = null;
    }

    public FSettings(IAlertsTabChildrenCommunicator listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must provide the ids looked up in onViewCreated, since only the push
        // category label is null-checked there.
        int layoutId = AppConfig.instance().general.isRTLEnabled ? R.layout.f_rtl_settings : R.layout.f_settings;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView list = view.findViewById(R.id.alerts_interests_list);
        ToggleView toggleView = view.findViewById(R.id.alerts_settings_receive_push_toggle);

        // Default configuration, the same one setupItems opens on its worker thread, so both
        // instances see the same stored tags.
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        // A view created again opens its own instance, so the one before is closed.
        if (realm != null)
            realm.close();
        try {
            realm = Realm.getInstance(config);
        } catch (RealmMigrationNeededException e) {
            // When the stored schema no longer matches, the file is dropped and reopened empty, so
            // saved tag selections are lost and setupItems repopulates from config.
            Realm.deleteRealm(config);
            //Realm file has been deleted.
            realm = Realm.getInstance(config);
        }

        // The adapter must exist before setupItems and onReceivePushToggleChanged below, since
        // both end up calling notifyDataSetChanged on it.
        adapter = new AlertsAdapter(getActivity(), this);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        setupItems();

        // The toggle stores its own state under the same key read below and reports user flips to
        // onToggleStateChanged.
        toggleView.setup(FTabAlerts.TAB_ALERTS_GENERAL_SWITCH_LABEL, true, SHARED_PREF_RECEIVE_PUSH_BOOL, this);

        final TextView labelPushSettings = view.findViewById(R.id.settings_push_category);
        if (labelPushSettings != null)
            labelPushSettings.setText(FTabAlerts.TAB_ALERTS_PUSH_SETTINGS_TITLE);

        boolean isReceivingPush = UPersistent.getBoolean(getContext(), SHARED_PREF_RECEIVE_PUSH_BOOL, DEFAULT_RECEIVE_PUSH);
        // Restores the saved master state without side effects: passing false persists and rebinds
        // rows but skips starting or clearing push.
        onReceivePushToggleChanged(isReceivingPush, false);

        LinearLayout learnMoreBtn = view.findViewById(R.id.button_about);
        learnMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.openUrlFromPush(getString(R.string.learn_more_link));
                    return;
                }
            }
        });

        //hide the about section unless the app is marked as powered by mobiloud
        if (!MConfigSingleton.isPoweredByMobiloudFromPersist(getActivity()))
            view.findViewById(R.id.layout_about).setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rows read the master flag when bound, so rebinding on becoming visible picks up a change
        // made while the page was hidden; adapter is null if the hint arrives before
        // onViewCreated.
        if (isVisibleToUser)
            if (adapter != null)
                adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field lets a pending onPostExecute and the tag toggle callback see that
        // Realm is gone and return early.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public void onToggleViewWithExtrasListener(ToggleView view, ConfTagItem extras, int position, final boolean selected) {
        // Ignores toggles after onDestroy or before Realm has been opened.
        if (realm == null || realm.isClosed())
            return;

        // Only the id crosses into the background transaction, which looks the item up again in
        // its own Realm instance, since Realm objects are bound to the thread that loaded them.
        final String confItemId = extras.getId();

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<ConfTagItem> results = realm.where(ConfTagItem.class)
                        .equalTo("id", confItemId)
                        .findAll();
                // Writes only when exactly one stored item has that id; no match or duplicate ids
                // leave everything unchanged and send nothing.
                if (results.size() == 1) {
                    ConfTagItem alertsItem = results.get(0);
                    if (alertsItem != null) {
                        alertsItem.setSelected(selected);

                        List<ConfTagItem> list = new ArrayList<>();
                        list.add(alertsItem);
                        // Sends just the changed tag rather than the whole list.
                        HPush.sendTags(list);
                    }
                }
            }
        });
    }

    @Override
    public void onToggleStateChanged(ToggleView view, boolean isChecked) {
        onReceivePushToggleChanged(isChecked, true);
    }
    //endregion

    //region business logic
    private void setupItems() {
        // Runs on THREAD_POOL_EXECUTOR so the Realm write stays off the UI thread; repeated calls,
        // such as after a login change, may overlap and each ends with its own reload.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Skips the sync when the fragment has been detached; onPostExecute still runs and
                // returns early only if realm is null.
                if (getActivity() == null)
                    return null;

                // A separate instance is needed because the fragment's realm belongs to the main
                // thread; the migration fallback matches onViewCreated.
                RealmConfiguration config = new RealmConfiguration.Builder().build();
                Realm realmInConcurrentMode;
                try {
                    realmInConcurrentMode = Realm.getInstance(config);
                } catch (RealmMigrationNeededException e) {
                    Realm.deleteRealm(config);
                    //Realm file has been deleted.
                    realmInConcurrentMode = Realm.getInstance(config);
                }

                ArrayList<ConfTagItem> configTags = AppConfig.instance().pushNotifications.tags;
                ArrayList<String> configTagIds = new ArrayList<>();
                // Each non-null configured tag is converted for storage and its id recorded;
                // configTagIds later decides which stored items are still configured.
                if (configTags != null && configTags.size() > 0)
                    for (ConfTagItem tag : configTags)
                        if (tag != null) {
                            tag.mapToRealm();
                            configTagIds.add(tag.getId());
                        }

                realmInConcurrentMode.beginTransaction();

                RealmResults<ConfTagItem> realmResults = realmInConcurrentMode.where(ConfTagItem.class).findAll();
                // Selections from earlier runs, keyed by id, so user choices survive replacing
                // stored items with fresh config copies. Example: stored A=false and C=true with
                // config tags A and B gives A=false, B keeps its configured value, and C's value
                // is not carried over because no config tag has that id.
                Map<String, Boolean> cachedSelection = new HashMap<>();
                for (ConfTagItem item : realmResults)
                    cachedSelection.put(item.getId(), item.isSelected());

                if (configTags != null)
                    for (ConfTagItem tag : configTags)
                        if (cachedSelection.get(tag.getId()) != null)
                            tag.setSelected(cachedSelection.get(tag.getId()));

                // Removes the stored items only after their selections were cached above.
                for (ConfTagItem item : realmResults)
                    item.deleteFromRealm();

                ArrayList<ConfTagItem> itemsToBeAdded = new ArrayList<>();
                if (realmResults.size() != 0) {
                    for (ConfTagItem item : realmResults)
                        if (item != null) {
                            // Items with no id or an id no longer in the config are removed; the
                            // rest are collected.
                            if (!UString.stringExists(item.getId()) || !configTagIds.contains(item.getId()))
                                item.deleteFromRealm();
                            else
                                itemsToBeAdded.add(item);
                        }
                }

                // The configured tags, now carrying cached selections, are written only when
                // nothing was collected above and config has at least one tag.
                if (itemsToBeAdded.size() == 0 && configTags != null && configTags.size() > 0)
                    realmInConcurrentMode.insertOrUpdate(configTags);

                // The write is committed before this thread's instance is closed, since each run
                // opens its own.
                realmInConcurrentMode.commitTransaction();
                realmInConcurrentMode.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Returns when the fragment was destroyed while the worker ran.
                if (realm == null)
                    return;

                RealmResults<ConfTagItem> loaderResultAlerts;
                // Logged-in users see every stored tag, others only tags with requiresLogin false,
                // which is why a login change reruns setupItems.
                if (HUser.instance().isLoggedIn())
                    loaderResultAlerts = realm.where(ConfTagItem.class)
                            .findAll();
                else
                    loaderResultAlerts = realm.where(ConfTagItem.class)
                            .equalTo("requiresLogin", false)
                            .findAll();

                // Copies the query results into a plain list; realmToMap is then called on each
                // item and that list becomes items.
                ArrayList<ConfTagItem> configTags = new ArrayList<>(loaderResultAlerts.subList(0, loaderResultAlerts.size()));
                for (ConfTagItem item : configTags)
                    if (item != null)
                        item.realmToMap();

                onTagsAvailable(configTags);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static so other code can read the master switch without a fragment instance, using the same
     * key and default as onViewCreated.
     */
    public static boolean shouldReceivePushNotifs(Context context) {
        return UPersistent.getBoolean(context, SHARED_PREF_RECEIVE_PUSH_BOOL, DEFAULT_RECEIVE_PUSH);
    }

    /**
     * Called by FTabAlerts on login change to rerun the sync and reapply the requiresLogin filter.
     */
    public void updateSwitchListOnLoginStateChanged() {
        setupItems();
    }

    private void onTagsAvailable(ArrayList<ConfTagItem> data) {
        // Replaces the adapter's list and rebinds every row before HPush is asked to send tags.
        items = data;
        adapter.notifyDataSetChanged();
        HPush.sendTags(false, false, null);
    }

    private void onReceivePushToggleChanged(boolean isChecked, boolean shouldApplyEffect) {
        //Save new user subscribe preference
        UPersistent.setBoolean(getActivity(), isChecked, SHARED_PREF_RECEIVE_PUSH_BOOL);

        // Rebinding makes each row reread the master flag and enable or disable its switch.
        adapter.notifyDataSetChanged();

        // Raised on every call, including the restore from onViewCreated; onBindViewHolder lowers
        // it once the last row binds, so with an empty list it stays raised.
        FTabAlerts.isSwitchMove = true;
        if (!shouldApplyEffect)
            return;

        if (isChecked)
            HPush.init(getActivity());
        else
            HPush.clear(getActivity(), true);
    }
    //endregion

    //region adapters
    private class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.InterestViewHolder> {
        private LayoutInflater mInflater;
        private ToggleView.ToggleViewWithExtrasCallback.OnToggleViewWithExtrasListener<ConfTagItem> mListItemToggleCallback;

        /**
         * Receives this fragment as the row callback, so every row switch reports to
         * onToggleViewWithExtrasListener.
         */
        public AlertsAdapter(Context context, ToggleView.ToggleViewWithExtrasCallback.OnToggleViewWithExtrasListener<ConfTagItem> listItemToggleCallback) {
            mInflater = LayoutInflater.from(context);
            mListItemToggleCallback = listItemToggleCallback;
        }

        public class InterestViewHolder extends RecyclerView.ViewHolder {
            public ToggleView toggle;
            public View content_view;

            public InterestViewHolder(View itemView) {
                super(itemView);

                content_view = itemView;

                toggle = content_view.findViewById(R.id.list_item_interests_switch);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until setupItems delivers its first list.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public InterestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = AppConfig.instance().general.isRTLEnabled ? R.layout.rtl_list_item_interests : R.layout.list_item_interests;
            View view = mInflater.inflate(layoutId, parent, false);
            return new InterestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InterestViewHolder holder, int position) {
            final ConfTagItem item = items.get(position);

            // A null preference key keeps row switches from persisting themselves, as their state
            // lives in Realm; the callback carries the item and its position back to the fragment.
            holder.toggle.setup(item.getLabel(), item.isSelected(), null, new ToggleView.ToggleViewWithExtrasCallback<>(mListItemToggleCallback, item, position));
            holder.toggle.setState(item.isSelected());

            //check user sub perf
            boolean isReceivingPush = shouldReceivePushNotifs(getActivity());
            // Rows are disabled while the master switch is off, read from persisted state on each
            // bind.
            holder.toggle.setToggleEnableState(isReceivingPush);

            //reset the switch flag once the last item is bound
            if (FTabAlerts.isSwitchMove) {
                int size = getItemCount();
                // Example: with 4 items the flag drops when position 3 is bound.
                if (size - 1 == position) {
                    FTabAlerts.isSwitchMove = false;
                }
            }
        }
    }
    //endregion
}
