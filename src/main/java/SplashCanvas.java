import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image centred on a background colour and, once shown, hands the display on to the next
 * screen after the timeout. Where the next screen is the app's own rather than another splash, it
 * waits until the app is ready and then lets it check its trial.
 */
public class SplashCanvas extends Canvas implements Runnable {

   private Display display;
   private Displayable next;
   private Image image;
   private int timeout;
   private int background;
   private Dose dose;
   private boolean shown = false;

   /**
    * text is not used: every caller passes null.
    */
   public SplashCanvas(Display display, Displayable next, Image image, String text, int timeout,
      int background, Dose dose) {

      this.display = display;
      this.next = next;
      this.image = image;
      this.timeout = timeout;
      this.background = background;
      this.dose = dose;

   }  // SplashCanvas()

   protected void paint(Graphics g) {

      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());

      if (image != null) {
         g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

   }  // paint()

   protected void showNotify() {

      // Shown again after a pause, the timer already running goes on.
      if (!shown) {
         shown = true;
         new Thread(this).start();
      }

   }  // showNotify()

   public void run() {

      boolean last = !(next instanceof SplashCanvas);

      try {
         Thread.sleep(timeout);
         while (last && !dose.ready) {
            Thread.sleep(100);
         }
      } catch (InterruptedException e) {
      }

      display.setCurrent(next);

      if (last) {
         dose.checkTrial();
      }

   }  // run()

}
