/*
 * Concrete AppDatabase that declares the card_type and card_info schema and plugs it into Room's
 * open helper. createOpenHelper wraps a delegate in a RoomOpenHelper. A new file gets
 * createAllTables followed by the registered onCreate callbacks. Every open enables foreign keys,
 * starts invalidation tracking and then runs the onOpen callbacks, and an upgraded file is checked
 * by validateMigration against the expected table shapes. The DAO accessors hand out one
 * CardInfoDaoImpl and one CardTypeDaoImpl, both bound to this database.
 */
package me.pqpo.cardmanger.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import me.pqpo.cardmanger.db.dao.CardInfoDao;
import me.pqpo.cardmanger.db.dao.CardInfoDaoImpl;
import me.pqpo.cardmanger.db.dao.CardTypeDao;
import me.pqpo.cardmanger.db.dao.CardTypeDaoImpl;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Set at most once by cardInfoDao(); it is volatile so that the unlocked first read there sees a
   * fully published reference.
   */
  private volatile CardInfoDao cardInfoDao;

  private volatile CardTypeDao cardTypeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The identity hash that createAllTables writes into room_master_table is the same string
    // passed as the first hash argument below, which ties a stored file to this schema.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `card_type`");
        _db.execSQL("DROP TABLE IF EXISTS `card_info`");
      }

      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `card_type` (`type_key` TEXT NOT NULL, `name` TEXT, `create_time` INTEGER NOT NULL, `modify_time` INTEGER NOT NULL, PRIMARY KEY(`type_key`))");
        // card_info.type may be null and points at card_type.type_key with NO ACTION. While
        // foreign keys are on, a type still used by a card cannot be deleted, and a card cannot
        // name a type that does not exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `card_info` (`uuid` TEXT NOT NULL, `name` TEXT, `info` TEXT, `type` TEXT, `positive_img_path` TEXT, `negative_img_path` TEXT, `create_time` INTEGER NOT NULL, `modify_time` INTEGER NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`type`) REFERENCES `card_type`(`type_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // This index on type backs the type filters in CardInfoDaoImpl and the foreign-key lookups
        // into card_info.
        _db.execSQL("CREATE  INDEX `index_card_info_type` ON `card_info` (`type`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fc935f78d2fda777878b3b63fcc60eb9\")");
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        AppDatabase_Impl.this.mDatabase = _db;
        // SQLite leaves foreign keys off for each new connection, so they are switched on at every
        // open, before any callback can write.
        _db.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // These are the callbacks added with addCallback, so AppDatabase's handleOpen runs here on
        // every open.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Reached only for a newly created file, after the tables exist; this is where
        // AppDatabase's prepopulate is triggered.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(final SupportSQLiteDatabase _db) {
        // Each TableInfo.Column gives the name, SQL type, NOT NULL flag and primary-key position:
        // type_key is NOT NULL at key position 1, while name is nullable, and 0 means it is not
        // part of the key.
        final HashMap<String, TableInfo.Column> _columnsCardType = new HashMap<String, TableInfo.Column>(4);
        _columnsCardType.put("type_key", new TableInfo.Column("type_key", "TEXT", true, 1));
        _columnsCardType.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCardType.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0));
        _columnsCardType.put("modify_time", new TableInfo.Column("modify_time", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCardType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCardType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCardType = new TableInfo("card_type", _columnsCardType, _foreignKeysCardType, _indicesCardType);
        final TableInfo _existingCardType = TableInfo.read(_db, "card_type");
        // Compares the expected shape with what the migrated file actually holds, including
        // foreign keys and indices; any difference stops the open, with both shapes in the
        // message.
        if (! _infoCardType.equals(_existingCardType)) {
          throw new IllegalStateException("Migration didn't properly handle card_type(me.pqpo.cardmanger.db.entity.CardType).\n"
                  + " Expected:\n" + _infoCardType + "\n"
                  + " Found:\n" + _existingCardType);
        }
        final HashMap<String, TableInfo.Column> _columnsCardInfo = new HashMap<String, TableInfo.Column>(8);
        _columnsCardInfo.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsCardInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCardInfo.put("info", new TableInfo.Column("info", "TEXT", false, 0));
        _columnsCardInfo.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsCardInfo.put("positive_img_path", new TableInfo.Column("positive_img_path", "TEXT", false, 0));
        _columnsCardInfo.put("negative_img_path", new TableInfo.Column("negative_img_path", "TEXT", false, 0));
        _columnsCardInfo.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0));
        _columnsCardInfo.put("modify_time", new TableInfo.Column("modify_time", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCardInfo = new HashSet<TableInfo.ForeignKey>(1);
        // Must match the FOREIGN KEY clause in createAllTables, or a correctly migrated file would
        // still fail this check.
        _foreignKeysCardInfo.add(new TableInfo.ForeignKey("card_type", "NO ACTION", "NO ACTION", Arrays.asList("type"), Arrays.asList("type_key")));
        final HashSet<TableInfo.Index> _indicesCardInfo = new HashSet<TableInfo.Index>(1);
        _indicesCardInfo.add(new TableInfo.Index("index_card_info_type", false, Arrays.asList("type")));
        final TableInfo _infoCardInfo = new TableInfo("card_info", _columnsCardInfo, _foreignKeysCardInfo, _indicesCardInfo);
        final TableInfo _existingCardInfo = TableInfo.read(_db, "card_info");
        if (! _infoCardInfo.equals(_existingCardInfo)) {
          throw new IllegalStateException("Migration didn't properly handle card_info(me.pqpo.cardmanger.db.entity.Card).\n"
                  + " Expected:\n" + _infoCardInfo + "\n"
                  + " Found:\n" + _existingCardInfo);
        }
      }
    }, "fc935f78d2fda777878b3b63fcc60eb9", "84a253e1d736fa72968ff3fdb064189a");
    final Context _context = config.context;
    final String _name = config.name;
    // The helper opens the file named in config (cards_db, from AppDatabase's builder) and routes
    // its lifecycle events to _openCallback.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to either table are reported to observers registered with this tracker.
    return new InvalidationTracker(this, "card_type", "card_info");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // card_info is emptied before card_type so that no card still references a type when the
      // types are deleted; both deletes commit together or roll back together.
      _db.execSQL("DELETE FROM `card_info`");
      _db.execSQL("DELETE FROM `card_type`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public CardInfoDao cardInfoDao() {
    if (cardInfoDao != null) {
      return cardInfoDao;
    } else {
      // Locks on the database object, the same lock cardTypeDao() uses; the second null check
      // stops two threads that both passed the first check from creating two DAOs.
      synchronized(this) {
        if(cardInfoDao == null) {
          cardInfoDao = new CardInfoDaoImpl(this);
        }
        return cardInfoDao;
      }
    }
  }

  @Override
  public CardTypeDao cardTypeDao() {
    if (cardTypeDao != null) {
      return cardTypeDao;
    } else {
      synchronized(this) {
        if(cardTypeDao == null) {
          cardTypeDao = new CardTypeDaoImpl(this);
        }
        return cardTypeDao;
      }
    }
  }
}
