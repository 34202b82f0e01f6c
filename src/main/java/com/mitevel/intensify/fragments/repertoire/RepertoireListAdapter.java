/*
 * Holds events in one list and a date for each event in a parallel list, and binds them into rows.
 * The fragment appends pages with addItems and empties the lists with clear. Only these two
 * methods change the lists, so position i of each list refers to the same event. Binding takes the
 * title in the current app language, joins rating and duration, converts the date to the phone's
 * date format and loads the poster with Glide.
 */
package com.mitevel.intensify.fragments.repertoire;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The events of the now-showing list (no date) and of the coming-soon list (each with its date):
 * poster, date, title, and content rating and duration. A tap hands the event back.
 */
public class RepertoireListAdapter extends RecyclerView.Adapter<RepertoireListAdapter.ViewHolder> {

    public static final String TAG = "RepertoireListAdapter";

    private final List<Repertoire> repertoires = new ArrayList<>();
    /**
     * Always the same size as repertoires; an entry may be null, which means that row shows no
     * date.
     */
    private final List<String> dates = new ArrayList<>();
    private final Activity activity;
    /**
     * Called on a tap with the event the tapped row is showing.
     */
    private final onClickCallback callback;

    public interface onClickCallback {
        void onClickItem(Repertoire repertoire);
    }

    public RepertoireListAdapter(Activity activity, onClickCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void clear() {
        repertoires.clear();
        dates.clear();
        // The whole range is notified because every row is removed.
        notifyDataSetChanged();
    }

    /**
     * Appends the events, each shown with the date (server form yyyy-MM-dd; null shows none).
     */
    public void addItems(List<Repertoire> items, String date) {
        if (items == null) {
            return;
        }
        // New rows start at the old size: with 20 events and 10 added, rows 20 to 29 are notified
        // as inserted.
        int start = repertoires.size();
        for (Repertoire repertoire : items) {
            repertoires.add(repertoire);
            dates.add(date);
        }
        notifyItemRangeInserted(start, items.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_repertoire_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Repertoire repertoire = repertoires.get(position);

        // If the event has no text for the current language, the title is left blank.
        RepertoireLang repertoireLang = repertoire.getRepertoireLang(LanguageManager.getInstance().getLanguage());
        holder.tvTitle.setText(repertoireLang != null ? repertoireLang.getEvent_title() : "");

        // With rating "12" and duration "120 min" this builds "12 | 120 min"; with only a duration
        // it builds "120 min"; with neither, the line is hidden.
        String info = "";
        if (repertoire.getContent_rating() != null && !repertoire.getContent_rating().isEmpty()) {
            info = repertoire.getContent_rating();
        }
        if (repertoire.getDuration() != null && !repertoire.getDuration().isEmpty()) {
            info = info.isEmpty() ? repertoire.getDuration() : info + " | " + repertoire.getDuration();
        }
        holder.tvInfo.setText(info);
        holder.tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);

        String date = dates.get(position);
        // Holders are recycled, so the else branch is needed to hide a date left over from a row
        // bound earlier.
        if (date != null) {
            holder.tvDate.setText(formatDate(date));
            holder.tvDate.setVisibility(View.VISIBLE);
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        // The poster URL is the image root plus the event's picture_2 value; the placeholder shows
        // until the image is loaded.
        Glide.with(activity)
                .load(AppData.URL_ROOT + AppData.URL_ROOT_IMAGES + repertoire.getPicture_2())
                .placeholder(R.drawable.placeholder_horizontal)
                .into(holder.imgPoster);

        // The listener is set again on each bind, so a recycled row hands back the event it shows
        // now and not the one it showed before.
        holder.itemView.setOnClickListener(view -> callback.onClickItem(repertoire));
    }

    private String formatDate(String date) {
        try {
            // The server date is parsed with a fixed pattern and Locale.US. It is then formatted
            // with the phone's pattern in the default locale. A string that does not fit
            // yyyy-MM-dd is logged and shown as it came.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return new SimpleDateFormat(PhoneManager.getPhoneDateFormat(activity)).format(serverFormat.parse(date));
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "formatDate ", e);
            return date;
        }
    }

    @Override
    public int getItemCount() {
        return repertoires.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imgPoster)
        ImageView imgPoster;
        @BindView(R.id.tvDate)
        TextView tvDate;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.tvInfo)
        TextView tvInfo;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
