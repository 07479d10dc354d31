/*
 * Persists Target rows in the `targets` table through Room. Each Target is turned into five bound
 * columns, and each result row is turned back into a Target. The constructor builds one insert,
 * one delete and one update adapter plus two shared whole-table deletes, all tied to the same
 * RoomDatabase. Every write method wraps its work in beginTransaction, setTransactionSuccessful
 * and endTransaction, so a thrown exception rolls the work back. The address list passes through
 * the single TargetTypeConverter field in both directions: it is flattened to one text column on
 * write and rebuilt on read.
 */
package com.garvomex.android.printerprovider.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TargetDao_Impl implements TargetDao {
  // Database that every adapter and statement below is bound to; each method runs its SQL on it on
  // the calling thread.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Target> __insertionAdapterOfTarget;

  // One converter instance serves both write adapters and both queries, so the text written by
  // stringListToString must be what stringToStringList reads back.
  private final TargetTypeConverter __targetTypeConverter = new TargetTypeConverter();

  private final EntityDeletionOrUpdateAdapter<Target> __deletionAdapterOfTarget;

  private final EntityDeletionOrUpdateAdapter<Target> __updateAdapterOfTarget;

  // Shared statements compile their SQL once; the clear methods take them with acquire and hand
  // them back with release.
  private final SharedSQLiteStatement __preparedStmtOfClearAllTargets;

  private final SharedSQLiteStatement __preparedStmtOfClearCloudNodes;

  public TargetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds parameters 1 to 5 in the column order of the INSERT text, and checks each nullable
    // getter so a null field is bound as SQL NULL instead of being passed to bindString or
    // bindBlob.
    this.__insertionAdapterOfTarget = new EntityInsertionAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: if the row breaks a table constraint, the statement fails and throws. The
        // surrounding transaction then rolls back because setTransactionSuccessful is never
        // reached.
        return "INSERT OR ABORT INTO `targets` (`id`,`target_addresses`,`node_type`,`cert_fingerprint`,`cert_algorithm`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        // The address list is stored as one text value; a null from the converter is written as
        // NULL.
        _tmp = __targetTypeConverter.stringListToString(value.getTargetAddresses());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getNodeType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNodeType());
        }
        if (value.getCertFingerprint() == null) {
          stmt.bindNull(4);
        } else {
          // The fingerprint is stored as raw bytes in a BLOB column, not as text.
          stmt.bindBlob(4, value.getCertFingerprint());
        }
        if (value.getCertAlgorithm() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCertAlgorithm());
        }
      }
    };
    this.__deletionAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only; a Target with a null id binds NULL, and `id = NULL` is never true in
        // SQL, so nothing is deleted.
        return "DELETE FROM `targets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, and parameters 1 and 6 both come from getId, so the key
        // is written back unchanged. A Target whose id has no row changes nothing and raises no
        // error.
        return "UPDATE OR ABORT `targets` SET `id` = ?,`target_addresses` = ?,`node_type` = ?,`cert_fingerprint` = ?,`cert_algorithm` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        _tmp = __targetTypeConverter.stringListToString(value.getTargetAddresses());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getNodeType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNodeType());
        }
        if (value.getCertFingerprint() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getCertFingerprint());
        }
        if (value.getCertAlgorithm() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCertAlgorithm());
        }
        // Parameter 6 feeds the WHERE clause; as in the delete, a null id here matches no row.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearAllTargets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row, with no filter.
        final String _query = "DELETE from targets";
        return _query;
      }
    };
    this.__preparedStmtOfClearCloudNodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() { 
        // The literal must match the stored node_type text exactly; getCloudnodes filters on
        // the same value.
        final String _query = "DELETE from targets where node_type == \"CLOUDNODE\"";
        return _query;
      }
    };
  }

  @Override
  public void addTargets(final List<Target> target) {
    // Room check that throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // REPLACE, as TargetDao declares: a stored row with the same id is deleted before the insert.
      for (Target _item : target) {
        // Each item is deleted and then inserted, all inside one transaction, so an exception on
        // any item rolls back every earlier item too. Duplicate ids in the list collapse to the
        // last one: for two items with id a, the second delete removes the first insert. An empty
        // list commits with no change.
        __deletionAdapterOfTarget.handle(_item);
        __insertionAdapterOfTarget.insert(_item);
      }
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void insertTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Unlike addTargets there is no delete first, so if a constraint on the table rejects the
      // row, this call throws instead of replacing it.
      __insertionAdapterOfTarget.insert(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTarget.handle(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count returned by handle is not used; zero matched rows returns normally.
      __updateAdapterOfTarget.handle(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAllTargets() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so the shared statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllTargets.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllTargets.release(_stmt);
    }
  }

  @Override
  public void clearCloudNodes() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release order as clearAllTargets.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearCloudNodes.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearCloudNodes.release(_stmt);
    }
  }

  @Override
  public List<Target> getEdgenodes() {
    // Only rows whose node_type is exactly EDGENODE are returned; rows with a NULL node_type are
    // never matched by either query.
    final String _sql = "SELECT * FROM targets WHERE node_type=\"EDGENODE\"";
    // No arguments are bound, hence the count 0; the query object goes back to Room's pool in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs without copying the cursor and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so a missing column throws
      // here rather than partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "target_addresses");
      final int _cursorIndexOfNodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "node_type");
      final int _cursorIndexOfCertFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_fingerprint");
      final int _cursorIndexOfCertAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_algorithm");
      // Presized to the row count; zero rows give an empty list, never null.
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Target _item;
        final String _tmpId;
        // Each column is tested with isNull so that a NULL value becomes a null field of the
        // Target.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final List<String> _tmpTargetAddresses;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTargetAddresses)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTargetAddresses);
        }
        // A NULL address column is still passed to the converter, which decides what list a null
        // becomes.
        _tmpTargetAddresses = __targetTypeConverter.stringToStringList(_tmp);
        final String _tmpNodeType;
        if (_cursor.isNull(_cursorIndexOfNodeType)) {
          _tmpNodeType = null;
        } else {
          _tmpNodeType = _cursor.getString(_cursorIndexOfNodeType);
        }
        final byte[] _tmpCertFingerprint;
        if (_cursor.isNull(_cursorIndexOfCertFingerprint)) {
          _tmpCertFingerprint = null;
        } else {
          _tmpCertFingerprint = _cursor.getBlob(_cursorIndexOfCertFingerprint);
        }
        final String _tmpCertAlgorithm;
        if (_cursor.isNull(_cursorIndexOfCertAlgorithm)) {
          _tmpCertAlgorithm = null;
        } else {
          _tmpCertAlgorithm = _cursor.getString(_cursorIndexOfCertAlgorithm);
        }
        // Arguments follow the Target constructor order: id, addresses, node type, fingerprint,
        // algorithm.
        _item = new Target(_tmpId,_tmpTargetAddresses,_tmpNodeType,_tmpCertFingerprint,_tmpCertAlgorithm);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Target> getCloudnodes() {
    // Same row mapping as getEdgenodes; only the node_type filter differs.
    final String _sql = "SELECT * FROM targets WHERE node_type=\"CLOUDNODE\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "target_addresses");
      final int _cursorIndexOfNodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "node_type");
      final int _cursorIndexOfCertFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_fingerprint");
      final int _cursorIndexOfCertAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_algorithm");
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Target _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final List<String> _tmpTargetAddresses;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTargetAddresses)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTargetAddresses);
        }
        _tmpTargetAddresses = __targetTypeConverter.stringToStringList(_tmp);
        final String _tmpNodeType;
        if (_cursor.isNull(_cursorIndexOfNodeType)) {
          _tmpNodeType = null;
        } else {
          _tmpNodeType = _cursor.getString(_cursorIndexOfNodeType);
        }
        final byte[] _tmpCertFingerprint;
        if (_cursor.isNull(_cursorIndexOfCertFingerprint)) {
          _tmpCertFingerprint = null;
        } else {
          _tmpCertFingerprint = _cursor.getBlob(_cursorIndexOfCertFingerprint);
        }
        final String _tmpCertAlgorithm;
        if (_cursor.isNull(_cursorIndexOfCertAlgorithm)) {
          _tmpCertAlgorithm = null;
        } else {
          _tmpCertAlgorithm = _cursor.getString(_cursorIndexOfCertAlgorithm);
        }
        _item = new Target(_tmpId,_tmpTargetAddresses,_tmpNodeType,_tmpCertFingerprint,_tmpCertAlgorithm);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No extra type converters are declared for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
