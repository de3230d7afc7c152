/*
 * Runs a set of sign-in and account-creation screens drawn into an off-screen 174x180 image, with
 * every piece of state held in static fields. open loads fonts, images and the screen texts from
 * an XML document, then starts on the login screen; after that the caller feeds key presses to
 * handleKeys, handleResultKeys or handlePromptKeys and calls paintScreen each frame. Key handlers
 * change fields, focus and the current screen and set dirty, so paintScreen rebuilds the buffer
 * only after a change. Errors go to a shared screen 6 that remembers the previous screen and the
 * field to refocus, and validation and account calls through accountService decide which screen
 * follows.
 */
package appmain;

import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LoginScreen implements ImageRegions, Constants {
	static boolean fixedUidSet = false;
	static SnapClient accountService;
	/**
	 * Set by showError: 1 after error code "12" and 0 for any other code, so dismissing the error
	 * either returns 1 to the caller or goes back to the previous screen.
	 */
	private static int errorKind = 0;

	/**
	 * One row per box style, picked by boxType: 0 normal, 1 focused, 2 while editing in
	 * drawCursor; drawBeveledBox reads entries 0 and 1 as edge colors and 2..5 as the two gradient
	 * pairs.
	 */
	static final int[][] boxColors = { { 0, 10066329, 16777215,
			16777215, 13421823, 16777215 },
			{ 0, 10066329, 16764159, 16777215, 16751052, 16764159 },
			{ 0, 10066329, 16777215, 16777215, 16777215, 13421772 } };
	/**
	 * Button colors in the same six-entry order as boxColors, indexed by the same boxType.
	 */
	static final int[][] tabColors = { { 16777215, 26265, 13434879,
			10092543, 10092543, 10066380 },
			{ 16777215, 6697728, 16764159, 16751052, 16751052, 13408665 },
			{ 16777215, 6697728, 16764159, 16751052, 16751052, 13408665 } };
	private static final int EDIT_NAME = 0;
	private static final int EDIT_PASSWORD = 1;
	private static final int PASSWORD2 = 2;
	/**
	 * Screen 2 reuses focus indexes from 0, so these overlap the screen 0 and 1 constants; which
	 * one applies depends on the current screen.
	 */
	private static final int EDIT_EMAIL = 0;
	private static final int EDIT_MONTH = 1;
	private static final int EDIT_DAY = 2;
	private static final int EDIT_YEAR = 3;
	private static final int BTN_REMEMBER = 2;
	private static final int BTN_SIGN_IN = 3;
	private static final int BTN_CREATE_ACCT = 4;
	private static final int BTN_AGREE_TERMS = 0;
	private static final int BTN_EDIT_ACCT = 1;
	private static final int BTN_CONTINUE = 3;
	static String loginName;
	static String loginPassword;
	static String name;
	static String newPassword;
	static boolean rememberFlag;
	static String confirmPassword;
	static String email;
	static String birthYear;
	static String birthMonth;
	static String birthDay;
	static GameCanvas display;
	static BitmapFont fontNormal = null;
	static BitmapFont fontSmall = null;
	static int screen = -1;
	static int prevScreen = -1;
	/**
	 * Set by any change to shown state; paintScreen redraws the buffer only when it is true and
	 * then clears it.
	 */
	static boolean dirty;
	static Image buffer = null;
	static Graphics bufferGraphics = null;
	static Image background = null;
	static XmlNode document;
	/**
	 * Indexed by screen number: 0 login, 1 create1, 2 create2, 3 term, 4 addfriend, 5 friendmatch;
	 * screen 6 has no entry here.
	 */
	static XmlNode[] screenItems = new XmlNode[6];
	static XmlNode editNameItem;
	static XmlNode editPassItem;
	static XmlNode editEmailItem;
	static XmlNode editBirthItem;
	static XmlNode editMsgItem;
	static String title;
	static String[] labels = new String[5];
	static String[] bodyLines;
	static String softKey;
	static String defaultSoftKey;
	/**
	 * Index into layout[screen]; setFocus keeps it within that row's length.
	 */
	static int focusIndex;
	static int[] focusStack = new int[4];
	static boolean focusHidden;
	static boolean editing;

	/**
	 * One row per screen, one entry per focusable item as {x, y, width, height, kind, label}: kind
	 * 0 is a text field, 1 the checkbox, 2 a button whose sixth value indexes labels. The single
	 * all -1 entry for screen 6 gives the error screen one focus slot that drawFocusRing skips and
	 * drawButtons draws nothing for.
	 */
	static final int[][][] layout = { { { 46, 39, 124, 18, 0 },
			{ 46, 80, 124, 18, 0 }, { 9, 107, 12, 12, 1 },
			{ 5, 128, 163, 20, 2, 3 }, { 5, 155, 163, 20, 2, 4 } },
			{ { 46, 39, 124, 18, 0 }, { 46, 80, 124, 18, 0 },
					{ 46, 122, 124, 18, 0 }, { 5, 155, 163, 20, 2, 3 } },
			{ { 6, 39, 164, 18, 0 }, { 74, 80, 20, 18, 0 },
					{ 104, 80, 20, 18, 0 }, { 134, 80, 36, 18, 0 },
					{ 5, 155, 163, 20, 2, 2 } },
			{ { 5, 155, 82, 20, 2, 0 }, { 87, 155, 82, 20, 2, 1 } },
			{ { 46, 39, 124, 18, 0 }, { 6, 80, 164, 18, 0 },
					{ 5, 155, 163, 20, 2, 2 } },
			{ { 46, 80, 124, 18, 0 }, { 5, 155, 163, 20, 2, 1 } },
			{ { -1, -1, -1, -1, -1 } } };
	static String messageText;
	static String secondText;

	/**
	 * All edited fields are cleared first and only the login name, password and remember flag are
	 * taken from the arguments, and only when loginName is not null. Fonts, the buffer and the
	 * background are created on the first call and reused afterwards.
	 */
	static void open(GameCanvas display, XmlNode document, String loginName,
					 String loginPassword, boolean rememberFlag, SnapClient accountService)
			throws Exception {
		LoginScreen.accountService = accountService;

		LoginScreen.loginName = "";
		LoginScreen.loginPassword = "";
		LoginScreen.rememberFlag = false;
		LoginScreen.name = "";
		LoginScreen.newPassword = "";
		LoginScreen.confirmPassword = "";
		LoginScreen.email = "";
		LoginScreen.birthYear = "";
		LoginScreen.birthMonth = "";
		LoginScreen.birthDay = "";

		if (loginName != null) {
			LoginScreen.loginName = loginName;
			LoginScreen.loginPassword = loginPassword;
			LoginScreen.rememberFlag = rememberFlag;
		}
		LoginScreen.display = display;
		if (fontNormal == null) {
			fontNormal = new BitmapFont(Image.createImage("/font_bk.png"), 8, 14);
			fontSmall = new BitmapFont(Image.createImage("/font_bks.png"), 6, 12);
		}

		dirty = true;
		if (buffer == null) {
			buffer = Image.createImage(174, 180);
			bufferGraphics = buffer.getGraphics();
		}
		if (background == null)
			background = Image.createImage("/loginbg.png");
		LoginScreen.document = document;
		// Used as the soft key while a field is being edited, instead of the per-screen softKey.
		defaultSoftKey = LoginScreen.document.getAttribute("softkey");

		// A tag matches at most one name, so each child fills at most one slot; a later child with
		// the same tag replaces the earlier one.
		for (int i = 0; i < LoginScreen.document.children.length; i++) {
			XmlNode item = LoginScreen.document.children[i];
			if (item.tagName.compareTo("login") == 0) {
				screenItems[0] = item;
			}

			if (item.tagName.compareTo("create1") == 0) {
				screenItems[1] = item;
			}

			if (item.tagName.compareTo("create2") == 0) {
				screenItems[2] = item;
			}

			if (item.tagName.compareTo("term") == 0) {
				screenItems[3] = item;
			}

			if (item.tagName.compareTo("addfriend") == 0) {
				screenItems[4] = item;
			}

			if (item.tagName.compareTo("friendmatch") == 0) {
				screenItems[5] = item;
			}

			if (item.tagName.compareTo("editname") == 0) {
				editNameItem = item;
			}

			if (item.tagName.compareTo("editpass") == 0) {
				editPassItem = item;
			}

			if (item.tagName.compareTo("editemail") == 0) {
				editEmailItem = item;
			}

			if (item.tagName.compareTo("editbirth") == 0) {
				editBirthItem = item;
			}

			if (item.tagName.compareTo("editmsg") == 0) {
				editMsgItem = item;
			}
		}

		// With saved credentials, or when the app property is present, focus starts on the sign-in
		// button at layout index 3.
		setScreen(0);
		setFocus(0);
		if (loginName != null) {
			setFocus(3);
		}
		// When set, handleKeys ignores the two focus-moving key masks, so focus stays on sign-in.
		fixedUidSet = GameCanvas.midlet
				.getAppProperty("XChessDemo-FixedUID") != null;
		if (fixedUidSet) {
			setFocus(3);
		}
		focusHidden = true;
	}

	/**
	 * Returns 0 when the caller has nothing to do, 1 on the back mask from the login screen, 2
	 * after a successful login, and errorKind when a code "12" error is dismissed. While a field
	 * is edited, keys go to TextEntry and the committed text is copied into the field picked by
	 * screen and focusIndex.
	 */
	static int handleKeys(int pressVals, int keyState, int kp) {
		if (editing) {
			int result = TextEntry.handleInput(pressVals, keyState, kp);
			if (result == 1) {
				TextEntry.commitAll();
				editing = false;
				display.setSoftKey(softKey);
				dirty = true;
				focusHidden = true;
				switch (screen) {
				case 0:
					switch (focusIndex) {
					case EDIT_NAME:
						loginName = TextEntry.fullText();
						break;
					case EDIT_PASSWORD:
						loginPassword = TextEntry.fullText();
						break;
					default:
						break;
					}

					break;
				case 1:
					switch (focusIndex) {
					case EDIT_NAME:
						name = TextEntry.fullText();
						break;
					case EDIT_PASSWORD:
						newPassword = TextEntry.fullText();
						break;
					case PASSWORD2:
						confirmPassword = TextEntry.fullText();
						break;
					default:
						break;
					}

					break;
				case 2:
					switch (focusIndex) {
					case EDIT_EMAIL:
						email = TextEntry.fullText();
						break;
					case EDIT_MONTH:
						birthMonth = TextEntry.fullText();
						break;
					case EDIT_DAY:
						birthDay = TextEntry.fullText();
						break;
					case EDIT_YEAR:
						birthYear = TextEntry.fullText();
						break;
					default:
						break;
					}

					break;
				default:
					break;
				}
			}
			// The date fields are started with caseMode 3 and this puts that mode back whenever
			// TextEntry returns 30 for one of them.
			if (result == 30 && screen == 2) {
				switch (focusIndex) {
				case EDIT_MONTH:
				case EDIT_DAY:
				case EDIT_YEAR:
					TextEntry.caseMode = 3;
					break;
				}
			}

			// Still editing after this key, so the soft key follows TextEntry's selection state.
			if (editing) {
				if (TextEntry.selecting)
					display.setSoftKey(AppMain.getString(1048589));
				else {
					display.setSoftKey(defaultSoftKey);
				}
			}
		} else {
			if ((kp & 20500) != 0 && !fixedUidSet) {
				setFocus(focusIndex - 1);
			}

			if ((kp & 41280) != 0 && !fixedUidSet) {
				setFocus(focusIndex + 1);
			}

			// Backs out one screen: login returns 1 to the caller, create2 goes to create1,
			// create1 and terms go to login.
			if ((kp & 262144) != 0) {
				switch (screen) {
				case 0:
					return 1;
				case 1:
					setScreen(0);
					break;
				case 2:
					setScreen(1);
					break;
				case 3:
					setScreen(0);
					break;
				default:
					break;
				}

			}

			// The labelled break lets the terms screen skip the account call and the code after it
			// while still reaching the dirty flag below.
			if ((kp & 720928) != 0) {
				screens: switch (screen) {
				case 0:
					switch (focusIndex) {
					case EDIT_NAME:
						TextEntry.start(15, 15, editNameItem, fontNormal, 2);
						TextEntry.replaceText(loginName);
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case EDIT_PASSWORD:
						TextEntry.start(15, 15, editPassItem, fontNormal, 2);
						TextEntry.replaceText(loginPassword);
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case BTN_REMEMBER:
						rememberFlag = !rememberFlag;
						break;
					case BTN_SIGN_IN:
						// The name is lowercased before sending; any positive result is used as
						// the error code to look up, and 0 or below counts as success.
						int result = -1;
						result = accountService.login(loginName.toLowerCase(),
								loginPassword);
						if (result > 0) {
							showError(result + "", EDIT_NAME);
						} else {
							return 2;
						}
						break;
					// Creating an account starts from empty fields each time.
					case BTN_CREATE_ACCT:
						setScreen(1);
						name = "";
						newPassword = "";
						confirmPassword = "";
						email = "";
						birthDay = "";
						birthMonth = "";
						birthYear = "";
						break;
					default:
						break;
					}

					break;
				case 1:
					// Keys with this bit submit the form from any field by jumping focus to the
					// continue button.
					if ((kp & 131072) != 0) {
						focusIndex = BTN_CONTINUE;
					}
					switch (focusIndex) {
					case EDIT_NAME:
						TextEntry.start(15, 15, editNameItem, fontNormal, 2);
						TextEntry.replaceText(name);
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case EDIT_PASSWORD:
						TextEntry.start(15, 15, editPassItem, fontNormal, 2);
						TextEntry.replaceText(newPassword);
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case PASSWORD2:
						TextEntry.start(15, 15, editPassItem, fontNormal, 2);
						TextEntry.replaceText(confirmPassword);
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					// The continue button on screen 1 (layout row 3).
					case BTN_CONTINUE:
						validateSignup();
						break;
					default:
						break;
					}

					break;
				case 2:
					if ((kp & 131072) != 0) {
						// Index 4 is the continue button on screen 2 (the fifth layout entry).
						focusIndex = 4;
					}
					switch (focusIndex) {
					case EDIT_EMAIL:
						TextEntry.start(32, 20, editEmailItem, fontNormal, 2);
						TextEntry.replaceText(email);
						TextEntry.caseMode = 2;
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case EDIT_MONTH:
						TextEntry.start(2, 2, editBirthItem, fontNormal, 3);
						TextEntry.replaceText(birthMonth);
						TextEntry.caseMode = 3;
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case EDIT_DAY:
						TextEntry.start(2, 2, editBirthItem, fontNormal, 3);
						TextEntry.replaceText(birthDay);
						TextEntry.caseMode = 3;
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case EDIT_YEAR:
						TextEntry.start(4, 4, editBirthItem, fontNormal, 3);
						TextEntry.replaceText(birthYear);
						TextEntry.caseMode = 3;
						editing = true;
						display.setSoftKey(defaultSoftKey);
						focusHidden = false;
						break;
					case 4:
						if (validateInput()) {
							setScreen(3);
						}
						break;
					default:
						break;
					}

					break;
				// Focus 0 and focus 1 with the 131072 bit both fall through to the account call;
				// focus 1 without it returns to login, and any other focus leaves the switch.
				case 3:
					switch (focusIndex) {
					case BTN_AGREE_TERMS:
						break;
					case BTN_EDIT_ACCT:
						if ((kp & 131072) == 0) {
							setScreen(0);
							break screens;
						}
						break;
					default:
						break screens;
					}
					// The birth date is sent as month/day/year joined with slashes, such as
					// "3/15/2000" from the typed fields.
					int returnCode = accountService.loginWithDetails(
							name.toLowerCase(), newPassword, email,
							birthMonth + "/" + birthDay + "/"
									+ birthYear);
					// On success the new credentials become the login fields and a login is tried
					// right away; returning 2 ends the flow.
					if (returnCode == 0) {
						loginName = name.toLowerCase();
						loginPassword = newPassword;
						if (accountService.login(name.toLowerCase(),
								newPassword) == 0) {
							return 2;
						}
						if (screen == 2) {
							setScreen(3);
						}
					} else {
						// Codes 4 and 6 return to the name screen and 13 to the date screen before
						// showing the error, so dismissing it lands there; other codes besides 12
						// show nothing.
						switch (returnCode) {
						case 4:
						case 6:
							setScreen(1);
							showError(returnCode + "", 0);
							break;
						case 12:
							showError(returnCode + "", 0);
							break;
						case 13:
							setScreen(2);
							showError(returnCode + "", 0);
							break;
						}
					}
					break;
				// The error screen; with errorKind 0 it restores the screen that was shown before
				// the error.
				case 6:
					if ((kp & 131072) != 0) {
						if (errorKind == 0)
							setScreen(prevScreen);
						else {
							return errorKind;
						}
					}
					break;
				}

				dirty = true;
			}
		}
		return 0;
	}

	/**
	 * Stops at the first failing check. showError switches to screen 6, so the screen == 1 test
	 * afterwards only passes, and moves to the date screen, when every check passed.
	 */
	static void validateSignup() {
		if (name.length() == 0)
			showError("9-1", EDIT_NAME);
		else if (newPassword.length() == 0)
			showError("9-2", EDIT_PASSWORD);
		else if (confirmPassword.length() == 0)
			showError("9-3", PASSWORD2);
		else if (newPassword.compareTo(confirmPassword) != 0)
			showError("10", EDIT_PASSWORD);
		else if (name.length() < 4)
			showError("8", EDIT_NAME);
		else if (newPassword.length() < 4)
			showError("8", EDIT_PASSWORD);
		else if (newPassword.compareTo(name) == 0) {
			showError("7", EDIT_NAME);
		}
		if (screen == 1)
			setScreen(2);
	}

	/**
	 * Checks year, month and day in that order, then that the date is not in the future and the
	 * minimum age, then the email; the first failure shows its error with focus on the field to
	 * fix and returns false.
	 */
	static boolean validateInput() {
		int year = 0;
		try {
			year = Integer.parseInt(birthYear);
			if (year < 1900) {
				showError("11", EDIT_YEAR);
				return false;
			}
		} catch (Exception ex) {
			showError("11", EDIT_YEAR);
			return false;
		}
		int month = 0;
		try {
			month = Integer.parseInt(birthMonth);
			if (month < 1) {
				showError("11", EDIT_MONTH);
				return false;
			}
			if (month > 12) {
				showError("11", EDIT_MONTH);
				return false;
			}
		} catch (Exception ex) {
			showError("11", EDIT_MONTH);
			return false;
		}
		int day = 0;
		try {
			day = Integer.parseInt(birthDay);
			if (day < 1) {
				showError("11", EDIT_DAY);
				return false;
			}
			// The day limit depends on year and month, so 29 with month 2 passes for 2000 but
			// fails for 1900.
			if (day > daysInMonth(year, month)) {
				showError("11", EDIT_DAY);
				return false;
			}
		} catch (Exception ex) {
			showError("11", EDIT_DAY);
			return false;
		}
		Date currentDate = new Date();
		if (currentDate.getTime() < dateToMillis(year, month, day)) {
			showError("11", EDIT_MONTH);
			return false;
		}
		// Adds the minimum age in years and takes one day off, so with a minimum age of 13,
		// 2000-03-15 is compared against 2013-03-14 and counts as old enough from that point on.
		if (currentDate.getTime() < dateToMillis(year
				+ accountService.getMinAge(), month, day - 1)) {
			showError("12", EDIT_MONTH);
			return false;
		}
		if (email.length() < 6) {
			showError("14", EDIT_EMAIL);
			return false;
		}
		// The split must give exactly two parts, so the address needs one '@'; the remaining
		// checks look at the part after it.
		String[] e = GameCanvas.split(email, "@");
		if (e.length != 2) {
			showError("14", EDIT_EMAIL);
			return false;
		}
		if (email.indexOf("..") >= 0) {
			showError("14", EDIT_EMAIL);
			return false;
		}

		if (e[1].indexOf('.') < 0) {
			showError("14", EDIT_EMAIL);
			return false;
		}

		if (e[1].indexOf('+') >= 0) {
			showError("14", EDIT_EMAIL);
			return false;
		}

		if (e[1].indexOf('_') >= 0) {
			showError("14", EDIT_EMAIL);
			return false;
		}
		return true;
	}

	/**
	 * Divisible by 4 is a leap year unless divisible by 100, unless also by 400: 2024 and 2000 are
	 * leap years, 1900 is not.
	 */
	static boolean isLeapYear(int y) {
		boolean b = false;
		if (y % 4 == 0)
			b = true;
		if (y % 100 == 0)
			b = false;
		if (y % 400 == 0)
			b = true;
		return b;
	}

	/**
	 * Returns 0 for a month outside 1..12; validateInput rejects those months before calling this.
	 */
	static int daysInMonth(int y, int m) {
		switch (m) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			if (isLeapYear(y))
				return 29;
			return 28;
		}
		return 0;
	}

	/**
	 * Counts whole days since 1970 in milliseconds, adding d full days rather than d-1, so
	 * 1970-01-01 gives one day; both sides of each comparison in validateInput use this same
	 * offset. Years before 1970 add no year days, so such dates give a small value that is always
	 * in the past.
	 */
	static long dateToMillis(int y, int m, int d) {
		long dayMS = 86400000L;

		long days = 0L;
		for (int i = 1970; i < y; i++) {
			for (int j = 1; j <= 12; j++) {
				// daysInMonth returns int, and multiplying by the long dayMS makes the product
				// long, so the sum does not overflow int.
				days += daysInMonth(i, j) * dayMS;
			}
		}
		for (int i = 1; i < m; i++) {
			days += daysInMonth(y, i) * dayMS;
		}
		days += d * dayMS;
		return days;
	}

	/**
	 * Wraps the index around the current layout row: on screen 0 with five entries, -1 becomes 4
	 * and 5 becomes 0. Moving focus also ends any edit and restores the screen's soft key.
	 */
	static void setFocus(int f) {
		focusIndex = f;
		if (focusIndex < 0) {
			focusIndex = (focusIndex + layout[screen].length)
					% layout[screen].length;
		}
		if (focusIndex >= layout[screen].length) {
			focusIndex %= layout[screen].length;
		}
		editing = false;
		display.setSoftKey(softKey);
		dirty = true;
	}

	/**
	 * Setting the screen already shown does nothing. Focus is reset to 0 except when leaving the
	 * error screen, which keeps the field index showError stored.
	 */
	static void setScreen(int s) {
		if (screen == s) {
			return;
		}
		prevScreen = screen;
		screen = s;
		dirty = true;
		loadScreenTexts();
		display.setSoftKey(softKey);

		if (prevScreen != 6) {
			focusIndex = 0;
		}
	}

	/**
	 * The error screen is skipped so the title, soft key and body lines that showError filled in
	 * are not overwritten.
	 */
	static void loadScreenTexts() {
		if (screen == 6) {
			return;
		}
		title = LoginScreen.screenItems[screen].getAttribute("title");
		labels[0] = LoginScreen.screenItems[screen].getAttribute("txt1");
		labels[1] = LoginScreen.screenItems[screen].getAttribute("txt2");
		labels[2] = LoginScreen.screenItems[screen].getAttribute("txt3");
		labels[3] = LoginScreen.screenItems[screen].getAttribute("txt4");
		labels[4] = LoginScreen.screenItems[screen].getAttribute("txt5");
		softKey = LoginScreen.screenItems[screen].getAttribute("softkey");
		if (screen == 3) {
			String content = LoginScreen.screenItems[3].children[0].text;
			try {
				content = GameCanvas.midlet.getAppProperty("SNAP-Mobile-Terms");
				if (content == null) {
					content = "";
				}
			} catch (Exception ex) {
				content = "";
			}
			// The <TERMS> placeholder in the term item's text is replaced by the app property, or
			// by an empty string when it is missing or reading it throws, then wrapped to 168
			// pixels.
			content = XmlNode.replaceAll(
					LoginScreen.screenItems[3].children[0].text, "<TERMS>",
					content);
			bodyLines = fontSmall.wrapLines(content, 168);
		}
	}

	/**
	 * Looks up the error child whose code attribute equals e; if none matches, the previous title,
	 * soft key and body lines stay. The texts are set before setScreen(6) because that call leaves
	 * them alone, and focusIndex is set afterwards so it survives the switch.
	 */
	static void showError(String e, int f) {
		for (int i = 0; i < document.children.length; i++) {
			XmlNode item = document.children[i];
			if (item.tagName.compareTo("error") == 0
					&& item.getAttribute("code").compareTo(e) == 0) {
				bodyLines = fontSmall.wrapLines(item.children[0].text, 168);
				title = item.getAttribute("title");
				softKey = item.getAttribute("softkey");
				break;
			}
		}
		display.setSoftKey(softKey);

		if (e.equals("12"))
			errorKind = 1;
		else {
			errorKind = 0;
		}
		setScreen(6);
		focusIndex = f;
	}

	/**
	 * A null r shows an empty first field with focus there; otherwise focus starts on the button
	 * at layout index 2.
	 */
	static void showResult(String r) {
		setScreen(4);
		messageText = r;
		if (messageText == null) {
			messageText = "";
		}
		secondText = "";
		setFocus(0);
		if (r != null) {
			setFocus(2);
		}
		focusHidden = true;
	}

	/**
	 * Returns 3 on the back mask, 4 when the button at focus 2 is pressed, else 0.
	 */
	static int handleResultKeys(int pressVals, int keyState, int kp) {
		if (editing) {
			int result = TextEntry.handleInput(pressVals, keyState, kp);
			if (result == 1) {
				TextEntry.commitAll();
				editing = false;
				display.setSoftKey(softKey);
				dirty = true;
				focusHidden = true;
				switch (focusIndex) {
				case 0:
					messageText = TextEntry.fullText();
					break;
				case 1:
					secondText = TextEntry.fullText();
					break;
				default:
					break;
				}
			} else if (TextEntry.selecting)
				display.setSoftKey(AppMain.getString(1048589));
			else
				display.setSoftKey(defaultSoftKey);
		} else {
			if ((kp & 20500) != 0) {
				setFocus(focusIndex - 1);
			}

			if ((kp & 41280) != 0) {
				setFocus(focusIndex + 1);
			}

			if ((kp & 262144) != 0) {
				return 3;
			}

			if ((kp & 720928) != 0) {
				switch (focusIndex) {
				case 0:
					TextEntry.start(15, 15, editNameItem, fontNormal, 2);
					TextEntry.replaceText(messageText);
					editing = true;
					display.setSoftKey(defaultSoftKey);
					focusHidden = false;
					break;
				case 1:
					TextEntry.start(65536, 20, AppMain.editTextXml, fontNormal, 0);
					TextEntry.replaceText(secondText);
					editing = true;
					display.setSoftKey(defaultSoftKey);
					focusHidden = false;
					break;
				case 2:
					return 4;
				}

				dirty = true;
			}
		}
		return 0;
	}

	/**
	 * Like showResult but on screen 5, where the button is at index 1.
	 */
	static void showPrompt(String p) {
		setScreen(5);
		messageText = p;
		if (messageText == null) {
			messageText = "";
		}
		setFocus(0);
		if (p != null) {
			setFocus(1);
		}
		focusHidden = true;
	}

	/**
	 * Returns 3 on the back mask, 4 from the button at focus 1, else 0.
	 */
	static int handlePromptKeys(int pressVals, int keyState, int kp) {
		if (editing) {
			int result = TextEntry.handleInput(pressVals, keyState, kp);
			if (result == 1) {
				TextEntry.commitAll();
				editing = false;
				display.setSoftKey(softKey);
				dirty = true;
				focusHidden = true;
				messageText = TextEntry.fullText();
			} else if (TextEntry.selecting)
				display.setSoftKey(AppMain.getString(1048589));
			else
				display.setSoftKey(defaultSoftKey);
		} else {
			if ((kp & 20500) != 0) {
				setFocus(focusIndex - 1);
			}

			if ((kp & 41280) != 0) {
				setFocus(focusIndex + 1);
			}

			if ((kp & 262144) != 0) {
				return 3;
			}

			if ((kp & 720928) != 0) {
				switch (focusIndex) {
				case 0:
					TextEntry.start(15, 15, editNameItem, fontNormal, 2);
					TextEntry.replaceText(messageText);
					editing = true;
					display.setSoftKey(defaultSoftKey);
					focusHidden = false;
					break;
				case 1:
					return 4;
				}

				dirty = true;
			}
		}
		return 0;
	}

	/**
	 * Eight one-pixel columns, each three pixels tall, drop by one row for three columns and then
	 * climb, giving a tick inside the 12x12 box.
	 */
	static void drawCheckMark(Graphics g, int x, int y) {
		g.setColor(0);

		g.fillRect(x + 2, y + 5, 1, 3);
		g.fillRect(x + 3, y + 6, 1, 3);
		g.fillRect(x + 4, y + 7, 1, 3);
		g.fillRect(x + 5, y + 6, 1, 3);
		g.fillRect(x + 6, y + 5, 1, 3);
		g.fillRect(x + 7, y + 4, 1, 3);
		g.fillRect(x + 8, y + 3, 1, 3);
		g.fillRect(x + 9, y + 2, 1, 3);
	}

	/**
	 * The inside is two stacked gradients, each (h-2)/2 rows tall; an 18-pixel field gets 8 rows
	 * each from y+1. The top and left edges use colors[0] and the bottom and right edges
	 * colors[1].
	 */
	static void drawBeveledBox(Graphics g, int x, int y, int w, int h,
									   int[] colors) {
		drawGradient(g, x + 1, y + 1, w - 2, (h - 2) / 2, colors[2],
				colors[3]);
		drawGradient(g, x + 1, y + 1 + (h - 2) / 2, w - 2, (h - 2) / 2,
				colors[4], colors[5]);

		g.setColor(colors[0]);

		g.fillRect(x, y, w, 1);
		g.fillRect(x, y, 1, h);

		g.setColor(colors[1]);

		g.fillRect(x + 1, y + h - 1, w - 1, 1);
		g.fillRect(x + w - 1, y + 1, 1, h - 1);
	}

	/**
	 * Draws one line per row, with the color for row j taken from GameCanvas.blendColor with j and
	 * h.
	 */
	static void drawGradient(Graphics g, int x, int y, int w, int h,
									 int topColor, int bottomColor) {
		for (int j = 0; j < h; j++) {
			g.setColor(GameCanvas.blendColor(topColor, bottomColor,
					j, h));
			g.fillRect(x, y + j, w, 1);
		}
	}

	/**
	 * The dx and dy offsets let the same box be drawn into the buffer at 0,0 or straight onto the
	 * screen by drawCursor.
	 */
	static void drawFieldBox(Graphics g, int dx, int dy, int index,
								   int boxType) {
		g.setColor(0);

		drawBeveledBox(g, dx + layout[screen][index][0], dy
				+ layout[screen][index][1], layout[screen][index][2],
				layout[screen][index][3], boxColors[boxType]);
	}

	static void drawCheckbox(Graphics g, int index, int boxType) {
		g.setColor(0);

		drawBeveledBox(g, layout[screen][index][0],
				layout[screen][index][1], 12, 12, boxColors[boxType]);

		if (rememberFlag) {
			drawCheckMark(g, layout[screen][index][0],
					layout[screen][index][1]);
		}
	}

	/**
	 * A one-pixel black outline surrounds a bevelled box inset by one pixel, with the label
	 * centred across the button's width.
	 */
	static void drawLabeledButton(Graphics g, int index, int boxType,
										  int label) {
		g.setClip(0, 0, 174, 180);

		g.setColor(0);

		g.drawRect(layout[screen][index][0], layout[screen][index][1],
				layout[screen][index][2] - 1, layout[screen][index][3] - 1);

		drawBeveledBox(g, layout[screen][index][0] + 1,
				layout[screen][index][1] + 1,
				layout[screen][index][2] - 2,
				layout[screen][index][3] - 2, tabColors[boxType]);

		fontNormal.drawText(g, labels[label],
				layout[screen][index][0]
						+ layout[screen][index][2] / 2,
				layout[screen][index][1] + 3,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Drawn straight onto the screen after the buffer, so blinking needs no rebuild of the buffer.
	 */
	static void drawFocusRing(Graphics g, int dx, int dy) {
		if (screen == 6) {
			return;
		}
		if (layout[screen][focusIndex][0] < 0) {
			return;
		}
		// blink the focus ring while no field is being edited
		if (focusHidden) {
			if ((GameCanvas.frameCounter & 0x2) == 0) {
				return;
			}
		}

		g.setColor(16737945);

		g.drawRect(dx + layout[screen][focusIndex][0] - 1, dy
				+ layout[screen][focusIndex][1] - 1,
				layout[screen][focusIndex][2] + 1,
				layout[screen][focusIndex][3] + 1);
	}

	static void paintScreen(Graphics defaultGraphics, int cw, int ch)
			throws Exception {
		// 87 and 90 are half of the 174x180 buffer, turning the canvas size into the top-left
		// corner that centres the buffer.
		cw -= 87;
		ch -= 90;

		if (dirty) {
			bufferGraphics.setClip(0, 0, 174, 180);

			bufferGraphics.drawImage(background, 0, 0, Graphics.TOP
					| Graphics.LEFT);

			fontNormal.drawText(bufferGraphics, title, 87, 5,
					Graphics.TOP | Graphics.HCENTER);

			bufferGraphics.setClip(0, 0, 174, 180);
			switch (screen) {
			case 0:
				drawLoginForm(bufferGraphics);
				break;
			case 1:
				drawNameForm(bufferGraphics);
				break;
			case 2:
				drawCreateForm(bufferGraphics);
				break;
			case 3:
				drawTermsForm(bufferGraphics);
				break;
			case 4:
				drawResultForm(bufferGraphics);
				break;
			case 5:
				drawPromptForm(bufferGraphics);
				break;
			case 6:
				drawBodyLines(bufferGraphics);
				break;
			}

			dirty = false;
		}
		// The focus ring and cursor are drawn each frame over the buffer, so they change without a
		// buffer redraw.
		GameCanvas.clearBackground(defaultGraphics);

		defaultGraphics.drawImage(buffer, cw, ch, Graphics.TOP
				| Graphics.LEFT);

		drawFocusRing(defaultGraphics, cw, ch);
		drawCursor(defaultGraphics, cw, ch);
	}

	static void drawLoginForm(Graphics g) {
		drawButtons(g);

		fontNormal.drawText(g, labels[0], 4, 24, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[1], 4, 65, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[2], 22, 106, Graphics.TOP
				| Graphics.LEFT);

		// The text starts two pixels inside the field boxes at 46,39 and 46,80 in layout row 0;
		// the password is drawn with drawMasked.
		fontNormal.drawText(g, loginName, 48, 41, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawMasked(g, loginPassword, 48, 82,
				Graphics.TOP | Graphics.LEFT);
	}

	static void drawNameForm(Graphics g) {
		drawButtons(g);

		fontNormal.drawText(g, labels[0], 4, 24, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[1], 4, 65, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[2], 4, 106, Graphics.TOP
				| Graphics.LEFT);

		fontNormal.drawText(g, name, 48, 41, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawMasked(g, newPassword, 48, 82,
				Graphics.TOP | Graphics.LEFT);
		fontNormal.drawMasked(g, confirmPassword, 48, 124,
				Graphics.TOP | Graphics.LEFT);
	}

	static void drawCreateForm(Graphics g) {
		drawButtons(g);

		fontNormal.drawText(g, labels[0], 4, 24, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[1], 4, 65, Graphics.TOP
				| Graphics.LEFT);

		// The slashes sit between the month, day and year boxes at x 74, 104 and 134; empty date
		// fields show MM, DD and YYYY.
		fontNormal.drawText(g, "/", 95, 82, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, "/", 125, 82, Graphics.TOP
				| Graphics.LEFT);

		fontNormal.drawText(g, email, 8, 41, Graphics.TOP
				| Graphics.LEFT);

		if (birthMonth.length() == 0)
			fontNormal.drawText(g, "MM", 76, 82, Graphics.TOP
					| Graphics.LEFT);
		else {
			fontNormal.drawText(g, birthMonth, 76, 82, Graphics.TOP
					| Graphics.LEFT);
		}
		if (birthDay.length() == 0)
			fontNormal.drawText(g, "DD", 106, 82, Graphics.TOP
					| Graphics.LEFT);
		else {
			fontNormal.drawText(g, birthDay, 106, 82, Graphics.TOP
					| Graphics.LEFT);
		}
		if (birthYear.length() == 0)
			fontNormal.drawText(g, "YYYY", 136, 82, Graphics.TOP
					| Graphics.LEFT);
		else
			fontNormal.drawText(g, birthYear, 136, 82, Graphics.TOP
					| Graphics.LEFT);
	}

	static void drawTermsForm(Graphics g) {
		drawBodyLines(g);

		drawButtons(g);
	}

	/**
	 * Lines are drawn with the small font but spaced by the normal font's character height.
	 */
	static void drawBodyLines(Graphics g) {
		for (int i = 0; i < bodyLines.length; i++) {
			fontSmall.drawText(g, bodyLines[i], 4, 24
							+ fontNormal.charHeight * i, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	static void drawResultForm(Graphics g) {
		drawButtons(g);
		fontNormal.drawText(g, labels[0], 4, 24, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, labels[1], 4, 65, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, messageText, 48, 41, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, secondText, 8, 82, Graphics.TOP
				| Graphics.LEFT);
	}

	static void drawPromptForm(Graphics g) {
		drawButtons(g);
		fontNormal.drawText(g, labels[0], 4, 65, Graphics.TOP
				| Graphics.LEFT);
		fontNormal.drawText(g, messageText, 48, 82, Graphics.TOP
				| Graphics.LEFT);
	}

	static void drawButtons(Graphics g) {
		for (int i = 0; i < layout[screen].length; i++) {
			int boxType = 0;
			// The focused entry uses the style 1 colors; kind -1 on the error screen matches no
			// case and draws nothing.
			if (i == focusIndex) {
				boxType = 1;
			}
			switch (layout[screen][i][4]) {
			case 0:
				drawFieldBox(g, 0, 0, i, boxType);
				break;
			case 1:
				drawCheckbox(g, i, boxType);
				break;
			case 2:
				drawLabeledButton(g, i, boxType, layout[screen][i][5]);
			}
		}
	}

	/**
	 * Only text fields get an edit overlay: the box is redrawn in the editing style, then
	 * TextEntry paints its mode icon and text inside it and its grid over the whole screen.
	 */
	static void drawCursor(Graphics g, int dx, int dy) throws Exception {
		if (!editing) {
			return;
		}
		if (layout[screen][focusIndex][4] == 0) {
			drawFieldBox(g, dx, dy, focusIndex, 2);
			TextEntry.paintModeIcon(g, dx + layout[screen][focusIndex][0], dy
					+ layout[screen][focusIndex][1]);
			TextEntry.paintText(g, dx + layout[screen][focusIndex][0] + 2, dy
					+ layout[screen][focusIndex][1] + 2);
			TextEntry.paintGrid(g, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}
	}
}
