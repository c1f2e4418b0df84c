/*
 * Keeps a fixed five-entry high-score table, pre-filled with default names and scores, and
 * serializes it to and from data streams for RankTable. save and load use the same order (five
 * ints, five UTF strings, then the modified flag), so any change to the format must touch both.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RankData
{
  public int[]         scores; 
  public String[]      names;   
  private boolean      modified; 
  final RankTable      owner;  
 
  public RankData(RankTable table)
  {
    this.owner = table;
 
    scores = new int[5];
    names = new String[5];
          
    names[0] = "OGL";
    scores[0] = 25000;
    
    names[1] = "GP";
    scores[1] = 16000;
    
    names[2] = "ZJ";
    scores[2] = 12100;
    
    names[3] = "ABC";
    scores[3] = 12000;
    
    names[4] = "Bobby";
    scores[4] = 1000;
    modified = false;
  }  
  
  /**
   * Returns the first slot whose score is strictly lower, which is where a new score would go.
   * With the defaults, 13000 gives 2, 12000 gives 4 because ties rank below, and 1000 or less
   * gives -1.
   */
  public final int findRank(int score)
  {        
    int index = -1;
    
    for (int i = 0; i < 5; i++)
    {
      if (scores[i] < score)
      {
        index = i;
        break;
      }
    }    
    return index;
  } 

  static void save(RankData data, DataOutputStream out)
  {
    try
    {      
      for (int i = 0; i < data.scores.length; i++)
        out.writeInt(data.scores[i]);
      
      for (int j = 0; j < data.names.length; j++)
      {
        // Null names are overwritten in the table itself with empty strings before writing, so the
        // table keeps no nulls after a save.
        if (data.names[j] == null)
        {
          data.names[j] = "";
        }
        out.writeUTF(data.names[j]);
      }    
      out.writeBoolean(data.modified);
    }
    catch (IOException ioex)
    {
      System.out.println("save failed.");
    }
  }
 
  static void load(RankData data, DataInputStream in)
  {
    try
    {
      for (int i = 0; i < data.scores.length; i++)
      {
        data.scores[i] = in.readInt();
      }
      for (int j = 0; j < data.names.length; j++)
      {
        data.names[j] = in.readUTF();
      }
      data.modified = in.readBoolean();
    }
    catch (IOException ioex)
    {
      System.out.println("read error!");
    }
  }
}
