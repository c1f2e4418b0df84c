import javax.microedition.lcdui.Image;

/**
 * Plain holder; animation stays null and attributes holds 12 bytes until set.
 */
public final class Actor
{
  String imageName;                                                              
  Image image;                                                         
  String animPath;                                                    
  Sprite animation = null;                                                                                       
  byte[] attributes = new byte[12];          
}
