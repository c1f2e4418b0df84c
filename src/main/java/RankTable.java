/*
 * Wraps RankData in a lazily created singleton that persists it as one record in the "DLG_CQ"
 * record store. getInstance opens the store once and loads right away. load either reads the
 * existing record or, when the store is empty, writes the defaults as a new record; both paths set
 * recordId for later save calls. save rewrites that record in place and does nothing while no
 * store is open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RankTable
{ 
  RankData                     data;
  private static RecordStore   store     = null;  
  private int                  recordId;
  private static RankTable     instance;
  
  private RankTable()
  {
    this.data = new RankData(this);
  }
  
  public static RankTable getInstance() {
    if (null == RankTable.instance) 
      RankTable.instance = new RankTable();
    
    // If opening throws, the error is swallowed and store stays null, so the next getInstance call
    // tries again and save stays a no-op until then.
    if (null == RankTable.store) {
      try {
        RankTable.store = RecordStore.openRecordStore("DLG_CQ", true);
        System.out.println("读取存档");
        RankTable.instance.load();
      } catch (Exception e) {}
    }
    return RankTable.instance;
  }
   
  public final void save()
  { 
    if (RankTable.store != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);    
      RankData.save(this.data, out);
      byte[] record = bytes.toByteArray();
 
      try {
        RankTable.store.setRecord(this.recordId, record, 0, record.length);
      }
      catch (RecordStoreException e)
      {
        System.out.println("save failed.");
      }
    }
  }

  /**
   * Returns 1 only when an existing record was read, and 0 otherwise; getInstance ignores the
   * result.
   */
  private int load()
  {
    if (RankTable.store != null) {
      try {
        int i = 0;      
        if (RankTable.store.getNumRecords() == 0) {
          i = 1;
        } else {        
          // The record just below the next ID is taken as this table's record; for example, a next
          // ID of 2 reads record 1.
          this.recordId = RankTable.store.getNextRecordID();
          if (this.recordId > 0)
          {
            this.recordId -= 1;          
            byte[] record = RankTable.store.getRecord(this.recordId);
            if (record == null)
            {
              return 0;
            }
            else {
              ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
              DataInputStream in = new DataInputStream(bytesIn);
              RankData.load(this.data, in);
              return 1;
            }
          }
        }

        // An empty store gets the default table written as its first record, and the ID addRecord
        // returns is kept for save.
        if (i == 1) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);          
          RankData.save(this.data, out);
          byte[] record = bytes.toByteArray();
          this.recordId = RankTable.store.addRecord(record, 0, record.length);          
        }
      } catch (Exception e) {
        System.out.println("load failed.");
      }
    }
    return 0;
  }
}
