/*
 * Keeps a five-entry high score table in the record store, each record holding level, score, entry
 * name and the last player name. The constructor loads records in descending score order through
 * compare, and writes five default entries when loading fails. addEntry changes only the arrays;
 * saveRecords then writes each slot back to the record id noted at load or creation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Stores high score table in RMS.
 */
public class ScoreTable implements RecordComparator {
  private static final String TABLE_NAME = "PipexSCORE_TABLE";
  /**
   * The four arrays run in parallel, with slot 0 holding the best score.
   */
  public int[] recordIds = new int[5];
  public String[] names = new String[5];
  public int[] scores = new int[5];
  public int[] levels = new int[5];
  /**
   * Written into every record; on load the value from the last record read is kept.
   */
  String playerName = "";

  public ScoreTable() {
    resetEntries();
    if (!loadRecords()) {
      writeDefaultRecords();
    }
  }

  /**
   * Skips the level int and compares the scores, so a higher score precedes; a record that cannot
   * be read counts as score 0.
   */
  public int compare(byte[] arrayA, byte[] arrayB) {
    int valueA = 0;
    int valueB = 0;
    DataInputStream streamA = new DataInputStream(new ByteArrayInputStream(arrayA));
    try {
      streamA.readInt();
      valueA = streamA.readInt();
      streamA.close();
    } catch (Exception ex1) {
    }
    DataInputStream streamB = new DataInputStream(new ByteArrayInputStream(arrayB));
    try {
      streamB.readInt();
      valueB = streamB.readInt();
      streamB.close();
    } catch (Exception ex2) {
    }
    if (valueA == valueB) {
      return 0;
    }
    if (valueA < valueB) {
      return RecordComparator.FOLLOWS;
    }
    return RecordComparator.PRECEDES;
  }

  public void resetEntries() {
    for (int i = 0; i < 5; i++) {
      names[i] = "???";
      scores[i] = 0;
      levels[i] = 0;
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

  private void writeDefaultRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(TABLE_NAME, true);
      // Defaults are written only into an empty store, and existing records are left alone.
      if (store.getNumRecords() != 0) {
        return;
      }
      for (int i = 0; i < 5; i++) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);
        writer.writeInt(levels[i]);
        writer.writeInt(scores[i]);
        writer.writeUTF(names[i]);
        writer.writeUTF(playerName);
        recordIds[i] = store.addRecord(
            output.toByteArray(), 0, output.toByteArray().length);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    } finally {
      closeStore(store);
    }
  }

  public boolean loadRecords() {
    RecordStore store = null;
    try {
      // Opened without create, so a missing store throws and the method returns false.
      store = RecordStore.openRecordStore(TABLE_NAME, false);
      RecordEnumeration enumeration = store.enumerateRecords(null, this, false);
      int index = 0;
      while (enumeration.hasNextElement()) {
        // Records arrive best first and fill slots from 0.
        recordIds[index] = enumeration.nextRecordId();
        byte[] data = store.getRecord(recordIds[index]);
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
        levels[index] = reader.readInt();
        scores[index] = reader.readInt();
        names[index] = reader.readUTF();
        playerName = reader.readUTF();
        index++;
      }
    } catch (Exception ex) {
      return false;
    } finally {
      closeStore(store);
    }
    return true;
  }

  public void saveRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(TABLE_NAME, false);
      for (int i = 0; i < 5; i++) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);
        writer.writeInt(levels[i]);
        writer.writeInt(scores[i]);
        writer.writeUTF(names[i]);
        writer.writeUTF(playerName);
        // Each slot rewrites the record whose id it holds; the next load sorts them by score
        // again.
        store.setRecord(
            recordIds[i], output.toByteArray(), 0, output.toByteArray().length);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    } finally {
      closeStore(store);
    }
  }

  public boolean isHighScore(int score) {
    // The score must beat the fifth score strictly; a tie does not enter the table.
    return score > scores[4];
  }

  public void addEntry(String name, int score, int level) {
    // playerName is updated even when the score does not enter the table.
    playerName = name;
    int insertIndex;
    if (isHighScore(score)) {
      insertIndex = -1;
      for (int i = 0; i < 5; i++) {
        if (score > scores[i]) {
          insertIndex = i;
          break;
        }
      }
      // Example: with scores 50, 40, 30, 20, 10 and a new 35, insertIndex is 2; the shift moves 20
      // to slot 4 and 30 to slot 3, 35 goes into slot 2 and 10 drops out. isHighScore ensures a
      // slot is found.
      for (int i = 3; i >= insertIndex; i--) {
        names[i + 1] = names[i];
        scores[i + 1] = scores[i];
        levels[i + 1] = levels[i];
      }
      names[insertIndex] = name;
      scores[insertIndex] = score;
      levels[insertIndex] = level;
    }
  }

  public String formatEntry(int index) {
    String name = names[index];
    String scoreText = "" + scores[index];
    String levelText = "" + levels[index];
    // Pads the name with spaces to 3 characters, the score with zeros to 4 and the level to 2:
    // slot 0 with "AB", 75 and level 3 gives "1. AB:0075-L03".
    for (int missing = name.length(); missing < 3; missing++) {
      name = " " + name;
    }
    for (int missing = scoreText.length(); missing < 4; missing++) {
      scoreText = "0" + scoreText;
    }
    for (int missing = levelText.length(); missing < 2; missing++) {
      levelText = "0" + levelText;
    }
    return "" + (index + 1) + "." + name + ":" + scoreText + "-L" + levelText;
  }
}
