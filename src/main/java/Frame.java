/*
 * Mutable holder for a 35-byte data block and an optional named image, both set by other code.
 */
import javax.microedition.lcdui.Image;

final class Frame
{
  byte[] data = new byte[35]; 
  String imageName = null;
  Image image = null;
}
