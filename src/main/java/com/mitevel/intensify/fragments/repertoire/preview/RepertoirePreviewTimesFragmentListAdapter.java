/*
 * Binds each EventGroup to an item that shows the group name and a FlexboxLayout with one small
 * time view per event of the group. Event times come in the server's HH:mm:ss form and are shown
 * in the phone's time format in the current app locale. The time views are rebuilt on every bind,
 * because the holders are recycled. The group list is kept by reference, and a tap on a time view
 * hands that event and the group's current position to the callback.
 */
package com.mitevel.intensify.fragments.repertoire.preview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.EventGroup;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The show times of the chosen date: one item per event group (its name, e.g. "3D"), with a time
 * and venue for each of the group's events, in the order given. A tap on a time hands back its
 * event and the group's position.
 */
public class RepertoirePreviewTimesFragmentListAdapter extends RecyclerView.Adapter<RepertoirePreviewTimesFragmentListAdapter.ViewHolder> {

    public static final String TAG = "RepertoirePreviewTimesFragmentListAdapter";

    private final List<EventGroup> eventGroups;
    private final Activity activity;
    private final onClickCallback callback;

    public interface onClickCallback {
        void onClickItem(Event event, int position);
    }

    public RepertoirePreviewTimesFragmentListAdapter(List<EventGroup> eventGroups, Activity activity, onClickCallback callback) {
        this.eventGroups = eventGroups;
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_repertoire_preview_group_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EventGroup eventGroup = eventGroups.get(position);
        holder.tvGroupName.setText(eventGroup.getGroup_name());

        // Both formats are built once per bind and shared by all of the group's times.
        SimpleDateFormat serverTimeFormat = new SimpleDateFormat("HH:mm:ss", Utility.getCurrentLocale());
        SimpleDateFormat timeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(activity), Utility.getCurrentLocale());

        // Recycled holders still hold the time views of a group bound earlier; without this line,
        // those times would stay beside the new ones.
        holder.timesHolder.removeAllViews();
        for (Event event : eventGroup.getEventsCollection()) {
            // Inflated with the holder as parent but not attached, so the time view gets the
            // FlexboxLayout's layout parameters; addView then attaches it.
            View timeView = LayoutInflater.from(activity).inflate(R.layout.fragment_repertoire_preview_time_item, holder.timesHolder, false);
            TextView tvTime = timeView.findViewById(R.id.tvTime);
            TextView tvVenue = timeView.findViewById(R.id.tvVenue);
            try {
                // A time that does not fit HH:mm:ss is shown raw, and the error is logged.
                tvTime.setText(timeFormat.format(serverTimeFormat.parse(event.getEvent_time())));
            } catch (Exception e) {
                tvTime.setText(event.getEvent_time());
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
            }
            tvVenue.setText(event.getVenue_name());
            // The position passed on is the group's position, not the index of the time within the
            // group; it is read at the moment of the tap.
            timeView.setOnClickListener(view -> callback.onClickItem(event, holder.getAdapterPosition()));
            holder.timesHolder.addView(timeView);
        }
    }

    @Override
    public int getItemCount() {
        return eventGroups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvGroupName)
        TextView tvGroupName;
        @BindView(R.id.timesHolder)
        FlexboxLayout timesHolder;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
