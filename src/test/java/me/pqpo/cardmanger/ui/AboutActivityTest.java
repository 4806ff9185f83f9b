/*
 * Robolectric tests for the about screen and its upgrade check, whether it is opened from the main
 * drawer or started directly. Each test starts from a fresh database. The static Bugly field
 * Beta.upgradeInfo is set before the screen is built, because the header description is computed
 * from it at that point. The field is cleared after every test. The check tests idle the main
 * looper so that the toasts posted by the check are counted.
 */
package me.pqpo.cardmanger.ui;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AboutActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
    }

    @After
    public void tearDown() {
        // Beta.upgradeInfo is static, so a value left here would be seen by screens built in the
        // next test.
        Beta.upgradeInfo = null;
    }

    /**
     * Builds upgrade info with only a version code and name; the description line is compared
     * against these two values.
     */
    private static UpgradeInfo upgrade(int versionCode, String versionName) {
        UpgradeInfo info = new UpgradeInfo();
        info.versionCode = versionCode;
        info.versionName = versionName;
        return info;
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsHeaderItemsAndANewerUpgrade() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With code 3 the description below shows only the current-version line. Code 3 is
        // therefore not treated as newer than the installed build, whose name is "1.2.0".
        Beta.upgradeInfo = upgrade(3, "1.2.0");
        AboutActivity about = SettingsActivityTest.fromDrawer(main, R.id.nav_about, AboutActivity.class);
        assertNotNull(((ImageView) about.findViewById(R.id.about_page_icon)).getDrawable());
        assertEquals("卡片备忘录", text(about, R.id.about_page_title));
        assertEquals("当前版本：v 1.2.0", text(about, R.id.about_page_description));
        RecyclerView list = about.findViewById(R.id.about_page_list);
        List<String> items = new ArrayList<>();
        // Rows that have no about_page_name child are themselves TextViews. Only the first line of
        // each row's text is kept, so a row with a second line is compared on its heading alone.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView name = item.findViewById(R.id.about_page_name);
            items.add((name != null ? name : (TextView) item).getText().toString().split("\n")[0]);
        }
        // The order is that of the list's attached children. The h1000dp qualifier makes the
        // window tall enough for every row to be laid out as a child.
        assertEquals("[卡片备忘录, 感谢你的使用!, 开发者, appdev, 联系方式：contact@developer.example]", items.toString());

        // Reopening with code 4 appends a second line naming v 1.3.0, while the current version
        // still reads 1.2.0.
        Beta.upgradeInfo = upgrade(4, "1.3.0");
        about = SettingsActivityTest.fromDrawer(main, R.id.nav_about, AboutActivity.class);
        assertEquals("当前版本：v 1.2.0\n检测到新版本(v 1.3.0)", text(about, R.id.about_page_description));
    }

    @Test
    public void settingsAndAboutCheckForUpgrades() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Position 2 in the settings list starts the upgrade check; the click helper belongs to
        // SettingsActivityTest.
        SettingsActivityTest.click(settings, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // With no upgrade info set, each check shows exactly one toast, so the count goes from 1
        // here to 2 below.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The description line on the about screen also starts the upgrade check when tapped.
        about.findViewById(R.id.about_page_description).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
