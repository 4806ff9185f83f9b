/*
 * Binds a list of Card to rows of a RecyclerView. setData replaces the list and rebinds
 * everything. The height from setCardHeight is applied to the image each time a row binds. Clicks
 * and long clicks on a row's image go to one OnItemClickListener with the row's current adapter
 * position, the bound card and the clicked view.
 */
package me.pqpo.cardmanger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.util.CardImageLoader;

/**
 * The card list: each row shows a card's front picture and its title.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

    private final LayoutInflater inflater;
    /**
     * Never null: setData turns null into an empty list, so getItemCount and onBindViewHolder need
     * no checks.
     */
    private List<Card> cards = new ArrayList<>();
    /**
     * Pixel height forced on each row's image, 0 until set. setCardHeight does not notify, so rows
     * already shown change only when they rebind.
     */
    private int cardHeight;
    private OnItemClickListener<Card> onItemClickListener;

    public CardAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Card> cards) {
        // The caller's list is kept as is, not copied, so later edits to it show only after
        // another notify.
        this.cards = cards == null ? new ArrayList<Card>() : cards;
        notifyDataSetChanged();
    }

    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }

    public void setOnItemClickListener(OnItemClickListener<Card> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(inflater.inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardHolder holder, int position) {
        final Card card = cards.get(position);
        // Set on every bind because holders are reused across rows.
        holder.imageView.getLayoutParams().height = cardHeight;
        // Decodes synchronously on the main thread each time a row binds.
        CardImageLoader.show(card.frontImagePath, holder.imageView);
        holder.titleView.setText(card.title);
        // New listeners on each bind capture this row's card. The listener field is read at click
        // time, so one set after binding still receives clicks.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Position is read at click time so it follows moves since binding. It is
                    // NO_POSITION (-1) while the row is being removed.
                    onItemClickListener.onItemClick(holder.getAdapterPosition(), card, v);
                }
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemLongClick(holder.getAdapterPosition(), card, v);
                }
                // Consumes the long press even with no listener, so a plain click never follows
                // it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Looks the two views up once per inflated row.
     */
    static class CardHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView titleView;

        CardHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_card);
            titleView = itemView.findViewById(R.id.tv_card_title);
        }
    }
}
