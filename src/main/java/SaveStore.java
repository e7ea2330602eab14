/*
 * Stores a 320-byte settings record as the only record of the record store "ZDB", mirrors it to
 * the GameScreen, and reads binary and text resources from the application jar. loadSettings and
 * saveSettings move fields between static variables and fixed byte positions, and the static
 * recordBackup copy keeps every other byte. exportToGame and importFromGame copy the record and
 * selected fields to and from the game, through loadSettings or saveSettings.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  private GameScreen game;
  private RecordStore store = null;
  
  private String storeName = "ZDB";
  
  byte[] pageBuffer;
  byte[] recordBuffer;
  /**
   * Static copy of the last record loaded or received from the game; saveSettings starts from it
   * so bytes it does not set are kept.
   */
  static byte[] recordBackup = new byte[320];
  
  static boolean soundOn = true;
  static boolean vibroOn = true;
  static boolean hintsOn = true;
  static boolean lightOn = true;
  static int maxLevel = 1;
  static int saveState = 0;
  static int level = 1;
  static int savedLevel = 0;
  static int bufferSize = 4348;
  
  static int logoX = 0;
  static int logoY = 19;
  static byte idMain = 6;static byte idSecond = 22;static byte idThird = 21;static byte idFourth = 20;
  
  static byte idFifth = 2;
  static byte idSixth = 5;static byte idSeventh = 1;
  
  static int keyUp = -1;static int keyDown = -2;static int keyLeft = -3;static int keyRight = -4;
  static int keyFire = -5;static int keySelect = -6;static int keyMenu = -7;static int keyBack = -7;
  
  public SaveStore(GameScreen game) {
    this.pageBuffer = new byte[bufferSize + 2];
    this.recordBuffer = new byte[320];
    this.game = game;
  }
  
  public SaveStore() {
    this.pageBuffer = new byte[bufferSize + 2];
    this.recordBuffer = new byte[320];
  }
  

  /**
   * Reads record 1 only when the store holds exactly one record; an empty or newly created store
   * gives false, and errors are printed and also give false.
   */
  private final boolean loadRecord()
  {
    boolean found = false;
    
    try
    {
      this.store = RecordStore.openRecordStore(this.storeName, true);
      
      if (this.store.getNumRecords() == 1) {
        this.store.getRecord(1, this.recordBuffer, 0);
        found = true;
      }
      this.store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return found;
  }
  
  private final void saveRecord()
  {
    try
    {
      this.store = RecordStore.openRecordStore(this.storeName, true);
      // An existing record is removed by deleting and recreating the whole store, so the new
      // record is again the only one and gets ID 1, the ID loadRecord reads.
      if (this.store.getNumRecords() == 1) {
        this.store.closeRecordStore();
        
        if (RecordStore.listRecordStores() != null) {
          RecordStore.deleteRecordStore(this.storeName);
        }
        this.store = RecordStore.openRecordStore(this.storeName, true);
      }
      
      this.store.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
      this.store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      try { this.store.closeRecordStore(); } catch (Exception e) {}
    }
  }
  
  /**
   * Byte layout: 0 maxLevel, 1 sound, 2 vibration, 3 light, 4 level, 5 hints, 8 saveState, 9
   * savedLevel; flags are written as 0 or 1 and read as true when positive. With no record, the
   * current static defaults are written as the first one.
   */
  public final void loadSettings()
  {
    if (loadRecord()) {
      maxLevel = this.recordBuffer[0];
      soundOn = this.recordBuffer[1] > 0;
      vibroOn = this.recordBuffer[2] > 0;
      lightOn = this.recordBuffer[3] > 0;
      level = this.recordBuffer[4];
      hintsOn = this.recordBuffer[5] > 0;
      saveState = this.recordBuffer[8];
      savedLevel = this.recordBuffer[9];
      
      for (int i = 0; i < this.recordBuffer.length; i++) {
        recordBackup[i] = this.recordBuffer[i];
      }
    } else {
      saveSettings();
    }
  }
  
  public final void saveSettings() {
    for (int i = 0; i < this.recordBuffer.length; i++) {
      this.recordBuffer[i] = recordBackup[i];
    }
    this.recordBuffer[0] = ((byte)maxLevel);
    
    this.recordBuffer[1] = 0; if (soundOn) this.recordBuffer[1] = 1;
    this.recordBuffer[2] = 0; if (vibroOn) this.recordBuffer[2] = 1;
    this.recordBuffer[3] = 0; if (lightOn) this.recordBuffer[3] = 1;
    this.recordBuffer[4] = ((byte)level);
    this.recordBuffer[5] = 0; if (hintsOn) this.recordBuffer[5] = 1;
    this.recordBuffer[8] = ((byte)saveState);
    this.recordBuffer[9] = ((byte)savedLevel);
    
    saveRecord();
  }
  

  /**
   * Copies the first bufferSize bytes of "/<set>.bin" into pageBuffer; a missing resource or a
   * read error throws before the copy, so pageBuffer stays unchanged.
   */
  protected final void readResource(String set)
  {
    InputStream is = null;
    byte[] buffer = new byte[bufferSize + 2];
    
    try {
      is = getClass().getResourceAsStream("/" + set + ".bin");
      readFully(is, buffer);
      is.close();
      is = null;
      

      for (int i = 0; i < bufferSize; i++) {
        this.pageBuffer[i] = buffer[i];
      }
    } catch (Exception ex) {}
  }
  
  // a stream may hand over fewer bytes than asked for at one read; a short file leaves zeros
  private final void readFully(InputStream is, byte[] buffer) throws java.io.IOException
  {
    // Ends when the buffer is full or read returns -1.
    for (int read = 0, n = 0; (n >= 0) & (read < buffer.length); read += n) {
      n = is.read(buffer, read, buffer.length - read);
    }
  }
  
  public final void exportToGame()
  {
    loadSettings();
    this.game.saveData = new byte[this.recordBuffer.length];
    
    for (int i = 0; i < recordBackup.length; i++) {
      this.game.saveData[i] = recordBackup[i];
    }
    this.game.maxLevel = maxLevel;
    this.game.level = level;
    this.game.soundOn = soundOn;
    this.game.vibroOn = vibroOn;
    this.game.lightOn = lightOn;
  }
  
  /**
   * Returns a 9832-byte array that stays zero-filled where "/pck.bin" is shorter or missing.
   */
  protected final byte[] readPackData()
  {
    byte[] pack = new byte[9832];
    
    InputStream is = null;
    
    try
    {
      is = getClass().getResourceAsStream("/pck.bin");
      readFully(is, pack);
      is.close();
      is = null;
    } catch (Exception ex) {}
    return pack;
  }
  

  /**
   * Decodes one byte per character, reading bytes as 0 to 255. The page must start with '_'
   * followed by '^' or '&', or the result is empty; text then runs from byte 2 up to the first
   * zero byte or the end of the page.
   */
  public final String readTextResource(String set)
  {
    String textResult = "";
    readResource(set);
    boolean endOfData = false;
    
    int charCode = 0;
    int i = 0;
    while (i < bufferSize)
    {
      charCode = this.pageBuffer[i];
      if (charCode < 0) { charCode = 256 + charCode;
      }
      if (charCode == 0) {
        endOfData = true;
        break; }
      if (i != 0)
      {
        textResult += (char)charCode;
        i++;
      }
      else
      {
        if (charCode != 95) { break;
        }
        if (this.pageBuffer[1] == 94) {
          i = 2;
        } else {
          if (this.pageBuffer[1] != 38) break;
          i = 2;
        }
      }
    }
    return textResult;
  }
  
  public final void importFromGame() {
    // The copy loop uses recordBackup's 320-byte length, so saveData must hold at least 320 bytes.
    this.recordBuffer = new byte[this.game.saveData.length];
    
    for (int i = 0; i < recordBackup.length; i++) {
      recordBackup[i] = this.game.saveData[i];
    }
    maxLevel = this.game.maxLevel;
    level = this.game.level;
    soundOn = this.game.soundOn;
    vibroOn = this.game.vibroOn;
    lightOn = this.game.lightOn;
    
    saveSettings();
  }
}
