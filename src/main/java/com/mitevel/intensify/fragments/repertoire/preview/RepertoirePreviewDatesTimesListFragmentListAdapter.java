/*
 * Binds each Event to a row that shows its date, time and venue, with a book button. The event's
 * date and time fields are joined into one server timestamp. The date part is shown as a short day
 * name followed by the phone's date format, and the time part in the phone's time format, both in
 * the current app locale. The list is kept by reference, and a tap on the book button hands the
 * event and its current position to the callback.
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

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The list view mode of the preview (detail_view "list"): one row per show with its date, time and
 * venue, and a book button that hands back the event and its position.
 */
public class RepertoirePreviewDatesTimesListFragmentListAdapter extends RecyclerView.Adapter<RepertoirePreviewDatesTimesListFragmentListAdapter.ViewHolder> {

    public static final String TAG = "RepertoirePreviewDatesTimesListFragmentListAdapter";

    private final List<Event> events;
    private final Activity activity;
    private final onClickCallback callback;

    public interface onClickCallback {
        void onBookEventClick(Event event, int position);
    }

    public RepertoirePreviewDatesTimesListFragmentListAdapter(List<Event> events, Activity activity, onClickCallback callback) {
        this.events = events;
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_repertoire_preview_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Event event = events.get(position);

        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Utility.getCurrentLocale());
            // The short day name comes first, followed by the date in the phone's own date
            // pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, " + PhoneManager.getPhoneDateFormat(activity), Utility.getCurrentLocale());
            SimpleDateFormat timeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(activity), Utility.getCurrentLocale());
            // Date and time are joined with a space to fit the "yyyy-MM-dd HH:mm:ss" pattern. If
            // the joined value does not fit, both fields are shown raw and the error is logged.
            Date start = serverFormat.parse(event.getEvent_date() + " " + event.getEvent_time());
            holder.tvDate.setText(dateFormat.format(start));
            holder.tvTime.setText(timeFormat.format(start));
        } catch (Exception e) {
            holder.tvDate.setText(event.getEvent_date());
            holder.tvTime.setText(event.getEvent_time());
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
        // Set outside the try block, so the venue is shown even when the date cannot be parsed.
        holder.tvVenue.setText(event.getVenue_name());

        // Only the button responds, not the whole row; the position is read when the button is
        // tapped.
        holder.btnBook.setOnClickListener(view -> callback.onBookEventClick(event, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvDate)
        TextView tvDate;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvVenue)
        TextView tvVenue;
        @BindView(R.id.btnBook)
        TextView btnBook;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
