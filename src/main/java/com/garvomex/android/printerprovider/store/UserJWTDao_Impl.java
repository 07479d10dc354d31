/*
 * Keeps a user token with its organisation id in one table. setUserJWT writes a row, deleteUserJWT
 * empties the table, and getUser reads back the first row, or null when the table is empty. Each
 * write runs inside a transaction that rolls back if the statement throws.
 */
package com.garvomex.android.printerprovider.store;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Implements UserJWTDao on the `garvomex_print_service_db` table; all calls block the calling
 * thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserJWTDao_Impl implements UserJWTDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserJWT> __insertionAdapterOfUserJWT;

  // Shared statement for emptying the table; deleteUserJWT acquires it and releases it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserJWT;

  public UserJWTDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserJWT = new EntityInsertionAdapter<UserJWT>(__db) {
      @Override
      public String createQuery() {
        // A row with the same token is replaced, as UserJWTDao declares.
        return "INSERT OR REPLACE INTO `garvomex_print_service_db` (`userJwt`,`org_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserJWT value) {
        // Null fields are bound as SQL NULL; the token goes to parameter 1 and the org id to
        // parameter 2.
        if (value.getUserJwt() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserJwt());
        }
        if (value.getOrgId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOrgId());
        }
      }
    };
    this.__preparedStmtOfDeleteUserJWT = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() { 
        final String _query = "DELETE from garvomex_print_service_db";
        return _query;
      }
    };
  }

  @Override
  public void setUserJWT(final UserJWT jwt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR REPLACE, a conflicting row is removed before the insert instead of the call
      // throwing.
      __insertionAdapterOfUserJWT.insert(jwt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUserJWT() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserJWT.acquire();
    __db.beginTransaction();
    try {
      // There is no WHERE clause, so every stored row is removed; an empty table is left unchanged
      // without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, even when the delete throws, so the shared statement can be
      // reused.
      __preparedStmtOfDeleteUserJWT.release(_stmt);
    }
  }

  @Override
  public UserJWT getUser() {
    final String _sql = "SELECT * FROM garvomex_print_service_db";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "userJwt");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "org_id");
      final UserJWT _result;
      // Only the first row is read. The query has no ORDER BY, so when more than one row is
      // stored, SQLite decides which comes first. An empty table gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpUserJwt;
        if (_cursor.isNull(_cursorIndexOfUserJwt)) {
          _tmpUserJwt = null;
        } else {
          _tmpUserJwt = _cursor.getString(_cursorIndexOfUserJwt);
        }
        final String _tmpOrgId;
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        _result = new UserJWT(_tmpUserJwt,_tmpOrgId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released on every path.
      _cursor.close();
      _statement.release();
    }
  }

  // No extra type converters are declared for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
