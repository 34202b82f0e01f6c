/*
 * Shows the detail screen for one repertoire event: it requests the event's data, fills in the
 * header, image and description, and lists the dates and show times that lead to booking.
 * onCreateView builds an EventRequest from the stored location, the event id and, when logged in,
 * the user id, and the same request is rebuilt when the network comes back. Results arrive through
 * the View callbacks loadRepertoireDetailsSuccess and loadRepertoireDetailsFailure. On success the
 * repertoire is kept in repertoireLocal, which every later step reads, and an app parameter picks
 * one of two layouts: a horizontal dates list feeding a times-by-group list, or a single list of
 * dates and times. The static isCalledFromRepertoire flag and the clicked date held in
 * LocalCacheData decide which date is preselected, and tapping a time stores the event in
 * LocalCacheData before booking opens.
 */
package com.mitevel.intensify.fragments.repertoire.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DatetimeManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParams;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.EventGroup;
import com.mitevel.intensify.model.repertoire.EventRequest;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.model.repertoire.RepertoireCategory;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.SpeedyLinearLayoutManager;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as the View side of RepertoirePreviewFragmentPresenter, so the presenter drives loading,
 * progress and layout through the overridden interface methods below.
 */
public class RepertoirePreviewFragment extends RootFragment implements RepertoirePreviewFragmentPresenter.View {

    /**
     * Used as the log tag for every LogUtil entry written by this class.
     */
    public static final String TAG = "RepertoirePreviewFragment";
    /**
     * Stays null when the host activity does not implement the callback, because the failed cast
     * in onAttach is only logged.
     */
    private OnClickMenuButtonCallback onClickMenuButtonCallback;
    private RepertoirePreviewFragmentPresenter repertoirePreviewFragmentPresenter;
    private ProgressBarManager mConnectionProgressDialog;
    private Unbinder unbinder;

    /**
     * ButterKnife binds these fields in onCreateView, and unbind in onDestroyView clears them, so
     * delayed callbacks such as the Glide target and the Handler runnable check them for null
     * first.
     */
    @BindView(R.id.scroll_main)
    NestedScrollView scroll_main;

    @BindView(R.id.eventDate)
    LinearLayout eventDateLinear;

    @BindView(R.id.eventImage)
    ImageView eventImage;

    @BindView(R.id.tvEventTitle)
    TextView tvEventTitle;

    @BindView(R.id.tvContentRating)
    TextView tvContentRating;

    @BindView(R.id.tvStars)
    TextView tvStars;

    @BindView(R.id.tvDirectors)
    TextView tvDirectors;

    @BindView(R.id.tvDuration)
    TextView tvDuration;

    @BindView(R.id.tvCategories)
    TextView tvCategories;

    @BindView(R.id.tvDesc)
    TextView tvDesc;

    @BindView(R.id.tvMoreDetails)
    TextView tvMoreDetails;

    @BindView(R.id.vContent)
    LinearLayout vContent;

    @BindView(R.id.imgMore)
    ImageView imgMore;

    @BindView(R.id.preview_events_dates_in_list)
    RecyclerView preview_events_dates_in_list;

    @BindView(R.id.preview_events_dates_list)
    RecyclerView preview_events_dates_list;

    @BindView(R.id.preview_events_times_list)
    RecyclerView preview_events_times_list;

    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    @BindView(R.id.btnVideoPlay)
    ImageView btnVideoPlay;

    @BindView(R.id.btnShare)
    ImageView btnShare;

    @BindView(R.id.datetimeContainer)
    LinearLayout datetimeContainer;

    @BindView(R.id.listContainer)
    LinearLayout listContainer;

    @BindView(R.id.divider)
    TextView divider;

    /**
     * Set only by newInstance and sent as the event id in every EventRequest built in onCreateView
     * and onNetworkStateChanged.
     */
    private int eventIdLocal;
    private EventRequest eventRequest;
    private RepertoireLang repertoireLang;
    private DateTimeFormatter formatter;
    /**
     * Each adapter is null until its list is built from a loaded repertoire, and all three are
     * reset to null in onDestroyView.
     */
    private RepertoirePreviewDatesTimesListFragmentListAdapter repertoirePreviewDatesTimesListFragmentListAdapter = null;
    private RepertoirePreviewDatesFragmentListAdapter repertoirePreviewDatesFragmentListAdapter = null;
    private RepertoirePreviewTimesFragmentListAdapter repertoirePreviewTimesFragmentListAdapter = null;
    private LinearLayoutManager linearLayoutManagerRepertoireDates;
    private LinearLayoutManager linearLayoutManagerRepertoireDatesTimesList;
    private LinearLayoutManager linearLayoutManagerRepertoireTimes;
    /**
     * Shared by every instance: newInstance sets it to true and each booking click sets it to
     * false. It selects the source of the preselected date in findPositionEventItem.
     */
    private static boolean isCalledFromRepertoire = false;
    /**
     * Holds the event whose date matched in findPositionEventItem. It is not cleared when no date
     * matches, so it may keep a value from an earlier search.
     */
    private Event clickedDateOnRepertoireLocal;

    public RepertoirePreviewFragment() {
    }

    /**
     * The arguments bundle stays empty, so a caller must use this factory rather than the bare
     * constructor, otherwise eventIdLocal stays 0.
     */
    public static RepertoirePreviewFragment newInstance(int eventId) {
        RepertoirePreviewFragment fragment = new RepertoirePreviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The event id is this instance's own; the entry flag lives in a static field, not in the
        // arguments bundle.
        fragment.eventIdLocal = eventId;
        isCalledFromRepertoire = true;
        return fragment;
    }

    /**
     * If the activity is not an OnClickMenuButtonCallback, the ClassCastException is caught and
     * logged at level 2, and the fragment goes on without the bottom-menu callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    /**
     * The order matters. Views are bound and the presenter exists before loadRepertoireDetails
     * runs, so its callbacks can reach the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repertoire_preview, container, false);
        unbinder = ButterKnife.bind(this, view);
        repertoirePreviewFragmentPresenter = new RepertoirePreviewFragmentPresenter(this);

        if (onClickMenuButtonCallback != null) {
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.HOME);
        }

        setHasOptionsMenu(true);

        eventRequest = new EventRequest();
        // Integer.valueOf throws NumberFormatException if the stored location id is not a number,
        // and onCreateView would then fail.
        eventRequest.setLocation_id(Integer.valueOf(StorageManager.getInstance().getLocationId()));
        eventRequest.setIdEvent(eventIdLocal);
        // A guest or logged-out user sends a null app_user_id. Only a logged-in user's stored
        // USER_ID is parsed and sent.
        eventRequest.setApp_user_id(StorageManager.getInstance().isLoggedIn() ? Integer.valueOf(StorageManager.getInstance().getSpKey(AppData.SP_KEY.USER_ID)) : null);
        repertoirePreviewFragmentPresenter.loadRepertoireDetails(eventRequest);

        // Registers a broadcast receiver on the host activity for the points-refresh action
        // string, so the activity must be attached at this point.
        refreshPointsReceiver = new RefreshPointsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        getActivity().registerReceiver(refreshPointsReceiver, intentFilter);

        return view;
    }

    /**
     * Must run only after repertoireLocal is set, as it is in loadRepertoireDetailsSuccess. Every
     * text field and the image come from that object and its "en" language entry.
     */
    private void populateData() {
        scroll_main.setVisibility(View.VISIBLE);
        formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        repertoireLang = repertoireLocal.getRepertoireLang("en");

        // The image URL is the url_root string resource followed by "img/repertoire/" and the
        // picture_2 file name. The application context keeps the request from being tied to this
        // fragment's lifecycle.
        Glide.with(getActivity().getApplicationContext())
                .asBitmap()
                .load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) + "img/repertoire/" + repertoireLocal.getPicture_2())
                .placeholder(R.drawable.placeholder_horizontal)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The branch is chosen by comparing the bitmap's width with its height.
                        // For example, 1200x800 is landscape, 600x900 is portrait and 500x500 is
                        // square.
                        int widthOriginal = resource.getWidth();
                        int heightOriginal = resource.getHeight();
                        Bitmap bitmap;

                        if (widthOriginal > heightOriginal) {
                            // landscape: keep the bitmap and crop it in the view
                            bitmap = resource;
                            if (eventImage != null) {
                                eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }

                        } else if (heightOriginal > widthOriginal) {
                            // portrait: scale to a fixed size and crop it in the view
                            int widthScaled = 800;
                            // Both sides are fixed without regard to the source ratio. A 600x900
                            // bitmap (height/width 1.5) becomes 800x1000 (ratio 1.25).
                            int heightScale = 1000;
                            bitmap = Bitmap.createScaledBitmap(resource, widthScaled, heightScale, true);
                            if (eventImage != null) {
                                eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }

                        } else {
                            // square: keep the bitmap as it is
                            bitmap = resource;

                        }
                        // The view may already have been unbound when Glide delivers the bitmap,
                        // so it is set only while eventImage is non-null.
                        if (eventImage != null) {
                            eventImage.setImageBitmap(bitmap);
                        }
                    }
                });

        tvEventTitle.setText(repertoireLang.getEvent_title());

        // When the DETAILS_EVENT parameter is missing, neither branch below runs and the rating,
        // directors, stars, duration and divider keep their layout defaults.
        AppParams appParamDetailsEvent = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.DETAILS_EVENT.value(), false);
        if (appParamDetailsEvent != null) {
            // The comparison is case-sensitive, so a value such as "True" takes the hiding branch.
            if (appParamDetailsEvent.getParam_value().equals("true")) {
                // show event details

                if (repertoireLocal.getContent_rating() != null && !repertoireLocal.getContent_rating().isEmpty()) {
                    tvContentRating.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    tvContentRating.setText(repertoireLocal.getContent_rating());
                } else {
                    tvContentRating.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                }

                // Each detail row is shown only when its value is non-null and non-empty. Duration
                // alone is trimmed first, so a blank duration like "  " is hidden.
                if (repertoireLocal.getAuthor() != null && !repertoireLocal.getAuthor().isEmpty()) {
                    tvDirectors.setVisibility(View.VISIBLE);
                    tvDirectors.setText(getString(R.string.directors) + ": " + repertoireLocal.getAuthor());
                } else {
                    tvDirectors.setVisibility(View.GONE);
                }

                if (repertoireLocal.getPerformers() != null && !repertoireLocal.getPerformers().isEmpty()) {
                    tvStars.setVisibility(View.VISIBLE);
                    tvStars.setText(getString(R.string.stars) + ": " + repertoireLocal.getPerformers());
                } else {
                    tvStars.setVisibility(View.GONE);
                }

                if (repertoireLocal.getDuration() != null && !repertoireLocal.getDuration().trim().isEmpty()) {
                    tvDuration.setVisibility(View.VISIBLE);
                    tvDuration.setText(repertoireLocal.getDuration());
                } else {
                    tvDuration.setVisibility(View.GONE);
                }


            } else {
                tvDirectors.setVisibility(View.GONE);
                tvStars.setVisibility(View.GONE);
                tvContentRating.setVisibility(View.GONE);
                tvDuration.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        }

        // getCategories rebuilds the string on each call. An empty category collection yields ""
        // and hides the row.
        if (getCategories() != null && !getCategories().isEmpty()) {
            tvCategories.setVisibility(View.VISIBLE);
            tvCategories.setText(getCategories());
        } else {
            tvCategories.setVisibility(View.GONE);
        }

        tvDesc.setText(repertoireLang.getDescription());

        // A null or blank website URL hides the link and removes its listener. Otherwise a tap
        // opens the trimmed URL with an ACTION_VIEW intent.
        if (repertoireLocal.getWebsite_url() == null || repertoireLocal.getWebsite_url().trim().isEmpty()) {
            tvMoreDetails.setVisibility(View.GONE);
            tvMoreDetails.setOnClickListener(null);
        } else {
            tvMoreDetails.setVisibility(View.VISIBLE);
            tvMoreDetails.setOnClickListener(view -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(repertoireLocal.getWebsite_url().trim())));
            });
        }

        // The Boolean tag records whether the content panel is expanded. It starts false, so the
        // first click shows vContent with the up arrow and flips the tag to true.
        imgMore.setTag(false);
        imgMore.setOnClickListener(view -> {
            Boolean status = (Boolean) view.getTag();
            if (status) {
                vContent.setVisibility(View.GONE);
                imgMore.setImageResource(R.drawable.arrow_down);
            } else {
                vContent.setVisibility(View.VISIBLE);
                imgMore.setImageResource(R.drawable.arrow_up);
            }

            // The main-color tint is applied after each arrow image swap.
            ImageViewCompat.setImageTintList(imgMore, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
            view.setTag(!status);
        });

        String detailView = null;

        // The DETAIL_VIEW parameter is read with the second argument true here, while the
        // DETAILS_EVENT lookup above passes false.
        if (LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.APP_PARAM_KEY_DETAIL_VIEW.value(), true) != null) {
            detailView = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.APP_PARAM_KEY_DETAIL_VIEW.value(), true).getParam_value();
        }

        // performClick runs the listener above right away. In the LIST detail view the panel
        // therefore starts expanded, and the tag becomes true.
        if (detailView != null && detailView.equalsIgnoreCase(AppData.DETAIL_VIEW_TYPES.LIST.value())) {
            // expand the content panel
            imgMore.performClick();
        }
    }

    /**
     * Builds the horizontal dates list: one entry per distinct date across all event groups, then
     * preselects a date after a short delay. It does nothing when there are no groups.
     */
    private void setRepertoireDatesAdapter() {
        try {
            if (repertoireLocal.getEventGroup() != null && !repertoireLocal.getEventGroup().isEmpty()) {

                List<Event> eventList = new ArrayList<>();
                boolean isDateExists = false;
                boolean isCollectionFilled = false;


                // Dedupes by date, case-insensitively, and keeps the first event seen for each
                // date in order of first appearance. For example, groups [d1, d2] and [d2, d3]
                // give [d1 from group 1, d2 from group 1, d3 from group 2].
                for (EventGroup eventGroup : repertoireLocal.getEventGroup()) {
                    for (Event event : eventGroup.getEventsCollection()) {
                        if (!eventList.isEmpty()) {
                            for (Event listedEvent : eventList) {
                                // isDateExists is set on each comparison and stops at the first
                                // match, so after the loop it tells whether this event's date is
                                // already listed.
                                if (listedEvent.getEvent_date().equalsIgnoreCase(event.getEvent_date())) {
                                    isDateExists = true;
                                    break;
                                } else {
                                    isDateExists = false;
                                }
                            }

                            if (!isDateExists) {
                                eventList.add(event);
                                isDateExists = false;
                            }

                        } else {
                            eventList.add(event);
                        }
                        // It becomes true as soon as any group contains at least one event, even
                        // if that event was a duplicate date.
                        isCollectionFilled = true;
                    }
                }

                if (isCollectionFilled) {
                    repertoirePreviewDatesFragmentListAdapter = new RepertoirePreviewDatesFragmentListAdapter(eventList,
                            getActivity(), (event, position) -> {
                        LocalCacheData.getInstance().setClickedPreviewDate(event.getEvent_date());
                        repertoirePreviewDatesFragmentListAdapter.setSelectedIndex(position);
                        setRepertoireTimesByGroupAdapter(event);
                    });

                    preview_events_dates_list.setAdapter(repertoirePreviewDatesFragmentListAdapter);

                    datetimeContainer.setVisibility(View.VISIBLE);


                    // A result of -1 means no date to preselect, so no scroll runs and the times
                    // list keeps whatever the caller set.
                    final int eventPosition = findPositionEventItem(eventList);

                    // After 450 ms on the current thread's Looper, the list scrolls to the
                    // preselected date and the times list is rebuilt for
                    // clickedDateOnRepertoireLocal. This replaces the first-date times set right
                    // after this method in loadRepertoireDetailsSuccess.
                    if (eventPosition >= 0) {
                        //smooth scroll repertoire dates to position
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been unbound during the delay, so the scroll
                                // is skipped when the list is null.
                                if (preview_events_dates_list != null) {
                                    preview_events_dates_list.smoothScrollToPosition(eventPosition);
                                }
                                if (clickedDateOnRepertoireLocal != null) {
                                    setRepertoireTimesByGroupAdapter(clickedDateOnRepertoireLocal);
                                }
                            }
                        }, 450);
                    }
                } else {
                    // When the groups hold no events at all, the content panel is toggled through
                    // its click listener instead of showing the dates container.
                    imgMore.performClick();
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setRepertoireDatesAdapter ", e);
        }
    }

    /**
     * Returns the index of the first event whose date equals the target date, ignoring case, and
     * stores that event in clickedDateOnRepertoireLocal. It returns -1 when the target is null or
     * nothing matches.
     */
    private int findPositionEventItem(List<Event> eventList) {
        String onDate = null;

        // Right after newInstance the target is the on_date of the cached search parameters. Once
        // a booking click has cleared the flag, the target is the date last clicked in the dates
        // list.
        if (isCalledFromRepertoire) {

            if (LocalCacheData.getInstance().getSearchParams() != null && LocalCacheData.getInstance().getSearchParams().getOn_date() != null) {
                onDate = LocalCacheData.getInstance().getSearchParams().getOn_date();
            }
        } else {
            onDate = LocalCacheData.getInstance().getClickedPreviewDate();
        }

        for (int i = 0; i < eventList.size(); i++) {
            if (onDate != null && onDate.equalsIgnoreCase(eventList.get(i).getEvent_date())) {

                clickedDateOnRepertoireLocal = eventList.get(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the times list for the chosen event's date. Groups that have no event on that date
     * are left out, and a null event or null group list leaves the current adapter in place.
     */
    private void setRepertoireTimesByGroupAdapter(Event event) {
        try {
            if (repertoireLocal.getEventGroup() != null && event != null) {

                List<EventGroup> eventGroupList = new ArrayList<>();


                for (EventGroup eventGroup : repertoireLocal.getEventGroup()) {

                    List<Event> eventListPerGroup = new ArrayList<>();
                    boolean isEventForNextDate = false;

                    for (int i = 0; i < eventGroup.getEventsCollection().size(); i++) {
                        Event groupEvent = eventGroup.getEventsCollection().get(i);
                        // Dates are compared as strings ignoring case, so both sides must use the
                        // same date format to match.
                        if (groupEvent.getEvent_date().equalsIgnoreCase(event.getEvent_date())) {

                            // When DatetimeManager.isTimeBetween accepts the event time, that
                            // event is not listed. The group's first event dated the next day is
                            // listed in its place, and if there is none, nothing is added.
                            if (DatetimeManager.isTimeBetween(groupEvent.getEvent_time())) {
                                // The next-day search runs over the whole group collection, not
                                // only the events on the selected date.
                                Event newEvent = getTimeObjectForNextDay(eventGroup.getEventsCollection(), event);
                                if (newEvent != null) {
                                    eventListPerGroup.add(newEvent);
                                    isEventForNextDate = true;
                                }
                            } else {
                                eventListPerGroup.add(groupEvent);
                            }
                        }
                    }

                    if (!eventListPerGroup.isEmpty()) {
                        // The filtered list is set on the clone rather than on eventGroup, and the
                        // cloned groups feed the times adapter.
                        EventGroup newEventGroup = eventGroup.clone();
                        // When this group swapped in a next-day event, its first entry moves to
                        // the end. For example, [A, B, C] becomes [B, C, A].
                        if (isEventForNextDate) {
                            Event removedEvent = eventListPerGroup.remove(0);
                            eventListPerGroup.add(removedEvent);
                        }

                        newEventGroup.setEventsCollection(eventListPerGroup);

                        eventGroupList.add(newEventGroup);
                    }
                }


                repertoirePreviewTimesFragmentListAdapter = new RepertoirePreviewTimesFragmentListAdapter(eventGroupList,
                        getActivity(), new RepertoirePreviewTimesFragmentListAdapter.onClickCallback() {
                    @Override
                    public void onClickItem(Event event, int position) {

                        // The clicked event is stored in LocalCacheData before the login check, so
                        // it is stored even when the not-logged-in dialog is shown.
                        LocalCacheData.getInstance().setClickedEvent(event);

                        // Booking is blocked only when the user is neither logged in nor in guest
                        // mode. Either state lets the click through.
                        if (!StorageManager.getInstance().isLoggedIn() && !LocalCacheData.getInstance().isGuestMode()) {
                            DialogManager.getInstance(getActivity()).notLoggedInDialog();
                        } else {
                            // The use_web_payment string resource chooses the route. Only the
                            // exact text "true", ignoring case, opens web checkout, and any other
                            // value opens the native booking fragment.
                            if (getString(R.string.use_web_payment).equalsIgnoreCase("true")) {
//                               open web checkout booking fragment
                                FragmentSetter.getInstance(getActivity()).setWebBookingFragment(event);
                            } else {
//                               open native booking fragment
                                FragmentSetter.getInstance(getActivity()).setBookingFragment(event, position, repertoireLocal);
                            }
                            // Cleared only when booking opens, so a later load of this screen
                            // preselects the clicked preview date instead of the search date.
                            isCalledFromRepertoire = false;
                        }
                    }
                });

                preview_events_times_list.setAdapter(repertoirePreviewTimesFragmentListAdapter);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setRepertoireTimesByGroupAdapter ", e);
        }
    }

    /**
     * Returns the first event whose date DatetimeManager.isNextDay reports as the day after
     * event's date. It returns null when none qualifies or when the check throws, and the
     * exception is logged.
     */
    private Event getTimeObjectForNextDay(List<Event> eventList, Event event) {
        try {
            for (int i = 0; i < eventList.size(); i++) {
                Event eventObj = eventList.get(i);
                if (DatetimeManager.isNextDay(event.getEvent_date(), eventObj.getEvent_date())) {
                    return eventObj;
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getTimeObjectForNextDay ", e);
        }
        return null;
    }

    /**
     * Builds the LIST view from the first event group's events only, shows listContainer, and does
     * nothing when that group is missing or empty.
     */
    private void setRepertoireDatesTimesListAdapter() {
        try {

            if (repertoireLocal.getEventGroup() != null && !repertoireLocal.getEventGroup().isEmpty()) {
                if (repertoireLocal.getEventGroup().get(0).getEventsCollection() != null && !repertoireLocal.getEventGroup().get(0).getEventsCollection().isEmpty()) {

                    repertoirePreviewDatesTimesListFragmentListAdapter = new RepertoirePreviewDatesTimesListFragmentListAdapter(
                            repertoireLocal.getEventGroup().get(0).getEventsCollection(),
                            getActivity(), new RepertoirePreviewDatesTimesListFragmentListAdapter.onClickCallback() {
                        @Override
                        public void onBookEventClick(Event event, int position) {

                            LocalCacheData.getInstance().setClickedEvent(event);

                            if (!StorageManager.getInstance().isLoggedIn() && !LocalCacheData.getInstance().isGuestMode()) {
                                DialogManager.getInstance(getActivity()).notLoggedInDialog();
                            } else {
                                // Unlike the times list, this path always opens the native booking
                                // fragment and does not check use_web_payment.
                                FragmentSetter.getInstance(getActivity()).setBookingFragment(event, position, repertoireLocal);
                                isCalledFromRepertoire = false;
                            }
                        }
                    });

                    preview_events_dates_in_list.setAdapter(repertoirePreviewDatesTimesListFragmentListAdapter);

                    listContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setRepertoireDatesTimesListAdapter ", e);
        }
    }

    /**
     * Joins category names with " | " and adds no separator after the last one. For example,
     * ["Drama", "Comedy"] gives "Drama | Comedy".
     */
    private String getCategories() {
        StringBuilder categories = new StringBuilder();

        for (int i = 0; i < repertoireLocal.getRepertoire_category_collection().size(); i++) {
            RepertoireCategory category = repertoireLocal.getRepertoire_category_collection().get(i);

            categories.append(category.getCategory_name());

            if (i != repertoireLocal.getRepertoire_category_collection().size() - 1) {
                categories.append(" | ");
            }
        }
        return categories.toString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind the bound view fields are null, which the Glide target and the delayed
        // scroll depend on.
        unbinder.unbind();

        repertoirePreviewDatesTimesListFragmentListAdapter = null;
        repertoirePreviewDatesFragmentListAdapter = null;
        repertoirePreviewTimesFragmentListAdapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so the home action bar, the toolbar colors and the title are
        // restored. The title is the selected location's name, or the app name when no location is
        // selected.
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setToolbarColor(true, true);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null ? StorageManager.getInstance().getSelectedLocation().getLocation_name() : this.getString(R.string.app_name), false);
        }
    }

    /**
     * Hides the search and location items while this screen is shown. Both ids must exist in the
     * menu, since findItem results are used without a null check.
     */
    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {

            MenuItem menuItemLocation = menu.findItem(R.id.location_menu);
            MenuItem menuItemSearch = menu.findItem(R.id.search_menu);

            menuItemSearch.setVisible(false);
            menuItemLocation.setVisible(false);
        }
    }

    /**
     * A reconnect repeats the request from onCreateView with fresh location and login values,
     * while a disconnect does nothing. The two request builders must be kept alike.
     */
    @Override
    protected void onNetworkStateChanged(boolean connected) {
        if (connected) {

            eventRequest = new EventRequest();
            eventRequest.setLocation_id(Integer.valueOf(StorageManager.getInstance().getLocationId()));
            eventRequest.setIdEvent(eventIdLocal);
            eventRequest.setApp_user_id(StorageManager.getInstance().isLoggedIn() ? Integer.valueOf(StorageManager.getInstance().getSpKey(AppData.SP_KEY.USER_ID)) : null);
            repertoirePreviewFragmentPresenter.loadRepertoireDetails(eventRequest);
        }
    }

    /**
     * Sets up the progress manager and the three list layout managers, a horizontal one for dates
     * and vertical ones for times and the single list. These must exist before the adapters built
     * in loadRepertoireDetailsSuccess are attached.
     */
    @Override
    public void setLayoutData() {
        mConnectionProgressDialog = new ProgressBarManager(getActivity());
        loader_bar.bringToFront();

        preview_events_dates_list.setHasFixedSize(true);
        linearLayoutManagerRepertoireDates = new SpeedyLinearLayoutManager(getActivity(), SpeedyLinearLayoutManager.HORIZONTAL, false);

        preview_events_dates_list.setLayoutManager(linearLayoutManagerRepertoireDates);

        linearLayoutManagerRepertoireTimes = new LinearLayoutManager(getActivity());

        preview_events_times_list.setHasFixedSize(true);
        preview_events_times_list.setLayoutManager(linearLayoutManagerRepertoireTimes);

        linearLayoutManagerRepertoireDatesTimesList = new LinearLayoutManager(getActivity());

        preview_events_dates_in_list.setHasFixedSize(true);
        preview_events_dates_in_list.setLayoutManager(linearLayoutManagerRepertoireDatesTimesList);


        // The play button shows only for a non-blank trailer URL. Otherwise it is INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        if (repertoireLocal != null && repertoireLocal.getTrailer_url() != null && !repertoireLocal.getTrailer_url().trim().isEmpty()) {
            btnVideoPlay.setVisibility(View.VISIBLE);
            btnVideoPlay.setOnClickListener(v -> {
                if (repertoireLocal.getTrailer_url() != null && !repertoireLocal.getTrailer_url().trim().isEmpty()) {
                    Utility.playYouTubeInApp(repertoireLocal.getTrailer_url(), getActivity());
                }
            });
        } else {
            btnVideoPlay.setVisibility(View.INVISIBLE);
        }


        // share event logic
        btnShare.setOnClickListener(view -> {

            // DEFAULT_WEBSITE is used only when the repertoire has no non-blank website URL of its
            // own.
            String defaultWebsite = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.DEFAULT_WEBSITE.value(), true) != null
                    ? LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.DEFAULT_WEBSITE.value(), true).getParam_value() : null;


            RepertoireLang repertoireLang = LocalCacheData.getInstance().getRepertoireLang(repertoireLocal.getRepertoire_lang_collection(), "en");

            String title = repertoireLang.getEvent_title().trim();
            // An event with its own website shares that URL untrimmed. Otherwise defaultWebsite is
            // used, which may be null.
            String url = repertoireLocal.getWebsite_url() != null && !repertoireLocal.getWebsite_url().trim().isEmpty() ? repertoireLocal.getWebsite_url() : defaultWebsite;

            // The first argument is the untrimmed title and the second the trimmed one.
            // Integer.parseInt throws NumberFormatException if the repertoire id is not numeric.
            socialShare(repertoireLang.getEvent_title(), title, url, Integer.parseInt(repertoireLocal.getRepertoire_id()), SHARE_OPTIONS.EVENT_DETAILS);
        });

    }

    @Override
    public void showProgressDialog(String message) {
        // A non-empty message goes to the progress dialog, which exists only after setLayoutData.
        // With no message, the inline loader bar is shown instead.
        if (message != null && !message.isEmpty()) {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(message);
            }
        } else {
            loader_bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both indicators, since the caller does not say which one showShowProgressDialog chose.
     */
    @Override
    public void hideProgressDialog() {
        loader_bar.setVisibility(View.GONE);

        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    public void loadRepertoireDetailsSuccess(Repertoire repertoire) {
        // Ids "0" and "-1" are treated like a null result: the error dialog is shown and nothing
        // is populated.
        if (repertoire != null && !repertoire.getRepertoire_id().equalsIgnoreCase("0") && !repertoire.getRepertoire_id().equalsIgnoreCase("-1")) {
            repertoireLocal = repertoire;
            repertoirePreviewFragmentPresenter.setLayout();
            populateData();

            AppParams appParamDetailView = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.APP_PARAM_KEY_DETAIL_VIEW.value(), true);
            String detailView = null;

            if (appParamDetailView != null) {
                detailView = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.APP_PARAM_KEY_DETAIL_VIEW.value(), true).getParam_value();
            }

            // TABLE, DATE and GRID, and a missing or empty value, all build the dates and times
            // lists. LIST builds the single list, and any other value leaves only the populated
            // details.
            if (detailView != null && !detailView.isEmpty()) {
                if (detailView.equalsIgnoreCase(AppData.DETAIL_VIEW_TYPES.TABLE.value()) ||
                        detailView.equalsIgnoreCase(AppData.DETAIL_VIEW_TYPES.DATE.value()) ||
                        detailView.equalsIgnoreCase(AppData.DETAIL_VIEW_TYPES.GRID.value())) {
                    setRepertoireDatesAdapter();

                    // The times list shows the first event's date right away, when there is one. The
                    // delayed step in setRepertoireDatesAdapter may replace it with the preselected date.
                    if (repertoireLocal.getEventGroup() != null && !repertoireLocal.getEventGroup().isEmpty()
                            && !repertoireLocal.getEventGroup().get(0).getEventsCollection().isEmpty())
                        setRepertoireTimesByGroupAdapter(repertoireLocal.getEventGroup().get(0).getEventsCollection().get(0));

                } else if (detailView.equalsIgnoreCase(AppData.DETAIL_VIEW_TYPES.LIST.value())) {
                    setRepertoireDatesTimesListAdapter();
                }
            } else {
                // Same steps as the TABLE branch above, so a missing DETAIL_VIEW parameter falls
                // back to the dates and times layout.
                setRepertoireDatesAdapter();

                if (repertoireLocal.getEventGroup() != null && !repertoireLocal.getEventGroup().isEmpty()
                        && !repertoireLocal.getEventGroup().get(0).getEventsCollection().isEmpty())
                    setRepertoireTimesByGroupAdapter(repertoireLocal.getEventGroup().get(0).getEventsCollection().get(0));
            }

        } else {
            DialogManager.getInstance(getActivity()).alertDialog(getString(R.string.unexpected_error), new DialogManager.baseButtonsCallback() {
                @Override
                public void positiveClick() {
                    // Confirming the error dialog pops the back stack and leaves this screen. The
                    // negative button does nothing.
                    getFragmentManager().popBackStack();
                }

                @Override
                public void negativeClick() {

                }
            });
        }
    }

    /**
     * Only a toast is shown. The screen stays as it is, and a later reconnect in
     * onNetworkStateChanged can request the data again.
     */
    @Override
    public void loadRepertoireDetailsFailure() {
        Utility.showToast(getString(R.string.unexpected_error));
    }
}
