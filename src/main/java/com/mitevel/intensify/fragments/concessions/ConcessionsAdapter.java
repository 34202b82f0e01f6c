/*
 * Shows one collapsible header per concession category, each with a nested list. Each category's
 * ConcessionsListItemAdapter is built once in the constructor, in the same order as items, so
 * index i of both lists is the same category. A parallel boolean array keeps each category's open
 * state across rebinds. A header tap flips that state, redraws the arrow and list, and reports the
 * position only when the category opens. enableDisableHeaders lets the caller freeze the headers
 * without changing which categories are open.
 */
package com.mitevel.intensify.fragments.concessions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.R;
import com.mitevel.intensify.model.concessions.Concession;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The food and drink categories. A tap on a category's header opens or closes its items
 * (ConcessionsListItemAdapter, one per category, made up front) and reports the position.
 */
public class ConcessionsAdapter extends RecyclerView.Adapter<ConcessionsAdapter.ViewHolder> {

    public static final String TAG = "ConcessionsAdapter";

    public interface onClickCallback {
        void onClickConcession(int posClicked);
    }

    private final List<Concession> items;
    private final Activity context;
    private final onClickCallback callback;
    /**
     * Built once, so the same item adapter is reattached on every rebind. A category whose items
     * are null gets an empty list. currency and limitConcessions reach only these adapters.
     */
    private final List<ConcessionsListItemAdapter> concessionsListItemAdapterList = new ArrayList<>();
    /**
     * Indexed by adapter position and sized once from items; every category starts closed.
     */
    private final boolean[] expanded;
    private boolean headersEnabled = true;

    public ConcessionsAdapter(List<Concession> items, Activity context, String currency, int limitConcessions, onClickCallback callback) {
        this.items = items;
        this.context = context;
        this.callback = callback;
        // items must be non-null here, since its size is read straight away.
        this.expanded = new boolean[items.size()];
        for (Concession concession : items) {
            concessionsListItemAdapterList.add(new ConcessionsListItemAdapter(
                    concession.getItems() != null ? concession.getItems() : new ArrayList<>(), context, currency, limitConcessions));
        }
    }

    public List<Concession> getItems() {
        return items;
    }

    public List<ConcessionsListItemAdapter> getConcessionsListItemAdapterList() {
        return concessionsListItemAdapterList;
    }

    /**
     * While disabled, a header tap neither opens nor closes its category.
     */
    public void enableDisableHeaders(boolean enable) {
        headersEnabled = enable;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_concession, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.concessionName.setText(items.get(position).getName());
        holder.concessionItemsList.setAdapter(concessionsListItemAdapterList.get(position));
        // Restores the stored open state, since a recycled holder may still show another
        // category's state.
        showExpanded(holder, expanded[position]);

        holder.concessionHeader.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so the tap acts on
            // the row the holder shows now; NO_POSITION during a pending change is ignored.
            int pos = holder.getAdapterPosition();
            if (!headersEnabled || pos == RecyclerView.NO_POSITION)
                return;
            expanded[pos] = !expanded[pos];
            showExpanded(holder, expanded[pos]);
            // Closing a category reports nothing.
            if (expanded[pos])
                callback.onClickConcession(pos);
        });
    }

    private void showExpanded(ViewHolder holder, boolean isExpanded) {
        holder.concessionItemsList.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.concessionArrow.setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.concessionHeader) LinearLayout concessionHeader;
        @BindView(R.id.concessionName) TextView concessionName;
        @BindView(R.id.concessionArrow) ImageView concessionArrow;
        @BindView(R.id.concessionItemsList) RecyclerView concessionItemsList;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The layout manager is set once per holder; nested scrolling is off so the outer list
            // does the scrolling.
            concessionItemsList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            concessionItemsList.setNestedScrollingEnabled(false);
        }
    }
}
