/*
 * Binds each Event of the given list to a date item, showing its server date as a short day name
 * and a day-month in the current app locale. The list is kept by reference, so the owner's changes
 * appear after a notify. One selected index is kept here: binding colours the item at that index,
 * and setSelectedIndex redraws every item so the old highlight clears and the new one appears.
 */
package com.mitevel.intensify.fragments.repertoire.preview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The date strip of the preview: one item per show date (day name above day and month). A tap
 * hands back that date's event and position; the date set by setSelectedIndex is highlighted
 * (none until one is picked).
 */
public class RepertoirePreviewDatesFragmentListAdapter extends RecyclerView.Adapter<RepertoirePreviewDatesFragmentListAdapter.ViewHolder> {

    public static final String TAG = "RepertoirePreviewDatesFragmentListAdapter";

    private final List<Event> events;
    private final Activity activity;
    private final onClickCallback callback;
    /**
     * -1 matches no position, so nothing is highlighted until a date is chosen.
     */
    private int selectedIndex = -1;

    public interface onClickCallback {
        void onClickItem(Event event, int position);
    }

    public RepertoirePreviewDatesFragmentListAdapter(List<Event> events, Activity activity, onClickCallback callback) {
        this.events = events;
        this.activity = activity;
        this.callback = callback;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Every item is redrawn because both the previously selected item and the newly selected
        // one must change colour.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_repertoire_preview_date_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Event event = events.get(position);

        try {
            // If the date cannot be parsed, the day line is left blank, the raw server date is
            // shown, and the error is logged.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
            holder.tvDay.setText(new SimpleDateFormat("EEE", Utility.getCurrentLocale()).format(serverFormat.parse(event.getEvent_date())));
            holder.tvDate.setText(new SimpleDateFormat("d MMM", Utility.getCurrentLocale()).format(serverFormat.parse(event.getEvent_date())));
        } catch (Exception e) {
            holder.tvDay.setText("");
            holder.tvDate.setText(event.getEvent_date());
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }

        boolean selected = position == selectedIndex;
        // A selected item gets the main colour with white text; all others get the tab background
        // with the default text colour.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, selected ? R.color.main_color : R.color.tabs_bg));
        int textColor = ContextCompat.getColor(activity, selected ? R.color.white : R.color.default_text);
        holder.tvDay.setTextColor(textColor);
        holder.tvDate.setTextColor(textColor);

        // The position is read at the moment of the tap, so it stays correct if items have moved
        // since binding; it is RecyclerView.NO_POSITION while the row is being removed.
        holder.itemView.setOnClickListener(view -> callback.onClickItem(event, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvDay)
        TextView tvDay;
        @BindView(R.id.tvDate)
        TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
