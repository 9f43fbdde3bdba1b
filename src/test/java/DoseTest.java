/*
 * Runs the Dose MIDlet headless in MicroEmulator and checks it by giving commands to the current
 * screen, as the soft keys would. The static fields keep one running MIDlet across tests, so start
 * only launches again when a test asks for a different JAD, and otherwise walks back to the
 * category list. Each helper that gives a command waits in settle until the display's queue has
 * caught up. Conditions that change on other threads are polled in until. start must run before
 * any helper that reads the display. The last tests call LineReader and Dose.replace directly,
 * without the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs Dose headless in MicroEmulator and drives it through its commands as the soft keys do.
 */
public class DoseTest {

   /**
    * The default suite; tests that need other application properties, such as an expired trial or
    * entries with load errors, pass their own JAD to start.
    */
   private static final String SUITE = "target/Dose.jad";

   private static String started;   // the JAD of the running MIDlet
   private static String notice;    // the alert shown after the splash screens
   /**
    * The category list reached once the notice is dismissed; start brings back this same object,
    * so tests compare against it with assertSame.
    */
   private static List categories;

   /**
    * Starts Dose from the JAD unless it runs from it already, then goes back to the categories.
    */
   private static void start(String jad) throws Exception {

      // started is static, so every test using the same JAD shares one MIDlet and the screens it
      // left behind.
      if (!jad.equals(started)) {
         Headless.main(new String[] {"--appclassloader", "system", "Dose", "--propertiesjad", jad});
         started = jad;
         // The last splash screen switches to the next screen from its own thread after its
         // timeout, so the alert turns up later and must be waited for.
         until(() -> current() instanceof Alert);
         notice = ((Alert) current()).getString();
         // Passing the alert's own title makes press check that the alert is current, then its
         // first command dismisses it.
         press(((Alert) current()).getTitle(), null);
         categories = (List) current();
      }

      // Undoes whatever screens an earlier test left open by pressing Back until the category list
      // is current again.
      while (current() != categories) {
         press(null, "Back");
      }

   }  // start()

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   private static Displayable current() {
      return display().getCurrent();
   }

   private static void until(BooleanSupplier condition) throws InterruptedException {
      // Up to 100 tries 100 ms apart, about ten seconds; the condition is checked once more after
      // the loop so the assertion fails if it never held.
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condition.getAsBoolean());
   }

   /**
    * Labels are collected in the same order as getCommandsUI, so an index found here picks the
    * same command in press.
    */
   private static Vector labels() {
      Vector labels = new Vector();
      Vector commands = display().getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++) {
         labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
      }
      return labels;
   }

   /**
    * Gives the command labelled label (the first, where it is null) to the current screen; where
    * alertTitle is given, that screen is the alert so titled.
    */
   private static void press(String alertTitle, String label) throws InterruptedException {
      if (alertTitle != null) {
         assertEquals(alertTitle, current().getTitle());
      }
      // A null label picks index 0; a label that is absent gives -1, and the assertion message
      // then lists the labels that are present.
      int i = label == null ? 0 : labels().indexOf(label);
      assertTrue("no " + label + " in " + labels(), i > -1);
      CommandUI command = (CommandUI) display().getCurrentUI().getCommandsUI().elementAt(i);
      // The command goes straight to the display's commandAction with the current screen, the same
      // call a soft key press leads to.
      display().commandAction(command.getCommand(), current());
      settle();
   }

   private static void choose(int index) throws InterruptedException {
      ((List) current()).setSelectedIndex(index, true);
      // The row is selected first, and then SELECT_COMMAND is given, as an implicit list does when
      // an item is chosen.
      display().commandAction(List.SELECT_COMMAND, current());
      settle();
   }

   /**
    * Waits until the screen changes asked for so far have been made.
    */
   private static void settle() throws InterruptedException {
      // callSerially queues the countdown behind the screen changes already asked for, so the
      // latch opening means they are done; if five seconds pass first, the assertion fails.
      CountDownLatch done = new CountDownLatch(1);
      display().getDisplay().callSerially(done::countDown);
      assertTrue(done.await(5, TimeUnit.SECONDS));
   }

   private static List entries(int category, int count) throws Exception {
      choose(category);
      // The entry list may appear after choose returns, so this waits for a list whose last row is
      // numbered; for count 2, that row must start with "2. ".
      until(() -> current() instanceof List && ((List) current()).size() == count
         && ((List) current()).getString(count - 1).startsWith(count + ". "));
      return (List) current();
   }

   private static String text() {
      Form form = (Form) current();
      // The entry text is the last item of the form; an image item comes before it.
      return ((StringItem) form.get(form.size() - 1)).getText();
   }

   @Test
   public void startShowsTheCategories() throws Exception {
      start(SUITE);
      assertEquals("Daily Dose of Jokes", categories.getTitle());
      assertEquals(11, categories.size());
      assertEquals("Love & Romance", categories.getString(4));
      assertTrue(labels().containsAll(java.util.Arrays.asList("Select", "Help", "About", "Exit")));
   }

   @Test
   public void trialNoticeCountsTheDaysLeft() throws Exception {
      start(SUITE);
      assertEquals("This is a trial version: 30 days left.", notice);
   }

   @Test
   public void expiredTrialIgnoresChoices() throws Exception {
      start("src/test/resources/expired.jad");
      assertEquals("This is a trial version: 0 days left.", notice);
      choose(0);
      // The pause gives an ignored choice time to change the screen if it were going to, before
      // the test checks the categories are still shown.
      Thread.sleep(300);
      assertSame(categories, current());
   }

   @Test
   public void entriesAreNumberedAndShownWithLineBreaks() throws Exception {
      start(SUITE);
      List list = entries(0, 2);
      assertEquals("1. Slow news", list.getString(0));
      assertEquals("2. Mooving", list.getString(1));
      choose(0);
      Form form = (Form) current();
      assertEquals("1. Slow news", form.getTitle());
      assertTrue(form.get(0) instanceof ImageItem);
      assertEquals("Why did the snail buy a sports car?\nIt wanted to hear someone shout \"Whee!\"",
         text());
   }

   @Test
   public void nextAndPrevStepWhereTheyLead() throws Exception {
      start(SUITE);
      entries(0, 2);
      choose(0);
      assertTrue(labels().contains("Next"));
      assertFalse(labels().contains("Prev"));
      press(null, "Next");
      assertEquals("2. Mooving", current().getTitle());
      assertFalse(labels().contains("Next"));
      press(null, "Prev");
      assertEquals("1. Slow news", current().getTitle());
   }

   @Test
   public void randomShowsOneOfTheEntries() throws Exception {
      start(SUITE);
      List list = entries(1, 2);
      press(null, "Random");
      String title = current().getTitle();
      assertTrue(title, title.equals(list.getString(0)) || title.equals(list.getString(1)));
   }

   @Test
   public void backLeadsToTheEntriesThenTheCategories() throws Exception {
      start(SUITE);
      List list = entries(2, 2);
      choose(1);
      press(null, "Back");
      assertSame(list, current());
      press(null, "Back");
      assertSame(categories, current());
   }

   @Test
   public void helpAndAboutShowTheirAlerts() throws Exception {
      start(SUITE);
      press(null, "Help");
      assertTrue(((Alert) current()).getString().startsWith("Choose a category, then a joke"));
      press("Help", null);
      press(null, "About");
      String about = ((Alert) current()).getString();
      assertTrue(about, about.startsWith("Daily Dose of Jokes\nCopyright"));
      assertTrue(about, about.contains("\nversion 1.0.0\nlocale "));
      press("About", null);
      assertSame(categories, current());
   }

   @Test
   public void resumeComesBackToTheScreenLeft() throws Exception {
      start(SUITE);
      entries(3, 2);
      choose(1);
      Displayable left = current();
      // Pauses and then resumes the MIDlet through its access object, as the platform does when
      // the app is interrupted.
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      assertSame(left, current());
   }

   @Test
   public void exitHandsOverToTheLauncher() throws Exception {
      start(SUITE);
      press(null, "Exit");
      // Exit ends the running MIDlet, so started is cleared and the next start launches it again.
      started = null;
      until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
   }

   @Test
   public void loadErrorsKeepTheEntriesReadBefore() throws Exception {
      start("src/test/resources/errors.jad");
      choose(0);
      until(() -> current() instanceof Alert);
      assertTrue(((Alert) current()).getString().startsWith("Could not load the jokes: "));
      press("Error", null);
      Displayable left = current();
      choose(0);   // the placeholder row, with no entry behind it
      // With no entry behind the row, Random must leave the screen as it was.
      press(null, "Random");
      assertSame(left, current());
      press(null, "Back");
      choose(1);
      until(() -> current() instanceof Alert);
      press("Error", null);
      List list = (List) current();
      assertEquals(2, list.size());
      assertEquals("2. Two", list.getString(1));
      choose(1);
      assertEquals("second", text());
      assertFalse(labels().contains("Next"));
   }

   @Test
   public void lineReaderEndsLinesAtNewlines() throws Exception {
      // "a::b\r\n" gives "a::b" with the \r dropped, the lone "\n" gives an empty line, and "last"
      // counts as a line although nothing ends it.
      LineReader r = new LineReader(new StringReader("a::b\r\n\nlast"));
      assertEquals("a::b", r.readLine());
      assertEquals("", r.readLine());
      assertEquals("last", r.readLine());
      assertNull(r.readLine());
   }

   @Test
   public void replaceReplacesEveryOccurrence() {
      assertEquals("5 of 5", Dose.replace("{0} of {0}", "{0}", "5"));
      // The two characters backslash and n are replaced by a real newline.
      assertEquals("a\nb", Dose.replace("a\\nb", "\\n", "\n"));
      assertEquals("none", Dose.replace("none", "{0}", "5"));
      // A null text gives null rather than throwing.
      assertNull(Dose.replace(null, "{0}", "5"));
   }

}
