/*
 * Lists card categories in one of two modes chosen by intent extras. In select mode a tap returns
 * that category's key to the caller as a result and closes the screen. In edit mode taps do
 * nothing, while the menu offers adding a category and each row offers deletion. Database work
 * runs in Rx chains bound to the activity's destruction and to the inherited schedulers. After a
 * successful add or delete a CardTypeEvent is posted, and the list reloads when that event arrives
 * rather than being updated directly.
 */
package me.pqpo.cardmanger.ui;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.List;

import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.adapter.TypeAdapter;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.dao.CardTypeDao;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.db.entity.CardType;
import me.pqpo.cardmanger.event.CardTypeEvent;
import me.pqpo.cardmanger.view.decoration.ListDividerDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TypeSelectActivity extends BaseActivity {

    TypeAdapter adapter;

    RecyclerView typeList;

    Toolbar toolbar;

    /**
     * Key of the current category, highlighted by the adapter; null when the caller passed none.
     */
    String selectedKey = null;

    /**
     * Read once from the intent; decides the icon, title, menu items and tap behaviour.
     */
    boolean editMode = false;

    /**
     * Edit-mode intent; no selected key is passed, so nothing is highlighted.
     */
    public static Intent createEditIntent(Context context) {
        Intent intent = new Intent(context, TypeSelectActivity.class);
        intent.putExtra("EDIT_MODE", true);
        return intent;
    }

    /**
     * Select-mode intent; EDIT_MODE is absent and defaults to false. Start it for a result to
     * receive the chosen key under SELECTED_KEY.
     */
    public static Intent createSelectIntent(Context context, String selectedKey) {
        Intent intent = new Intent(context, TypeSelectActivity.class);
        intent.putExtra("SELECTED_KEY", selectedKey);
        return intent;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed to back-key handling; in select mode no result has been set at that point,
        // so the caller receives no key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the views are built, because the mode decides the icon, title and
        // adapter state.
        selectedKey = getIntent().getStringExtra("SELECTED_KEY");
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        setContentView(R.layout.activity_type_select);
        typeList = findViewById(R.id.rv_type_list);
        // Thin divider between rows, with sizes converted from dp to pixels for the screen
        // density.
        typeList.addItemDecoration(
                new ListDividerDecoration.Builder(this)
                        .setColor(ContextCompat.getColor(this, R.color.divider_color))
                        .setMargin(SizeUtils.dp2px(15), 0)
                        .setHeight(SizeUtils.dp2px(0.5f))
                        .build()
        );
        toolbar = findViewById(R.id.toolbar_select_type);
        // Back arrow in edit mode, close icon in select mode; the title follows the same split.
        toolbar.setNavigationIcon(
                editMode ? R.drawable.ic_action_arrow_back : R.drawable.ic_action_close_light
        );
        toolbar.setTitle(editMode ? "编辑分类" : "选择分类");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new TypeAdapter(this);
        adapter.setEditMode(editMode);
        adapter.setSelectedKey(selectedKey);
        typeList.setLayoutManager(new LinearLayoutManager(this));
        typeList.setAdapter(adapter);

        adapter.setOnItemClickListener(new TypeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, CardType cardType, View view) {
                // Only in select mode is the tapped key returned with RESULT_OK before the screen
                // closes; in edit mode taps are ignored.
                if (!editMode) {
                    selectedKey = cardType.typeKey;
                    Intent intent = new Intent();
                    intent.putExtra("SELECTED_KEY", cardType.typeKey);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onItemLongClick(int position, CardType cardType, View view) {

            }

            @Override
            public void onDeleteClick(int position, CardType cardType) {
                // The row only asks for confirmation; the removal itself happens in the dialog's
                // positive button.
                showDeleteDialog(position, cardType);
            }
        });

        // First load; later reloads come through CardTypeEvent.
        loadTypes();
    }

    /**
     * position is unused; the category is checked and deleted by its own key and entity.
     */
    private void showDeleteDialog(int position, final CardType cardType) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定删除此分类？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs on the inherited schedulers and is cut off at destroy. It refuses
                        // to delete a category still referenced by any card. For example, a
                        // category with 3 cards throws, and the exception's message becomes the
                        // toast in onError with nothing deleted. A category with no cards is
                        // deleted and an event is posted.
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                List<Card> cards = AppDatabase.getInstance().cardInfoDao().findAllByType(cardType.typeKey);
                                if (cards != null && cards.size() > 0) {
                                    throw new Exception("无法删除，因为存在与之关联的卡片");
                                }
                                AppDatabase.getInstance().cardTypeDao().delete(cardType);
                            }
                        })
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .compose(applySchedulers())
                                .subscribe(new CompletableObserver() {
                                    @Override
                                    public void onSubscribe(Disposable disposable) {

                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        ToastUtils.showShort(throwable.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {
                                        // Reloads the list through onMessageEvent instead of
                                        // editing the adapter here.
                                        EventBus.getDefault().post(new CardTypeEvent());
                                    }
                                });
                    }
                })
                .create().show();
    }

    /**
     * Each list the query emits replaces the adapter's data; the subscription ends when the
     * activity is destroyed.
     */
    private void loadTypes() {
        AppDatabase.getInstance().cardTypeDao().findAll()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .compose(applySchedulers()).subscribe(new Consumer<List<CardType>>() {
            @Override
            public void accept(List<CardType> cardTypes) {
                adapter.setData(cardTypes);
            }
        });
    }

    private void showAddDialog() {
        // The field is wrapped in a FrameLayout padded 20 dp left and right, so it does not touch
        // the dialog edges.
        FrameLayout frameLayout = new FrameLayout(this);
        int padding = SizeUtils.dp2px(20);
        frameLayout.setPadding(padding, 0, padding, 0);
        final EditText editText = new EditText(this);
        frameLayout.addView(editText);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("新建分类")
                .setView(frameLayout)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String title = editText.getText().toString();
                        // Empty input closes the dialog with no effect.
                        if (!TextUtils.isEmpty(title)) {
                            final CardTypeDao cardTypeDao = AppDatabase.getInstance().cardTypeDao();
                            // countByKey is queried with the entered title. A count of exactly 1
                            // throws, so the toast reports the category as existing and nothing is
                            // inserted. Otherwise a category is inserted whose key is the MD5 hex
                            // string of the name, so equal names always give equal keys.
                            // ignoreElement drops the true value, leaving only success or failure
                            // for the observer.
                            cardTypeDao.countByKey(title).map(new Function<Integer, Boolean>() {
                                @Override
                                public Boolean apply(Integer count) throws Exception {
                                    if (count != null && count == 1) {
                                        throw new Exception("分类已存在");
                                    }
                                    CardType type = new CardType();
                                    type.name = title;
                                    type.typeKey = EncryptUtils.encryptMD5ToString(title);
                                    cardTypeDao.insert(type);
                                    return true;
                                }
                            }).ignoreElement().compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .compose(applySchedulers())
                                    .subscribe(new CompletableObserver() {
                                        @Override
                                        public void onSubscribe(Disposable disposable) {

                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            ToastUtils.showShort(throwable.getMessage());
                                        }

                                        @Override
                                        public void onComplete() {
                                            // Same reload path as after a delete.
                                            EventBus.getDefault().post(new CardTypeEvent());
                                        }
                                    });
                        }
                    }
                })
                .create();
        // Requests the keyboard for the field 200 ms after the dialog appears, using the handler
        // and showSoftInput inherited from the base class.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSoftInput(editText);
                    }
                }, 200);
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.type_selected_menu, menu);
        MenuItem add = menu.findItem(R.id.action_add_type);
        MenuItem edit = menu.findItem(R.id.edit_card_type);
        // Both items come from one menu. Edit mode hides the edit item and select mode hides the
        // add item, so each mode shows exactly one of them.
        if (editMode) {
            edit.setVisible(false);
        } else {
            add.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delivered on the main thread; reloads the list after any add or delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardTypeEvent event) {
        loadTypes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Add opens the input dialog, and edit opens a new edit-mode instance on top of this one;
        // both return true. Any other item, such as home, falls to the superclass.
        if (id == R.id.action_add_type) {
            showAddDialog();
        } else if (id == R.id.edit_card_type) {
            startActivity(createEditIntent(this));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
