/*
 * Binds a list of ConcessionItem objects to rows of item_concession_list_item, one row per item in
 * list order. The constructor builds the spinner choices once, as the strings "0" up to
 * limitConcessions, and every ViewHolder's spinner reads that same list. Binding restores a row's
 * spinner from the item's selected amount, and a listener writes the user's choice back, so the
 * items themselves carry the ordered quantities. The rows created so far are also collected for
 * callers that read the spinners directly.
 */
package com.mitevel.intensify.fragments.concessions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.model.concessions.ConcessionItem;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The items of one food and drink category: name, price and a quantity spinner (0 up to the
 * concession limit). The chosen quantity is kept on the item as its selected amount.
 */
public class ConcessionsListItemAdapter extends RecyclerView.Adapter<ConcessionsListItemAdapter.ViewHolder> {

    public static final String TAG = "ConcessionsListItemAdapter";

    /**
     * Kept as the caller's own list, not a copy, so selected amounts written here are visible
     * wherever that list is held.
     */
    private final List<ConcessionItem> items;
    private final Activity context;
    private final String currency;
    /**
     * Index equals quantity: with limitConcessions 3 the list is "0","1","2","3", so spinner
     * position 2 means a quantity of 2.
     */
    private final List<String> quantities = new ArrayList<>();
    /**
     * Holds each inflated row once. RecyclerView reuses rows instead of creating one per item, so
     * the size is the number of holders created, not the item count.
     */
    private final List<View> rowViewsList = new ArrayList<>();

    public ConcessionsListItemAdapter(List<ConcessionItem> items, Activity context, String currency, int limitConcessions) {
        this.items = items;
        this.context = context;
        this.currency = currency;
        for (int i = 0; i <= limitConcessions; i++) {
            quantities.add(String.valueOf(i));
        }
    }

    /**
     * Every row made so far, each holding its R.id.qtySpinner.
     */
    public List<View> getRowViewsList() {
        return rowViewsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_concession_list_item, parent, false);
        // Recorded at creation, not at binding, so a recycled row is never added twice.
        rowViewsList.add(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConcessionItem concessionItem = items.get(position);
        holder.itemName.setText(concessionItem.getName());
        try {
            // A null or non-numeric price throws; the exception is logged and the row keeps
            // whatever price text it showed before.
            holder.itemPrice.setText(Utility.formatCurrency(currency, Float.parseFloat(concessionItem.getPrice())));
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder price ", e);
        }

        // The listener is set after the selection, so a recycled row does not write its old
        // quantity onto this item.
        holder.qtySpinner.setOnItemSelectedListener(null);
        // Clamped to the last index: an item holding 7 with a limit of 4 shows position 4. The
        // false argument turns off the selection animation.
        holder.qtySpinner.setSelection(Math.min(concessionItem.getSelectedAmount(), quantities.size() - 1), false);
        holder.qtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is the quantity itself, because the choices start at "0".
                concessionItem.setSelectedAmount(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.itemName) TextView itemName;
        @BindView(R.id.itemPrice) TextView itemPrice;
        @BindView(R.id.qtySpinner) Spinner qtySpinner;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Each holder gets its own ArrayAdapter, but all of them read the single quantities
            // list built in the constructor.
            qtySpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, quantities));
        }
    }
}
