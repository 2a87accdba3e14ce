/*
 * Shows a list of ApplianceItem objects as cards built in code, each a vertical column of icon,
 * name, connection text, state text and a switch. The adapter keeps the caller's list reference,
 * so the caller changes items there and then calls refreshAll or refreshItem to redraw. Binding
 * copies an item's fields into its card and wires the card click to OnItemClickListener and the
 * switch to OnToggleClickListener. A switch change writes the new flag and an "On"/"Off" state
 * text into the item before the toggle listener gets the item, the flag and the switch itself.
 */
package com.renratix.mobilecounter.android.app.v2.homeControl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

import java.util.List;

import unnamed.ApplianceItem;

/**
 * Device cards of the smart-home screen: icon, name, connection and state texts and an on/off
 * switch. A card click and a switch change go to the two listeners; the switch change first marks
 * the item with the requested state.
 */
public class ApplianceAdapter extends RecyclerView.Adapter<ApplianceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ApplianceItem item);
    }

    public interface OnToggleClickListener {
        void onToggleClick(ApplianceItem item, boolean isOn, SwitchMaterial toggle);
    }

    private final List<ApplianceItem> items;
    private final OnItemClickListener itemClickListener;
    private final OnToggleClickListener toggleClickListener;

    public ApplianceAdapter(List<ApplianceItem> items, OnItemClickListener itemClickListener,
                            OnToggleClickListener toggleClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.toggleClickListener = toggleClickListener;
    }

    /**
     * Redraws every card; needed when the list itself changes, since items added, removed or
     * reordered are not reported one by one.
     */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Redraws one card; position is an index into the same list that was passed to the
     * constructor.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // 10 dp in pixels for this screen, used as the inner padding and, halved, as each outer
        // margin, so two neighbouring cards sit about 10 dp apart (e.g. 27 px gives 13 px margins
        // by integer division).
        int pad = ImageTool.dip2px(context, 10);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(pad, pad, pad, pad);
        // The root view of a holder needs RecyclerView.LayoutParams; the card fills the width and
        // takes the height of its content.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        card.setLayoutParams(params);
        card.setBackgroundColor(Color.WHITE);

        ImageView icon = new ImageView(context);
        // The icon is a fixed 48 dp square; the texts and switch below it wrap their content.
        int iconSize = ImageTool.dip2px(context, 48);
        card.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView name = new TextView(context);
        name.setTextColor(Color.BLACK);
        card.addView(name);
        TextView connection = new TextView(context);
        card.addView(connection);
        TextView state = new TextView(context);
        card.addView(state);
        SwitchMaterial toggle = new SwitchMaterial(context);
        card.addView(toggle);
        // The holder keeps direct references to the five child views, so binding needs no view
        // lookups.
        return new ViewHolder(card, icon, name, connection, state, toggle);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The lambdas below capture this item; because every bind replaces both listeners, a
        // recycled card always reports the item of its latest bind.
        final ApplianceItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.name.setText(item.getName());
        holder.connection.setText(item.getConnectionStatus());
        holder.state.setText(item.getState());

        // The listener is removed while the bound state is set, so binding sends no command.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isOn());
        final SwitchMaterial toggle = holder.toggle;
        // A user change updates the item in place before the listener runs, so the listener
        // already sees the new state in the item; the card's state text itself is only rewritten
        // on the next bind.
        holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setOn(isChecked);
            item.setState(isChecked ? "On" : "Off");
            toggleClickListener.onToggleClick(item, isChecked, toggle);
        });
        // A card tap reports the bound item rather than its position.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views made in onCreateViewHolder; the fields are package-private and only this
     * adapter's binding reads them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView connection;
        final TextView state;
        final SwitchMaterial toggle;

        ViewHolder(LinearLayout card, ImageView icon, TextView name, TextView connection,
                   TextView state, SwitchMaterial toggle) {
            super(card);
            this.icon = icon;
            this.name = name;
            this.connection = connection;
            this.state = state;
            this.toggle = toggle;
        }
    }
}
