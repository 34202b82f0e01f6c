/*
 * Lists the events for the stored location and the cached search, page by page, and asks for the
 * next page when the user scrolls to the end. Every load takes the same path: startLoading writes
 * location and page into the shared SearchParams, clears the list on a new search, shows the
 * loader and numbers the request. Next comes the API call. Then isAnswerShown drops stale answers
 * and reports errors, and pageLoaded records the page and decides whether it was the last. The
 * fields currentPage, isLoading, isLastPage and requestNumber are shared by these steps. A
 * non-null adapter also means the view exists, and onDestroyView nulls it so answers that arrive
 * later are ignored.
 */
package com.mitevel.intensify.fragments.repertoire;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.repertoire.RepertoireListResponse;
import com.mitevel.intensify.model.repertoire.SearchParams;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/*
 *
 * Page 0 of HomeFragmentContainer: the events now showing at the selected location, filtered by
 * the searched title, AppData.EVENTS_PER_PAGE a page. SoonFragment shows the coming-soon list the
 * same way.
 *
 */
public class RepertoireFragment extends Fragment {

    public static final String TAG = "RepertoireFragment";

    private Unbinder unbinder;

    @BindView(R.id.repertoire_list)
    RecyclerView repertoire_list;

    @BindView(R.id.tvEmptyList)
    TextView tvEmptyList;

    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    /**
     * Null while the page has no view: loads asked for then are skipped, and onCreateView loads
     * the first page.
     */
    protected RepertoireListAdapter adapter;

    /**
     * The last page whose answer was shown; 0 means none yet. The scroll listener asks for
     * currentPage + 1, so after page 2 is shown the next scroll asks for page 3.
     */
    private int currentPage = 0;

    /**
     * Set in startLoading and cleared in isAnswerShown, but only for the latest request's answer.
     * This keeps the scroll listener, which fires on every scroll step, from asking for the same
     * page again while a load is still running.
     */
    private boolean isLoading = false;

    /**
     * Set by pageLoaded and reset by a new search; while true, scrolling asks for nothing more.
     */
    private boolean isLastPage = false;

    /**
     * Only the answer to the latest request is shown: an earlier page or search answering late is
     * dropped.
     */
    private int requestNumber = 0;

    /**
     * Registered in onCreateView and unregistered and nulled in onDestroyView, so each created
     * view has its own receiver.
     */
    private BroadcastReceiver locationChangedReceiver;

    public static RepertoireFragment newInstance() {
        RepertoireFragment fragment = new RepertoireFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_repertoire, container, false);
        unbinder = ButterKnife.bind(this, v);

        // The id is parsed to an int; an id that is not a number throws, the exception is logged,
        // and no preview opens.
        adapter = new RepertoireListAdapter(getActivity(), repertoire -> {
            try {
                FragmentSetter.getInstance(getActivity()).setRepertoirePreviewFragment(Integer.parseInt(repertoire.getRepertoire_id()));
            } catch (Exception e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onClickItem ", e);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        repertoire_list.setLayoutManager(layoutManager);
        repertoire_list.setAdapter(adapter);
        // The next page is asked for once the last event is in view.
        repertoire_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With 20 events listed, the last item at position 19 being visible meets 19 >=
                // 19, so the next page is asked for.
                if (!isLoading && !isLastPage && adapter != null
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadPage(currentPage + 1, false);
                }
            }
        });

        // A location picked in the toolbar title lists that location's events.
        locationChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Starts again at page 1 as a new search, so the previous location's events are
                // cleared and not mixed with the new ones.
                loadPage(1, true);
            }
        };
        // Registered on the activity, so onDestroyView must unregister it from that same activity.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from inside this app.
        ContextCompat.registerReceiver(getActivity(), locationChangedReceiver,
                new IntentFilter(AppData.BROADCAST_KEY_LOCATION_CHANGED_LISTENER), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A new search also resets currentPage and isLastPage, which may be left over from an
        // earlier view of the same fragment instance.
        loadPage(1, true);

        return v;
    }

    protected void loadPage(int page, boolean isNewSearch) {
        // The shared cached SearchParams object is passed on and changed in place: startLoading
        // overwrites its location and page fields and keeps its other fields, such as the searched
        // title.
        loadRepertoire(LocalCacheData.getInstance().getSearchParams(), page, isNewSearch);
    }

    /**
     * Loads the given page of the list; isNewSearch empties the list first (a search, a new
     * location, a regained connection).
     */
    public void loadRepertoire(SearchParams searchParams, int page, boolean isNewSearch) {
        if (adapter == null) {
            return;
        }
        try {
            // Must run before createRequest, because it writes the location, page and per-page
            // size that the request is built from.
            int number = startLoading(searchParams, page, isNewSearch);
            ApiController.getInstance().getRepertoireList(RequestGenerator.createRequest(searchParams), new OnResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // getData may be null: addItems then adds nothing, and pageLoaded counts it as
                    // 0 events, which makes this page the last.
                    RepertoireListResponse response = (RepertoireListResponse) data;
                    if (isAnswerShown(number, response)) {
                        adapter.addItems(response.getData(), null);
                        pageLoaded(page, response.getData() != null ? response.getData().size() : 0);
                    }
                }

                @Override
                public void onFailure() {
                    // Routed through the same check, so a stale failure changes nothing. A current
                    // failure hides the loader and shows the connection error, and since
                    // currentPage does not move, the next scroll asks for the same page again.
                    isAnswerShown(number, null);
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request is only logged.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadRepertoire ", e);
        }
    }

    /**
     * Puts the selected location and the page into the request and shows the loader. Returns the
     * number of this request.
     */
    protected int startLoading(SearchParams searchParams, int page, boolean isNewSearch) {
        // The location is read again on every load, so a location picked since the last load is
        // used.
        searchParams.setLocation_id(StorageManager.getInstance().getLocationId());
        searchParams.setPage(page);
        searchParams.setPer_page(AppData.EVENTS_PER_PAGE);
        if (isNewSearch) {
            adapter.clear();
            currentPage = 0;
            isLastPage = false;
        }
        // The empty-list text is hidden while loading; pageLoaded shows it again if the list is
        // still empty.
        tvEmptyList.setVisibility(View.GONE);
        loader_bar.setVisibility(View.VISIBLE);
        isLoading = true;
        // Pre-increment, so the first request is 1. For example, page 2 is asked for as request 5
        // and the user then searches (request 6); when the page 2 answer arrives, 5 != 6 and it is
        // dropped.
        return ++requestNumber;
    }

    /**
     * True when the answer (null: no answer) is to the latest request, the list is still shown and
     * the server listed the events; otherwise the user is told why nothing was added.
     */
    protected boolean isAnswerShown(int number, BaseResponse response) {
        // This check comes before the loader and isLoading are touched, so a late answer cannot
        // hide the loader or unblock scrolling for a newer request that is still running.
        if (adapter == null || number != requestNumber) {
            return false;
        }
        isLoading = false;
        loader_bar.setVisibility(View.GONE);
        if (response == null) {
            Utility.showToast(getString(R.string.connection_error));
            return false;
        }
        if (response.getResult() != 1) {
            Utility.showToast(response.getMsg() != null && !response.getMsg().isEmpty() ? response.getMsg() : getString(R.string.unexpected_error));
            return false;
        }
        return true;
    }

    /**
     * A page shorter than AppData.EVENTS_PER_PAGE is the last one.
     */
    protected void pageLoaded(int page, int count) {
        // currentPage only moves forward here, after an answer has been shown.
        currentPage = page;
        isLastPage = count < AppData.EVENTS_PER_PAGE;
        // Judged on the whole list and not on this page: if page 3 returns no events but earlier
        // pages listed some, the text stays hidden.
        tvEmptyList.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationChangedReceiver != null) {
            getActivity().unregisterReceiver(locationChangedReceiver);
            locationChangedReceiver = null;
        }
        unbinder.unbind();
        // With adapter null, loadRepertoire skips new loads and isAnswerShown drops any answers
        // still on their way.
        adapter = null;
    }
}
