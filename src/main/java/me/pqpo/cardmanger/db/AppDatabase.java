/*
 * Lazily builds and caches the app's single Room database, and hooks into its creation, its
 * opening and the version 1 to 2 upgrade. When the file is first created, it fills card_type and
 * then card_info with default rows on an io thread, posting CardTypeEvent and CardEditedEvent on
 * EventBus after each step. The upgrade repoints the default card's image paths at bundled assets
 * in the same way.
 */
package me.pqpo.cardmanger.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import com.blankj.utilcode.util.Utils;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import me.pqpo.cardmanger.db.dao.CardInfoDao;
import me.pqpo.cardmanger.db.dao.CardTypeDao;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.db.entity.CardType;
import me.pqpo.cardmanger.event.CardEditedEvent;
import me.pqpo.cardmanger.event.CardTypeEvent;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * Holds the built database for the rest of the process once getInstance() has run; nothing
     * here resets it.
     */
    private static AppDatabase INSTANCE;

    /**
     * AppDatabase_Impl implements both accessors, creating each DAO once and returning that same
     * object afterwards.
     */
    public abstract CardTypeDao cardTypeDao();
    public abstract CardInfoDao cardInfoDao();

    public static AppDatabase getInstance(){
        if(INSTANCE == null){
            // Uses the application context from Utils, so no activity context is kept by the
            // database; the file is named cards_db.
            INSTANCE = Room.databaseBuilder(Utils.getApp(), AppDatabase.class, "cards_db")
                    .addCallback(new RoomDatabase.Callback() {
                        @Override
                        public void onCreate(SupportSQLiteDatabase db) {
                            super.onCreate(db);
                            // Runs only when the database file is first created, not on later
                            // opens.
                            prepopulate(db);
                        }

                        @Override
                        public void onOpen(SupportSQLiteDatabase db) {
                            super.onOpen(db);
                            handleOpen(db);
                        }

                    }).addMigrations(MIGRATION_1_2).build();
        }
        return INSTANCE;
    }

    // Points the default card at the bundled background images.
    private static Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Completable.fromAction(new Action() {
                @Override
                public void run() {
                    Card card = AppDatabase.getInstance().cardInfoDao().findByUuidSync("default_uuid");
                    if (card != null) {
                        card.frontImagePath = "/android_asset/ic_default_bg1.jpg";
                        card.backImagePath = "/android_asset/ic_default_bg2.jpg";
                        // insert() is INSERT OR REPLACE keyed on uuid, so this overwrites the
                        // existing default row instead of adding a second one.
                        AppDatabase.getInstance().cardInfoDao().insert(card);
                        EventBus.getDefault().post(new CardEditedEvent());
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    };

    private static void prepopulate(final SupportSQLiteDatabase db){
        // The action runs on the io scheduler, so the inserts and EventBus posts happen off the
        // main thread; observeOn only moves the completion signal, which the bare subscribe()
        // ignores.
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                // Types go in first because card_info.type is a foreign key to card_type.type_key
                // and AppDatabase_Impl turns foreign keys on, so cards naming a type that does not
                // exist yet would be rejected.
                AppDatabase.getInstance().cardTypeDao().insert(
                        CardType.defaultTypes.toArray(new CardType[CardType.defaultTypes.size()])
                );
                EventBus.getDefault().post(new CardTypeEvent());
                AppDatabase.getInstance().cardInfoDao().insert(
                        Card.defaultCards.toArray(new Card[Card.defaultCards.size()])
                );
                EventBus.getDefault().post(new CardEditedEvent());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    private static void handleOpen(final SupportSQLiteDatabase db){
    }
}
