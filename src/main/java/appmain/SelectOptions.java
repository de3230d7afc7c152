package appmain;

/**
 * Parallel arrays kept in step. When there are no options both are null, never empty.
 */
public class SelectOptions {
  static int[] values = null;
  static String[] labels = null;

  /**
   * Grows by one copy per call. Duplicate labels are kept.
   */
  static void addOption(int value, String label) {
    int i;
    if ((values == null) || (labels == null)) {
      values = new int[1];
      labels = new String[1];
    } else {
      int[] arrayOfInt = new int[values.length + 1];
      String[] arrayOfString = new String[labels.length + 1];
      for (i = 0; i < values.length; i++) {
        arrayOfInt[i] = values[i];
        arrayOfString[i] = labels[i];
      }
      values = arrayOfInt;
      labels = arrayOfString;
    }
    values[values.length - 1] = value;
    labels[labels.length - 1] = label;
  }

  /**
   * Removes only the first exact label match.
   */
  static void removeOption(String label) {
    if ((values == null) || (values.length == 0)) return;
    int i1;
    for (i1 = 0; (i1 < labels.length) && (labels[i1].compareTo(label) != 0); i1++);
    if (i1 == labels.length) return;
    if (values.length == 1) {
      values = null;
      labels = null;
      return;
    }
    int[] arrayOfInt = new int[values.length - 1];
    String[] arrayOfString = new String[labels.length - 1];
    int i = 0;
    for (int k = 0; k < values.length; k++)
      if (k != i1) {
        arrayOfInt[i] = values[k];
        arrayOfString[i] = labels[k];
        i++;
      }
    values = arrayOfInt;
    labels = arrayOfString;
  }

  static void clearOptions() {
    values = null;
    labels = null;
  }

  static String toSelectHtml() throws Exception {
    String str = "";
    if (values == null) {
      str = str + AppMain.getString(56623104);
    } else {
      for (int i = 0; i < values.length; i++) {
        String str4 = "0x10000000";
        // Value 1 maps to the second class. Any other value uses the first.
        switch (values[i]) {
          case 0:
            str4 = "0x10000000";
            break;
          case 1:
            str4 = "0x11000000";
        }
        str = str + "<select title=\"" + labels[i] + '"' + " class=" + '"' + str4 + '"' + " id=" + '"' + "0x03000030" + '"' + " />";
      }
    }
    return str;
  }

  /**
   * Marks only the first matching label. Requires at least one option, since labels is read
   * without a null check.
   */
  static void selectOption(String label) throws Exception {
    for (int i = 0; i < labels.length; i++)
      if (labels[i].compareTo(label) == 0) {
        values[i] = 1;
        return;
      }
  }
}
