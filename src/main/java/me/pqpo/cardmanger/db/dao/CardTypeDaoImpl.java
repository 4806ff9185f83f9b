/*
 * Implements the CardTypeDao contract on a Room database for the card_type table. The constructor
 * builds three statement adapters once, and they turn a CardType's fields into bound SQL for
 * insert, delete and update. Each query method acquires a RoomSQLiteQuery, binds its argument,
 * reads rows from a Cursor and maps the columns back onto new CardType objects. Writes run
 * synchronously inside a transaction on the shared database. findAll, findByKeyAsync and
 * countByKey defer their query until an RxJava subscriber runs the callable, while findByKey reads
 * on the calling thread.
 */
package me.pqpo.cardmanger.db.dao;

import io.reactivex.Maybe;
import io.reactivex.Single;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.pqpo.cardmanger.db.entity.CardType;

public class CardTypeDaoImpl implements CardTypeDao {
  /**
   * Shared by every adapter and query method; all transactions and cursors go through this one
   * database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCardType;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCardType;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCardType;

  public CardTypeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCardType = new EntityInsertionAdapter<CardType>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE has SQLite delete any row that conflicts on a uniqueness constraint
        // and then insert the new one, so inserting an existing key overwrites that row instead of
        // failing.
        return "INSERT OR REPLACE INTO `card_type`(`type_key`,`name`,`create_time`,`modify_time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardType value) {
        // Bind positions follow the column list: 1 type_key, 2 name, 3 create_time, 4 modify_time.
        // Null strings go through bindNull, while the primitive longs need no null check.
        if (value.typeKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.typeKey);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.modifyTime);
      }
    };
    this.__deletionAdapterOfCardType = new EntityDeletionOrUpdateAdapter<CardType>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so the row is matched by typeKey whatever the entity's other
        // fields hold.
        return "DELETE FROM `card_type` WHERE `type_key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardType value) {
        if (value.typeKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.typeKey);
        }
      }
    };
    this.__updateAdapterOfCardType = new EntityDeletionOrUpdateAdapter<CardType>(__db) {
      @Override
      public String createQuery() {
        // Position 5 reuses typeKey for the WHERE clause, so the row is found by its key and the
        // key is written back unchanged; OR REPLACE settles a constraint conflict by replacing the
        // conflicting row.
        return "UPDATE OR REPLACE `card_type` SET `type_key` = ?,`name` = ?,`create_time` = ?,`modify_time` = ? WHERE `type_key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardType value) {
        if (value.typeKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.typeKey);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.modifyTime);
        if (value.typeKey == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.typeKey);
        }
      }
    };
  }

  @Override
  public void insert(CardType... type) {
    // All varargs rows share one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction in the finally block rolls everything back, so either every given
    // type is stored or none is.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCardType.insert(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(CardType type) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the DELETE changed, so the result is 0 when no row has
      // that key; returning inside try still runs the finally that ends the transaction.
      _total +=__deletionAdapterOfCardType.handle(type);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<List<CardType>> findAll() {
    // The statement is acquired now but runs only when the Maybe is subscribed, and each
    // subscription runs the same bound statement again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_type ORDER BY create_time", 0);
    return Maybe.fromCallable(new Callable<List<CardType>>() {
      @Override
      public List<CardType> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are resolved once, before the loop; getColumnIndexOrThrow fails if the
          // row set lacks a mapped column.
          final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type_key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
          final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
          // The list is presized to the row count and never null, so the Maybe succeeds with a
          // list that is empty when the table has no rows.
          final List<CardType> _result = new ArrayList<CardType>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CardType _item;
            _item = new CardType();
            _item.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room only when this callable is garbage-collected, so
        // it stays bound for as long as the Maybe can be subscribed.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<CardType> findByKeyAsync(String key) {
    // LIMIT 1 maps at most one row. A null key binds SQL NULL, and "= NULL" is never true in SQL,
    // so it matches nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_type WHERE type_key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    return Maybe.fromCallable(new Callable<CardType>() {
      @Override
      public CardType call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type_key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
          final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
          final CardType _result;
          if(_cursor.moveToFirst()) {
            _result = new CardType();
            _result.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
          } else {
            // Returning null makes Maybe.fromCallable complete without a value, so a missing key
            // shows up as an empty Maybe, not an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public CardType findByKey(String key) {
    // Same lookup as findByKeyAsync but run at once on the calling thread; a null return means no
    // row matched.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM card_type WHERE type_key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type_key");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
      final CardType _result;
      if(_cursor.moveToFirst()) {
        _result = new CardType();
        _result.typeKey = _cursor.getString(_cursorIndexOfTypeKey);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.modifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is used only once here, so it is released right after the cursor closes
      // instead of in a finalizer.
      _statement.release();
    }
  }

  // Emits 1 if a card type with the given name exists, otherwise 0.
  @Override
  public Single<Integer> countByKey(String key) {
    // The parameter is compared with the name column, not type_key; LIMIT 1 inside EXISTS lets
    // SQLite stop at the first match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM card_type WHERE name = ? LIMIT 1)", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // Single cannot carry null, so a missing row or a NULL value is reported as
          // EmptyResultSetException with the SQL text in the message.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
