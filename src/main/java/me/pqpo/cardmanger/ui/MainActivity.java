/*
 * Lists stored cards filtered by an optional card type chosen in the drawer and by search text
 * from the toolbar, and lets the user add, open, edit or delete cards. Two fields, selectedType
 * and searchQuery, drive loadCards. It queries the database, fills the adapter, and updates the
 * empty view and the drawer header count. Every filter change, pull-to-refresh and CardEditedEvent
 * ends in a call to it. loadTypeMenu rebuilds the drawer's type entries from the database, and
 * each entry carries its CardType in an intent extra that onNavigationItemSelected reads back.
 * firstLoad limits the entry animation to the first list and holds off the filter reset in
 * loadTypeMenu until a list has arrived.
 */
package me.pqpo.cardmanger.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.adapter.CardAdapter;
import me.pqpo.cardmanger.adapter.OnItemClickListener;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.db.entity.CardType;
import me.pqpo.cardmanger.event.CardEditedEvent;
import me.pqpo.cardmanger.event.CardTypeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import skin.support.SkinCompatManager;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    RecyclerView cardList;
    ViewGroup mainLayout;
    DrawerLayout drawerLayout;
    SwipeRefreshLayout refreshLayout;
    Toolbar toolbar;
    FloatingActionButton addButton;
    TextView emptyView;
    NavigationView navigationView;
    TextView navHeaderText;
    SearchView searchView;

    CardAdapter cardAdapter;

    /**
     * Stays true until the first card list is delivered. It gates the one-time layout animation in
     * loadCards and the filter reset in loadTypeMenu.
     */
    boolean firstLoad = true;

    /**
     * A null selectedType means all types. searchQuery starts empty and is replaced on every text
     * change.
     */
    CardType selectedType = null;
    String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The night setting is read only here in onCreate, so this code picks up a change only
        // when the screen is created again.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = sharedPreferences.getBoolean("settings_key_night", false);
        if (nightMode) {
            SkinCompatManager.getInstance().loadSkin("night", 1);
        }

        cardList = findViewById(R.id.rv_cards);
        mainLayout = findViewById(R.id.main_layout);
        drawerLayout = findViewById(R.id.drawer_layout);
        refreshLayout = findViewById(R.id.main_refresh_layout);
        toolbar = findViewById(R.id.toolbar);
        addButton = findViewById(R.id.fab);
        emptyView = findViewById(R.id.bar_main_tv_empty);
        navigationView = findViewById(R.id.nav_view);

        // Pull-to-refresh reruns the same query with the current filters. loadCards stops the
        // spinner in both its success and error callbacks.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCards();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        setSupportActionBar(toolbar);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null uuid opens the add screen for a new card, while editCard passes the uuid
                // of an existing card.
                startActivity(AddCardActivity.createIntent(MainActivity.this, null));
            }
        });

        // The toggle ties the drawer to the toolbar's navigation icon, and syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        View headView = navigationView.findViewById(R.id.nav_header_view);
        ViewCompat.setElevation(headView, SizeUtils.dp2px(8));
        navHeaderText = headView.findViewById(R.id.nav_header_iv);
        cardAdapter = new CardAdapter(this);
        cardAdapter.setOnItemClickListener(new OnItemClickListener<Card>() {

            @Override
            public void onItemClick(int position, final Card data, View view) {
                // The shared-element animation only plays if the detail screen gives its view the
                // same transition name.
                Intent intent = CardDetailActivity.createIntent(MainActivity.this, data.uuid);
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(MainActivity.this, view, "card_shard_view");
                ActivityCompat.startActivity(MainActivity.this, intent, optionsCompat.toBundle());
            }

            @Override
            public void onItemLongClick(int position, final Card data, View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Entries are added in this order, so in the click handler index 0 is edit and
                // index 1 is delete.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this,
                        android.R.layout.simple_list_item_1);

                arrayAdapter.add("编辑");
                arrayAdapter.add("删除");
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            editCard(data);
                        } else if (which == 1) {
                            confirmDeleteCard(data);
                        }
                    }
                });
                builder.show();
            }
        });
        cardList.setLayoutManager(new LinearLayoutManager(this));
        cardList.setAdapter(cardAdapter);
        // Example: a 1080 px screen with 36 dp padding at density 3 (108 px) gives (1080 - 108) *
        // 0.63 = 612.36, truncated to 612 px. The 0.63 ratio matches the card height in
        // PreviewActivity.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHorizontalPadding = SizeUtils.dp2px(36);
        cardAdapter.setCardHeight((int) ((screenWidth - screenHorizontalPadding) * 0.63f));

        cardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true when content above the viewport is hidden, so
                // the toolbar has a shadow only when the list is not at its top.
                if (recyclerView.canScrollVertically(-1)) {
                    ViewCompat.setElevation(toolbar, SizeUtils.dp2px(8));
                } else {
                    ViewCompat.setElevation(toolbar, 0);
                }

                // Testing for an exact scale of 1 or 0 starts an animation only from a finished
                // state, so scroll events during a running animation don't restart it. Scrolling
                // down hides the button and scrolling up shows it.
                if (dy > 0 && addButton.getScaleX() == 1) {
                    addButton.animate().scaleX(0).scaleY(0).start();
                } else if (dy < 0 && addButton.getScaleX() == 0) {
                    addButton.animate().scaleX(1).scaleY(1).start();
                }
            }
        });

        // The status bar height is added to the top padding so the header content sits below the
        // status bar area.
        int statusBarHeight = BarUtils.getStatusBarHeight();
        int padding = SizeUtils.dp2px(16);
        View navHeader = navigationView.getHeaderView(0);
        navHeader.setPadding(padding, padding + statusBarHeight, padding, padding);
        headView.setPadding(padding, padding + statusBarHeight, padding, padding);
        // Both queries start here, and their results may arrive in either order.
        loadCards();
        loadTypeMenu();
    }

    private void editCard(Card card) {
        Intent intent = AddCardActivity.createIntent(this, card.uuid);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        setupSearch(menu.findItem(R.id.action_search));
        return true;
    }

    /**
     * Expanding search hides the add button and collapsing it brings the button back. The
     * visibility checks skip changes that are already in place.
     */
    private void setupSearch(final MenuItem item) {
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (addButton.getVisibility() == View.GONE) {
                    addButton.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (addButton.getVisibility() == View.VISIBLE) {
                    addButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("MainActivity", "onQueryTextSubmit:" + query);
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                item.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("MainActivity", "onQueryTextChange" + newText);
                // Every keystroke runs the database query again with the new text and the current
                // type.
                searchQuery = newText;
                loadCards();
                return false;
            }
        });
    }

    private void confirmDeleteCard(final Card card) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定删除？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row is deleted first, then the front and back image files,
                        // each only if its path is set. The work is bound to the destroy event, so
                        // it stops if the activity is destroyed, and any exception's message is
                        // shown in a toast.
                        Completable.fromAction(new Action() {
                                    @Override
                                    public void run() {
                                        AppDatabase.getInstance().cardInfoDao().delete(card);
                                        if (!TextUtils.isEmpty(card.frontImagePath)) {
                                            FileUtils.deleteFile(new File(card.frontImagePath));
                                        }
                                        if (!TextUtils.isEmpty(card.backImagePath)) {
                                            FileUtils.deleteFile(new File(card.backImagePath));
                                        }
                                    }
                                })
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .compose(applySchedulers())
                                .subscribe(new CompletableObserver() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        ToastUtils.showShort(e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {
                                        // The list is not reloaded here directly. The posted event
                                        // reaches onMessageEvent(CardEditedEvent) in this class,
                                        // which calls loadCards, and any other subscriber as well.
                                        EventBus.getDefault().post(new CardEditedEvent());
                                    }
                                });

                    }
                })
                .create().show();
    }

    private void loadTypeMenu() {
        AppDatabase.getInstance().cardTypeDao().findAll().toObservable()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .compose(applySchedulers())
                .subscribe(new Observer<List<CardType>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<CardType> cardTypes) {
                        // Previously added type items are removed before the new ones are added,
                        // so repeated calls replace the entries instead of duplicating them.
                        SubMenu subMenu = navigationView.getMenu().findItem(R.id.nav_types).getSubMenu();
                        subMenu.removeGroup(R.id.nav_type_group);
                        subMenu.setGroupCheckable(R.id.nav_type_group, true, true);
                        MenuItem checkedItem = null;
                        for (int i = 0; i < cardTypes.size(); i++) {
                            CardType cardType = cardTypes.get(i);
                            // Every type item gets id 0, which matches none of the fixed ids in
                            // onNavigationItemSelected, so all of them reach its last branch.
                            // Items are ordered by list index plus a constant offset.
                            MenuItem menuItem = subMenu.add(R.id.nav_type_group, 0, i + 10086, cardType.name)
                                    .setIntent(new Intent().putExtra("card_type", cardType))
                                    .setCheckable(true)
                                    .setChecked(false)
                                    .setIcon(R.drawable.ic_action_bookmark);
                            // selectedType comes from a deserialized intent extra, so it is
                            // matched by typeKey, not by reference.
                            if (selectedType != null) {
                                if (cardType.typeKey.equals(selectedType.typeKey)) {
                                    checkedItem = menuItem;
                                }
                            }
                        }
                        // If the selected type is no longer in the loaded list, the filter falls
                        // back to all types and the cards are reloaded. This is skipped until the
                        // first card list has arrived.
                        if (checkedItem == null && !firstLoad) {
                            selectedType = null;
                            loadCards();
                        } else if (checkedItem != null) {
                            checkedItem.setChecked(true);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void loadCards() {
        AppDatabase.getInstance().cardInfoDao().searchByTypeAndName(selectedType == null ? null : selectedType.typeKey, searchQuery).toObservable()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .compose(applySchedulers())
                .subscribe(new Observer<List<Card>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<Card> list) {
                        refreshLayout.setRefreshing(false);
                        if (list == null || list.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        // The first placeholder is a fixed all-cards prefix when no type is
                        // selected, or the type name plus a suffix otherwise. The second is the
                        // list size, with 0 used for a null list.
                        navHeaderText.setText(String.format("%s %s 张卡片",
                                selectedType == null ? "总共" : selectedType.name + "有",
                                list == null ? 0 : list.size()));
                        cardAdapter.setData(list);
                        // The layout animation runs only for the first delivered list; later
                        // reloads just swap the data.
                        if (firstLoad) {
                            runLayoutAnimation(cardList, R.anim.rv_load_animation);
                            firstLoad = false;
                        }
                        if (list != null && list.size() > cardAdapter.getItemCount()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cardList.smoothScrollToPosition(0);
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * scheduleLayoutAnimation makes the controller animate the children on the next layout pass.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView, final int animRes) {

        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), animRes);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // "All" clears every type check and the filter. A type item clears the other checks, then
        // sets its own type and checks itself, so at most one type stays checked.
        if (id == R.id.nav_all) {
            clearTypeChecks();
            selectedType = null;
            loadCards();
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_add_type) {
            Intent intent = TypeSelectActivity.createEditIntent(this);
            startActivity(intent);
        } else {
            clearTypeChecks();
            Intent intent = item.getIntent();
            // An item without an intent is still checked but leaves the current filter unchanged.
            if (intent != null) {
                selectedType = (CardType) intent.getSerializableExtra("card_type");
                loadCards();
            }
            item.setChecked(true);
        }
        // The drawer closes after any selection, and returning true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Unchecks every item in the types submenu, including those rebuilt by loadTypeMenu.
     */
    private void clearTypeChecks() {
        SubMenu subMenu = navigationView.getMenu().findItem(R.id.nav_types).getSubMenu();
        int size = subMenu.size();
        for (int i = 0; i < size; i++) {
            subMenu.getItem(i).setChecked(false);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it; the default handling runs only when the
        // drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Card edits reload the list. Type changes rebuild the menu, which in turn reloads the list if
     * the selected type is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardEditedEvent event) {
        loadCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardTypeEvent event) {
        loadTypeMenu();
    }
}
