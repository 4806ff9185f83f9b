/*
 * Drives MainActivity under Robolectric on a database reset before every test, checking the card
 * list, search, the drawer's type filter, the add button's scroll animation and the long-press
 * edit and delete choices. Tests insert their cards with addCard before calling start(), which
 * builds the activity and waits until the list and the drawer's type submenu have filled. The
 * helpers then read rows, the drawer header and the type submenu from the activity that start()
 * stored. cardView idles the main looper before scanning rows, and longPressAndChoose picks an
 * entry by index from the most recent dialog.
 */
package me.pqpo.cardmanger.ui;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;
import me.pqpo.cardmanger.db.entity.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set only by start(), so every helper that reads activity or list must run after it.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Counts below build on what a fresh start shows: one welcome card and four types, as the
        // first test asserts. Each addCard therefore adds one to the expected card count.
        TestSupport.freshDatabase();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.rv_cards);
        // start() waits for a non-empty list, which a fresh database always provides through the
        // welcome card, and for the type submenu, because tests read both right away.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 0 && typeMenu().size() > 0);
    }

    /**
     * Writes straight to the database, so it is called before start() and the activity loads the
     * card with the rest. Empty strings are passed as paths when a card's images don't matter.
     */
    private Card addCard(String title, String typeKey, String front, String back) throws Exception {
        Card card = new Card();
        card.title = title;
        card.typeKey = typeKey;
        card.frontImagePath = front;
        card.backImagePath = back;
        TestSupport.insertCards(card);
        return card;
    }

    private SubMenu typeMenu() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Types are the submenu of the nav_types item, not top-level drawer entries.
        return nav.getMenu().findItem(R.id.nav_types).getSubMenu();
    }

    private String header() {
        View headerView = activity.findViewById(R.id.nav_view).findViewById(R.id.nav_header_view);
        return ((TextView) headerView.findViewById(R.id.nav_header_iv)).getText().toString();
    }

    private View cardView(String title) {
        // Idling 50 ms lets rows bound after an adapter change be laid out. Only attached children
        // are scanned, so a row that is off screen also gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.tv_card_title);
            if (titleView.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void longPressAndChoose(String title, int which) {
        cardView(title).findViewById(R.id.iv_card).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // which is the position in the dialog's list: 0 is edit and 1 is delete in the tests
        // below.
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void firstStartShowsDefaultTypesAndWelcomeCard() throws Exception {
        start();
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(cardView("欢迎使用"));
        // The header counts every card while no type is selected.
        assertEquals("总共 1 张卡片", header());
        SubMenu types = typeMenu();
        // Four default types, in drawer order; index 2 is the bank type picked in the drawer test.
        assertEquals(4, types.size());
        assertEquals("笔记", types.getItem(0).getTitle());
        assertEquals("其他", types.getItem(3).getTitle());
    }

    @Test
    public void searchKeepsMatchingCardsAndShowsEmptyView() throws Exception {
        addCard("招商银行卡", "bank_card", "", "");
        start();
        // Two rows: the welcome card plus the added one.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The SearchView is only reachable as the action view once the item is expanded.
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Passing false for submit shows that filtering follows the text as it changes, with no
        // submit needed.
        searchView.setQuery("银行", false);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertNotNull(cardView("招商银行卡"));
        searchView.setQuery("没有这张", false);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // An empty result shows bar_main_tv_empty rather than just an empty list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_main_tv_empty).getVisibility());
    }

    @Test
    public void drawerTypeShowsOnlyItsCardsAndAllShowsAllAgain() throws Exception {
        addCard("招商银行卡", "bank_card", "", "");
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuBuilder menu = (MenuBuilder) nav.getMenu();
        MenuItem bank = typeMenu().getItem(2);
        // performItemAction goes through the drawer's selection callback, as a tap would.
        menu.performItemAction(bank, 0);
        // Choosing a type switches the header to that type's count; only the added card has
        // bank_card.
        TestSupport.waitUntil(() -> header().equals("银行卡有 1 张卡片"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(bank.isChecked());
        // nav_all lists all cards again and unchecks the type item.
        menu.performIdentifierAction(R.id.nav_all, 0);
        TestSupport.waitUntil(() -> header().equals("总共 2 张卡片"));
        assertFalse(bank.isChecked());
    }

    @Test
    public void addButtonHidesWhileScrollingDownAndShowsScrollingUp() throws Exception {
        // Five cards plus the welcome card give six rows, so the list has content to scroll.
        for (int i = 0; i < 5; i++) {
            addCard("卡" + i, "notes", "", "");
        }
        start();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6);
        View add = activity.findViewById(R.id.fab);
        for (int dy : new int[]{20, 20, -20}) {
            list.scrollBy(0, dy);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Scale 0 after a downward scroll means hidden, and 1 after an upward scroll means
            // shown again. The one-second idle lets the animation finish, and a delta of 0 makes
            // the check exact.
            assertEquals(dy > 0 ? 0 : 1, add.getScaleX(), 0);
        }
    }

    @Test
    public void longPressDeleteRemovesCardAndItsFiles() throws Exception {
        // Real temporary files, so the test can see whether deleting the card also deletes its
        // image files.
        File front = File.createTempFile("front", ".jpg");
        File back = File.createTempFile("back", ".jpg");
        addCard("要删除的卡", "notes", front.getPath(), back.getPath());
        start();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        longPressAndChoose("要删除的卡", 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertNull(cardView("要删除的卡"));
        assertFalse(front.exists());
        assertFalse(back.exists());
    }

    @Test
    public void longPressEditOpensAddCardForThatCard() throws Exception {
        start();
        longPressAndChoose("欢迎使用", 0);
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), next.getComponent().getClassName());
        // The welcome card is passed by its uuid in the CARD_UUID extra.
        assertEquals("default_uuid", next.getStringExtra("CARD_UUID"));
    }
}
