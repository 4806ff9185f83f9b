/*
 * Tests TypeSelectActivity in two uses. As a picker, AddCardActivity starts it for a result and
 * gets back a type key. As an editor, it is opened from the drawer or from the picker's menu, and
 * types are added or deleted there. Before each test the database is reset and a MainActivity is
 * built, waiting until its drawer lists "其他". drawerTypes joins the drawer's type names into one
 * space-separated string, so tests can check that changes made in the editor reach the drawer.
 * open() builds the screen from a captured intent, waits for the four default rows and sets list,
 * which row, addType and deleteType read.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TypeSelectActivityTest {

    private MainActivity main;
    /**
     * Set by open(), so row() always searches the most recently opened screen's list.
     */
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        TestSupport.freshDatabase();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits on the last default type, so all four are in the drawer before a test starts.
        TestSupport.waitUntil(() -> drawerTypes().contains("其他"));
    }

    private String drawerTypes() {
        Menu types = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_types).getSubMenu();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            // contains() on the joined string is a substring match, so a name that is part of
            // another name would also count.
            names.append(types.getItem(i).getTitle()).append(' ');
        }
        return names.toString();
    }

    private TypeSelectActivity open(Intent intent) throws Exception {
        TypeSelectActivity activity = Robolectric.buildActivity(TypeSelectActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.rv_type_list);
        // Four laid-out rows, one per default type, show that the list has loaded.
        TestSupport.waitUntil(() -> list.getChildCount() == 4);
        return activity;
    }

    private TypeSelectActivity openEditor() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_add_type, 0);
        // The drawer's nav_add_type item starts the editor; its intent is taken from the shadow.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_type_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void addType(TypeSelectActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_add_type);
        // The dialog's custom view sits in AppCompat's custom frame. The EditText is taken as the
        // first child of that view's first child, so this depends on the dialog's layout.
        ViewGroup custom = latestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void deleteType(String name) {
        row(name).findViewById(R.id.tv_type_delete).performClick();
        // Delete first asks for confirmation; the positive button confirms.
        assertTrue(latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickReturnsTheKeyAndAddCardShowsItsName() throws Exception {
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        add.findViewById(R.id.tv_card_type).performClick();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        // AddCardActivity asks for the type with request code 100.
        assertEquals(100, request.requestCode);
        TypeSelectActivity picker = open(request.intent);
        row("银行卡").performClick();
        // Tapping a row finishes the picker at once with RESULT_OK and the type's key in
        // SELECTED_KEY.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("bank_card", result.getStringExtra("SELECTED_KEY"));
        // The result is passed back by hand, as Robolectric doesn't deliver it.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, result);
        TextView type = add.findViewById(R.id.tv_card_type);
        // AddCardActivity maps the returned key back to the type's display name.
        TestSupport.waitUntil(() -> "银行卡".equals(type.getText().toString()));
    }

    @Test
    public void addIgnoresAnEmptyNameAndShowsANewOneInListAndDrawer() throws Exception {
        TypeSelectActivity editor = openEditor();
        // The empty name adds nothing: after the second add there are exactly five rows, four
        // defaults plus "会员卡".
        addType(editor, "");
        addType(editor, "会员卡");
        TestSupport.waitUntil(() -> row("会员卡") != null && drawerTypes().contains("会员卡"));
        assertEquals(5, list.getChildCount());
    }

    @Test
    public void addOfAnExistingNameIsRefused() throws Exception {
        // createSelectIntent with null opens the picker; its edit_card_type menu item starts the
        // editor.
        TypeSelectActivity picker = open(TypeSelectActivity.createSelectIntent(main, null));
        shadowOf(picker).clickMenuItem(R.id.edit_card_type);
        TypeSelectActivity editor = open(shadowOf(picker).getNextStartedActivity());
        addType(editor, "会员卡");
        TestSupport.waitUntil(() -> row("会员卡") != null);
        addType(editor, "会员卡");
        // A repeated name is refused with a toast, and the row count stays at five.
        TestSupport.waitUntil(() -> "分类已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, list.getChildCount());
        // a default type's name is refused too, though its key is not the MD5 of the name
        ShadowToast.reset();
        addType(editor, "证件");
        TestSupport.waitUntil(() -> "分类已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, list.getChildCount());
    }

    @Test
    public void deleteIsRefusedWhileACardUsesTheType() throws Exception {
        openEditor();
        deleteType("其他");
        // The welcome card is the only card in a fresh database, so it is the card that blocks
        // deleting "其他".
        TestSupport.waitUntil(() -> "无法删除，因为存在与之关联的卡片".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, list.getChildCount());
        assertTrue(drawerTypes().contains("其他"));
    }

    @Test
    public void deleteRemovesTheTypeFromListAndDrawer() throws Exception {
        openEditor();
        deleteType("笔记");
        TestSupport.waitUntil(() -> row("笔记") == null && !drawerTypes().contains("笔记"));
        // No card uses "笔记", so it is deleted from the list, leaving three rows.
        assertEquals(3, list.getChildCount());
    }
}
