/*
 * Binds each Prize to an item_prize row: its name, its points followed by the localized points
 * word, and an image loaded with Glide from AppData.URL_ROOT plus the special-offer images path.
 * The list is kept by reference, so changes to it show only after the adapter is notified. A tap
 * reports the prize's item_id and points through onClickCallback.
 */
package com.mitevel.intensify.fragments.account;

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
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.profile.Prize;

import java.util.List;

/**
 * The prizes on the account screen: image, name and points. A tap on a prize hands its id and
 * points to the callback.
 */
public class PrizesListAdapter extends RecyclerView.Adapter<PrizesListAdapter.ViewHolder> {

    public static final String TAG = "PrizesListAdapter";

    private final List<Prize> prizes;
    private final Activity activity;
    private final onClickCallback callback;

    public interface onClickCallback {
        void onClickItem(int prizeId, int prizePoints);
    }

    public PrizesListAdapter(List<Prize> prizes, Activity activity, onClickCallback callback) {
        this.prizes = prizes;
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_prize, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Prize prize = prizes.get(position);
        holder.prizeName.setText(prize.getName());
        // Example: a prize worth 150 shows "150 " followed by the points string.
        holder.prizePoints.setText(prize.getPoints() + " " + activity.getString(R.string.points));
        // Prize images are served with the other item images, under img/item-list/.
        if (prize.getImage() != null) {
            // Glide shows placeholder_horizontal in the row until the image has loaded.
            Glide.with(activity).load(AppData.URL_ROOT + AppData.URL_SPEC_OFFER_IMAGES + prize.getImage())
                    .placeholder(R.drawable.placeholder_horizontal).into(holder.prizeImage);
        }
        // The listener captures this position's prize, so it is set again on every bind as rows
        // are recycled.
        holder.itemView.setOnClickListener(v -> callback.onClickItem(prize.getItem_id(), prize.getPoints()));
    }

    @Override
    public int getItemCount() {
        return prizes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.prizeImage)
        ImageView prizeImage;
        @BindView(R.id.prizeName)
        TextView prizeName;
        @BindView(R.id.prizePoints)
        TextView prizePoints;

        ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from the inflated row; onBindViewHolder relies on them.
            ButterKnife.bind(this, itemView);
        }
    }
}
