import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines from a Reader. A line ends with \n or \r\n; a last line without an ending is still a
 * line.
 */
public class LineReader {

   private Reader reader;

   public LineReader(Reader reader) {
      this.reader = reader;
   }

   /**
    * Returns the next line without its ending, or null at the end.
    */
   public String readLine() throws IOException {

      StringBuffer line = new StringBuffer();
      int c;

      while ( (c = reader.read()) != -1 && c != '\n' ) {
         line.append((char) c);
      }

      if (c == -1 && line.length() == 0) {
         return null;
      }

      if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
         line.setLength(line.length() - 1);
      }

      return line.toString();

   }  // readLine()

   public void close() throws IOException {
      reader.close();
   }

}
