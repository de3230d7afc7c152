/*
 * Keeps one static list of options as parallel value and label arrays, where null means empty.
 * Every add or remove copies into arrays one element longer or shorter. toSelectHtml turns each
 * option into a select element whose class depends on its value, and selectOption sets a value to
 * 1.
 */
package appmain;

public class SelectOptions {
  static int[] values = null;
  static String[] labels = null;

  /**
   * New options go at the end, and duplicate labels are kept.
   */
  static void addOption(int value, String label) {
    int i;
    if ((values == null) || (labels == null)) {
      values = new int[1];
      labels = new String[1];
    } else {
      int[] newValues = new int[values.length + 1];
      String[] newLabels = new String[labels.length + 1];
      for (i = 0; i < values.length; i++) {
        newValues[i] = values[i];
        newLabels[i] = labels[i];
      }
      values = newValues;
      labels = newLabels;
    }
    values[values.length - 1] = value;
    labels[labels.length - 1] = label;
  }

  static void removeOption(String label) {
    if ((values == null) || (values.length == 0)) return;
    int index;
    // Only the first label equal to the argument is removed; if none matches, the call does
    // nothing, and removing the last option sets both arrays back to null.
    for (index = 0; (index < labels.length) && (labels[index].compareTo(label) != 0); index++);
    if (index == labels.length) return;
    if (values.length == 1) {
      values = null;
      labels = null;
      return;
    }
    int[] newValues = new int[values.length - 1];
    String[] newLabels = new String[labels.length - 1];
    int i = 0;
    for (int k = 0; k < values.length; k++)
      if (k != index) {
        newValues[i] = values[k];
        newLabels[i] = labels[k];
        i++;
      }
    values = newValues;
    labels = newLabels;
  }

  static void clearOptions() {
    values = null;
    labels = null;
  }

  static String toSelectHtml() throws Exception {
    String str = "";
    if (values == null) {
      // An empty list yields a text resource from AppMain.getString instead of any markup.
      str = str + AppMain.getString(56623104);
    } else {
      for (int i = 0; i < values.length; i++) {
        String selectClass = "0x10000000";
        // Only value 1 selects the second class; any other value keeps the default one.
        switch (values[i]) {
          case 0:
            selectClass = "0x10000000";
            break;
          case 1:
            selectClass = "0x11000000";
        }
        str = str + "<select title=\"" + labels[i] + '"' + " class=" + '"' + selectClass + '"' + " id=" + '"' + "0x03000030" + '"' + " />";
      }
    }
    return str;
  }

  /**
   * Sets the value of the first matching label to 1; if none matches, nothing changes.
   */
  static void selectOption(String label) throws Exception {
    for (int i = 0; i < labels.length; i++)
      if (labels[i].compareTo(label) == 0) {
        values[i] = 1;
        return;
      }
  }
}
