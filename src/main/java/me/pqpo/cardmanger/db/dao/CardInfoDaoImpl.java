/*
 * Maps Card objects to card_info rows and back over the shared RoomDatabase. Writes bind Card
 * fields into prepared statements held by adapters and run inside a transaction. Reads bind their
 * arguments into a pooled RoomSQLiteQuery, walk the cursor and copy each column into a new Card,
 * reading name into title, info into description, type into typeKey, and the two image-path
 * columns into frontImagePath and backImagePath. Blocking reads return the query to the pool when
 * done, while the Maybe-returning reads bind at call time but run the query only when subscribed.
 */
package me.pqpo.cardmanger.db.dao;

import io.reactivex.Maybe;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.pqpo.cardmanger.db.entity.Card;

@SuppressWarnings({"unchecked", "deprecation"})
public class CardInfoDaoImpl implements CardInfoDao {
  // The database these statements run on; AppDatabase_Impl passes itself in.
  private final RoomDatabase database;

  // Holds the INSERT OR REPLACE statement below and binds each Card into it; insert() is its only
  // user here.
  private final EntityInsertionAdapter insertionAdapter;

  // Deletes by uuid only; used by delete().
  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  private final SharedSQLiteStatement deleteByUuidStatement;

  public CardInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Card>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a clash on the uuid key into an overwrite: inserting a Card whose uuid
        // already exists replaces the whole row, create_time included, with that Card's values.
        return "INSERT OR REPLACE INTO `card_info`(`uuid`,`name`,`info`,`type`,`positive_img_path`,`negative_img_path`,`create_time`,`modify_time`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        // Positions follow the column list above: 1 is uuid, 2 is name from title, 3 is info from
        // description, 4 is type from typeKey, and 5 and 6 are the front and back image paths;
        // null fields are bound as SQL NULL.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.typeKey == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.typeKey);
        }
        if (value.frontImagePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.frontImagePath);
        }
        if (value.backImagePath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.backImagePath);
        }
        // The two times are primitive longs, so they are always bound as numbers, matching the NOT
        // NULL INTEGER columns.
        stmt.bindLong(7, value.createTime);
        stmt.bindLong(8, value.modifyTime);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Card>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `card_info` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        // Only the uuid is bound; the other Card fields play no part in choosing which row is
        // removed.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Card>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `card_info` SET `uuid` = ?,`name` = ?,`info` = ?,`type` = ?,`positive_img_path` = ?,`negative_img_path` = ?,`create_time` = ?,`modify_time` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.typeKey == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.typeKey);
        }
        if (value.frontImagePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.frontImagePath);
        }
        if (value.backImagePath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.backImagePath);
        }
        stmt.bindLong(7, value.createTime);
        stmt.bindLong(8, value.modifyTime);
        if (value.uuid == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.uuid);
        }
      }
    };
    this.deleteByUuidStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM card_info WHERE uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Card... cardInfos) {
    // One transaction per call: for insert(a, b), if b fails, setTransactionSuccessful is skipped
    // and endTransaction rolls back a as well. An empty argument list commits nothing.
    database.beginTransaction();
    try {
      insertionAdapter.insert(cardInfos);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(Card card) {
    database.beginTransaction();
    try {
      // A Card whose uuid has no matching row deletes nothing, and the DELETE itself raises no
      // error.
      deletionAdapter.handle(card);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Maybe<Card> findByUuid(String uuid) {
    // Takes a query with one argument slot from Room's pool; LIMIT 1 fits the uuid primary key,
    // which allows at most one row anyway.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_info WHERE uuid = ? LIMIT 1", 1);
    // A null uuid is bound as NULL, and uuid = NULL is never true in SQL, so the lookup finds
    // nothing.
    if (uuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uuid);
    }
    // Nothing runs until subscription, on whatever scheduler the subscriber picks; a null from
    // call() makes the Maybe complete empty instead of emitting a value.
    return Maybe.fromCallable(new Callable<Card>() {
      public Card readCard() {
        final Cursor _cursor = database.query(_statement);
        try {
          // Column indices are looked up by name once per run; getColumnIndexOrThrow throws if a
          // column is missing.
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfFrontImagePath = _cursor.getColumnIndexOrThrow("positive_img_path");
          final int _cursorIndexOfBackImagePath = _cursor.getColumnIndexOrThrow("negative_img_path");
          final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
          final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
          final Card _result;
          // An empty cursor leaves moveToFirst false, which gives null and so an empty Maybe.
          if(_cursor.moveToFirst()) {
            _result = new Card();
            _result.uuid = _cursor.getString(_cursorIndexOfUuid);
            _result.title = _cursor.getString(_cursorIndexOfTitle);
            _result.description = _cursor.getString(_cursorIndexOfDescription);
            _result.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
            _result.frontImagePath = _cursor.getString(_cursorIndexOfFrontImagePath);
            _result.backImagePath = _cursor.getString(_cursorIndexOfBackImagePath);
            _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run; the bound query stays, so each new subscription
          // reruns the same lookup.
          _cursor.close();
        }
      }

      @Override
      public Card call() {
        return readCard();
      }

      // The query is released only once the callable itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Card findByUuidSync(String uuid) {
    // Blocking counterpart of findByUuid that returns null when no row matches; the migration in
    // AppDatabase calls it from an io-thread action.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_info WHERE uuid = ? LIMIT 1", 1);
    if (uuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uuid);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFrontImagePath = _cursor.getColumnIndexOrThrow("positive_img_path");
      final int _cursorIndexOfBackImagePath = _cursor.getColumnIndexOrThrow("negative_img_path");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
      final Card _result;
      if(_cursor.moveToFirst()) {
        _result = new Card();
        _result.uuid = _cursor.getString(_cursorIndexOfUuid);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.description = _cursor.getString(_cursorIndexOfDescription);
        _result.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
        _result.frontImagePath = _cursor.getString(_cursorIndexOfFrontImagePath);
        _result.backImagePath = _cursor.getString(_cursorIndexOfBackImagePath);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to the pool here, after the cursor is closed, and must not be used
      // again.
      _statement.release();
    }
  }

  @Override
  public List<Card> findAllByType(String typeKey) {
    // Returns the newest cards first by create_time. A null typeKey binds type = NULL, which
    // matches no row, so the result is an empty list rather than the cards that have no type.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_info WHERE type = ? ORDER BY create_time DESC", 1);
    if (typeKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, typeKey);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFrontImagePath = _cursor.getColumnIndexOrThrow("positive_img_path");
      final int _cursorIndexOfBackImagePath = _cursor.getColumnIndexOrThrow("negative_img_path");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
      // getCount sizes the list to the rows found; when there are no rows the method returns an
      // empty list, never null.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once.
      while(_cursor.moveToNext()) {
        final Card _item;
        _item = new Card();
        _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        _item.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
        _item.frontImagePath = _cursor.getString(_cursorIndexOfFrontImagePath);
        _item.backImagePath = _cursor.getString(_cursorIndexOfBackImagePath);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Maybe<List<Card>> searchByTypeAndName(String typeKey, String name) {
    // typeKey fills both the IS NULL test and the equality, so a null typeKey drops the type
    // filter. name is wrapped in % for a substring match: with typeKey null and name "ba", every
    // card whose name contains ba is returned, with ASCII case ignored as SQLite LIKE does. A % or
    // _ inside name acts as a wildcard, and a null name makes the whole pattern NULL, so nothing
    // matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_info WHERE (? IS NULL OR type = ?) AND name like '%' || ? || '%'  ORDER BY create_time DESC", 3);
    if (typeKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, typeKey);
    }
    if (typeKey == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, typeKey);
    }
    if (name == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, name);
    }
    // Runs when subscribed and always yields a list, so when nothing matches the Maybe emits an
    // empty list rather than completing empty.
    return Maybe.fromCallable(new Callable<List<Card>>() {
      public List<Card> readCards() {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfFrontImagePath = _cursor.getColumnIndexOrThrow("positive_img_path");
          final int _cursorIndexOfBackImagePath = _cursor.getColumnIndexOrThrow("negative_img_path");
          final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
          final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
          final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Card _item;
            _item = new Card();
            _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            _item.description = _cursor.getString(_cursorIndexOfDescription);
            _item.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
            _item.frontImagePath = _cursor.getString(_cursorIndexOfFrontImagePath);
            _item.backImagePath = _cursor.getString(_cursorIndexOfBackImagePath);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes only the cursor; the query is kept for later subscriptions.
          _cursor.close();
        }
      }

      @Override
      public List<Card> call() {
        return readCards();
      }

      // The query is released only once the callable itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
