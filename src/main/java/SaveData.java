/*
 * Reads one configuration block per entry from a stream, keeping the last one, then loads the
 * image and bomb effect sprite that block names. readHeader must run before load, because load
 * takes its image path, resource path and image name from fields that readHeader sets. Each block
 * also holds 112 bytes of parameters, read through getBombLimit and getMaxHp, and 48 ints kept as
 * Angle values.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SaveData
{
                                 
  private String imagePath;                         
  private String resourcePath;                                                         
  private String imageName;                             
  Image  image;                     
  byte[] params = new byte[112]; 
  Angle[] directions = new Angle[48];                     
  Sprite bombEffect = new Sprite();                    
            
  /**
   * bombEffect.image is set from Engine.instance.loadImage only after the sprite data has been
   * read from the resource stream.
   */
  public final void load() throws IOException
  {
    image = Image.createImage(imagePath);
    InputStream stream = getClass().getResourceAsStream(resourcePath);
    bombEffect.load(stream); 
    stream.close();
    Image sprite = Engine.instance.loadImage(imageName);
    bombEffect.image = sprite;
  }
  
  // reads entries 0..count in sequence; each one overwrites the previous, so the last one read is kept
  public final void readHeader(InputStream in, short count)
    throws IOException
  {
    for (int i =0; i<=count; i++) 
    {
      // Each entry starts with 4 skipped bytes and ten UTF strings, of which only the first, third
      // and fourth are kept.
      in.skip(4L);
      DataInputStream data = new DataInputStream(in);
      imagePath = data.readUTF();
      data.readUTF();
      resourcePath = data.readUTF();
      imageName = data.readUTF();
      data.readUTF();
      data.readUTF();
      data.readUTF();  
      data.readUTF();
      data.readUTF();
      data.readUTF();
      data.readFully(params);
      for (int j = 0; j < 48; j++)
      {
        directions[j] = new Angle();
        directions[j].value = data.readInt();
      } 
    }
  }
  
  final byte getBombLimit(byte index)
  {
    // Offset by 37: index 0 reads params[37], and index must lie in -37..74.
    return params[index + 37];
  }

  /**
   * params holds signed bytes, so a stored value above 127 comes back negative.
   */
  final int getMaxHp()
  {
    return params[0];
  }
}
