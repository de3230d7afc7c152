/*
 * Joins caller text and wrapped exception as "message > cause", returned by getMessage and
 * toString.
 */
package appmain;

class WrappedException extends Exception {
  private String message;

  public WrappedException(Exception e, String message) {
    super(message + " > " + e.toString());
    this.message = getMessage();
  } 

  public String toString() {
    return message;
  }
}
