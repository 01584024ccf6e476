import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the embedded "more games" promotion component, an outside ad service that is not
 * part of these sources. It shows the text it is given on a plain page and closes on select or back.
 */
final class MessageBox {

   private static int width;
   private static int height;
   private static String text = "";

   static void init(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
      width = screenWidth;
      height = screenHeight;
   }

   static boolean isReady() {
      return true;
   }

   static boolean isLoaded() {
      return true;
   }

   static void show(String message, int mode) {
      text = message;
   }

   static void showConfirm(String message, int mode) {
      text = message;
   }

   static void draw(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, width, height);
      g.setColor(0);
      g.setFont(Font.getDefaultFont());
      g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
   }

   /** Actions the game passes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. True when the page is closed. */
   static boolean handleInput(int action) {
      return action == 25 || action == 26;
   }
}
