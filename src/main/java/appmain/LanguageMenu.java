package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Standalone language picker window.
 *
 * Shows a picture strip from <code>/lang.png</code> and reads the notice
 * texts of each language from <code>/Language.xml</code>.
 */
class LanguageMenu {
    String selectLabel;      // notice shown when a language is highlighted
    String selectBackLabel;  // notice shown while browsing after a confirmation was declined
    String quickNotice;      // notice shown when asking to confirm a language

    /**
     * The order must match the tags in Language.xml and the pictures after the first in lang.png,
     * since confirm mode draws picture 1+selectedIndex.
     */
    static final String[] languageCodes = {"en", "fr", "it", "de", "es"};

    /**
     * paintIconAt picks a picture by shifting the strip left 114 pixels per index.
     */
    Image langIcon;     // strip of 114x114 pictures of the language options

    // index of language whose notice was last shown
    int appliedIndex;
    // index of language being highlighted temporarily
    int selectedIndex;

    // index of modal state of language widget, either "browsing state" or "confirm language state"
    int mode;
    XmlNode languageXml; // system language resource

    int defaultIndex; // index of native language
    // device screen dimensions
    int screenWidth;
    int screenHeight;

    BaseCanvas owner; // for notices

    /**
     * Creates a language picker with the default language pre-selected.
     *
     * @param newOwnerCanvas  the canvas that owns this language menu
     * @param displayWidth    screen width in pixels
     * @param displayHeight   screen height in pixels
     * @param newDefaultIndex index of the default language, or -1
     * @throws Exception if the language icon image or XML cannot be loaded
     */
    LanguageMenu (BaseCanvas newOwnerCanvas, int displayWidth, int displayHeight, int newDefaultIndex) throws Exception {
        owner = newOwnerCanvas;
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        defaultIndex = newDefaultIndex;

        // -1 matches no index, so the first handler call always shows a notice.
        appliedIndex = -1;
        selectedIndex = defaultIndex;
        // A negative default only sets the starting highlight to the first language here.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
	
        mode = 0;
        langIcon = Image.createImage("/lang.png");
        languageXml = new XmlNode (owner.getClass(), "/Language.xml"); // system language resource
        loadLabels();
    }

    /**
     * Handles navigation keys and shows the label of a newly highlighted language.
     *
     * @param keyState current key bitmask
     * @param edges    edge-detection bitmask for the current frame
     * @return {@code true} if the user confirmed a selection
     */
    boolean handleKeyAndApply(int keyState, int edges) throws Exception {
      boolean result = false;
      result = navigate (keyState, edges);
      // The notice is shown once per change of highlight, not every frame.
      if (selectedIndex != appliedIndex) {
        appliedIndex = selectedIndex;
        owner.setSoftKey (selectLabel);
      }
      return result;
    }
    
    /**
     * Handles keys for browsing, and asks for a confirmation before a
     * language other than the default one is accepted.
     *
     * @param keyState current key bitmask
     * @param edges    edge-detection bitmask for the current frame
     * @return {@code true} if the user confirmed the selection
     */
    boolean handleConfirm (int keyState, int edges) throws Exception {
      // Mode 0 is browsing. Mode 1 waits for confirmation of a non-default language.
      if (mode == 0) {
	boolean arrowPressed = navigate (keyState, edges);
	// This is checked after navigate, so an arrow edge in the same frame can move the highlight
	// before the default replaces it.
	if (keyState == 64 && defaultIndex >= 0) { // hard shortcut to selecting default
	  selectedIndex = defaultIndex;
	  return true;
	} else if (arrowPressed) { // selection confirmed
          if (selectedIndex == defaultIndex) {
            // the default language needs no further confirmation
            return true;
          }
	  mode = 1;
	  owner.setSoftKey (quickNotice);
	} else {
	  // show the notice for a newly highlighted language
	  if (selectedIndex != appliedIndex) {
	    appliedIndex = selectedIndex;
	    owner.setSoftKey (selectBackLabel);
	  }
	}
      } else if (keyState == 64) {
	// In confirm mode, 64 declines: the highlight returns to the default and browsing resumes.
	selectedIndex = defaultIndex;
	if (selectedIndex < 0) {
	  selectedIndex = 0;
        }

	// back in initial state
	loadLabels();
	mode = 0;
	appliedIndex = -1; // force the notice to be shown again
      } else if (keyState == 32) {
        // In confirm mode, 32 accepts the highlighted language.
        return true;
      }

      return false;
    }

    /**
     * Moves the language cycle by one step when left/right arrow is pressed.
     * Updates loadLabels() immediately.
     *
     * @param keyState current key bitmask
     * @param edges    edge-detection bitmask
     * @return {@code true} if the user confirmed the highlighted language
     */
    boolean navigate (int keyState, int edges) throws Exception {
      // keyState 1 or 32 confirms. Only other states let the edge bits move the highlight.
      if ((keyState != 1) && (keyState != 32)) {
        if ((edges & 8) != 0) {
          // Adding the length before subtracting keeps the index non-negative, so 0 wraps to 4.
          selectedIndex = (selectedIndex + languageCodes.length - 1)%languageCodes.length;
          loadLabels();
        }
        if ((edges & 0x10) != 0) {
          selectedIndex = (selectedIndex + 1)%languageCodes.length;
          loadLabels();
        }
        return false;
      }
      return true;
    }

    /**
     * Reads the XML labels for the selected language code from the language
     * resource file, searching all language blocks for a matching tag.
     */
    void loadLabels () {
      int dex = 0;
      // The first child whose tag equals the code wins. Without a match the labels keep their
      // previous values.
      for (; dex<languageXml.children.length; dex++) {
        if (0 == languageXml.children[dex].tagName.compareTo (languageCodes[selectedIndex])) {
          XmlNode blockNode = languageXml.children[dex];
          selectLabel = blockNode.getAttribute ("sel");
          selectBackLabel = blockNode.getAttribute ("selbck");
          quickNotice = blockNode.getAttribute ("quicnc");
	  return;
	}
      }
    }

    void paintMenu (Graphics g) throws Exception {
      paintIconAt (g, 0, selectedIndex);
    }

    void paintOverlay (Graphics g) throws Exception {
      if (mode == 0) { // browsing down list
	paintIconAt (g, 0, selectedIndex);
      } else {
	// Confirm mode shows the selected language's own picture with no row box.
	paintIconAt (g, 1+selectedIndex, -1);
      }
    }

    void paintIconAt (Graphics g, int index, int menuIdx) throws Exception {
      // centre the picture on the screen
      int x = (screenWidth - 114)/2;
      int y = (screenHeight - 114)/2;
      BaseCanvas.resetClip (g);
      g.setColor (0x000000);
      // The whole screen is cleared on each call, so the picture needs no separate background.
      g.fillRect (0,0,screenWidth,screenHeight); // clear screen first
      if (BaseCanvas.clipTo (g, x, y, 114, 114)) {
	g.drawImage (langIcon, x - 114*index, y, Graphics.LEFT|Graphics.TOP);
      }
      if (menuIdx < 0) {
        return;
      }
      BaseCanvas.resetClip (g);
      g.setColor (0xff0000);
      // Rows are 23 pixels apart. The box covers 114 by 22 pixels, since drawRect adds one pixel
      // to each size.
      g.drawRect (x, y + 23*menuIdx, 113, 21);
    }
}
