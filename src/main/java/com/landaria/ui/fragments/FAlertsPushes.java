/*
 * Shows the stored push notifications from the default Realm as a list, newest first, loaded one
 * page at a time, and lets the user open one or clear them all. init opens the Realm, adds a
 * change listener, sets up the adapter, divider and scroll listener, then loads the first page
 * through callPushList. callPushList copies a slice of the query results into mItems and notifies
 * the adapter. Reaching the end of the list loads the next page from the current item count, and
 * any Realm change reloads the first page when a list exists. A long tap makes the parent show a
 * clear-all overlay; confirming the dialog empties mItems, deletes the stored notifications and
 * hides the overlay.
 */
package com.landaria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.landaria.R;
import com.landaria.callbacks.ListItemClickCallback;
import com.landaria.callbacks.ListItemLongTapCallback;
import com.landaria.helpers.HPush;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.PushDetailsActivity;
import com.landaria.ui.fragments.bases.FAlertsBase;
import com.landaria.ui.fragments.interfaces.IAlertsTabChildrenCommunicator;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.ws.entities.notifications.ENotificationItem;
import com.landaria.ws.entities.notifications.RNotifications;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FAlertsPushes extends FAlertsBase {

	private static final String TAG           = UString.makeTag(FAlertsPushes.class);
	/**
	 * Realm field names used by the query in callPushList; they must match the stored fields of
	 * ENotificationItem.
	 */
	private static final String USER_ID_FIELD = "userId";
	private static final String TIME_STAMP_RECEIVED_FIELD = "timeStampReceived";

	private SwipeRefreshLayout pull_to_refresh;

	/**
	 * Static, so every instance of this class shares it; onDestroy of any instance removes its
	 * listeners, closes it and sets it to null.
	 */
	public static Realm mRealm;

	/**
	 * Page size: callPushList reads indices offset through offset + 48, so each page has at most
	 * 49 items.
	 */
	private final int MAX_LIMIT_PUSH_LIST = 49;

	private RecyclerView list_view;
	private View         overlay;
	/**
	 * These three counts are written in onScrolled; mTotalItemCount also becomes the offset of the
	 * next page.
	 */
	private int          mTotalItemCount;
	private int          mVisibleItemCount;
	private int          mPastVisibleItems;

	private HPush             mPushHelper;
	private AdapterPushes     mAdapter;
	private LinearLayoutManager mLayoutManager;

	private final int TYPE_SIMPLE = 0;
	private final int TYPE_RICH   = 1;

	/**
	 * Keeps onScrolled from asking for the same page twice: it is cleared when a page is requested
	 * and set again at the end of callPushList.
	 */
	private boolean mRunScrollListenerForListEnding = true;
	private boolean mMorePagesExist                 = true;
	private IAlertsTabChildrenCommunicator mParentCommunicator;

	/**
	 * Backing list read directly by AdapterPushes; null means nothing is loaded, and the adapter
	 * then reports zero rows.
	 */
	private ArrayList<ENotificationItem> mItems;

	/**
	 * The parent communicator drives the clear-all overlay and opening URLs; after the no-argument
	 * constructor it is the parent tab, once the view is created.
	 */
	public FAlertsPushes(IAlertsTabChildrenCommunicator parentCommunicator) {
		super();
		this.mParentCommunicator = parentCommunicator;
	}

	/**
	 * With this constructor the communicator comes from the parent fragment in onCreateView, if
	 * that fragment implements the interface.
	 */
	public FAlertsPushes() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_alerts_pushes, container, false);
		// If no communicator was passed and the parent does not implement the interface, it stays
		// null, and the long-tap and overlay handlers do nothing.
		if (mParentCommunicator == null && getParentFragment() instanceof IAlertsTabChildrenCommunicator)
			mParentCommunicator = (IAlertsTabChildrenCommunicator) getParentFragment();
		init(view);
		return view;
	}

	@Override
	public void onDestroy() {
		// Listeners are removed before closing, so no refresh runs on a closed Realm; a null
		// mAdapter makes the later null checks skip notifications.
		super.onDestroy();
		mAdapter = null;
		if (mRealm != null) {
			mRealm.removeAllChangeListeners();
			mRealm.close();
			mRealm = null;
		}
	}

	@Override
	public boolean onBackPress() {
		// While the clear-all overlay is showing, back dismisses it as a tap on it would, and the
		// press is consumed.
		if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
			mOverlayClick.onClick(overlay);
			return true;
		}
		return super.onBackPress();
	}

	public void cancelClearAll() {
		mOverlayClick.onClick(overlay);
	}

	/**
	 * Only redraws the rows already in mItems without querying again; isLoggedIn is not read.
	 */
	public void updateListOnLoginStatechanged(boolean isLoggedIn) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void init(View view) {
		list_view = (RecyclerView)view.findViewById(R.id.alerts_pushes_list);
		overlay = view.findViewById(R.id.alerts_pushes_overlay);
		pull_to_refresh = (SwipeRefreshLayout)view.findViewById(R.id.alerts_push_pulltorefresh_container);

		overlay.setOnClickListener(mOverlayClick);

		// The list is refreshed by the Realm change listener and by scrolling, not by pulling.
		pull_to_refresh.setEnabled(false);

		RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().build();

		try {
			mRealm = Realm.getInstance(realmConfiguration);
		} catch (RealmMigrationNeededException migrationE) {
			try {
				Realm.deleteRealm(realmConfiguration);
				mRealm = Realm.getInstance(realmConfiguration);
			} catch (Exception e) {
				Log.e(TAG, "Realm Exception: " + migrationE.getMessage());
			}
		}
		// Each committed write to this Realm calls refreshPushList, including the delete in
		// removeClearedItemsFromDb.
		mRealm.addChangeListener(new RealmChangeListener<Realm>() {
			@Override
			public void onChange(Realm element) {
				refreshPushList();
			}
		});

		mAdapter = new AdapterPushes(getActivity(), mListItemClickCallback, mListItemLongTapCallback);
		mLayoutManager = new LinearLayoutManager(getActivity());
		list_view.setLayoutManager(mLayoutManager);
		list_view.addItemDecoration(
				new DividerItemDecoration(getActivity(), 
						R.drawable.horizontal_divider_list_view));
		list_view.setAdapter(mAdapter);
		list_view.addOnScrollListener(mRecyclerViewScrollListener);
	
		// A new view lists the first page afresh, even when this fragment kept the old items.
		mItems = null;
		// First page: offset 0, up to 49 items.
		callPushList(MAX_LIMIT_PUSH_LIST, 0);
	}
	
	private ListItemClickCallback.OnListItemClickListener<ENotificationItem> mListItemClickCallback = 
			new ListItemClickCallback.OnListItemClickListener<ENotificationItem>() 
	{

				@Override
				public boolean onListItemClicked(View view, ENotificationItem mItem, int position) {
					// Items with a URL are handed to the parent to open; the others open
					// PushDetailsActivity.
					if (mItem != null) {
						if (mItem.hasUrl()) {
							openWebViewForPushUrl(mItem);
						} else {
							openPushDetails(mItem);
						} 
					}
					return false;
				}
			};

			private ListItemLongTapCallback.OnListItemLongTapListener<ENotificationItem> mListItemLongTapCallback = 
					new ListItemLongTapCallback.OnListItemLongTapListener<ENotificationItem>() 
			{
				@Override
				public boolean onListItemLongTapped(View view, ENotificationItem mItem, int position) {
					// Gives the parent the clear-all click handler and shows this fragment's
					// overlay; without a communicator nothing happens.
					if (mParentCommunicator != null) {
						mParentCommunicator.showClearAllOverlay(mClearAllItemsClickCallback);
						overlay.setVisibility(View.VISIBLE);
					}

					return false;
				}
			};

			private View.OnClickListener mClearAllItemsClickCallback = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only the positive button clears and hides the overlay; the negative button
					// just closes the dialog and leaves the overlay showing.
					new MaterialDialog.Builder(getActivity())
					.title(R.string.alerts_pushes_clear_all_dialog_title)
					.content(R.string.alerts_pushes_clear_all_dialog_content)
					.positiveText(R.string.alerts_pushes_clear_all_dialog_positive)
					.negativeText(R.string.alerts_pushes_clear_all_dialog_negative)
   					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							clearAllPushes();
							mOverlayClick.onClick(overlay);
						}
					})
					.show();
				}
			};

			private View.OnClickListener mOverlayClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mParentCommunicator != null) {
						mParentCommunicator.hideClearAllOverlay();
						overlay.setVisibility(View.GONE);
					}
				}
			};

			/**
			 * Does nothing when no items are loaded. Otherwise it empties the visible list before
			 * deleting; when the change listener then runs, refreshPushList finds mItems null and
			 * does not reload.
			 */
			private void clearAllPushes() {

				ENotificationItem item = null;
				if (mItems != null && mItems.size() > 0) {
					item = mItems.get(0);
				}

				if (item != null) {
					mItems = null;
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					removeClearedItemsFromDb();
				}
			}

			private void openPushDetails(ENotificationItem mItem) {
				if (mItem != null) {
					Intent pushDetailsIntent;
					pushDetailsIntent = new Intent(getActivity(), PushDetailsActivity.class);

					// If a PushDetailsActivity is already on top of the stack, it gets this intent
					// instead of a new copy being started.
					pushDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pushDetailsIntent.putExtra("push_details_title", mItem.getTitle());
					pushDetailsIntent.putExtra("push_details_image_url", mItem.getLargeIcon());
					pushDetailsIntent.putExtra("push_details_description", mItem.getDescription());
					// The timestamp is in seconds; 1000L keeps the product in long, e.g.
					// 1,700,000,000 s becomes 1,700,000,000,000 ms, past the int range. The date
					// uses the device's default time zone.
					pushDetailsIntent.putExtra("push_details_DATE", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(mItem.getTimeStampReceived() * 1000L)));

					startActivity(pushDetailsIntent);

				}
			}

			private void openWebViewForPushUrl(ENotificationItem mItem) {
				if (mItem != null) {
					// Uses the parent communicator, set by the one-argument constructor or taken
					// from the parent tab.
					mParentCommunicator.openUrlFromPush(mItem.getUrl());
				}
			}

			private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

					// Only downward scrolls are checked, and only while the guard allows a new
					// page.
					if (dy > 0 && mRunScrollListenerForListEnding) {
						mVisibleItemCount = mLayoutManager.getChildCount();
						mTotalItemCount   = mLayoutManager.getItemCount();
						mPastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

						// Example: 8 rows visible, first visible at 41, 49 loaded: 8 + 41 >= 49,
						// so the end is reached and the next page starts at offset 49.
						if ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount) {
							mRunScrollListenerForListEnding = false;
							Log.v("...", "Last Item Wow !");
							if(mMorePagesExist) {
								if(mItems == null) {
									mItems = new ArrayList<ENotificationItem>();
								}
								if(mAdapter != null) {
									mAdapter.notifyDataSetChanged();


								}
								// Pages are appended in order, so the current item count equals
								// the index where the next page starts.
								callPushList(MAX_LIMIT_PUSH_LIST, mTotalItemCount);
							}
						}
					}
				}
			};

			/**
			 * Reloads only when a list exists, clearing it and loading just the first page, so
			 * pages loaded by scrolling are dropped until the user scrolls again.
			 */
			public void refreshPushList() {
				if (mRealm != null) {
					if (mItems != null) {
						mItems.clear();
						callPushList(MAX_LIMIT_PUSH_LIST, 0);
					}
				}
			}

			// Appends a page of stored notifications (global or for the current user), newest first
			private void callPushList(int limit, int offset) {
				RNotifications mPushResponse = new RNotifications();

				RealmResults<ENotificationItem> mDbItems = null;

				try {
					// Selects notifications with no userId or with the current user's id, sorted
					// by receive time, newest first.
					mDbItems = mRealm.where(ENotificationItem.class).
							isNull(USER_ID_FIELD).
							or().
							equalTo(USER_ID_FIELD, HUser.instance().getMlPluginUserId()).
							sort(TIME_STAMP_RECEIVED_FIELD, Sort.DESCENDING).findAll();
				} catch (RealmException e) {
					Log.e(TAG, "Realm Exception: " + e.getMessage());
				}

				// Example with 120 stored items: offset 49 gives 49..97; offset 98 gives 98..119
				// after clipping (22 items); offset 120 gives -1, so nothing is added.
				int startPosition = offset >= mDbItems.size() ? -1 : offset;
				int endPosition;
				RealmList<ENotificationItem> destItemsList = new RealmList<ENotificationItem>();

				if (startPosition == -1) {
					endPosition = -1;
				} else {
					endPosition = offset + limit - 1;
					if (endPosition >= mDbItems.size()) {
						endPosition = mDbItems.size() - 1;
					}
				}

				if ( startPosition != -1 && endPosition != -1) {
					for (int i = startPosition; i <= endPosition; i++) {
						destItemsList.add(mDbItems.get(i));
					}
				}

				mPushResponse.setNotifications(destItemsList);
				if (mItems == null) {
					mItems = new ArrayList<ENotificationItem>();
				}
				// Appends to what is already loaded; callers that want a fresh list clear or null
				// mItems first.
				mItems.addAll(destItemsList);
				// Allows onScrolled to request the next page again, now that this one is in place.
				if(mMorePagesExist) {
					mRunScrollListenerForListEnding = true;
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

			/**
			 * Deletes every ENotificationItem row, whatever its userId, inside one transaction;
			 * the commit fires the change listener set in init.
			 */
			public synchronized void removeClearedItemsFromDb() {
				mRealm.beginTransaction();
				RealmResults<ENotificationItem> mDbItems = mRealm.where(ENotificationItem.class).findAll();
				mDbItems.deleteAllFromRealm();
				mRealm.commitTransaction();
			}

			/**
			 * Draws mDivider below each attached child, across the list's width inside its
			 * horizontal padding.
			 */
			public class DividerItemDecoration extends RecyclerView.ItemDecoration {

				private final int[] ATTRS = new int[] {
						android.R.attr.listDivider
				};

				private Drawable mDivider;

				/**
				 * Uses the theme's listDivider drawable; recycle releases the TypedArray after the
				 * drawable is read.
				 */
				public DividerItemDecoration(Context context) {
					final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
					mDivider = styledAttributes.getDrawable(0);
					styledAttributes.recycle();
				}

				public DividerItemDecoration(Context context, int resId) {
					mDivider = ContextCompat.getDrawable(context, resId);
				}

				@Override
				public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
					int left = parent.getPaddingLeft();
					int right = parent.getWidth() - parent.getPaddingRight();

					int childCount = parent.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View child = parent.getChildAt(i);

						RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

						// Example: child bottom 200 px, bottom margin 0, divider 2 px tall: the
						// divider is drawn from 200 to 202.
						int top = child.getBottom() + params.bottomMargin;
						int bottom = top + mDivider.getIntrinsicHeight();

						mDivider.setBounds(left, top, right, bottom);
						mDivider.draw(c);
					}
				}
			}


			/**
			 * Reads the fragment's mItems directly, so every change to that list needs a notify
			 * call.
			 */
			private class AdapterPushes extends RecyclerView.Adapter<AdapterPushes.PushViewHolder> {

				private LayoutInflater mInflater;

				private ListItemClickCallback.OnListItemClickListener<ENotificationItem> mListItemClickCallback;
				private ListItemLongTapCallback.OnListItemLongTapListener<ENotificationItem> mListItemLongTapCallback;

				public AdapterPushes(Context context, 
						ListItemClickCallback.OnListItemClickListener<ENotificationItem> mListItemClickCallback,
						ListItemLongTapCallback.OnListItemLongTapListener<ENotificationItem> mListItemLongTapCallback) {
					mInflater = LayoutInflater.from(context);

					this.mListItemClickCallback   = mListItemClickCallback;
					this.mListItemLongTapCallback = mListItemLongTapCallback;
				}

				@Override
				public int getItemCount() {
					return (mItems != null ? mItems.size() : 0);
				}

				@Override
				public int getItemViewType(int position) {
					// Rows whose item has a large icon use the layout with an image; the rest use
					// the simple layout.
					return UString.stringExists(mItems.get(position).getLargeIcon()) ? TYPE_RICH : TYPE_SIMPLE ; 
				}

				@Override
				public PushViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
					View view = null;
					if (viewType == TYPE_RICH) {
						view = mInflater.inflate(R.layout.list_item_rich_push, viewGroup, false);
						return new PushViewHolderRich(view);
					} else { 
						view = mInflater.inflate(R.layout.list_item_simple_push, viewGroup, false);
						return new PushViewHolder(view);
					}
				}

				@Override
				public void onBindViewHolder(PushViewHolder viewHolder, int pos) {

					// Each optional field's visibility is set in both branches, because a recycled
					// holder may still show the previous row's state.
					ENotificationItem mItem = mItems.get(pos);

					if ( UString.stringExists(mItem.getTitle())) {
						viewHolder.title.setText(mItem.getTitle());
						viewHolder.title.setVisibility(View.VISIBLE); 
					}else {
						viewHolder.title.setVisibility(View.GONE);
					} 
					if ( mItem.hasUrl()) {
						viewHolder.host.setText(UUrl.getDomain(mItem.getUrl()));
						viewHolder.host.setVisibility(View.VISIBLE);
					}else {
						viewHolder.host.setVisibility(View.GONE);
					} 

					SimpleDateFormat mTimeFormater = new SimpleDateFormat("dd-MM-yyyy HH:mm");
					Date date = new Date(mItem.getTimeStampReceived() * 1000L); // *1000 to convert seconds to millis
					viewHolder.date.setText(mTimeFormater.format(date));

					if (UString.stringExists(mItem.getDescription())) {
						viewHolder.description.setText(mItem.getDescription());
						viewHolder.description.setVisibility(View.VISIBLE);
					} else {
						viewHolder.description.setVisibility(View.GONE);
					}


					if (viewHolder instanceof PushViewHolderRich) {

						Activity activity = getActivity();
						if( activity != null) {
							// Cancels any load still pending for this recycled image view, so an
							// older image cannot arrive in the new row.
							Picasso.with(activity).cancelRequest(((PushViewHolderRich)viewHolder).large_image);
							if (UString.stringExists(mItem.getLargeIcon())) {
								Picasso.with(activity).
								load(mItem.getLargeIcon()).
								into(((PushViewHolderRich)viewHolder).large_image);
							} else {
								((PushViewHolderRich)viewHolder).large_image.setImageResource(0);
							}
						}
					}

					// Listeners are rebuilt on each bind, so they carry this row's item and
					// position, not those of the holder's previous row.
					if (mListItemClickCallback != null) {
						viewHolder.content_view.setOnClickListener(
								new ListItemClickCallback<ENotificationItem>(mListItemClickCallback, mItem, pos));
					}

					if (mListItemLongTapCallback != null) {
						viewHolder.content_view.setOnLongClickListener(
								new ListItemLongTapCallback<ENotificationItem>(mListItemLongTapCallback, mItem, pos));
					}

				}

				/**
				 * content_view is the whole row and receives the click and long-tap listeners.
				 */
				public class PushViewHolder extends RecyclerView.ViewHolder {
					public    View     content_view;
					public    TextView title;
					public    TextView host;
					public    TextView date;
					public    TextView description;

					public PushViewHolder(View v) {
						super(v);

						content_view = v;

						title       = (TextView)v.findViewById(R.id.list_item_push_title);
						host        = (TextView)v.findViewById(R.id.list_item_push_host);
						description = (TextView)v.findViewById(R.id.list_item_push_description);
						date        = (TextView)v.findViewById(R.id.list_item_push_date);
					}
				}

				/**
				 * Adds the large image used by rows whose item has a large icon.
				 */
				public class PushViewHolderRich extends PushViewHolder {

					public ImageView large_image;

					public PushViewHolderRich(View v) {
						super(v);

						large_image = (ImageView)v.findViewById(R.id.list_item_push_image);
					}
				}

			}

}
