import java.util.Vector;

/**
 * Splits a text on a delimiter string and hands out the parts in order.
 */
public class TokenList {

   private Vector tokens = new Vector();
   private int next = 0;

   /**
    * Splits text at every occurrence of delimiter, e.g. "a;b" on ";" gives "a" and "b"; with
    * returnDelimiters each delimiter is a token too, between the parts it separates.
    */
   public void tokenize(String text, String delimiter, boolean returnDelimiters) {

      tokens.removeAllElements();
      next = 0;

      int pos;

      while ( (pos = text.indexOf(delimiter)) != -1 ) {
         tokens.addElement(text.substring(0, pos));
         if (returnDelimiters) {
            tokens.addElement(delimiter);
         }
         text = text.substring(pos + delimiter.length());
      }

      tokens.addElement(text);

   }  // tokenize()

   public boolean hasMoreTokens() {
      return next < tokens.size();
   }

   public String nextToken() {
      return (String) tokens.elementAt(next++);
   }

}
