import javax.microedition.lcdui.Image;

/**
 * Plain holder; loader stays null and data holds 12 bytes until set.
 */
public final class Actor
{
  String name;                                                              
  Image image;                                                         
  String label;                                                    
  Sprite loader = null;                                                                                       
  byte[] data = new byte[12];          
}
