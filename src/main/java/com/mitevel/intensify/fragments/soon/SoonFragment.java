/*
 * Fills the coming-soon list by requesting the event dates that match the cached search parameters
 * and adding each date's events to the inherited adapter. RepertoireFragment drives it through
 * loadPage. startLoading runs first and returns a number, which the reply callback hands back to
 * isAnswerShown. Items are added, and pageLoaded is called, only when isAnswerShown returns true.
 */
package com.mitevel.intensify.fragments.soon;

import android.os.Bundle;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.model.repertoire.EventsDate;
import com.mitevel.intensify.model.repertoire.EventsDatesResponse;
import com.mitevel.intensify.model.repertoire.SearchParams;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * Page 1 of HomeFragmentContainer: the coming-soon list, the dated events of the selected
 * location, each event under its date. A page holds up to AppData.EVENTS_PER_PAGE dates. The list,
 * paging and the tap that opens the preview are RepertoireFragment's.
 *
 */
public class SoonFragment extends RepertoireFragment {

    public static final String TAG = "SoonFragment";

    /**
     * The arguments are an empty Bundle because the fragment takes its search from LocalCacheData,
     * not from its arguments.
     */
    public static SoonFragment newInstance() {
        SoonFragment fragment = new SoonFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected void loadPage(int page, boolean isNewSearch) {
        // Every page load reads the search parameters from LocalCacheData again, so a changed
        // filter applies from the next load on.
        loadEvents(LocalCacheData.getInstance().getSearchParams(), page, isNewSearch);
    }

    public void loadEvents(SearchParams searchParams, int page, boolean isNewSearch) {
        // With no adapter there is nowhere to put results, so neither startLoading nor the request
        // runs.
        if (adapter == null) {
            return;
        }
        try {
            // The returned number is captured by both callbacks and given back to isAnswerShown,
            // which ties the reply to this call.
            int number = startLoading(searchParams, page, isNewSearch);
            ApiController.getInstance().getAllEventsDates(RequestGenerator.createRequest(searchParams), new OnResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    EventsDatesResponse response = (EventsDatesResponse) data;
                    if (isAnswerShown(number, response)) {
                        // A null data list counts as empty: nothing is added and pageLoaded gets
                        // 0.
                        List<EventsDate> eventsDates = response.getData() != null ? response.getData() : new ArrayList<>();
                        for (EventsDate eventsDate : eventsDates) {
                            // Each date's events are added together with that date. For example,
                            // two dates holding 3 and 2 events add 5 items in two calls.
                            adapter.addItems(eventsDate.getRepertoire_list(), eventsDate.getEvent_date());
                        }
                        // pageLoaded gets the number of dates, not of events, because a page is
                        // counted in dates.
                        pageLoaded(page, eventsDates.size());
                    }
                }

                @Override
                public void onFailure() {
                    // A failed call also goes through isAnswerShown, with null, so the same
                    // bookkeeping runs when no data arrives.
                    isAnswerShown(number, null);
                }
            });
        } catch (Exception e) {
            // An exception from startLoading or from building the request is only logged, and no
            // callback follows.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadEvents ", e);
        }
    }
}
