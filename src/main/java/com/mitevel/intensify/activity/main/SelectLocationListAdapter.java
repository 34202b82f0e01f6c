/*
 * Shows each string of the given list as one row inflated from dialog_select_location_item and
 * reports the tapped row's string to the callback. The list is stored by reference, not copied, so
 * changes to it appear only after the caller notifies the adapter.
 */
package com.mitevel.intensify.activity.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mitevel.intensify.R;

import java.util.List;

/**
 * The location names of MainActivity's location dialog. A tap hands the name back.
 */
public class SelectLocationListAdapter extends RecyclerView.Adapter<SelectLocationListAdapter.ViewHolder> {

    private final List<String> locations;
    private final Activity activity;
    private final onClickCallback callback;

    public interface onClickCallback {
        void onClickItem(String location);
    }

    public SelectLocationListAdapter(List<String> locations, Activity activity, onClickCallback callback) {
        this.locations = locations;
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params come from it.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_location_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured on each bind, so a recycled row reports the name at its current position, not
        // the one it first showed.
        String location = locations.get(position);
        holder.location_name.setText(location);
        holder.itemView.setOnClickListener(view -> callback.onClickItem(location));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.location_name)
        TextView location_name;

        ViewHolder(View itemView) {
            super(itemView);
            // Binds location_name once per holder. Rows are then recycled, so onBindViewHolder
            // only sets the text and the listener.
            ButterKnife.bind(this, itemView);
        }
    }
}
