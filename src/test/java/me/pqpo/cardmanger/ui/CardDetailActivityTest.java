/*
 * Robolectric tests for the card detail screen, opened by tapping a card's image in the main list.
 * The tests cover the type name, flipping, links in the info text offering copy, dial, mail or
 * web, editing through AddCardActivity, and deletion of the card with its files. Before each test
 * the database is fresh and the first-run welcome card is in place. A "notes" card with two small
 * JPEGs named by uuid (-p front, -n back) is then inserted, so the list holds two rows.
 */
package me.pqpo.cardmanger.ui;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.dao.CardInfoDao;
import me.pqpo.cardmanger.db.entity.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardDetailActivityTest {

    private final Card card = new Card();
    private File front;
    private File back;
    private MainActivity main;
    /**
     * Kept so a test can pause and restart the detail screen around an edit.
     */
    private ActivityController<CardDetailActivity> detail;

    /**
     * Called only inside TestSupport.db lambdas, so the queries run where Room accepts them.
     */
    static CardInfoDao dao() {
        return AppDatabase.getInstance().cardInfoDao();
    }

    @Before
    public void addCard() throws Exception {
        TestSupport.freshDatabase();
        // Waiting for the first-run fill ensures the welcome card exists, making the row count
        // below exactly two.
        TestSupport.waitForFirstRun();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        front = new File(dir, card.uuid + "-p");
        back = new File(dir, card.uuid + "-n");
        for (File file : new File[]{front, back}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Blank 100 × 63 JPEGs, enough for the image views to have something to decode.
                Bitmap.createBitmap(100, 63, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        card.title = "会员卡";
        card.typeKey = "notes";
        // The description holds an email address and a web link, which the screen turns into
        // clickable spans.
        card.description = "邮箱 me@example.com 网址 http://example.com/a";
        card.frontImagePath = front.getAbsolutePath();
        card.backImagePath = back.getAbsolutePath();
        TestSupport.db(() -> {
            dao().insert(card);
            return true;
        });
    }

    /**
     * Builds main, waits for both rows, and taps the image of the row whose title matches. The
     * started detail intent is then used to build the screen, and the method waits for the title
     * to appear, since it loads asynchronously.
     */
    private CardDetailActivity open(final String title) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_cards);
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_card_title)).getText().toString())) {
                row.findViewById(R.id.iv_card).performClick();
            }
        }
        detail = Robolectric.buildActivity(CardDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTitle(title);
        return detail.get();
    }

    private void assertTitle(String title) throws Exception {
        Toolbar toolbar = detail.get().findViewById(R.id.toolbar_detail_card);
        // contentEquals is used because the toolbar title is a CharSequence, not necessarily a
        // String.
        TestSupport.waitUntil(() -> title.contentEquals(toolbar.getTitle()));
    }

    private static String text(CardDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that exactly one clickable span covers exactly the link's characters, then calls it
     * as a tap would.
     */
    private static void clickLink(CardDetailActivity activity, String link) {
        TextView info = activity.findViewById(R.id.tv_info);
        Spanned text = (Spanned) info.getText();
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start + link.length(), text.getSpanEnd(spans[0]));
        assertEquals(start, text.getSpanStart(spans[0]));
        spans[0].onClick(info);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Registers an activity in another package that handles the action and scheme with the DEFAULT
     * category, so implicit intents for them resolve. Until then the link taps start nothing.
     */
    private static void resolve(String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("other.app", "other.app." + scheme);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void welcomeCardShowsTypeFlipsAndOffersCopyAndDial() throws Exception {
        CardDetailActivity activity = open("欢迎使用");
        assertEquals("其他", text(activity, R.id.tv_card_detail_type));
        assertEquals("点击卡片切换至反面", text(activity, R.id.tv_back_toggle));
        activity.findViewById(R.id.frame_card).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("点击卡片切换至正面", text(activity, R.id.tv_back_toggle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_negative).getVisibility());

        // A long digit run offers a single action (copy). The phone number below offers two
        // actions, the second of which is dialling.
        clickLink(activity, "1234567890123456789012");
        assertEquals(1, latestDialog().getListView().getCount());
        latestDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890123456789012", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clickLink(activity, "13000000000");
        assertEquals("拨打电话", latestDialog().getListView().getAdapter().getItem(1));
        latestDialog().getListView().performItemClick(null, 1, 1);
        // Choosing dial starts nothing yet; it first asks for confirmation in a dialog whose
        // positive button starts ACTION_DIAL.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Button dial = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("去拨打", dial.getText().toString());
        dial.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:13000000000", intent.getDataString());
    }

    @Test
    public void addedCardOpensMailAndWebLinksWhenTheyResolve() throws Exception {
        CardDetailActivity activity = open("会员卡");
        assertEquals("笔记", text(activity, R.id.tv_card_detail_type));
        clickLink(activity, "me@example.com");
        // With no mail app resolvable, tapping the address starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        resolve(Intent.ACTION_SENDTO, "mailto");
        resolve(Intent.ACTION_VIEW, "http");
        clickLink(activity, "me@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@example.com", mail.getDataString());
        clickLink(activity, "http://example.com/a");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/a", web.getDataString());
    }

    @Test
    public void editFromMenuShowsTheChangesOnReturn() throws Exception {
        CardDetailActivity activity = open("会员卡");
        shadowOf(activity).clickMenuItem(R.id.edit_card);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen is stopped while the edit runs. After restart it shows the new title,
        // so it reloads the card when it comes back.
        detail.pause().stop();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, intent).setup().get();
        EditText title = add.findViewById(R.id.et_title);
        TestSupport.waitUntil(() -> "会员卡".equals(title.getText().toString()));
        title.setText("健身卡");
        shadowOf(add).clickMenuItem(R.id.submit_card);
        TestSupport.waitUntil(add::isFinishing);
        detail.restart().resume();
        assertTitle("健身卡");
    }

    @Test
    public void deleteFromMenuRemovesCardAndFilesAndRefreshesList() throws Exception {
        CardDetailActivity activity = open("会员卡");
        shadowOf(activity).clickMenuItem(R.id.delete_card);
        Button delete = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        TestSupport.waitUntil(activity::isFinishing);
        // Deletion removes the row, and the test below checks that it also removes both picture
        // files.
        assertNull(TestSupport.db(() -> dao().findByUuidSync(card.uuid)));
        assertFalse(front.exists());
        assertFalse(back.exists());
        RecyclerView list = main.findViewById(R.id.rv_cards);
        // Only the welcome card remains, and the drawer header count follows the list.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("总共 1 张卡片", ((TextView) main.findViewById(R.id.nav_header_view).findViewById(R.id.nav_header_iv)).getText().toString());
    }
}
