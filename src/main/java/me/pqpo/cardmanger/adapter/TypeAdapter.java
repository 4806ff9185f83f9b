/*
 * Binds a list of CardType to text rows. Edit mode and the selected key are read at bind time, and
 * their setters call notifyDataSetChanged so every visible row redraws at once. Row clicks, long
 * clicks and delete clicks go to one ItemClickListener. Each callback gets the adapter position
 * read at click time and the type bound to that row.
 */
package me.pqpo.cardmanger.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.db.entity.CardType;

/**
 * Rows of type names. Edit mode shows a delete control on each row; select mode colours the row
 * whose key is selected.
 */
public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.TypeHolder> {

    /**
     * onDeleteClick comes only from the delete control, which is visible only in edit mode.
     */
    public interface ItemClickListener {
        void onItemClick(int position, CardType cardType, View view);

        void onItemLongClick(int position, CardType cardType, View view);

        void onDeleteClick(int position, CardType cardType);
    }

    private final Context context;
    /**
     * setData keeps null as given, unlike CardAdapter; getItemCount then reports 0.
     */
    private List<CardType> data = new ArrayList<>();
    private boolean editMode;
    /**
     * Matched against each type's typeKey with TextUtils.equals, so a null key matches only a type
     * whose key is also null.
     */
    private String selectedKey;
    private ItemClickListener listener;

    public TypeAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<CardType> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Rebinding every row flips the delete controls and drops or restores the highlight together.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TypeHolder(LayoutInflater.from(context).inflate(R.layout.item_card_type, parent, false));
    }

    @Override
    public void onBindViewHolder(final TypeHolder holder, int position) {
        final CardType cardType = data.get(position);
        holder.name.setText(cardType.name);
        // Example: selectedKey is "a" and edit mode is off, so the row with typeKey "a" gets
        // colorAccent. After setEditMode(true), every row uses text_color.
        boolean selected = !editMode && TextUtils.equals(selectedKey, cardType.typeKey);
        // Set in both cases because a reused holder would otherwise keep the previous row's
        // colour.
        holder.name.setTextColor(ContextCompat.getColor(context, selected ? R.color.colorAccent : R.color.text_color));
        // GONE rather than INVISIBLE, so the hidden control takes no room in the row.
        holder.delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition(), cardType, v);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(holder.getAdapterPosition(), cardType, v);
                }
                // Consumes the long press even with no listener, so no click follows.
                return true;
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is -1 if the row is already being removed.
                    listener.onDeleteClick(holder.getAdapterPosition(), cardType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list from setData counts as empty.
        return data == null ? 0 : data.size();
    }

    static class TypeHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView delete;

        TypeHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_type_name);
            delete = itemView.findViewById(R.id.tv_type_delete);
        }
    }
}
