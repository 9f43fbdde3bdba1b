/*
 * A MIDlet that shows one or two splash screens, then a list of categories. Picking a category
 * reads a bundled resource of "title::text" lines into a numbered list on a worker thread, and
 * picking an entry shows its text on a form with next and previous commands. The first startApp
 * call shows the splash chain and builds every screen and command on a background thread, while
 * later calls only restore the screen saved by pauseApp. Entry state in entryTexts, entryCount and
 * currentIndex is shared by the loading thread, commandAction and showEntry. An optional trial
 * check records the first run time and, once no days remain, sets trialExpired, which stops list
 * selections.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run() is the loader started by loadEntries for the chosen category, so it reads selectedFile,
 * which must be set before each start.
 */
public class Dose extends MIDlet implements CommandListener, Runnable {

   /**
    * Loaded in buildUi, and every label, title and message lookup goes through it, so no screen
    * built from it can work before buildUi has run.
    */
   private static StringTable strings;

   private Displayable previousScreen;
   /**
    * Tells the first startApp call, which builds everything, apart from later calls that resume
    * after pauseApp.
    */
   private boolean started = false;

   private Command selectCommand;
   private Command helpCommand;
   private Command aboutCommand;
   private Command exitCommand;
   private Command backCommand;
   private Command randomCommand;
   private Command nextCommand;
   private Command prevCommand;

   private List categoryList = new List("", List.IMPLICIT);
   private List entryList = new List("", List.IMPLICIT);
   private Form detailForm;
   /**
    * Counts the entries parsed so far by run(), and is also the bound for the random pick and for
    * the next command.
    */
   private int entryCount = 0;

   private static Random random = new Random();

   private Image icon;

   /**
    * Index of the entry shown on detailForm, -1 until one is shown; next and previous step from
    * it.
    */
   private int currentIndex = -1;
   /**
    * Set only as the last step of buildUi, which runs on its own thread.
    */
   public boolean ready = false;
   private boolean trialExpired = false;
   /**
    * The category label, which is also used as the resource name, so "Kids" is read from "/Kids".
    */
   private String selectedFile;

   /**
    * Holds the text part of each line, at the same index as its row in entryList.
    */
   private Vector entryTexts = new Vector();

   private void buildUi() { 

      boolean sendWorks = false;

      // Check whether the device names key code -14 "Send" or "Enter"
      try {
         // The canvas is made only to ask the key name of code -14, and any failure leaves
         // sendWorks false.
         Canvas canvas = new SplashCanvas(null, null, null, null, -1, -1, null);
         sendWorks = 
            "Send".equals(canvas.getKeyName(-14)) ||
            "Enter".equals(canvas.getKeyName(-14));
      } catch (Throwable t) {
      }
     
      strings = StringTable.load("DoseStrings", sendWorks);

      try {
         // If the image is missing, icon stays null.
         icon = Image.createImage("/icon.png");
      } catch (Exception e) {
      }

      selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 1);
      randomCommand = new Command(strings.get("menu.random"), Command.SCREEN, 2);
      helpCommand = new Command(strings.get("menu.help"), Command.HELP, 3);
      aboutCommand = new Command(strings.get("menu.about"), Command.HELP, 30);
      backCommand = new Command(strings.get("menu.back"), Command.BACK, 10);
      exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 99);
      nextCommand = new Command(strings.get("menu.next"), Command.SCREEN, 6);
      prevCommand = new Command(strings.get("menu.prev"), Command.SCREEN, 7);

      // build up category list

      categoryList.setTitle(strings.get("title"));
      categoryList.setCommandListener(this);
      categoryList.addCommand(selectCommand);
      categoryList.addCommand(helpCommand);
      categoryList.addCommand(aboutCommand);
      categoryList.addCommand(exitCommand);

      // A ";"-separated application property, and when it is absent the default list is chosen by
      // a word in the title; for example, a title containing "Poems" gives five author ranges.
      String categories = getAppProperty("Categories");

      if (categories == null && strings.get("title").indexOf("Jokes") > -1)
         categories = "Animals;Computers;Kids;Lawyers;Love & Romance;Medical;Miscellaneous;Morons;Politics;Religion;Sports";
      else if (categories == null && strings.get("title").indexOf("Poems") > -1)
         categories = "Authors A - C;Authors D - F;Authors G - M;Authors N - R;Authors S - Z";
      else if (categories == null && strings.get("title").indexOf("Quotes") > -1)
         categories = "Authors A - D;Authors E - I;Authors J - M;Authors N - R;Authors S - U;Authors V - Z";

      TokenList tl = new TokenList();
      tl.tokenize(categories, ";", false);

      while (tl.hasMoreTokens()) {
         String category = tl.nextToken();
         categoryList.append(category, null);
      }

      // Build up entries list

      entryList.setTitle(strings.get("list.choose"));
      entryList.setCommandListener(this);
      entryList.addCommand(selectCommand);
      entryList.addCommand(randomCommand);
      entryList.addCommand(backCommand);

      detailForm = new Form("");
      detailForm.setCommandListener(this);

      // The icon item is added unless the title contains "Poems", and in both layouts the
      // StringItem is the last item, which showEntry replaces by index size() - 1.
      if (strings.get("title").indexOf("Poems") == -1) {
         detailForm.append(new ImageItem(null, icon, 
            ImageItem.LAYOUT_LEFT, null));
      }

      detailForm.append(new StringItem(null, null));
      detailForm.addCommand(backCommand);
      detailForm.addCommand(nextCommand);
      detailForm.addCommand(prevCommand);
   
      ready = true;

   }  // buildUi()

   public void startApp() {

      if (!started) {

         started = true;

         Image splash1 = null;
         Image splash2 = null;

         try {
            splash1 = Image.createImage(
               Display.getDisplay(this).isColor() ?
                  "/splash_color.png" : "/splash_bw.png"
            );
         } catch (Exception e) {
         }

         try {
            splash2 = Image.createImage("/splash2.png");
         } catch (Exception e) {
         }

         SplashCanvas splash1Canvas;

         // The colours are hex strings parsed in base 16, so the default "ff9900" gives 0xFF9900;
         // a property that is not hex makes parseInt throw out of startApp.
         String splash1BgColorStr = (getAppProperty("Splash1-BG-Color") != null) ?
            getAppProperty("Splash1-BG-Color") : "ff9900";

         String splash1BgBwStr = (getAppProperty("Splash1-BG-BW") != null) ?
            getAppProperty("Splash1-BG-BW") : "0";

         String splash2BgStr = (getAppProperty("Splash2-BG") != null) ?
            getAppProperty("Splash2-BG") : "ffffff";

         int splash1BgColor = Integer.parseInt(splash1BgColorStr, 16);
         int splash1BgBw = Integer.parseInt(splash1BgBwStr, 16);
         int splash2BgColor = Integer.parseInt(splash2BgStr, 16);

         // Without a second image, the first canvas leads straight to categoryList; otherwise it
         // leads to the second canvas, which leads to categoryList.
         if (splash2 == null) {
            splash1Canvas = new SplashCanvas(Display.getDisplay(this), 
               categoryList, splash1, null, 2500,
               Display.getDisplay(this).isColor() ? 
                  splash1BgColor : splash1BgBw, this);
         } else {
            SplashCanvas splash2Canvas = new SplashCanvas(Display.getDisplay(this), 
               categoryList, splash2, null, 2500, splash2BgColor, this);
            splash1Canvas = new SplashCanvas(Display.getDisplay(this), 
               splash2Canvas, splash1, null, 2500,
               Display.getDisplay(this).isColor() ? 
                  splash1BgColor : splash1BgBw, this);
         }

         // splash1Canvas is displayed first; splash2Canvas, when it exists, is given to it, and
         // categoryList is given to the last canvas.
         Display.getDisplay(this).setCurrent(splash1Canvas);

         // Build the UI in the background while the splash screens show
         new Thread() {
            public void run() {
               buildUi();
            }
         }.start();

      } else {

         // On resume, the screen saved by pauseApp is shown again, or the category list if none
         // was saved.
         if (previousScreen != null) {
            Display.getDisplay(this).setCurrent(previousScreen);
         } else {
            Display.getDisplay(this).setCurrent(categoryList);
         }
         
         previousScreen = null;
      }

   }

   public void pauseApp() {
      previousScreen = Display.getDisplay(this).getCurrent();
   }

   public void destroyApp(boolean unconditional) {
   }

   public void commandAction(Command command, Displayable displayable) {

      if (displayable == categoryList && 
         (command == List.SELECT_COMMAND || command == selectCommand)) {
         // After the trial ends, selections from either list do nothing, while the other commands
         // still work.
         if (!trialExpired) {
            selectedFile = categoryList.getString(categoryList.getSelectedIndex());
            loadEntries();
         }
      } else if (displayable == entryList && 
         (command == List.SELECT_COMMAND || command == selectCommand)) {
         if (!trialExpired) {
            showEntry(entryList.getSelectedIndex());
         }
      } else if (command == randomCommand && entryCount > 0) {
         // nextInt() can be negative, and % keeps the value between -(entryCount-1) and
         // entryCount-1, so abs gives a valid index; for example, -7 % 5 = -2, which becomes 2.
         int r = Math.abs(random.nextInt() % entryCount);
         showEntry(r);
      } else if (command == helpCommand) {
         showHelp();
      } else if (command == exitCommand) {
         destroyApp(false);
         notifyDestroyed();
      } else if (command == aboutCommand) {
         showAbout();
      } else if (command == backCommand) {
         // Back from the detail form returns to the entry list, and from any other screen it
         // returns to the categories.
         if (displayable == detailForm) {
            Display.getDisplay(this).setCurrent(entryList);
         } else {
            Display.getDisplay(this).setCurrent(categoryList);
         }
      } else if (command == nextCommand) {
         // showEntry ignores an index past the loaded texts, and the commands are only offered
         // where a neighbour exists.
         showEntry(currentIndex + 1);
      } else if (command == prevCommand) {
         showEntry(currentIndex - 1);
      }
   }  // commandAction()

   private void loadEntries() {

      // The old entries are cleared before the new thread starts, so rows and texts from two
      // categories never mix.
      entryTexts.removeAllElements();
      entryCount = 0;

      while (entryList.size() > 0) {
         entryList.delete(0);
      }

      // This single row is overwritten by the first parsed entry in run().
      entryList.append(strings.get("loading"), null);

      Display.getDisplay(this).setCurrent(entryList);

      (new Thread(this)).start();

   }

   public void run() {

      LineReader r = null;

      try {

         // The resource path is "/" followed by the category label.
         r = new LineReader(new InputStreamReader(
            getClass().getResourceAsStream("/" + selectedFile)
         ));

         String line;

         // Each line is "title::text"
         while ( (line = r.readLine()) != null ) {

            // A line with no "::" gives pos -1, and substring then throws, which stops the load at
            // the catch below; rows that were already added remain.
            int pos = line.indexOf("::");

            String title = line.substring(0, pos);
            String text = line.substring(pos + 2);

            // Numbering starts at 1, so the third line appears as "3. " plus its title.
            entryCount++;

            entryTexts.addElement(text);

            // The first entry takes over the loading row instead of being appended below it.
            if (entryCount == 1) {
               entryList.set(0, entryCount + ". " + title, null);
            } else {
               entryList.append(entryCount + ". " + title, null);
            }

         }

      } catch (Throwable t) {
         t.printStackTrace();
         // Any failure, a missing resource included, shows an error alert that stays until it is
         // dismissed.
         Alert a = new Alert(strings.get("error.title"), 
            strings.get("error.loading") + ": " + t, null, AlertType.ERROR);
         a.setTimeout(Alert.FOREVER);
         Display.getDisplay(this).setCurrent(a);
      } finally {
         // Close errors are ignored, including when the reader was never created.
         try {
            r.close();
         } catch (Exception e) {
         }
      }

   
   }  // run()

   private void showEntry(int n) {

      // The placeholder row, or an entry still being read, has no text to show yet.
      if (n >= entryTexts.size()) {
         return;
      }

      currentIndex = n;

      String title = entryList.getString(n);
      // Stored texts write line breaks as the two characters backslash and n, and these become
      // real newlines here.
      String text = replace(entryTexts.elementAt(n).toString(), "\\n", "\n");

      detailForm.setTitle(title);
      // Only the last form item is swapped, so the icon item, if present, stays in place.
      detailForm.set(detailForm.size() - 1, new StringItem(null, text));

      // With three entries, n = 2 removes next and adds previous, while n = 0 adds next and
      // removes previous.
      if (n < entryCount - 1) {
         detailForm.addCommand(nextCommand);
      } else {
         detailForm.removeCommand(nextCommand);
      }

      if (n > 0) {
         detailForm.addCommand(prevCommand);
      } else {
         detailForm.removeCommand(prevCommand);
      }

      Display.getDisplay(this).setCurrent(detailForm);

   }

   private void showHelp() {

      Alert a = new Alert(strings.get("help.title"));
      a.setTimeout(Alert.FOREVER);
      a.setString(strings.get("help.text"));

      Display.getDisplay(this).setCurrent(a);

   }

   private void showAbout() {

      Alert a = new Alert(strings.get("about.title"));
      a.setTimeout(Alert.FOREVER);

      StringBuffer text = new StringBuffer(100);
      text.append(strings.get("title"));
      text.append("\nCopyright Example Software Co. 2002");
      text.append("\nwww.maker.example");
      text.append("\ninfo@maker.example");
      text.append("\nversion ").append(getAppProperty("MIDlet-Version"));
      text.append("\nlocale ").append(System.getProperty("microedition.locale"));
      a.setString(text.toString());

      Display.getDisplay(this).setCurrent(a);

   }

   /**
    * The trial is only active when the Trial-Expiration-Days property parses as an int, because a
    * missing or non-numeric value throws and is ignored.
    */
   public void checkTrial() {
      try {
         int numDays = Integer.parseInt(getAppProperty("Trial-Expiration-Days"));
         showTrialNotice(numDays);
      } catch (Throwable t) {
      }
   }

   private void showTrialNotice(int numDays) {
     
      try {

         long now = System.currentTimeMillis();
         long firstRun = now;
     
         // The first record holds the time of the first run
         RecordStore rs = RecordStore.openRecordStore("trial", true);
     
         // The first record added to a new store gets id 1, so the stored first run time is read
         // back from record 1.
         if (rs.getNumRecords() > 0) {
            ByteArrayInputStream bSrc = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dsSrc = new DataInputStream(bSrc);
            firstRun = dsSrc.readLong();
            dsSrc.close();
         } else {
            // On the first run, the current time is saved as an 8-byte long, and the days left
            // then start at numDays.
            ByteArrayOutputStream bDest = new ByteArrayOutputStream();
            DataOutputStream dsDest = new DataOutputStream(bDest);
            dsDest.writeLong(firstRun);
            dsDest.close();
            byte[] data = bDest.toByteArray();
            rs.addRecord(data, 0, data.length);
         }

         // Elapsed time is cut down to whole days, so with 30 trial days and 45 hours gone, 1 day
         // has passed and 29 remain.
         long daysLeft = numDays - (now - firstRun) / 1000L / 60L / 60L / 24L;

         if (daysLeft < 0L) {
            daysLeft = 0L;
         }

         // Once no whole day remains, the list selections are blocked.
         if (daysLeft < 1L) {
            trialExpired = true;
         }

         // The "{0}" in the message is replaced by the day count.
         Alert a = new Alert(strings.get("trial.title"), 
            replace(strings.get("trial.text"), "{0}", Long.toString(daysLeft)), null,
            AlertType.INFO);
         a.setTimeout(4500);

         Display.getDisplay(this).setCurrent(a);

      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   public static String replace(String s, String from, String to) {

      // If any argument is null, s is returned unchanged.
      if (s != null && from != null && to != null) {

         // When there is no match, s is returned without building a buffer.
         if (s.indexOf(from) == -1) {
            return s;
         }

         StringBuffer result = new StringBuffer(s.length());

         while (true) {
            int pos = s.indexOf(from);
            if (pos == -1) {
               result.append(s);
               return result.toString();
            }
            result.append(s.substring(0, pos));
            result.append(to);
            // Scanning resumes after the match, so the inserted text is never searched again;
            // replacing "\\n" in "a\\nb" gives "a", a newline, then "b".
            s = s.substring(pos + from.length());
         }
      }

      return s;

   }

}
