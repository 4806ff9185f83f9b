package me.drakeet.support.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;
import me.pqpo.cardmanger.R;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served: a toolbar,
 * a header (icon, title, description) and a list of categories, cards and contributors.
 */
public abstract class AbsAboutActivity extends AppCompatActivity {

    private OnRecommendedClickedListener onRecommendedClickedListener;

    protected abstract void onCreateHeader(ImageView icon, TextView slogan, TextView version);

    protected abstract void onItemsCreated(Items items);

    /**
     * The listener is kept but never called, because no binder for Recommended items is
     * registered, whereas the library passes taps on recommended apps to it.
     */
    public void setOnRecommendedClickedListener(OnRecommendedClickedListener listener) {
        onRecommendedClickedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page_main);
        setSupportActionBar((Toolbar) findViewById(R.id.about_page_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        onCreateHeader((ImageView) findViewById(R.id.about_page_icon),
                (TextView) findViewById(R.id.about_page_title),
                (TextView) findViewById(R.id.about_page_description));
        Items items = new Items();
        onItemsCreated(items);
        MultiTypeAdapter adapter = new MultiTypeAdapter(items);
        adapter.register(Category.class, new TextBinder<Category>(R.layout.about_page_item_category) {
            @Override
            protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Category item) {
                holder.text.setText(item.title);
            }
        });
        adapter.register(Card.class, new TextBinder<Card>(R.layout.about_page_item_card) {
            @Override
            protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Card item) {
                holder.text.setText(item.content);
                holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        adapter.register(Contributor.class, new ContributorBinder());
        RecyclerView list = findViewById(R.id.about_page_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView;
        }
    }

    abstract static class TextBinder<T> extends ItemViewBinder<T, ViewHolder> {

        private final int layout;

        TextBinder(int layout) {
            this.layout = layout;
        }

        @NonNull
        @Override
        protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            return new ViewHolder(inflater.inflate(layout, parent, false));
        }
    }

    static class ContributorHolder extends RecyclerView.ViewHolder {

        final ImageView avatar;
        final TextView name;
        final TextView desc;

        ContributorHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.about_page_avatar);
            name = itemView.findViewById(R.id.about_page_name);
            desc = itemView.findViewById(R.id.about_page_desc);
        }
    }

    static class ContributorBinder extends ItemViewBinder<Contributor, ContributorHolder> {

        @NonNull
        @Override
        protected ContributorHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            return new ContributorHolder(inflater.inflate(R.layout.about_page_item_contributor, parent, false));
        }

        @Override
        protected void onBindViewHolder(@NonNull ContributorHolder holder, @NonNull final Contributor item) {
            holder.avatar.setImageResource(item.avatarResId);
            holder.name.setText(item.name);
            holder.desc.setText(item.desc);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                }
            });
        }
    }
}
