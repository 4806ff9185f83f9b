package me.pqpo.cardmanger.db.dao;

import a.a.f_2;
import a.a.o;

import android.arch.b.a.f;
import android.arch.b.b.g;
import android.arch.b.b.j;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.pqpo.cardmanger.db.entity.CardType;

/**
 * Data access for the card_type table. Every SQL string and every getColumnIndexOrThrow lookup
 * here names the columns directly, so a renamed column must be changed in all of them.
 */
public class CardTypeDaoImpl implements CardTypeDao {
  private final g __db;

  private final android.arch.b.b.d __insertionAdapterOfCardType;

  private final android.arch.b.b.c __deletionAdapterOfCardType;

  private final android.arch.b.b.c __updateAdapterOfCardType;

  public CardTypeDaoImpl(g __db) {
    this.__db = __db;
    this.__insertionAdapterOfCardType = new android.arch.b.b.d<CardType>(__db) {
      @Override
      public String a() {
        // Placeholders bind in column-list order: 1 type_key, 2 name, 3 create_time, 4
        // modify_time. When a row conflicts with a uniqueness constraint, it is replaced rather
        // than the insert failing.
        return "INSERT OR REPLACE INTO `card_type`(`type_key`,`name`,`create_time`,`modify_time`) VALUES (?,?,?,?)";
      }

      @Override
      public void a(f stmt, CardType value) {
        if (value.typeKey == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.typeKey);
        }
        if (value.name == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.name);
        }
        stmt.a(3, value.createTime);
        stmt.a(4, value.modifyTime);
      }
    };
    this.__deletionAdapterOfCardType = new android.arch.b.b.c<CardType>(__db) {
      @Override
      public String a() {
        // Rows are matched on type_key alone. The name and timestamps of the passed object play no
        // part.
        return "DELETE FROM `card_type` WHERE `type_key` = ?";
      }

      @Override
      public void a(f stmt, CardType value) {
        if (value.typeKey == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.typeKey);
        }
      }
    };
    this.__updateAdapterOfCardType = new android.arch.b.b.c<CardType>(__db) {
      @Override
      public String a() {
        return "UPDATE OR REPLACE `card_type` SET `type_key` = ?,`name` = ?,`create_time` = ?,`modify_time` = ? WHERE `type_key` = ?";
      }

      @Override
      public void a(f stmt, CardType value) {
        if (value.typeKey == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.typeKey);
        }
        if (value.name == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.name);
        }
        stmt.a(3, value.createTime);
        stmt.a(4, value.modifyTime);
        // Placeholder 5 is the WHERE key and comes from the same typeKey as placeholder 1, so an
        // update can never move a row to a different key.
        if (value.typeKey == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.typeKey);
        }
      }
    };
  }

  @Override
  public void insert(CardType... type) {
    __db.f();
    try {
      __insertionAdapterOfCardType.a(type);
      __db.h();
    } finally {
      __db.g();
    }
  }

  @Override
  public int delete(CardType type) {
    int _total = 0;
    __db.f();
    try {
      _total +=__deletionAdapterOfCardType.a(type);
      __db.h();
      return _total;
    } finally {
      __db.g();
    }
  }

  @Override
  public f_2<List<CardType>> findAll() {
    // Rows that share a create_time come back in no guaranteed order.
    final j _statement = j.a("SELECT * FROM card_type ORDER BY create_time", 0);
    return f_2.a(new Callable<List<CardType>>() {
      @Override
      public List<CardType> call() throws Exception {
        // The statement is built once per findAll call, and every run of this Callable reuses it.
        final Cursor _cursor = __db.a(_statement);
        try {
          // Indexes are looked up by name because the query uses SELECT *. A missing column throws
          // instead of reading the wrong one.
          final int _cursorIndexOfTypeKey = _cursor.getColumnIndexOrThrow("type_key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
          final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modify_time");
          // Sized to the row count so the list does not have to grow while rows are read.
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
        _statement.b();
      }
    });
  }

  @Override
  public f_2<CardType> findByKeyAsync(String key) {
    // LIMIT 1 stops the search at the first match. When nothing matches, the result below is null.
    final j _statement = j.a("SELECT * FROM card_type WHERE type_key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.a(1);
    } else {
      _statement.a(1, key);
    }
    return f_2.a(new Callable<CardType>() {
      @Override
      public CardType call() throws Exception {
        final Cursor _cursor = __db.a(_statement);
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
        }
      }

      @Override
      protected void finalize() {
        _statement.b();
      }
    });
  }

  @Override
  public CardType findByKey(String key) {
    final j _statement = j.a("SELECT * FROM card_type WHERE type_key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.a(1);
    } else {
      _statement.a(1, key);
    }
    final Cursor _cursor = __db.a(_statement);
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
      // Unlike the async finders, this method is done with the statement when it returns, so the
      // statement is handled right after the cursor instead of in finalize.
      _statement.b();
    }
  }

  // Emits 1 if a card type with the given name exists, otherwise 0.
  @Override
  public o<Integer> countByKey(String key) {
    // EXISTS always yields exactly one row holding 0 or 1, and the inner LIMIT stops the subquery
    // at the first hit. The match is on name, not type_key.
    final j _statement = j.a("SELECT EXISTS(SELECT 1 FROM card_type WHERE name = ? LIMIT 1)", 1);
    if (key == null) {
      _statement.a(1);
    } else {
      _statement.a(1, key);
    }
    return o.a(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.a(_statement);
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
          // A missing row or a NULL value throws instead of emitting null.
          if (_result == null) {
            throw new android.arch.b.b.b_2("Query returned empty result set: " + _statement.a());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.b();
      }
    });
  }
}
