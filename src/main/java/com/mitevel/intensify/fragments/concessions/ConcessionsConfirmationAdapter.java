/*
 * Lists each chosen concession item with its quantity shown as "n x", its name, and its line total
 * formatted in the given currency. The items and currency are fixed at construction, and the
 * adapter only reads them.
 */
package com.mitevel.intensify.fragments.concessions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.model.concessions.ConcessionItem;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The chosen food and drink in the payment summary: quantity, name and the line total
 * (quantity x price).
 */
public class ConcessionsConfirmationAdapter extends RecyclerView.Adapter<ConcessionsConfirmationAdapter.ViewHolder> {

    public static final String TAG = "ConcessionsConfirmationAdapter";

    private final List<ConcessionItem> items;
    private final Activity context;
    private final String currency;

    public ConcessionsConfirmationAdapter(List<ConcessionItem> items, Activity context, String currency) {
        this.items = items;
        this.context = context;
        this.currency = currency;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_concession_confirmation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConcessionItem concessionItem = items.get(position);
        // Example: a selected amount of 3 shows "3 x".
        holder.confirmQty.setText(concessionItem.getSelectedAmount() + " x");
        holder.confirmName.setText(concessionItem.getName());
        try {
            // Example: amount 3 and price "2.50" give 7.5, which Utility.formatCurrency then
            // formats. A price that does not parse is logged, and the total text is left
            // unchanged.
            holder.confirmTotal.setText(Utility.formatCurrency(currency, concessionItem.getSelectedAmount() * Float.parseFloat(concessionItem.getPrice())));
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder total ", e);
        }
    }

    @Override
    public int getItemCount() {
        // items must be non-null; there is no null check here.
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.confirmQty) TextView confirmQty;
        @BindView(R.id.confirmName) TextView confirmName;
        @BindView(R.id.confirmTotal) TextView confirmTotal;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
