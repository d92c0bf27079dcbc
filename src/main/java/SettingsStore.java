/*
 * Holds the saved game state in a single record of store "A". The constructor loads it, and if
 * that fails, creates the record from the default field values; save later overwrites that record.
 * The record id is kept in a static field, so every instance saves to the record last loaded or
 * created.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persists saved game state to RMS.
 */
public class SettingsStore {
  /**
   * State kept as a single record in store "A", with fields written and read in this order:
   * resumable, tries, level, score.
   */
  boolean resumable = false;
  int tries;
  int level;
  int score;
  /**
   * Shared by all instances; set by load or createRecord and used by save.
   */
  static int recordId = 0;

  public SettingsStore() {
    if (!load()) {
      createRecord();
    }
  }

  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception ignore) {
      }
    }
  }

  private void createRecord() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("A", true);
      // A record is added only to an empty store.
      if (store.getNumRecords() != 0) {
        return;
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(output);
      writer.writeBoolean(resumable);
      writer.writeInt(tries);
      writer.writeInt(level);
      writer.writeInt(score);
      recordId = store.addRecord(
          output.toByteArray(), 0, output.toByteArray().length);
    } catch (Exception ex) {
      return;
    } finally {
      closeStore(store);
    }
  }

  public boolean load() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("A", false);
      // Only the first enumerated record is read; an empty store makes nextRecordId throw, so load
      // returns false.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      recordId = enumeration.nextRecordId();
      byte[] data = store.getRecord(recordId);
      DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
      resumable = reader.readBoolean();
      tries = reader.readInt();
      level = reader.readInt();
      score = reader.readInt();
    } catch (Exception ex) {
      // Any failure, including a missing store, reports false so the constructor creates the
      // record.
      return false;
    } finally {
      closeStore(store);
    }
    return true;
  }

  public void save() {
    RecordStore store = null;
    try {
      // Opened without create; if the store is missing, the exception is swallowed and nothing is
      // written.
      store = RecordStore.openRecordStore("A", false);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(output);
      writer.writeBoolean(resumable);
      writer.writeInt(tries);
      writer.writeInt(level);
      writer.writeInt(score);
      store.setRecord(recordId, output.toByteArray(), 0, output.toByteArray().length);
    } catch (Exception ex) {
      return;
    } finally {
      closeStore(store);
    }
  }
}
