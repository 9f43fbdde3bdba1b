import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of the user interface, read from a resource of key=value lines.
 */
public class StringTable {

   private Hashtable strings = new Hashtable();

   /**
    * Reads the resource "/" + name. Where the device names key -14 "Send" or "Enter" (sendWorks),
    * help.text.send, if present, stands for help.text.
    */
   public static StringTable load(String name, boolean sendWorks) {

      StringTable table = new StringTable();

      try {

         LineReader r = new LineReader(new InputStreamReader(
            StringTable.class.getResourceAsStream("/" + name)
         ));

         String line;

         while ( (line = r.readLine()) != null ) {
            int pos = line.indexOf('=');
            if (pos > -1) {
               table.strings.put(line.substring(0, pos), line.substring(pos + 1));
            }
         }

         r.close();

      } catch (Exception e) {
         e.printStackTrace();
      }

      if (sendWorks && table.strings.get("help.text.send") != null) {
         table.strings.put("help.text", table.strings.get("help.text.send"));
      }

      return table;

   }  // load()

   public String get(String key) {
      return (String) strings.get(key);
   }

}
