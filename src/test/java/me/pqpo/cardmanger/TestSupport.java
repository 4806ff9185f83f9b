/*
 * Helpers shared by the Robolectric tests. waitUntil polls a condition and idles the paused main
 * looper between checks. db runs a callable on an io thread and blocks for its value.
 * waitForFirstRun and insertCards build on both to add cards once the first-run rows exist.
 * freshDatabase clears the database and event bus singletons by reflection before a test.
 */
package me.pqpo.cardmanger;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.entity.Card;

import static org.robolectric.Shadows.shadowOf;

/**
 * DAO work runs on io threads and lands on the paused main looper: tests idle it until a
 * condition holds. AppDatabase and EventBus keep one instance per process, so each test starts
 * fresh ones.
 */
public final class TestSupport {

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, checking every 5 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle after the condition holds also runs work posted during the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs database work off the main thread, as Room asks, and returns its result.
     */
    public static <T> T db(Callable<T> work) {
        // Maybe.fromCallable completes empty when the callable returns null, so blockingGet then
        // returns null. waitForFirstRun relies on this.
        return Maybe.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Waits until the first-run rows are in.
     */
    public static void waitForFirstRun() throws Exception {
        // The row with uuid "default_uuid" serves as the sign that first-run data is in.
        waitUntil(() -> db(() -> AppDatabase.getInstance().cardInfoDao().findByUuidSync("default_uuid")) != null);
    }

    public static void insertCards(final Card... cards) throws Exception {
        // Waits first, so these inserts come after the first-run rows and are not mixed in with
        // them.
        waitForFirstRun();
        db(() -> {
            AppDatabase.getInstance().cardInfoDao().insert(cards);
            return null;
        });
    }

    public static void freshDatabase() throws Exception {
        // Reflection on private static fields; the names must match those in AppDatabase and
        // EventBus.
        Field field = AppDatabase.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            // Closed before being dropped, so its connection does not stay open.
            database.close();
        }
        field.set(null, null);
        // a main-thread event still queued when a test ended would stall the old bus for good
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the field null, EventBus.getDefault builds a new bus on its next call.
        bus.set(null, null);
    }
}
