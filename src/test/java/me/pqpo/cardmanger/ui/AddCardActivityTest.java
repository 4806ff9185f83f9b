/*
 * Robolectric tests for adding and editing a card: pictures arrive through the crop screen, the
 * card is turned, the back is deleted and restored, a type is picked, and the card is saved. Each
 * test then checks the stored Card and the files under the external files dir. Native graphics
 * mode makes bitmaps really encode and decode, so pixel colours and sizes can be asserted. The
 * static helpers (fromGallery, chooseItem, picture, idle, text, snackbar, find) are shared with
 * CameraActivityTest. Database reads go through dao(), which runs them via TestSupport.db.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.time.Duration;

import me.pqpo.cardmanger.*;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.dao.CardInfoDao;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.event.CardEditedEvent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCardActivityTest {

    /**
     * Set by onCardEdited and polled by setUp. It is never reset, which is enough because each
     * test gets a new instance.
     */
    private boolean prepopulated;

    /** The database is filled and its last event delivered before each test. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        // Registering before the query ensures the event triggered by opening the database cannot
        // be missed. The empty-type query only serves to open the database, and unregistering
        // afterwards keeps the instance off the bus during the test.
        EventBus.getDefault().register(this);
        dao(dao -> dao.findAllByType(""));
        TestSupport.waitUntil(() -> prepopulated);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardEdited(CardEditedEvent event) {
        prepopulated = true;
    }

    @Test
    public void addCardFromMainList() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.rv_cards);
        // The single row is the card filled in when the database is first populated.
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        main.get().findViewById(R.id.fab).performClick();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        fromGallery(add, picture("front", 630, 400, Color.RED, 0));
        // Once a front is set, the next gallery pick fills the back, as the -n path checked below
        // confirms.
        fromGallery(add, picture("back", 630, 400, Color.BLUE, 0));
        ImageView back = add.findViewById(R.id.iv_negative);
        // the card shows its front again: turn it, delete the back, undo
        add.findViewById(R.id.frame_card).performClick();
        // Idling 1000 ms lets the flip animation finish; with the back showing, the skip button is
        // relabelled as a delete action.
        idle(1000);
        assertEquals("删除", text(add, R.id.tv_skip));
        add.findViewById(R.id.tv_skip).performClick();
        assertNull(back.getDrawable());
        assertEquals("删除了背面卡片", snackbar(add));
        // Finds the snackbar's undo action by its text anywhere under the decor view, then taps it
        // to bring the back image back.
        find(add.getWindow().getDecorView(), "撤销").performClick();
        assertNotNull(back.getDrawable());
        ((TextView) add.findViewById(R.id.et_title)).setText("工资卡");
        chooseType(add, "银行卡");
        submit(add);

        // "bank_card" is the type key stored for the type chosen by name; this is the only card of
        // that type.
        Card card = dao(dao -> dao.findAllByType("bank_card").get(0));
        File dir = add.getExternalFilesDir("");
        // Saved pictures are named after the card's uuid: -p for the front and -n for the back,
        // both in the external files dir.
        assertEquals(new File(dir, card.uuid + "-p").getPath(), card.frontImagePath);
        assertEquals(new File(dir, card.uuid + "-n").getPath(), card.backImagePath);
        // A red channel above 200 at (5,5) shows the front file holds the red picture, not the
        // blue back.
        assertTrue(Color.red(BitmapFactory.decodeFile(card.frontImagePath).getPixel(5, 5)) > 200);
        assertTrue(new File(card.backImagePath).exists());
        // The temporary crop output in the external cache dir is removed once the card is saved.
        assertFalse(new File(add.getExternalCacheDir(), "temp_20").exists());
        // The main list, still running, shows the new card without being rebuilt.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertNotNull(find(list, "工资卡"));
        main.pause().stop().destroy();
    }

    @Test
    public void saveAsksFrontTitleTypeInTurnAndSkippedBackStaysEmpty() throws Exception {
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // Each submit stops at the first missing field, in this order: front picture, then title,
        // then type.
        shadowOf(add).clickMenuItem(R.id.submit_card);
        assertEquals("请选择正面图片", snackbar(add));
        fromGallery(add, picture("front", 630, 400, Color.RED, 0));
        assertEquals("添加卡片反面图片", text(add, R.id.tv_back_toggle));
        // Skipping the back replaces the "add back" hint with the flip hint.
        add.findViewById(R.id.tv_skip).performClick();
        idle(1000);
        assertEquals("点击卡片切换至反面", text(add, R.id.tv_back_toggle));
        shadowOf(add).clickMenuItem(R.id.submit_card);
        assertEquals("请输入名称", snackbar(add));
        ((TextView) add.findViewById(R.id.et_title)).setText("身份证");
        shadowOf(add).clickMenuItem(R.id.submit_card);
        assertEquals("请选择类型", snackbar(add));
        chooseType(add, "证件");
        submit(add);
        Card card = dao(dao -> dao.findAllByType("certificate").get(0));
        // A skipped back is stored as an empty path, and no -n file is written.
        assertEquals("", card.backImagePath);
        assertFalse(new File(add.getExternalFilesDir(""), card.uuid + "-n").exists());
    }

    @Test
    public void galleryPictureIsCroppedToCardSize() throws Exception {
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // 2000x1000 with a red left strip -> centred 1587x1000 (100:63) -> scaled into 960x1080
        Uri uri = fromGallery(add, picture("wide", 2000, 1000, Color.BLUE, 200));
        // The crop result always goes to temp_20 in the external cache dir; CameraActivityTest
        // expects the same name for camera shots.
        assertEquals(Uri.fromFile(new File(add.getExternalCacheDir(), "temp_20")), uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap crop = BitmapFactory.decodeFile(uri.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(960, crop.getWidth());
        // 960 × 63 / 100 = 604.8, which rounds to 605.
        assertEquals(605, crop.getHeight());
        // The centred 1587-wide crop starts at (2000 − 1587) / 2 ≈ 206, past the 200-px red strip.
        // The left column of the result is therefore blue.
        assertTrue(Color.blue(crop.getPixel(1, 300)) > 200 && Color.red(crop.getPixel(1, 300)) < 60);
        assertEquals(960, ((ImageView) add.findViewById(R.id.iv_positive)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void editKeepsImagesNotPickedAndDeletesRemovedBack() throws Exception {
        // The card and its two files are set up before the screen opens, as an existing card would
        // be. renameTo moves the JPEGs from the cache dir to the card's paths.
        Card card = new Card();
        card.typeKey = "notes";
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        card.frontImagePath = new File(dir, card.uuid + "-p").getPath();
        card.backImagePath = new File(dir, card.uuid + "-n").getPath();
        assertTrue(picture("a", 630, 400, Color.RED, 0).renameTo(new File(card.frontImagePath)));
        assertTrue(picture("b", 630, 400, Color.BLUE, 0).renameTo(new File(card.backImagePath)));
        dao(dao -> {
            dao.insert(card);
            return card;
        });
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class,
                AddCardActivity.createIntent(RuntimeEnvironment.getApplication(), card.uuid)).setup().get();
        // The card loads asynchronously; the type label reading the name for "notes" shows that
        // loading has finished.
        TestSupport.waitUntil(() -> "笔记".equals(text(add, R.id.tv_card_type)));
        assertNotNull(((ImageView) add.findViewById(R.id.iv_positive)).getDrawable());
        // Turns to the back and presses the skip button, which deletes the back while it is
        // showing.
        add.findViewById(R.id.frame_card).performClick();
        idle(1000);
        add.findViewById(R.id.tv_skip).performClick();
        ((TextView) add.findViewById(R.id.et_title)).setText("新名称");
        submit(add);
        Card saved = dao(dao -> dao.findByUuidSync(card.uuid));
        assertEquals("新名称", saved.title);
        assertEquals(card.frontImagePath, saved.frontImagePath);
        // A height of 400 shows the front file was kept as it was and not re-cropped to 960 wide.
        assertEquals(400, BitmapFactory.decodeFile(saved.frontImagePath).getHeight());
        assertEquals("", saved.backImagePath);
        // Removing the back on save also deletes its file.
        assertFalse(new File(card.backImagePath).exists());
    }

    private static void submit(AddCardActivity add) throws Exception {
        shadowOf(add).clickMenuItem(R.id.submit_card);
        // The activity finishes only after a successful save, so waiting for isFinishing also
        // waits for the database write.
        TestSupport.waitUntil(add::isFinishing);
    }

    /** "从相册选择": the crop screen asks the gallery, which answers with the picture. */
    static Uri fromGallery(AddCardActivity add, File picture) {
        add.findViewById(R.id.btn_add).performClick();
        // Item 1 of the picture-source dialog is the gallery; CameraActivityTest uses item 0 for
        // the camera.
        chooseItem(1);
        Intent crop = shadowOf(add).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen in turn asks for content, and the test answers it with the picture's
        // file Uri as if the user had picked it from the gallery.
        Intent get = shadowOf(cropper).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(cropper).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent result = shadowOf(cropper).getResultIntent();
        // The crop result is delivered to add under the intent add started, so add matches it to
        // its own request.
        shadowOf(add).receiveResult(crop, shadowOf(cropper).getResultCode(), result);
        idle(1000);
        // Returns the Uri of the cropped output, not the Uri of the source picture.
        return result.getData();
    }

    /**
     * Clicks a row of the most recent AlertDialog's list; the position doubles as the row id.
     */
    static void chooseItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    /**
     * Opens the type picker, waits for its list to load, and taps the row that holds the name (the
     * parent of the matching text). The picker's result is then relayed back to add, and the
     * method waits until add's label shows the name.
     */
    private static void chooseType(AddCardActivity add, String name) throws Exception {
        add.findViewById(R.id.tv_card_type).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        ActivityController<TypeSelectActivity> select = Robolectric.buildActivity(TypeSelectActivity.class, pick).setup();
        RecyclerView types = select.get().findViewById(R.id.rv_type_list);
        TestSupport.waitUntil(() -> find(types, name) != null);
        ((View) find(types, name).getParent()).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
        select.pause().stop().destroy();
        TestSupport.waitUntil(() -> name.equals(text(add, R.id.tv_card_type)));
    }

    /** A JPEG of one colour, its left part red. */
    static File picture(String name, int width, int height, int color, int redWidth) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // With redWidth 0 the rectangle is empty, so the picture is a single colour.
        new Canvas(bitmap).drawRect(0, 0, redWidth, height, red);
        // Pictures are written to the app's internal cache dir, outside the external dirs that the
        // app itself manages.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    static void idle(long millis) {
        // Advances the main looper's clock, so delayed posts and animations within the period run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String snackbar(Activity activity) {
        // Idles first so that a snackbar posted by the last action is shown before its text is
        // read.
        idle(1000);
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    static View find(View root, String text) {
        // Searches depth-first with the root first. It returns the first TextView whose whole text
        // equals the given text, or null if there is none, and stops looking as soon as one is
        // found.
        View found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /** Room refuses the main thread. */
    private static <T> T dao(io.reactivex.functions.Function<CardInfoDao, T> query) {
        // The DAO comes from the AppDatabase singleton. The RxJava Function type lets query
        // lambdas throw checked exceptions.
        return TestSupport.db(() -> query.apply(AppDatabase.getInstance().cardInfoDao()));
    }
}
