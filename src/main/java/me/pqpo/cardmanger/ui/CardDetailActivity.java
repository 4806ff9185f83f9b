/*
 * Shows one stored card, picked by a uuid that createIntent passes in. The card's front and back
 * images sit in a flippable frame, with its type and a description whose emails, URLs, ID numbers
 * and phone numbers become tappable. onCreate binds the views, builds the CardFlipper and sizes
 * the frame, and onResume reloads the card from AppDatabase each time it runs. The menu offers
 * edit, and delete, which removes the database row and image files and then posts a
 * CardEditedEvent. cardSide records the visible face, and edited decides whether leaving uses the
 * exit transition or a plain finish.
 */
package me.pqpo.cardmanger.ui;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.animation.CardFlipper;
import me.pqpo.cardmanger.event.CardEditedEvent;
import me.pqpo.cardmanger.util.CardImageLoader;
import me.pqpo.cardmanger.util.TextLinker;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.entity.Card;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardDetailActivity extends BaseActivity {

    ViewGroup detailLayout;
    CardFlipper cardFlipper;
    Toolbar toolbar;
    /**
     * Read from the key_card_uuid extra. A null value makes onCreate finish at once.
     */
    String cardUuid;
    /**
     * Set in loadCard's onSuccess. deleteCard reads it, so deletion needs a load to have
     * completed.
     */
    Card card;

    // 20 while the front is shown, 22 while the back is shown
    int cardSide = 20;

    /**
     * Matches either an optional 0, a two-digit prefix from the listed set and nine more digits,
     * or any run of 7 to 18 digits, hyphens and ASCII or full-width parentheses.
     */
    Pattern phonePattern = Pattern.compile("0?(13|14|15|17|18|19)[0-9]{9}|[0-9-()（）]{7,18}");
    /**
     * Needs an explicit :// after an optional scheme from the list, and takes every non-space
     * character that follows. Bare domains without :// are not linked.
     */
    Pattern urlPattern = Pattern.compile("((https|http|ftp|rtsp|mms)?:\\/\\/)[^\\s]+");
    /**
     * Matches a local part that starts with a word character, then one or more domain labels each
     * ending in a dot, then a final alphabetic label of 2 to 14 letters.
     */
    Pattern emailPattern = Pattern.compile("\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}");
    /**
     * The first alternative needs 17 digits followed by an x or X; the second takes any run of 12
     * or more digits.
     */
    Pattern idCardPattern = Pattern.compile("\\d{17}[xX]|\\d{12,}");

    /**
     * Set to true when a CardEditedEvent is delivered. supportFinishAfterTransition then finishes
     * plainly instead of running the transition.
     */
    boolean edited = false;

    /**
     * The extra key must match the one that onCreate reads.
     */
    public static Intent createIntent(Context context, String cardUuid) {
        Intent intent = new Intent(context, CardDetailActivity.class);
        intent.putExtra("key_card_uuid", cardUuid);
        return intent;
    }

    private ViewGroup cardFrame;
    private ImageView positiveImage;
    private ImageView negativeImage;

    private TextView flipToggle;
    private TextView infoView;
    private TextView typeView;

    private NestedScrollView scrollView;
    private LinearLayout rootLayout;
    private View offsetView;

    /**
     * Empty text clears the view and adds no spans. Otherwise the plain text is shown first. Then
     * the four patterns add click spans into one builder and one position list that every call
     * shares, and the spanned text replaces the plain text. LinkMovementMethod is what makes those
     * spans respond to taps.
     */
    private void showInfo(String description) {
        if (TextUtils.isEmpty(description)) {
            infoView.setText("");
        } else {
            infoView.setText(description);
            ArrayList<Pair<Integer, Integer>> posList = new ArrayList<>();
            SpannableStringBuilder ssb = new SpannableStringBuilder(description);
            TextLinker.link(emailPattern, description, posList, ssb, new TextLinker.OnLinkClickListener() {
                @Override
                public void onLinkClick(String linkText) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + linkText));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
            TextLinker.link(urlPattern, description, posList, ssb, new TextLinker.OnLinkClickListener() {
                @Override
                public void onLinkClick(String linkText) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(linkText));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
            // ID numbers only get the copy option. Phone numbers below also get dialing.
            TextLinker.link(idCardPattern, description, posList, ssb, new TextLinker.OnLinkClickListener() {
                @Override
                public void onLinkClick(String linkText) {
                    showTextMenu(linkText, false);
                }
            });
            TextLinker.link(phonePattern, description, posList, ssb, new TextLinker.OnLinkClickListener() {
                @Override
                public void onLinkClick(String linkText) {
                    showTextMenu(linkText, true);
                }
            });
            infoView.setMovementMethod(LinkMovementMethod.getInstance());
            infoView.setText(ssb);
        }
    }

    /**
     * The item order fixes what which means: 0 copies the text, and 1 opens confirmDial. Item 1
     * exists only when callable is true.
     */
    private void showTextMenu(final String text, boolean callable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CardDetailActivity.this);
        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        adapter.add("复制");
        if (callable) {
            adapter.add("拨打电话");
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        // The text serves as both the clip's label and its content.
                        cm.setPrimaryClip(ClipData.newPlainText(text, text));
                        ToastUtils.showShort("已复制");
                    }
                } else if (which == 1) {
                    confirmDial(text);
                }
            }
        });
        builder.show();
    }

    private void confirmDial(final String phone) {
        new AlertDialog.Builder(CardDetailActivity.this).setTitle("提示")
            .setMessage("跳转到拨打电话界面？")
            .setNegativeButton("取消", null)
            .setPositiveButton("去拨打", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_DIAL opens the dialer with the number filled in, and it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            })
            .create()
            .show();

    }

    /**
     * Runs after layout so the frame's width is known. The height is width * 0.63, so a frame 1000
     * px wide gets 630. Once the root layout has its height, the offset view takes that height,
     * and then the scroll listener is attached.
     */
    private void updateCardFrameSize() {
        cardFrame.post(new Runnable() {
            @Override
            public void run() {
                final int width = cardFrame.getWidth();
                final int height = (int) (width * 0.63F);
                // The listener below keeps this LayoutParams object and the captured width and
                // height. So every scroll resizes from the original size instead of compounding
                // earlier changes.
                final ViewGroup.LayoutParams layoutParams = cardFrame.getLayoutParams();
                layoutParams.height = height;
                cardFrame.requestLayout();
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        offsetView.getLayoutParams().height = rootLayout.getHeight();
                        offsetView.requestLayout();
                        // shrink the card down to 60% while scrolling
                        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY,
                                                       int oldScrollX, int oldScrollY) {
                                // Example: a scrollY at half the max scroll amount gives 0.5,
                                // which is clamped to 0.6, so a 1000x630 frame becomes 600x378.
                                // Scrolling back to 0 restores the full size.
                                float yZoomRatio = 1 - (float) scrollY / (float) nestedScrollView.getMaxScrollAmount();
                                float widthRatio = Math.max(yZoomRatio, 0.6f);
                                layoutParams.width = (int) (width * widthRatio);
                                layoutParams.height = (int) (height * widthRatio);
                                cardFrame.requestLayout();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Finds the card by uuid, then attaches its CardType, looked up by typeKey inside map, so
     * onSuccess gets the card with cardType set or null. bindUntilEvent ties the stream to
     * DESTROY, and applySchedulers chooses the threads.
     */
    private void loadCard() {
        final AppDatabase database = AppDatabase.getInstance();
        database.cardInfoDao().findByUuid(cardUuid)
            .map(new Function<Card, Card>() {
                @Override
                public Card apply(Card card) throws Exception {
                    card.cardType = database.cardTypeDao().findByKey(card.typeKey);
                    return card;
                }
            }).compose(bindUntilEvent(ActivityEvent.DESTROY)).compose(applySchedulers()).subscribe(new MaybeObserver<Card>() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onSuccess(Card c) {
                    card = c;
                    toolbar.setTitle(c.title);
                    // An empty description is replaced by a hint string in the hint text style, so
                    // showInfo always receives non-empty text from here.
                    String description = c.description;
                    if (TextUtils.isEmpty(description)) {
                        description = "点击右上角编辑添加卡片信息";
                        infoView.setTextAppearance(CardDetailActivity.this, R.style.TextColorAppearanceHint);
                    } else {
                        infoView.setTextAppearance(CardDetailActivity.this, R.style.TextColorAppearance);
                    }
                    showInfo(description);
                    typeView.setText(c.cardType == null ? "" : c.cardType.name);
                    CardImageLoader.load(c, positiveImage, negativeImage);
                    // If the card has no back image while the back is showing, the old back image
                    // is cleared and a click on the frame runs cardFlipper.flip() to turn it
                    // toward the front.
                    if (TextUtils.isEmpty(c.backImagePath) && cardSide == 22) {
                        negativeImage.setImageDrawable(null);
                        cardFrame.performClick();
                    }
                    // Without a back image, the frame stops taking clicks and the flip hint is
                    // hidden.
                    cardFrame.setClickable(!TextUtils.isEmpty(c.backImagePath));
                    flipToggle.setVisibility(TextUtils.isEmpty(c.backImagePath) ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onError(Throwable e) {
                    Snackbar.make(detailLayout, "加载卡片失败", Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onComplete() {

                }
            });
    }

    /**
     * Deletes the row, then the front and back files when their paths are set. On completion it
     * posts a CardEditedEvent and finishes. An error shows its message in a Snackbar.
     */
    private void deleteCard() {
        Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    AppDatabase.getInstance().cardInfoDao().delete(card);
                    if (!TextUtils.isEmpty(card.frontImagePath)) {
                        FileUtils.deleteFile(new File(card.frontImagePath));
                    }
                    if (!TextUtils.isEmpty(card.backImagePath)) {
                        FileUtils.deleteFile(new File(card.backImagePath));
                    }
                }
            })
            .compose(bindUntilEvent(ActivityEvent.DESTROY)).compose(applySchedulers()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onComplete() {
                EventBus.getDefault().post(new CardEditedEvent());
                finish();
            }

            @Override
            public void onError(Throwable e) {
                Snackbar.make(detailLayout, e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void editCard() {
        startActivity(AddCardActivity.createIntent(this, cardUuid));
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed so that it takes the same exit path as
     * back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Back always goes through supportFinishAfterTransition, and the override below chooses
     * between the transition and a plain finish.
     */
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cardUuid = getIntent().getStringExtra("key_card_uuid");
        // Without a uuid there is nothing to load. The content view is never set, and onResume
        // skips loadCard because cardUuid is empty.
        if (cardUuid == null) {
            finish();
        } else {
            setContentView(R.layout.activity_card_detail);

            cardFrame = findViewById(R.id.frame_card);
            positiveImage = findViewById(R.id.iv_positive);
            negativeImage = findViewById(R.id.iv_negative);
            flipToggle = findViewById(R.id.tv_back_toggle);
            infoView = findViewById(R.id.tv_info);
            detailLayout = findViewById(R.id.detail_layout);
            typeView = findViewById(R.id.tv_card_detail_type);

            scrollView = findViewById(R.id.card_detail_scroll_view);
            rootLayout = findViewById(R.id.card_layout_root);
            offsetView = findViewById(R.id.card_detail_offset_view);

            toolbar = findViewById(R.id.toolbar_detail_card);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The flipper turns the frame between positiveImage and negativeImage. Its end
            // callback is the only place cardSide changes, which keeps cardSide and the hint text
            // in step.
            cardFlipper = new CardFlipper.Builder(this)
                .setCardView(cardFrame)
                .setFrontView(positiveImage)
                .setBackView(negativeImage)
                .setFlipListener(new CardFlipper.FlipListener() {
                    @Override
                    public void onFlipStart() {

                    }

                    @Override
                    public void onFlipEnd() {
                        // toggles between 20 (front) and 22 (back)
                        cardSide ^= 2;
                        // After the XOR, 20 means the front now shows, so the hint offers the
                        // back.
                        if (cardSide == 20) {
                            flipToggle.setText("点击卡片切换至反面");
                        } else {
                            flipToggle.setText("点击卡片切换至正面");
                        }
                    }
                })
                .build();
            cardFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardFlipper.flip();
                }
            });
            // Called last, once every view is bound, because its posted runnables read cardFrame,
            // rootLayout, offsetView and scrollView.
            updateCardFrameSize();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only marks edited. The card itself is reloaded by onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardEditedEvent event) {
        edited = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.delete_card:
                // Deleting needs a confirmation first. The negative button has no listener, so it
                // only closes the dialog.
                new AlertDialog.Builder(CardDetailActivity.this)
                    .setTitle("提示")
                    .setMessage("确定删除？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCard();
                        }
                    })
                    .create()
                    .show();
                break;
            case R.id.edit_card:
                editCard();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the edit screen shows the saved changes.
        if (!TextUtils.isEmpty(cardUuid)) {
            loadCard();
        }
    }

    @Override
    public void supportFinishAfterTransition() {
        // After an edit, a plain finish is used instead of the parent's transition finish.
        if (edited) {
            finish();
        } else {
            super.supportFinishAfterTransition();
        }
    }
}
