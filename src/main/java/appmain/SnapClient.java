/*
 * Runs the client side of an online game service: callers build ItemList commands, sendCommand
 * queues them, and one worker thread (run) executes each through ServerComm and hands the result
 * to the listener named in the command, mostly onResponse. Blocking callers spin in
 * waitForResponse until cancelWait, a retry or a 90-second timeout ends the wait, then read
 * results from shared fields such as lastCommandOk, timeState and rankingResult. Server errors and
 * buddy events arrive through processServerError and processEvents, which queue dialogs and
 * request retries. On top of this sit login, a per-user status record, a sync that assigns eight
 * match slots among three stores, match scoring and record-store saves.
 */
package appmain;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;
import com.nokia.sm.net.SnapEventListener;
import com.nokia.sm.params.MIDletParameterAdapter;
import com.nokia.sm.params.Parameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

 class SnapClient
   implements ResponseListener, SnapEventListener, Runnable, Constants
 {
   /**
    * True after a version query (assetPhase 1) that failed or matched nothing, and false after one
    * that returned records; read through isNoMatch.
    */
   private static boolean assetNoMatch = false;

   /**
    * Filled from an application property in checkAplVersion and sent as the value the version
    * query must equal.
    */
   public static String aplVersion = "";

   /**
    * Emptied at the start of checkAplVersion and set by parseVersionNotice from the record text
    * for the current language; stays empty when nothing matches.
    */
   public static String versionNotice = "";

   /**
    * Set by logout and by type 1 and 2 server errors, cleared by startSession. While set,
    * sendCommand empties the queue and drops the command, except for unifiedLogout, leaveLobby and
    * leaveGameRoom.
    */
   public static boolean loggedOut = false;

   /**
    * False while waitForResponse is spinning, true otherwise.
    */
   public static boolean waitAllowed = true;
   private MIDlet midlet;
   public AppMain app;
   /**
    * Tells onResponse how to read a listAssets result: 0 runs parseUserAsset on each record, 1
    * runs parseVersionNotice. It is set just before each such query because the response carries
    * no phase of its own.
    */
   private int assetPhase = 0;
   /**
    * Outcome of the last blocking command, written by onResponse on the worker thread and read by
    * the caller after sendCommand returns; it reflects whichever response was handled last.
    */
   private boolean lastCommandOk = false;
   /**
    * Selects the fallback branch at the end of onResponse; only case 0 has handling.
    */
   private int eventMode = 0;
   private int pendingCount = 0;

   /**
    * FIFO of pending command ItemLists. Producers add under this object's monitor and call
    * notifyAll; run waits on the same monitor and removes from the front.
    */
   private Vector commandQueue;
   /**
    * A non-null value here is what isLoggedIn tests; set through applySessionInfo and cleared by
    * setSessionIds with nulls.
    */
   private String webSessionId;
   private String impsSessionId;
   private String snapSessionId;
   private String snapUserId;
   /**
    * Game class id sent with the asset, score, ranking and statistics calls made in run.
    */
   private Integer gameClassId = new Integer(44001);

   /**
    * Replaced by each startSession; the worker thread, logout and startEventPolling all call into
    * the instance held here.
    */
   private ServerComm serverComm;

   /**
    * Cleared by run before each command and set by processServerError while it runs, as message,
    * space, code. The listAssets loops in run stop retrying once it is non-null, and onResponse
    * receives it as the error string.
    */
   private String lastErrorText;

   /**
    * -1 means no error for the current command; otherwise the type passed to processServerError.
    * run pushes dialog 100 for a type-0 error the listener did not handle.
    */
   private int lastErrorType;
   /**
    * Read from an application property in the constructor and passed to createUser.
    */
   private String operatorId;
   /**
    * Set by logout. run's loop ends once it is set, and sendCommand then stops queuing commands.
    */
   private boolean stopped = false;

   /**
    * The current command's asyncListener and name, kept so processServerError can report a type-0
    * error to them. asyncCommand is only overwritten when a command brings a listener.
    */
   private ResponseListener asyncListener = null;
   private String asyncCommand = null;
   /**
    * The flag waitForResponse loops on; cancelWait clears it, usually from the worker thread, to
    * release the waiting caller.
    */
   public static boolean busyWaiting = false;

   /**
    * Login state seen by the previous consumeLoginChange call.
    */
   private boolean wasConnected = false;

   /**
    * Two-element array returned by getServerTimes; callers get this shared array itself, which
    * later calls update in place or replace.
    */
   public long[] timeState;
   /**
    * Consecutive mode-1 syncs whose upload left userAssetFlag false; reaching 4 forces a store
    * sync and resets the count.
    */
   public static int failCount = 0;
   /**
    * Set by every server error and cleared again for type 3.
    */
   public static boolean serverErrorFlag = false;
   /**
    * Set by processServerError for a transient type-3 error. run then skips the listener and
    * releases the wait, and sendCommand clears the flag and queues the same command again.
    */
   public static boolean retryPending = false;

   /**
    * Stored in lower case by login and loginWithDetails and compared with record owners, senders
    * and meta values.
    */
   public String userName = "";

   public String password = "";

   public String sessionKey = "";

   public String dob = "";

   public String region = "";

   /**
    * Default minimum age, replaced by the application property when it is present.
    */
   public int minAge = 13;

   /**
    * Region code passed to the news fetch; updated from the language in getNews.
    */
   public String regionCode = "10";

   /**
    * Messages exposed through getMessages, which reads the "message" item of each entry.
    */
   public static Vector messages = new Vector();

   /**
    * Buddies and their presence status, updated from buddy events and by removeBuddy.
    */
   public ItemRegistry buddyList = null;

   /**
    * Buddy events kept for display. A new event is dropped only when an earlier entry with id 308
    * has the same sender.
    */
   private Vector pendingRequests = null;

   /**
    * Per slot 0..7: 0 empty, 1 held by the game store, 2 by the pool store, 3 by the invitation
    * store.
    */
   public static int[] assetStates = null;

   /**
    * While true, syncAssets also refreshes the pool store and loads invitation names; set by
    * resetState and cleared after a successful sync.
    */
   public static boolean firstRun = true;

   public static AccountService accountService = null;

   /**
    * The three stores that can claim a match slot, in claim order. They are created lazily by the
    * getters, resetState or syncAssets, and dropped by clearCaches.
    */
   private static BattleAssetManager gameStore = null;

   private static AssetSync poolStore = null;

   private static AssetStore invitationStore = null;

   /**
    * Stats of the logged-in user, created once by initPlayerStats.
    */
   public static PlayerStats playerStats;

   /**
    * One entry per match slot, rebuilt by applyMatchResult for that slot.
    */
   public static PlayerStats[] opponentStats = new PlayerStats[8];

   /**
    * Created lazily by getNews and resetState.
    */
   public static ProblemFetcher problemFetcher = null;

   /**
    * True when a status record for the user (for the second flag, for another owner) was sent by
    * someone other than its owner. The first record of a query sets it; later records can only
    * turn it on.
    */
   public static boolean userAssetFlag = false;

   public static boolean opponentAssetFlag = false;

   /**
    * The third client-data value of the last record read for the user or for another owner;
    * syncAssets and uploadUserAsset compare it with the user name.
    */
   public static String userMeta = "";

   public static String opponentMeta = "";

   /**
    * Id of the last user record read by parseUserAsset, also overwritten by every successful
    * uploadAsset response. Whether it is empty decides if uploads carry a replace element.
    */
   public static String userAssetId = "";

   public static String opponentAssetId = "";

   /**
    * Ids of all but the last record returned by a user-record query, or null when there was at
    * most one record or a record had another owner; fetchUserAsset replaces each of them after the
    * query.
    */
   private static String[] assetIds = null;

   /**
    * Loaded once in the constructor from the localized dialog XML: dialogTexts holds code, type
    * and text entries, dialogTypes holds type, title and softkey entries, and showDialog joins
    * them on type.
    */
   private static Vector dialogTexts = null;

   private static Vector dialogTypes = null;

   /**
    * One plus the language index, set by parseVersionNotice; starts at 1.
    */
   public static int levelIndex = 1;

   /**
    * FIFO of dialogs waiting to be shown, each with an Integer code and a text; filled from the
    * worker thread and server callbacks as well as by callers.
    */
   public static Vector pendingDialogs = new Vector();

   public boolean enabled = true;

   /**
    * Local clock reading at the last getServerTimes update, used to advance the cached server
    * time.
    */
   private static long lastTime = 0L;

   /**
    * Step at which the last syncAssets attempt stopped: 0 before a fresh sync, 1 to 5 for the step
    * that failed, -1 after success.
    */
   public int retryStage = 0;

   /**
    * Parallel arrays filled by fetchRankings: index i holds the name, rank and value of the same
    * ranking row.
    */
   public String[] rankingNames = null;

   public int[] rankingRanks = null;

   public int[] rankingValues = null;

   /**
    * Result of the last ranking command, set by onResponse and cleared at the start of
    * fetchRankings.
    */
   private static ItemList rankingResult = null;

   /**
    * Resends of the current blocking command, reset by each sendCommand; processServerError reads
    * it to choose between retrying and showing a dialog.
    */
   private int retryCount = 0;

   /**
    * Text copies of the session ids; a null id becomes the text "null" through string
    * concatenation.
    */
   public String webSessionIdText = "";

   public String impsSessionIdText = "";

   public String snapUserIdText = "";

   public String snapSessionIdText = "";

   SnapClient(MIDlet paramMIDlet, AppMain paramAppMain)
   {
     this.midlet = paramMIDlet;
     this.app = paramAppMain;

     // Created before the worker thread starts, because run waits on this queue.
     this.commandQueue = new Vector();

     try {
       this.accountService = new AccountService(this);

       this.buddyList = new ItemRegistry();

       this.pendingRequests = new Vector();

       this.userAssetId = "";

       this.dialogTexts = new Vector();
       this.dialogTypes = new Vector();
       try {
           // Children tagged dtype become dialogTypes entries and children tagged dialog become
           // dialogTexts entries; other tags are skipped. A failure while reading stops loading
           // and keeps the entries read so far.
           XmlNode localXmlNode = new XmlNode(paramAppMain.getClass(), AppMain.localizePath("snap_dialog.xml"));

           for (int j = 0; j < localXmlNode.children.length; j++)
           {
               XmlNode localNode2 = localXmlNode.children[j];

               ItemList localItemList = new ItemList();

               if (localNode2.tagName.compareTo("dtype") == 0)
               {
                 localItemList.setItem("title", localNode2.getAttribute("title"));
                 localItemList.setItem("type", localNode2.getAttribute("type"));
                 localItemList.setItem("softkey", localNode2.getAttribute("softkey"));

                 this.dialogTypes.addElement(localItemList);
               }

               if (localNode2.tagName.compareTo("dialog") == 0)
               {
                 localItemList.setItem("code", localNode2.getAttribute("code"));
                 localItemList.setItem("type", localNode2.getAttribute("type"));
                 try
                 {
                     // A dialog without child text gets no "str" item; getDialogText skips such
                     // entries, while showDialog still matches them by code.
                     localItemList.setItem("str", localNode2.children[0].text);
                 }
                 catch (Exception localException)
                 {
                 }
                 this.dialogTexts.addElement(localItemList);
               }
           }
       }
       catch (Exception localException)
       {
       }
     }
     catch (RuntimeException localRuntimeException)
     {
     }

     this.operatorId = paramMIDlet.getAppProperty("SNAP-Mobile-OperatorID");
     // Parsed only when the property is present; otherwise minAge stays at 13.
     if (paramMIDlet.getAppProperty("SNAP-Mobile-MinAge") != null) {
         this.minAge = Integer.valueOf(paramMIDlet.getAppProperty("SNAP-Mobile-MinAge")).intValue();
     }
     // Started last, once the queue and tables exist; run blocks until the first command is
     // queued.
     new Thread(this).start();
   }

   public void startSession()
   {
     // Builds a fresh ServerComm each time; run, logout and startEventPolling use whichever
     // instance this field holds.
     this.serverComm = null;
     Parameters.setInstance(new MIDletParameterAdapter(this.midlet));

     this.serverComm = new ServerComm();

     System.out.println("API VERSION:" + this.serverComm.getVersion());

     // Registering this object routes server events and errors to processEvents and
     // processServerError.
     this.serverComm.addSnapEventListener(this);
     // Lets sendCommand queue commands again after an earlier logout or session error.
     loggedOut = false;
   }

   public void logout() {
     // Holds this object's monitor throughout, so nothing is queued or dequeued between clearing
     // the queue and stopping.
     synchronized(this) {
     this.commandQueue.removeAllElements();
     if (isLoggedIn())
       {
         ItemList localItemList = new ItemList();
         localItemList.setItem("cmd", "unifiedLogout");
         localItemList.setItem("listener", this);
         // Not blocking: the caller holds the monitor run needs to take the command off the queue,
         // so a blocking wait here could only end by the 90-second timeout.
         sendCommand(localItemList, false);
       }
     // After this, server events and errors no longer reach this object; stopped then ends run's
     // loop and halts further queuing.
     this.serverComm.removeSnapEventListener(this);
     loggedOut = true;
     this.serverComm.stop();
     this.stopped = true;
     }
   }

   public boolean checkAplVersion() {
      try {
          // Returns false only when reading the property throws; otherwise the result is
          // lastCommandOk from the phase-1 response.
          aplVersion = this.midlet.getAppProperty("SNAP_APL_VERSION");
      }
      catch (Exception localException) {
         return false;
      }

      versionNotice = "";

      ItemList localItemList = new ItemList();

      this.lastCommandOk = false;
      // Phase 1 makes onResponse parse the result with parseVersionNotice, which fills
      // versionNotice.
      this.assetPhase = 1;
      // Query: System records whose languageTags[0] field equals the application's version string,
      // with start and count both -1.
      localItemList.setItem("cmd", "listAssets");
      localItemList.setItem("asset", "System");
      localItemList.setItem("comparison", "eq");
      localItemList.setItem("criteria", languageTags[0]);
      localItemList.setItem("value", aplVersion);
      localItemList.setItem("start", new Integer(-1));
      localItemList.setItem("count", new Integer(-1));
      localItemList.setItem("listener", this);
      sendCommand(localItemList, true);

      // True both when records came back and when the server reported no match (991); isNoMatch
      // tells these apart.
      return this.lastCommandOk;
   }

   public boolean isNoMatch() {
       return assetNoMatch;
   }

   // timeState[0] holds the server time, timeState[1] the local time of the last update.
   public long[] getServerTimes(boolean refresh)
   {
     // Without a session no request is made; timeState[0] = -1 tells the caller there is no server
     // time, and timeState[1] keeps its old value.
     if (!isLoggedIn())
     {
       if (this.timeState == null)
       {
         this.timeState = new long[2];
       }
       this.timeState[0] = -1L;
       return this.timeState;
     }
     // A request is made on refresh, on the first call, or after an earlier failure left
     // timeState[0] negative; otherwise the cached time is only advanced locally.
     if ((refresh) || (this.timeState == null) || (this.timeState[0] < 0L))
     {
       // Replaced before sending because onResponse writes the server time into timeState[0] of
       // this new array.
       this.timeState = new long[2];
       ItemList localManObj = new ItemList();
       localManObj.setItem("cmd", "getTime");
       localManObj.setItem("listener", this);
       sendCommand(localManObj, true);
       if (!this.lastCommandOk) {
         this.timeState[0] = -1L;
         return this.timeState;
       }
       // Reset so the elapsed time added below counts only from when the answer arrived.
       this.lastTime = now();
     }
     // Advances the server time by the local time since the last update. E.g. server time
     // 1,000,000 cached at local 5,000 and a call at local 7,000 gives timeState = {1,002,000,
     // 7,000}, and lastTime becomes 7,000.
     this.timeState[1] = now();
     this.timeState[0] += (this.timeState[1] - this.lastTime);
     this.lastTime = now();
     return this.timeState;
   }

   public long now() {
     return System.currentTimeMillis();
   }

   public String[] getMessages() {
     // Returns null, not an empty array, when there are no messages.
     if ((messages == null) || (messages.size() == 0)) {
       return null;
     }
     String[] arrayOfString = new String[messages.size()];
     for (int i = 0; i < messages.size(); i++) {
       arrayOfString[i] = ((ItemList)messages.elementAt(i)).getString("message");
     }
     return arrayOfString;
   }

   public void clearCaches() {
       // Dropping the stores and then calling resetState leaves fresh empty stores, every slot at
       // 0 and firstRun set.
       assetStates = null;
       gameStore = null;
       poolStore = null;
       invitationStore = null;
       problemFetcher = null;
       opponentStats = new PlayerStats[8];

       System.gc();
       resetState();
   }

   protected int getMinAge() {
     return this.minAge;
   }

   public boolean isLoggedIn() {
     // Only the web session id counts; the other three ids are not checked.
     return this.webSessionId != null;
   }

   public Integer getGameClassId() {
     return this.gameClassId;
   }

   public String getUserName() {
     // Without a session, falls back to the app's current user, which also covers the null
     // userName left by clearSession.
     if (isLoggedIn()) {
       return this.userName;
     }
     return this.app.currentUser;
   }

   public boolean consumeLoginChange() {
     // True once per change from logged out to logged in. E.g. states out, in, in, out, in give
     // false, true, false, false, true.
     if ((!this.wasConnected) && (isLoggedIn())) {
       this.wasConnected = true;
       return true;
     }
     this.wasConnected = isLoggedIn();
     return false;
   }

   public Vector getPendingRequests() {
     return this.pendingRequests;
   }

   public boolean initPlayerStats() {
     if (playerStats == null) {
       int flag;
       String name;
       try {
         // A missing or non-numeric flag property makes valueOf throw, giving flag 0 and name "-";
         // a flag of 0 also forces the name to "-".
         flag = Integer.valueOf(this.midlet.getAppProperty("SNAP-SEREB-FLG")).intValue();
         name = this.midlet.getAppProperty("SNAP-SEREB-NAME");
       }
       catch (Exception localException) {
         flag = 0;
         name = "-";
       }
       if (flag == 0) {
         name = "-";
       }
       // Built once, with the user name at the first call; later calls reuse it and only sync
       // again.
       playerStats = new PlayerStats(getUserName(), this, flag, name);
     }
     playerStats.sync();
     // True only when sync completed and reported error state 0.
     return playerStats.synced && playerStats.errorState == 0;
   }

   public String[] getNews() {
     if (this.problemFetcher == null) {
       this.problemFetcher = new ProblemFetcher(this);
     }

     // Languages 0 to 4 pick a region code; any other language keeps the code from the previous
     // call, initially "10".
     switch(this.app.language) {
        case 0:
            this.regionCode = "10";
            break;
        case 1:
            this.regionCode = "02";
            break;
        case 2:
            this.regionCode = "05";
            break;
        case 3:
            this.regionCode = "03";
            break;
        case 4:
            this.regionCode = "04";
            break;
        default:
            break;
     }

     return this.problemFetcher.getNews(this.regionCode);
   }

   public boolean hasAssetChanges()
   {
     // True when any slot is held by a store; false before the slot array exists or when every
     // slot is 0.
     if (this.assetStates == null) {
       return false;
     }
     for (int i = 0; i < this.assetStates.length; i++) {
       if (this.assetStates[i] != 0) {
         return true;
       }
     }
     return false;
   }

   public void resetState()
   {
     // Creates only what is missing and keeps existing stores, then marks every slot empty.
     if (this.assetStates == null) {
       this.assetStates = new int[8];
     }
     if (this.gameStore == null) {
       this.gameStore = new BattleAssetManager(this);
     }
     if (this.poolStore == null) {
       this.poolStore = new AssetSync(this);
     }
     if (this.invitationStore == null) {
       this.invitationStore = new AssetStore(this);
     }
     if (this.problemFetcher == null) {
       this.problemFetcher = new ProblemFetcher(this);
     }
     for (int i = 0; i < this.assetStates.length; i++) {
       this.assetStates[i] = 0;
     }
     // firstRun makes the next syncAssets repeat the pool-store and invitation-store steps.
     this.firstRun = true;
   }

   public boolean syncAssetsFast()
   {
     // Reset once before the loop, so the first attempt runs every step and a later attempt
     // resumes at the step syncAssets stored in retryStage. Three mode-0 attempts, 500 ms apart.
     this.retryStage = 0;
     for (int i = 0; i < 3; i++)
     {

       if (syncAssets(0)) {
         return true;
       }
       try
       {
         System.gc();
         Thread.sleep(500L);
       } catch (Exception localException) {
       }
     }
     return false;
   }

   public boolean syncAssetsSlow()
   {
     // Like syncAssetsFast but in mode 1, which includes the stores only when needed, with 1000 ms
     // between the three attempts.
     this.retryStage = 0;
     for (int i = 0; i < 3; i++)
     {

       if (syncAssets(1)) {
         return true;
       }
       try
       {
         System.gc();
         Thread.sleep(1000L);
       } catch (Exception localException) {
       }
     }
     return false;
   }

   // retryStage remembers the step that failed so the next attempt resumes there.
   private boolean syncAssets(int mode)
   {
     boolean syncStores = false;

     // The user-record steps run only on a fresh sync; resumed attempts skip them.
     if (this.retryStage == 0) {
       // In mode 1 the user record is read first, and a record sent by someone else makes this
       // sync include the stores.
       if (mode != 0) {
         fetchUserAsset(getUserName());
         syncStores = this.userAssetFlag;
       }

       // Owner, sender and meta are all the user's own name here.
       uploadUserAsset(getUserName(), getUserName(), getUserName());
       // Trace for mode 1: four calls in a row with the flag false raise failCount to 4, which
       // exceeds 3, so the fourth forces a store sync and resets the count. Mode 0 resets it every
       // time.
       if (!this.userAssetFlag) {
           this.failCount+=1;
       }
       else {
           this.failCount = 0;
       }
       if (mode == 0)
           this.failCount = 0;

       if (this.failCount > 3) {
           this.failCount = 0;
           syncStores = true;
       }

       // In mode 0, or when the stored meta is no longer the user's name, player stats reload
       // their assets; in the second case scores are reported as well.
       if ((mode == 0) || (!this.userMeta.equals(getUserName()))) {
         this.playerStats.fetchAssets(false);

         if (!this.userMeta.equals(getUserName())) {
              this.playerStats.reportScores();
         }

       }

     }

     // Mode 0 always syncs the stores; mode 1 only when syncStores was set above. Each failing step
     // stores its number in retryStage and returns.
     if ((mode == 0) || ((mode == 1) && (syncStores)))
     {

       // Stage 1, the game store sync, runs on every store sync.
       if (this.retryStage <= 1)
       {
         if (this.gameStore == null) {
           this.gameStore = new BattleAssetManager(this);
         }
         if (!this.gameStore.synchronize()) {
           this.retryStage = 1;
           return false;
         }
       }
       // Stages 2 and 3 run only while firstRun is set, that is on the first sync after
       // construction or resetState.
       if ((this.firstRun) && (this.retryStage <= 2))
       {
         if (this.poolStore == null) {
           this.poolStore = new AssetSync(this);
         }
         if (!this.poolStore.refreshAssets()) {
           this.retryStage = 2;
           return false;
         }
       }
       if ((this.firstRun) && (this.retryStage <= 3))
       {
         if (this.invitationStore == null) {
           this.invitationStore = new AssetStore(this);
         }
         // Names load only in mode 0. loadAssets below relies on invitationStore, created here or by
         // resetState.
         if ((mode == 0) && (!this.invitationStore.loadNames())) {
           this.retryStage = 3;
           return false;
         }
       }

       // Stage 4 loads invitation assets on every store sync.
       if (this.retryStage <= 4)
       {
         if (!this.invitationStore.loadAssets()) {
           this.retryStage = 4;
           return false;
         }
       }
     }

     // Stage 5: if a slot holds a game in state 1 or 2 with no time left, the game store syncs
     // once more; the loop stops at the first such slot.
     if (this.retryStage <= 5) {
     for (int i = 0; i < 8; i++)
     {

       if ((this.gameStore.findAsset(i) != null) && ((this.gameStore.getState(i) == 1) || (this.gameStore.getState(i) == 2)) && (!this.gameStore.hasTimeLeft(i)))
       {
         if (!this.gameStore.synchronize()) {
           this.retryStage = 5;
           return false;
         }
         break;
       }

     }
     }

     // Created here in case resetState has not run yet.
     if (this.assetStates == null) {
       this.assetStates = new int[8];
     }

     // Every slot is recomputed from the stores below, starting from empty.
     for (int i = 0; i < 8; i++)
     {

       this.assetStates[i] = 0;
     }

     // Slots are claimed in order: game store, then pool store, then invitation store. A later
     // store's entry for a slot already claimed elsewhere is deleted from that later store. E.g. a
     // slot with both a game-store and a pool-store entry ends as 1, and the pool entry is
     // removed.
     for (int i = 0; i < 8; i++)
     {
       if (this.gameStore.findAsset(i) != null) {
         this.assetStates[i] = 1;
       }

     }

     for (int i = 0; i < 8; i++)
     {

       if (this.poolStore.getTypeForTable(i) != -1) {
         if ((this.assetStates[i] == 0) || (this.assetStates[i] == 2))
         {
           this.assetStates[i] = 2;
         } else {
           this.poolStore.deleteAsset(i);
         }
       }
     }

     for (int i = 0; i < 8; i++)
     {

       if (this.invitationStore.findAsset(i) != null) {
         if ((this.assetStates[i] == 0) || (this.assetStates[i] == 3))
         {
           this.assetStates[i] = 3;
         } else {
           this.invitationStore.deleteAsset(i);
         }
       }
     }
     // Later syncs skip stages 2 and 3 until resetState sets the flag again.
     this.firstRun = false;

     GameCanvas.repaintAll();
     // Marks success; syncAssetsFast and syncAssetsSlow set it back to 0 before the next sync.
     this.retryStage = -1;
     return true;
   }

   public BattleAssetManager getGameStore()
   {
     // Created on first use when neither sync nor resetState has built it.
     if (this.gameStore == null) {
       this.gameStore = new BattleAssetManager(this);
     }
     return this.gameStore;
   }

   public AssetSync getPoolStore()
   {
     if (this.poolStore == null) {
       this.poolStore = new AssetSync(this);
     }
     return this.poolStore;
   }

   public AssetStore getInvitationStore()
   {
     if (this.invitationStore == null) {
       this.invitationStore = new AssetStore(this);
     }
     return this.invitationStore;
   }

   public boolean fetchUserAsset(String owner)
   {
     ItemList localItemList = new ItemList();

     // Phase 0 makes onResponse hand each returned record to parseUserAsset, which updates the
     // user or opponent fields and assetIds.
     this.lastCommandOk = false;
     this.assetPhase = 0;


     localItemList.setItem("cmd", "listAssets");
     localItemList.setItem("asset", "userUpFlg");
     localItemList.setItem("comparison", "eq");
     // Query: userUpFlg records whose owner field, tagged shortCodes[0], equals owner.
     localItemList.setItem("criteria", shortCodes[0]);

     localItemList.setItem("value", owner);
     localItemList.setItem("start", new Integer(-1));
     localItemList.setItem("count", new Integer(-1));
     localItemList.setItem("listener", this);
     sendCommand(localItemList, true);

     // Each older record, all but the last returned, is replaced through clearAsset. Each clear
     // rewrites lastCommandOk and, on success, userAssetId, so after clears the returned value is
     // the outcome of the last clear.
     if (this.assetIds != null) {
       for (int i = 0; i < this.assetIds.length; i++) {
         clearAsset(this.assetIds[i]);
       }
     }

     return this.lastCommandOk;
   }

   public boolean uploadUserAsset(String owner, String sender, String meta)
   {
     // A failed lookup stops here; a lookup with no match counts as success and continues.
     if (!fetchUserAsset(owner)) {
       return false;
     }

     // A null meta keeps the stored one: the user's meta for the user's own record, otherwise the
     // opponent's.
     if (meta == null) {
       if (owner.equals(getUserName())) {
         meta = this.userMeta;
       }
       else {
         meta = this.opponentMeta;
       }

     }

     // Returns true without uploading when meta is not the user's name and a record id is known,
     // and either the user writes their own record while no foreign-sent one exists, or writes
     // another owner's record that already has a foreign-sent one.
     if ((!meta.equals(getUserName())) &&
       (!this.userAssetId.equals("")))
     {
       if ((owner.equals(getUserName())) && (sender.equals(getUserName())) && (!this.userAssetFlag))
       {
         return true;


       }
       else if ((!owner.equals(getUserName())) && (sender.equals(getUserName())) && (this.opponentAssetFlag))
       {
         return true;
       }

     }

     this.lastCommandOk = false;

     String str1 = "<asset>";
     // With a known userAssetId the upload carries a replace element, naming userAssetId for the
     // user's record and opponentAssetId for any other owner.
     if (!this.userAssetId.equals("")) {
       str1 = str1 + "<arena-data version='1.0'>";
       str1 = str1 + "<replace_asset id='";
       if (owner.equals(getUserName()))
         str1 = str1 + this.userAssetId;
       else {
         str1 = str1 + this.opponentAssetId;
       }
       str1 = str1 + "' />";
       str1 = str1 + "</arena-data>";
     }
     str1 = str1 + "<client-data>";
     // An empty meta falls back to the opponent's stored meta, then to "-".
     if ((meta == null) || (meta.equals(""))) {
       meta = this.opponentMeta;
       if ((meta == null) || (meta.equals(""))) {
         meta = "-";
       }
     }
     // The three client-data tags are named by shortCodes and hold owner, sender and meta, the
     // same tags parseUserAsset reads back.
     str1 = str1 + "<" + shortCodes[0] + ">" + owner + "</" + shortCodes[0] + ">";
     str1 = str1 + "<" + shortCodes[1] + ">" + sender + "</" + shortCodes[1] + ">";
       str1 = str1 + "<" + shortCodes[2] + ">" + meta + "</" + shortCodes[2] + ">";

     str1 = str1 + "</client-data>";
     str1 = str1 + "</asset>";
     ItemList manObj = new ItemList();
       manObj.setItem("cmd", "uploadAsset");
       manObj.setItem("asset", "userUpFlg");
       manObj.setItem("metaData", str1);
       // The description is always the user's name, whoever the owner is.
       manObj.setItem("description", getUserName());
       manObj.setItem("buff", "d".getBytes());
       manObj.setItem("locate", new Integer(10));
       manObj.setItem("listener", this);
       sendCommand(manObj, true);

       // lastCommandOk comes from onResponse's handling of the uploadAsset answer, which also
       // stores the returned id in userAssetId.
       if (this.lastCommandOk) {
           return true;
       }


     return false;
   }

   public boolean clearAsset(String assetId)
   {
     this.lastCommandOk = false;

     // Builds metadata with only the replace element for assetId and no client-data, so the
     // uploaded record carries no owner, sender or meta tags.
     String str1 = "<asset>";

     str1 = str1 + "<arena-data version='1.0'>";
     str1 = str1 + "<replace_asset id='";
     str1 = str1 + assetId;

     str1 = str1 + "' />";
     str1 = str1 + "</arena-data>";

     str1 = str1 + "</asset>";
         ItemList manObj = new ItemList();
         manObj.setItem("cmd", "uploadAsset");
         manObj.setItem("asset", "userUpFlg");
         manObj.setItem("metaData", str1);
         manObj.setItem("description", getUserName());
         manObj.setItem("buff", "d".getBytes());
         manObj.setItem("locate", new Integer(10));
         manObj.setItem("listener", this);
         sendCommand(manObj, true);
     if (this.lastCommandOk) {
         return true;
     }

     return false;
   }

   /**
    * Applies the result of the match in slot paramInt (0..7) to both players' stats and saves
    * them. Returns false without changes when there is no game store or the match state is below
    * 3.
    */
   public boolean applyMatchResult(int paramInt)
   {
     int rowStart = 0;
     if (this.gameStore == null) {
       return false;
     }
     this.gameStore.getOpponent(paramInt);

     // Only states 3 and 4 count as a win or loss below; any higher state also passes this check
     // and is scored as a draw.
     int state = this.gameStore.getState(paramInt);
     if (state < 3) {
       return false;
     }

     // Decides which of states 3 and 4 is the player's win: 3 when local, 4 when not.
     boolean isLocal = this.gameStore.isLocal(paramInt);

     // The opponent's stats are reloaded for every result rather than reused.
     this.opponentStats[paramInt] = new PlayerStats(this.gameStore.getOpponent(paramInt), this, 0, "-");
     this.opponentStats[paramInt].sync();

     // gap is the absolute score gap; ahead is 1 only when the player is strictly ahead.
     int gap = this.playerStats.score - this.opponentStats[paramInt].score;
     int ahead = gap > 0 ? 1 : 0;
     gap = Math.abs(gap);
     // Each table row holds three values: score gap threshold, points for the stronger and for the weaker player.
     for (int row = 0; row < Constants.scoreLevelTable.length / 3; row++) {
       rowStart = 3 * row;
       if (gap < Constants.scoreLevelTable[(row * 3)]) {
         rowStart = 3 * (row - 1);
         break;
       }

       if ((row == Constants.scoreLevelTable.length / 3 - 1) && (gap >= Constants.scoreLevelTable[(row * 3)]))
       {
         rowStart = 3 * row;


       }

     }

     // Copied before the branch below changes the counts, so the score weighting further down uses
     // pre-match figures.
     int playerWins = this.playerStats.wins;
     int playerLosses = this.playerStats.losses;
     int playerDraws = this.playerStats.draws;

     int opponentWins = this.opponentStats[paramInt].wins;
     int opponentLosses = this.opponentStats[paramInt].losses;
     int opponentDraws = this.opponentStats[paramInt].draws;

     int points = 0;
     // State 3 on a local match, or 4 on a remote one, credits wins to the player and losses to
     // the opponent. The mirror case does the reverse, and any other state counts draws for both.
     // points takes column 1 or 2 of the chosen row depending on who was ahead.
     if (((isLocal) && (state == 3)) || ((!isLocal) && (state == 4)))
     {
       this.playerStats.wins += 1;
       this.opponentStats[paramInt].losses += 1;

       if (ahead != 0) points = Constants.scoreLevelTable[(rowStart + 1)];
       else points = Constants.scoreLevelTable[(rowStart + 2)];

     }
     else if (((isLocal) && (state == 4)) || ((!isLocal) && (state == 3)))
     {
       this.playerStats.losses += 1;
       this.opponentStats[paramInt].wins += 1;
       // A loss takes the mirror column with a minus sign: a player who was ahead loses column 2,
       // one who was behind loses column 1.
       if (ahead != 0) points = -Constants.scoreLevelTable[(rowStart + 2)];
       else points = -Constants.scoreLevelTable[(rowStart + 1)];

     }
     else
     {
       this.playerStats.draws += 1;
       this.opponentStats[paramInt].draws += 1;
       // A draw moves the score by a third of column 2, rounded toward zero: down when ahead, up
       // when behind, not at all when level. E.g. a column value of 10 gives -3 or +3.
       if (ahead != 0) points = -Constants.scoreLevelTable[(rowStart + 2)] / 3;
         else points = Constants.scoreLevelTable[(rowStart + 2)] / 3;
           if (gap == 0) points = 0;

     }

     // Counts are those from before this match. The player's score moves by points once only when
     // there are at least 10 games and exactly two of the three counts are 2 or more; otherwise it
     // moves by five times points. E.g. counts 6, 3, 1 with points = 8 give +8, while 4, 3, 3 give +40.
     if ((playerWins + playerLosses + playerDraws >= 10) && (((playerWins >= 2) && (playerLosses >= 2) && (playerDraws < 2)) || ((playerWins >= 2) && (playerLosses < 2) && (playerDraws >= 2)) || ((playerWins < 2) && (playerLosses >= 2) && (playerDraws >= 2))))
     {
       this.playerStats.score += points;
     }
     else
     {
       this.playerStats.score += points * 5;
     }

     // The opponent moves by -points once when they have at least 10 games and any count is 2 or
     // more, else by five times that. E.g. points 8 with counts 1, 1, 8 give -8; counts 3, 2, 1 (6
     // games) give -40.
     if ((opponentWins + opponentLosses + opponentDraws >= 10) && ((opponentWins >= 2) || (opponentLosses >= 2) || (opponentDraws >= 2)))
     {
       this.opponentStats[paramInt].score -= points;
     }
     else
     {
       this.opponentStats[paramInt].score -= points * 5;
     }

     // With getEndReason 3, one side loses 5 and the other gains 20 in experience. Any other value gives
     // both sides 20 and bumps one counter chosen by the code.
     if (this.gameStore.getEndReason(paramInt) == 3)
     {
       // The losing side is found as in the win/loss branch above, and it also gets a timeout
       // counted.
       if (((!isLocal) && (state == 3)) || ((isLocal) && (state == 4)))
       {
         this.playerStats.experience -= 5;
         this.opponentStats[paramInt].experience += 20;
         this.playerStats.timeouts += 1;
       }
       else
       {
         this.playerStats.experience += 20;
         this.opponentStats[paramInt].experience -= 5;
         this.opponentStats[paramInt].timeouts += 1;
       }

     }
     else
     {
         this.playerStats.experience += 20;
         this.opponentStats[paramInt].experience += 20;

         // End reason 1 credits a checkmate to the winner, 2 a resignation to the loser, and 4 to
         // 10 bump only the player's own counter; other values add no counter.
         switch (this.gameStore.getEndReason(paramInt)) {
         case 1:
             if (((isLocal) && (state == 3)) || ((!isLocal) && (state == 4)))
                 this.playerStats.checkmates += 1;
               else
                 this.opponentStats[paramInt].checkmates += 1;

             break;
         case 2:
             if (((isLocal) && (state == 3)) || ((!isLocal) && (state == 4)))
                 this.opponentStats[paramInt].resignations += 1;
             else
                 this.playerStats.resignations += 1;

             break;
         case 4:
             this.playerStats.stalemates += 1;
             break;
         case 5:
             this.playerStats.materialDraws += 1;
             break;
         case 6:
             this.playerStats.repetitionDraws += 1;
             break;
         case 7:
             this.playerStats.perpetualChecks += 1;
             break;
         case 8:
             this.playerStats.fiftyMoveDraws += 1;
             break;
         case 9:
             this.playerStats.moveLimitDraws += 1;
             break;
         case 10:
             this.playerStats.adtCount += 1;
             break;
         default:
             break;
         }
     }

     // experience is never saved below zero.
     if (this.playerStats.experience < 0) this.playerStats.experience = 0;
     if (this.opponentStats[paramInt].experience < 0) this.opponentStats[paramInt].experience = 0;

     // The opponent's stats are sent first, then the player's, each with all fifteen values.
     this.opponentStats[paramInt].sendScores(this.opponentStats[paramInt].score, this.opponentStats[paramInt].wins, this.opponentStats[paramInt].losses, this.opponentStats[paramInt].draws, this.opponentStats[paramInt].experience, this.opponentStats[paramInt].timeouts, this.opponentStats[paramInt].checkmates, this.opponentStats[paramInt].resignations, this.opponentStats[paramInt].adtCount, this.opponentStats[paramInt].stalemates, this.opponentStats[paramInt].materialDraws, this.opponentStats[paramInt].repetitionDraws, this.opponentStats[paramInt].perpetualChecks, this.opponentStats[paramInt].fiftyMoveDraws, this.opponentStats[paramInt].moveLimitDraws);
     this.playerStats.sendScores(this.playerStats.score, this.playerStats.wins, this.playerStats.losses, this.playerStats.draws, this.playerStats.experience, this.playerStats.timeouts, this.playerStats.checkmates, this.playerStats.resignations, this.playerStats.adtCount, this.playerStats.stalemates, this.playerStats.materialDraws, this.playerStats.repetitionDraws, this.playerStats.perpetualChecks, this.playerStats.fiftyMoveDraws, this.playerStats.moveLimitDraws);


     return true;
   }

   public int login(String name, String password) {
     // The name is stored in lower case but passed to the account service as given.
     this.userName = name.toLowerCase();
     this.password = password;
     // A fresh ServerComm is built before the account service logs in.
     startSession();

     int i = this.accountService.login(name, password);
     // Clears the canvas wait flag once login returns, whatever the result.
     GameCanvas.waiting = false;
     return i;
   }

   public void startEventPolling()
   {
     // Captured so the thread polls the ServerComm current at this call even if startSession later
     // replaces the field; the call bypasses the command queue and the worker thread.
     final ServerComm localServerComm = this.serverComm;
     new Thread(new Runnable()
     {
       public void run() {
         localServerComm.retrieveAllEvents();
       }
     }
     ).start();
   }

   public void clearSession() {
     // Credentials become null, not empty; without a session, getUserName then falls back to
     // app.currentUser.
     this.userName = null;
     this.password = null;
     this.sessionKey = null;
     this.region = null;
     this.dob = null;

     // Caches, queue, account and session ids are cleared only while a session exists; pending
     // dialogs are cleared either way.
     if (isLoggedIn()) {
         clearCaches();
         this.commandQueue.removeAllElements();
         this.accountService.logout();
         setSessionIds(null, null, null, null);
     }
     clearDialogs();
   }

   public void sendBuddyMessage(String name, String message, boolean challenge) {
     if (challenge)
     {
       // processEvents recognises this prefix and keeps such messages out of pending requests and
       // buddy extras.
       message = "+++ ChAlLeNgE +++: " + message;
     }
     ItemList localItemList = new ItemList();
     localItemList.setItem("cmd", "sendBuddyMessage");
     localItemList.setItem("name", name.toLowerCase());
     localItemList.setItem("msg", message);
     localItemList.setItem("listener", this);
     localItemList.setItem("asyncListener", this);
     // Blocks until onResponse releases the wait; a type-0 error also reaches onResponse through
     // asyncListener.
     sendCommand(localItemList, true);
   }

   public boolean requestBuddy(String paramString1, String paramString2)
   {
     String str2 = paramString1.toLowerCase();
     // Names shorter than four characters push dialog 1 and send nothing.
     if ((str2 == null) || (str2.equals("")) || (str2.length() < 4)) {
       pushDialog(1, getDialogText(1));
       return false;
     }
     ItemList localItemList = new ItemList();
     localItemList.setItem("cmd", "requestBuddy");
     localItemList.setItem("name", str2);
     localItemList.setItem("msg", paramString2);
     localItemList.setItem("listener", this);
     localItemList.setItem("asyncListener", this);
     sendCommand(localItemList, true);
     return true;
   }

   public void removeBuddy(String paramString) {
     String str2 = paramString.toLowerCase();
     ItemList localItemList = new ItemList();
     localItemList.setItem("cmd", "removeBuddy");
     localItemList.setItem("name", str2);
     localItemList.setItem("listener", this);

     localItemList.setItem("asyncListener", this);
     sendCommand(localItemList, true);
     // The local entry is removed after the blocking call returns, whether or not the server
     // accepted it.
     this.buddyList.remove(str2);
   }

   public void acceptBuddy(String paramString) {
     String str2 = paramString.toLowerCase();
     ItemList localItemList = new ItemList();
     localItemList.setItem("cmd", "acceptBuddyRequest");
     localItemList.setItem("name", str2);
     localItemList.setItem("listener", this);
     localItemList.setItem("asyncListener", this);
     sendCommand(localItemList, true);
   }

   public void declineBuddy(String paramString) {
     String str2 = paramString.toLowerCase();
     ItemList localItemList = new ItemList();
     localItemList.setItem("cmd", "declineBuddyRequest");
     localItemList.setItem("name", str2);
     localItemList.setItem("listener", this);
     localItemList.setItem("asyncListener", this);
     sendCommand(localItemList, true);
   }

   public int loginWithDetails(String name, String password, String region, String dob) {
     startSession();
       // Returns -1 and sends nothing when a session already exists; otherwise the account
       // service's result.
       int j=-1;
       if (!isLoggedIn()) {
           this.userName = name.toLowerCase();
           this.password = password;
           this.dob = dob;
           this.region = region;
           j = this.accountService.createUser(name, password, dob, region);
           GameCanvas.waiting = false;
       }

     return j;
   }

   public boolean fetchRankings(int mode, int stat, String user)
   {
     // Cleared so a failed request cannot reuse an older result.
     rankingResult = null;

     ItemList localItemList = new ItemList();

     this.lastCommandOk = false;
     // Mode 0 asks for the top 10; mode 1 for 5 entries above and 4 below user. stat
     // indexes Constants.reportCodes.
     if (mode == 0)
     {
       localItemList.setItem("cmd", "getTopRankings");
       localItemList.setItem("gcid", new Integer(getGameClassId().intValue()));

       localItemList.setItem("stat", Constants.reportCodes[stat]);

       localItemList.setItem("count", new Integer(10));
       localItemList.setItem("listener", this);
     }

     if (mode == 1)
     {
       localItemList.setItem("cmd", "getProximityRankings");
       localItemList.setItem("gcid", new Integer(getGameClassId().intValue()));

       localItemList.setItem("stat", Constants.reportCodes[stat]);

       localItemList.setItem("cntup", new Integer(5));
       localItemList.setItem("cntdown", new Integer(4));
       localItemList.setItem("username", user);
       localItemList.setItem("listener", this);
     }

     sendCommand(localItemList, true);
     // Success needs an ok response, a result and a non-empty list; an empty list returns false
     // and leaves the previous arrays in place.
     if ((this.lastCommandOk) && (this.rankingResult != null))
     {
       Vector localVector = this.rankingResult.getList("rankingList");
       if (localVector.size() == 0) {
         return false;
       }
       this.rankingNames = new String[localVector.size()];
       this.rankingRanks = new int[localVector.size()];
       this.rankingValues = new int[localVector.size()];
       for (int i = 0; i < localVector.size(); i++) {
         ItemList localItemList1 = (ItemList)localVector.elementAt(i);
         this.rankingNames[i] = localItemList1.getString("userName");
         this.rankingRanks[i] = localItemList1.getInteger("rank");
         this.rankingValues[i] = localItemList1.getInteger("value");
       }
       return true;
     }
     return false;
   }

   // Queues a command for the worker thread; when blocking is set, blocks until the response arrives and retries on request.
   public void sendCommand(ItemList command, boolean blocking)
   {
     // createUser starts at 10, so processServerError never retries it (that needs fewer than 5)
     // and shows no type-3 dialog for it (that needs fewer than 10).
     this.retryCount = 0;
     if (command.getString("cmd").equals("createUser"))
     {
       this.retryCount = 10;
     }

     // While logged out, anything but the three exit commands empties the queue and is dropped,
     // and the method returns without waiting.
     if ((this.loggedOut) && (!command.getString("cmd").equals("unifiedLogout")) && (!command.getString("cmd").equals("leaveLobby")) && (!command.getString("cmd").equals("leaveGameRoom")))
     {
       this.commandQueue.removeAllElements();
     }
     else
     {
       while (true)
       {
         synchronized (this)
         {
           // handleCommand here always returns false, so any command reaching this point is queued
           // and the worker woken.
           if (!this.stopped) {
             if (!(handleCommand(command))) {
                 this.commandQueue.addElement(command);
                 notifyAll();
             }
           }
         }

         if (!blocking) {
           return;
         }
         // After the wait, a retry requested by processServerError clears the flag, counts one
         // more retry and queues the same command again; otherwise the loop ends.
         waitForResponse();
         if (!retryPending) {
           break;
         }
         retryPending = false;
         this.retryCount += 1;
       }
     }
   }

   protected boolean handleCommand(ItemList command)
   {
     return false;
   }

   public void applySessionInfo(ItemList paramManObj)
   {
     // A null argument is ignored and keeps the current ids.
     if (paramManObj == null) {
       return;
     }
     setSessionIds(paramManObj.getString("webSessionID"), paramManObj.getString("impsSessionID"), paramManObj.getString("snapSessionID"), paramManObj.getString("snapUserID"));
   }

   private void setSessionIds(String paramString1, String paramString2, String paramString3, String paramString4)
   {
     this.webSessionId = paramString1;
     this.impsSessionId = paramString2;
     this.snapSessionId = paramString3;
     this.snapUserId = paramString4;

     this.webSessionIdText = ("" + paramString1);
     this.impsSessionIdText = ("" + paramString2);
     this.snapUserIdText = ("" + paramString4);
     this.snapSessionIdText = ("" + paramString3);
   }

   public ItemList popDialog() {
     if (this.pendingDialogs.size() == 0) return null;
     ItemList localItemList = (ItemList)this.pendingDialogs.elementAt(0);
     this.pendingDialogs.removeElementAt(0);
     return localItemList;
   }

   public void pushDialog(int code, String text) {
     ItemList localItemList = new ItemList();
     localItemList.setItem("code", new Integer(code));
     localItemList.setItem("str", text);
     this.pendingDialogs.addElement(localItemList);
   }

   public void clearDialogs() {
     this.pendingDialogs.removeAllElements();
   }

   public int showDialog(ItemList dialog) {
     // Finds the dialog entry with this code, then the type entry with the same type, shows the
     // popup with that type's title and softkey and the given text, and returns the type number; 0
     // when no pair matches.
     int code = dialog.getInteger("code");

     String text = dialog.getString("str");

      // The popup is sized to three quarters of the screen in each direction.
      PopupBox.init(this.app, AppMain.fontWhite, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 4);

       for (int i = 0; i < this.dialogTexts.size(); i++)
       {
         ItemList entry = (ItemList)this.dialogTexts.elementAt(i);
         if (!entry.getString("code").equals("" + code)) {
             continue;
         }
         for (int m = 0; m < this.dialogTypes.size(); m++)
         {
           ItemList type = (ItemList)this.dialogTypes.elementAt(m);

           if (type.getString("type").equals(entry.getString("type")))
           {
             PopupBox.show(type.getString("title"), text, type.getString("softkey"));
             return Integer.parseInt(type.getString("type"));
           }
         }
       }

       return 0;
   }

   // Keeps the UI ticking until the worker thread delivers the response, giving up after 90 seconds.
   public void waitForResponse() {
     busyWaiting = true;
     this.waitAllowed = false;
     // The soft-key label is saved and blanked, and the app state set to 2, for the duration of
     // the wait; both are restored afterwards.
     String title = GameCanvas.softKeyLabels;
     this.app.setSoftKey("");

     int previousState = this.app.state;
     this.app.state = 2;
     long start = now();
     boolean error=false;

     // Spins calling app.tick with no sleep; cancelWait, called from another thread, ends the
     // loop.
     while (busyWaiting) {
         this.app.tick();

         // After 90 seconds the wait ends on its own and dialog 503 is queued; the command may
         // still finish later and run its listener.
         if (now() - start > 90000L) {
           this.busyWaiting = false;
           error=true;
         }

     }

     this.app.state = previousState;

     this.app.setSoftKey(title);
     GameCanvas.repaintAll();
     this.waitAllowed = true;
     if (error) {
         pushDialog(503, getDialogText(503));
     }
   }

   public void cancelWait() {
     // Runs on whichever thread handles the response; the waiting caller sees the cleared flag on
     // its next loop pass.
     busyWaiting = false;

     System.gc();
   }

   private void addPendingRequest(ItemList paramManObj)
   {
     // Only earlier events with id 308 are compared, by sender with any domain stripped; a match
     // drops the new event, keeping one buddy request per sender. Other events are appended.
     for (int i = 0; i < this.pendingRequests.size(); i++) {
       ItemList localManObj = (ItemList)this.pendingRequests.elementAt(i);
       if ((localManObj.getInteger("id") != 308) ||
         (!stripDomain(localManObj.getString("fromUserName")).equals(stripDomain(paramManObj.getString("fromUserName")))))
       {
         continue;
       }
       return;
     }
     this.pendingRequests.addElement(paramManObj);
   }

   public String stripDomain(String name)
   {
     // Cuts at the first '@' (char 64). Names without it are lower-cased, names with it keep their
     // case: "Ann@host" gives "Ann", "Ann" gives "ann".
     int at = name.indexOf(64);
     if (at < 0) {
       return name.toLowerCase();
     }
     return name.substring(0, at);
   }

   public void updatePresence(ItemList event) {
     String availability = event.getString("availability");
     Integer gameClass = null;
     // Items that are missing or of the wrong type keep their defaults: no game class, match mode
     // 0, not in a game.
     try {
       gameClass = (Integer)event.getItem("gameClassID");
     }
     catch (Exception localException) {
     }
     int matchMode = 0;
     try {
       matchMode = event.getInteger("matchMode");
     }
     catch (Exception localException) {
     }
     boolean inGame = false;
     try {
       inGame = event.getBoolean("inGame");
     }
     catch (Exception localException) {
     }
     String name = stripDomain(event.getString("fromName"));
     // Status 0 for unavailable, 1 for free (match mode 0, not in a game, not away), 2 for
     // everything else. E.g. available with inGame true gives 2.
     if (availability.equals("unavailable")) {
       this.buddyList.setStatus(name, 0, gameClass);
       return;
     }
     if ((matchMode == 0) && (!inGame) && (!(availability.equals("away"))))
       this.buddyList.setStatus(name, 1, gameClass);
     else
       this.buddyList.setStatus(name, 2, gameClass);
   }

   public void run() {
     // The try wraps the whole loop: any exception, including an unknown command, ends the worker,
     // pushes dialog 104, pauses 5 seconds and logs out.
     try {
     while (!this.stopped) {
       ItemList command = null;

       synchronized (this)
       {
         // Waits on this object's monitor until sendCommand's notifyAll; the loop re-checks the
         // queue after every wakeup.
         while (this.commandQueue.isEmpty()) {
           try {
             wait();
           } catch (InterruptedException localInterruptedException) {
           }
         }
         synchronized (this.commandQueue) {
           command = (ItemList)this.commandQueue.elementAt(0);
           this.commandQueue.removeElementAt(0);
         }

       }

       String cmd = command.getString("cmd");
       ItemList result = null;
       // Error state is per command; processServerError fills it while the ServerComm call runs.
       this.lastErrorText = null;
       this.lastErrorType = -1;
       // Remembered before the command runs, so a type-0 error reported while it runs, or later,
       // reaches this command's async listener under its own name.
       this.asyncListener = ((ResponseListener)command.getItem("asyncListener"));
       if (this.asyncListener != null) {

           this.asyncCommand = cmd;
       }

       // Login and account creation get a 90-second listen timeout; other commands pass -1.
       if ((cmd.equals("extendedLogin")) || (cmd.equals("createUser"))) {
         this.serverComm.setListenTimeOutSeconds(90);
       }
       else {
         this.serverComm.setListenTimeOutSeconds(-1);
       }

       if ((cmd.equals("extendedLogin")) || (cmd.equals("createUser"))) {
           try {
               String lang = "";
               if (cmd.equals("extendedLogin")) {
                   // Languages 0 to 4 map to a language code; any other sends an empty one.
                   switch(this.app.language) {
                        case 0:
                          lang = "en";
                          break;
                        case 1:
                          lang = "fr";
                          break;
                        case 2:
                          lang = "it";
                          break;
                        case 3:
                          lang = "de";
                          break;
                        case 4:
                          lang = "es";
                          break;
                        default:
                          break;
                    }

                   // Repeats the call until it returns a non-null result.
                   while (result==null) {
                       result = this.serverComm.extendedLogin(command.getString("user"), command.getString("pass"), null, null, command.getInteger("gcid"), null, null, -1, 1, command.getString("presence"), 0, true, lang);
                   }
               }
               else {
                    while (result==null) {
                        result = this.serverComm.createUser(command.getString("user"), command.getString("pass"), null, command.getString("dob"), null, command.getString("email"), null, null, this.operatorId);
                    }
               }
           }
           catch (RuntimeException e) {
               // A runtime exception whose text mentions security pushes dialog 102 and logs out;
               // other runtime exceptions are ignored and the listener sees a null result.
               if (e.toString().toLowerCase().indexOf("security") != -1) {
                   pushDialog(102, getDialogText(102));
                   this.logout();
               }
           }
           catch (Exception localException) {
               // Other exceptions push dialog 103 and skip the listener for this command.
               pushDialog(103, getDialogText(103));
               continue;
          }
       }

       else if (cmd.equals("unifiedLogout")) {
         while (result == null) {
             result = this.serverComm.unifiedLogout();
         }

       }
       else if (cmd.equals("retrieveAllEvents"))
       {
           // retrieveAllEvents, sendBuddyMessage and setPresence are tried once and may leave
           // result null; the other commands loop until the call returns something.
           result = this.serverComm.retrieveAllEvents();
       }
       else if (cmd.equals("sendBuddyMessage")) {
         result = this.serverComm.sendBuddyMessage(command.getString("name"), command.getString("msg"));
       }
       else if (cmd.equals("requestBuddy")) {
         while (result == null) {
             result = this.serverComm.requestBuddy(command.getString("name"), command.getString("msg"));
         }
       }
       else if (cmd.equals("removeBuddy")) {
         while (result == null) {
             result = this.serverComm.removeBuddy(command.getString("name"));
         }
       }
       else if (cmd.equals("acceptBuddyRequest")) {
         while (result == null) {
             result = this.serverComm.acceptBuddyRequest(command.getString("name"));
         }
       }
       else if (cmd.equals("declineBuddyRequest")) {
         while (result == null) {
             result = this.serverComm.declineBuddyRequest(command.getString("name"));
         }
       }
       else if (cmd.equals("setPresence")) {
         result = this.serverComm.setPresence(command.getInteger("avail"), "availability");
       }
       else if (cmd.equals("getTopRankings")) {
         while (result == null) {
             result = this.serverComm.getTopRankings(command.getInteger("gcid"), command.getString("stat"), command.getInteger("count"), null, null, null, null, null, null, "weekly", null, null);
         }
       }
       else if (cmd.equals("getProximityRankings")) {
         while (result == null) {
             result = this.serverComm.getProximityRankings(command.getInteger("gcid"), command.getString("stat"), command.getString("username"), command.getInteger("cntup"), command.getInteger("cntdown"), null, null, null, null, null, null, "weekly", null, null);
         }
       }
       else if (cmd.equals("fetchAsset")) {
         while (result == null) {
             result = this.serverComm.fetchAsset(getGameClassId(), command.getString("asset"), command.getString("user"), command.getString("assetID"));
         }
       }
       else if (cmd.equals("fetchAck")) {
         while (result == null) {
             result = this.serverComm.fetchAck(getGameClassId(), command.getString("transactionID"));
         }
       }
       else if (cmd.equals("listAssets")) {
         // Repeats while there is no result, or while the result lacks an assetList and no error
         // text has been recorded.
         while ((result == null || ((result.getItem("assetList")==null)&&(this.lastErrorText==null)))) {
             result = this.serverComm.listAssets(getGameClassId().intValue(), command.getString("asset"), command.getString("user"), command.getString("comparison"), command.getString("criteria"), command.getString("value"), command.getInteger("start"), command.getInteger("count"));
         }
       }
       else if (cmd.equals("listAssetsMulti")) {
               // One row per filter, from items comparison0..N-1, criteria0..N-1 and value0..N-1,
               // where N is "leng".
               String[][] arr=new String[command.getInteger("leng")][3];
               for (int i=0; i<arr.length; i++) {
                   arr[i][0]=command.getString("comparison"+i);
                   arr[i][1]=command.getString("criteria"+i);
                   arr[i][2]=command.getString("value"+i);
               }
               while ((result == null || ((result.getItem("assetList")==null)&&(this.lastErrorText==null)))) {
                   result = this.serverComm.listAssets(getGameClassId().intValue(), command.getString("asset"), command.getString("user"), arr, command.getInteger("start"), command.getInteger("count"));
               }
       }
       else if (cmd.equals("uploadAsset"))
       {
          while (result == null) {
              result = this.serverComm.uploadAsset(getGameClassId(), command.getString("asset"), command.getString("description"), command.getString("metaData"), command.getByteArray("buff"), command.getInteger("locate"));
         }
       }
       else if (cmd.equals("reportScores")) {
         while (result == null) {
             result = this.serverComm.reportScores(getGameClassId().intValue(), command.getString("category1"), command.getString("value1"), command.getString("category2"), command.getString("value2"), command.getString("category3"), command.getString("value3"), command.getString("category4"), command.getString("value4"));
         }
       }
       else if (cmd.equals("reportScores10")) {
         while (result == null) {
             result = this.serverComm.reportScores(getGameClassId().intValue(), command.getString("category1"), command.getString("value1"), command.getString("category2"), command.getString("value2"), command.getString("category3"), command.getString("value3"), command.getString("category4"), command.getString("value4"), command.getString("category5"), command.getString("value5"), command.getString("category6"), command.getString("value6"), command.getString("category7"), command.getString("value7"), command.getString("category8"), command.getString("value8"), command.getString("category9"), command.getString("value9"), command.getString("category10"), command.getString("value10"));
         }
       }
       else if (cmd.equals("getPlayerStatistics")) {
         while (result == null) {
             result = this.serverComm.getPlayerStatistics(getGameClassId().intValue(), command.getString("category1"), command.getString("userID"), command.getString("filterField1"), command.getString("filterValue1"));
         }
       }
       else if (cmd.equals("getTime"))
       {
         while (result == null) {
             result = this.serverComm.getTime();
         }

       }
       else {
         throw new RuntimeException("unknown snap cmd: " + cmd);
       }

       boolean handled = false;
       ResponseListener listener = (ResponseListener)command.getItem("listener");

       // The listener is skipped while a retry is pending, since the command is about to be sent
       // again.
       if ((listener != null) && (!retryPending)) {
           handled = listener.onResponse(cmd, this.lastErrorText, this.lastErrorType, result);
       }
       // A pending retry releases the waiting caller, which then sends the command again.
       if (retryPending) {
           cancelWait();
       }


       // A type-0 error the listener did not handle becomes dialog 100 with the raw error text.
       if ((!handled) && (this.lastErrorType == 0))
       {
           pushDialog(100, this.lastErrorText);
       }
     }
     }
     catch (Exception localException) {
       localException.printStackTrace();
       pushDialog(104, getDialogText(104));
       localException.printStackTrace();
       try {
           Thread.sleep(5000L);
       } catch (Exception q) {}
     }
     // Reached when stopped ends the loop or after an exception.
     logout();

   }

   public boolean onResponse(String command, String error, int errorType, final ItemList result) {
     // Releases the wait whatever the result.
     if (command.equals("retrieveAllEvents")) {
       cancelWait();
       return true;
     }
     // A null result returns false without releasing the wait.
     if (!(result == null)) {
         if (command.equals("getTime")) {
             if (error == null) {
                 this.lastCommandOk = true;
                 // Writes into the array getServerTimes created just before sending.
                 this.timeState[0] = result.getDate("time").getTime();
             }
             else {
                 this.timeState[0] = -1;
                 this.lastCommandOk = false;
             }
           cancelWait();
           return true;
         }

           // Buddy and presence commands only need the wait released.
           if (command.equals("requestBuddy"))
           {
             cancelWait();
             return true;
           }if (command.equals("sendBuddyMessage")) {
             cancelWait();
             return true;
           }
           if (command.equals("removeBuddy")) {
             cancelWait();
             return true;
           }if (command.equals("acceptBuddyRequest")) {
             cancelWait();
             return true;
           }if (command.equals("declineBuddyRequest")) {
             cancelWait();
             return true;
           }if (command.equals("setPresence")) {
             cancelWait();
             return true;
           }
           if (command.equals("listAssets")) {
               switch (this.assetPhase) {
                   case 0:
                       if (error == null) {
                           Vector localVector = result.getList("assetList");
                           // With n records, assetIds gets n - 1 slots for the older ones; the
                           // last record is not stored there. A record with another owner sets
                           // assetIds to null, so no clears follow.
                           if ((localVector!=null)&&(localVector.size() > 1))
                               assetIds = new String[localVector.size() - 1];
                           else
                               assetIds = null;

                           for (int i = 0; i < localVector.size(); i++) {
                               ItemList localItemList = (ItemList)localVector.elementAt(i);
                               if (parseUserAsset(localItemList, i)) {
                                 if ((assetIds != null) && (i < localVector.size() - 1)) {
                                   assetIds[i] = localItemList.getString("assetID");
                                 }
                               }
                               else {
                                   assetIds = null;
                               }
                           }

                           this.lastCommandOk = true;
                       } else {
                         // No match (code 991) counts as success with no records read.
                         if (error.equals("WebServiceAssetNoMatch 991"))
                         {
                           this.lastCommandOk = true;
                         } else {
                           this.lastCommandOk = false;
                         }

                       }

                       cancelWait();

                       return true;
                   case 1:
                       if (error == null) {
                           // assetNoMatch is false only when records came back.
                           assetNoMatch = false;
                           Vector localVector = result.getList("assetList");
                           for (int i = 0; i < localVector.size(); i++) {
                                   parseVersionNotice((ItemList)localVector.elementAt(i));
                           }

                           this.lastCommandOk = true;
                       }
                       else if (error.equals("WebServiceAssetNoMatch 991"))
                       {
                           assetNoMatch = true;
                           this.lastCommandOk = true;
                       }
                       else
                       {
                           assetNoMatch = true;
                           this.lastCommandOk = false;
                       }

                       cancelWait();
                           return true;
                   // Any other phase falls through to the checks below and ends up returning
                   // false.
                   default:
                       break;
               }
           }

           if (command.equals("uploadAsset"))
           {
             if (error == null) {
               // Every successful upload, including those from clearAsset, stores its returned id
               // here.
               this.userAssetId = result.getString("assetID");
               this.lastCommandOk = true;
             } else {
               this.lastCommandOk = false;
             }

             cancelWait();
             return true;
           }
           if (command.equals("fetchAck")) {
             cancelWait();
             return true;
           }

           if (command.equals("getTopRankings")) {
             if (error == null) {
               this.rankingResult = result;
               this.lastCommandOk = true; } else {
               this.lastCommandOk = false;
             }
             cancelWait();
           return true;
         }
         if (command.equals("getProximityRankings")) {
           if (error == null) {
             this.rankingResult = result;
             this.lastCommandOk = true;
           } else this.lastCommandOk = false;


           cancelWait();
           return true;
         }
         // Commands not matched above reach this point; they return false and do not release a
         // waiting caller here.
         switch (this.eventMode)
         {
         case 0:
           if ((command.equals("requestBuddy")) && (error != null) && (error.equals("Not Found 914")))
           {
             return true;
           }
           if ((command.equals("getPlayerStatics")) && (error == null)) {
             Vector localVector = result.getList("statsList");
             for (int i = 0; i < localVector.size(); i++) {
               ItemList localItemList = (ItemList)localVector.elementAt(i);
             }

           } break;
         default:
           break;
         }
     }

     return false;
   }

   /**
    * Reads owner, sender and meta from the client-data tags named by shortCodes[0..2]. When
    * the owner is the current user, it updates the user fields and returns true. Otherwise it
    * updates the opponent fields and returns false.
    */
   private boolean parseUserAsset(ItemList asset, int index) {
     String owner = ""; String sender = ""; String meta = "";
     // The first client-data child of the parsed metadata supplies the fields.
     XmlNode arenaData = new XmlNode(asset.getString("metaData"));
     XmlNode clientData = null;
     for (int i = 0; i < arenaData.children.length; i++) {
         if (arenaData.children[i].hasTag("client-data")) {
             clientData = arenaData.children[i];
             break;
         }
     }


     for (int i = 0; i < shortCodes.length; i++) {
         for (int k = 0; k < clientData.children.length; k++) {

             if (clientData.children[k].hasTag(shortCodes[i])) {
                 // A tag's value is the text of its first child; a repeated tag keeps the last
                 // value.
                 String cdata = clientData.children[k].children[0].text;
                 switch (i) {
                     case 0:
                         owner = cdata;
                         break;
                     case 1:
                         sender = cdata;
                         break;
                     case 2:
                         meta = cdata;
                         break;
                     default:
                         break;
                 }

             }
         }


     }

     if (owner.equals(getUserName())) {
       // The first record sets the flag; later records can only turn it on. E.g. senders owner
       // then other give false then true; other then owner keep true.
       if (index == 0) {
         this.userAssetFlag = (!sender.equals(owner));
         this.userMeta = meta;
       }
       else {
         if (this.userAssetFlag) {
           this.userAssetFlag = true;
         }
         else {
           this.userAssetFlag = (!sender.equals(owner));
         }
         this.userMeta = meta;
       }

       // The id of the last owned record read wins.
       this.userAssetId = asset.getString("assetID");
       return true;
     }

     if (index == 0) {
       this.opponentAssetFlag = (!sender.equals(owner));
       this.opponentMeta = meta;
     }
     else {
         if (this.opponentAssetFlag) {
           this.opponentAssetFlag = true;
         }
         else {
           this.opponentAssetFlag = (!sender.equals(owner));
         }
       this.opponentMeta = meta;
     }

     this.opponentAssetId = asset.getString("assetID");
     return false;
   }

   /**
    * Stores in versionNotice the text of tag languageTags[levelIndex], where levelIndex is the
    * language index plus one for languages 0..4. An unknown language keeps the previous
    * levelIndex. Always returns false.
    */
   private boolean parseVersionNotice(ItemList asset)
   {
       XmlNode arenaData = new XmlNode(asset.getString("metaData"));
       XmlNode clientData = null;
       for (int i = 0; i < arenaData.children.length; i++) {
           if (arenaData.children[i].hasTag("client-data")) {
         clientData = arenaData.children[i];
         break;
           }
       }


       for (int i = 0; i < languageTags.length; i++) {

           // The language switch yields the same levelIndex on every pass of the outer loop.
           switch(this.app.language) {
            case 0:
              levelIndex = 1;
              break;
            case 1:
              levelIndex = 2;
              break;
            case 2:
              levelIndex = 3;
              break;
            case 3:
              levelIndex = 4;
              break;
            case 4:
              levelIndex = 5;
              break;
            default:
              break;
         }
         for (int k = 0; k < clientData.children.length; k++) {


             if (clientData.children[k].hasTag(languageTags[i]))
             {

                String cdata = clientData.children[k].children[0].text;
               // Index 0 is the criteria tag the version query matched on, so it is never copied;
               // if a tag appears twice, the later text wins.
               switch (i)
               {
               case 1:
                 if (levelIndex == 1) versionNotice = cdata;
                 break;
               case 2:
                 if (levelIndex == 2) versionNotice = cdata;
                 break;
               case 3:
                 if (levelIndex == 3) versionNotice = cdata;
                 break;
               case 4:
                 if (levelIndex == 4) versionNotice = cdata;
                 break;
               case 5:
                 if (levelIndex == 5) versionNotice = cdata;
                 break;
               default:
                 break;

               }
            }
         }

       }

       return false;

   }

   public void processEvents(Vector paramVector)
   {
     try
     {
       for (int i = 0; i < paramVector.size(); i++) {
         ItemList manObj = (ItemList)paramVector.elementAt(i);

         // Events are told apart by their numeric id; an exception skips the rest of the batch.
         switch (manObj.getInteger("id"))
         {
         case 306:
         {
           String str2 = stripDomain(manObj.getString("fromName"));
           String str3 = manObj.getString("message");


           // Challenge messages are left out; others are kept as pending requests and stored as
           // the sender's extra text "name:message".
           if (!str3.startsWith("+++ ChAlLeNgE +++: ")) {


             addPendingRequest(manObj);

             this.buddyList.setExtra(str2, str2 + ":" + str3);
           }
           break;
         }
         case 307:
         {
           // The first presence event with an empty buddy list fetches the whole list straight
           // from ServerComm on this thread, outside the command queue.
           if (this.buddyList.size() == 0)
           {
             ItemList localObject2 = this.serverComm.getBuddyList();

             this.buddyList.load(localObject2.getList("buddyList"));
           }

           updatePresence(manObj);


           break;
         }
         case 308:
         {
           addPendingRequest(manObj);

           String str2 = stripDomain(manObj.getString("fromUserName"));
           String str3 = manObj.getString("message");


           break;
         }
         case 309:
         {
           addPendingRequest(manObj);


           int k = manObj.getInteger("accepted");
           String str2 = stripDomain(manObj.getString("fromUserName"));

           // A non-zero accepted flag adds the sender as a buddy with status 1; the event is kept
           // in pending requests either way.
           if (k != 0) {
             this.buddyList.add(new Buddy(str2, 1));
           }

           break;
         }
         case 310:
         {
           addPendingRequest(manObj);

           String str2 = stripDomain(manObj.getString("fromUserName"));

           // The sender is removed from the buddy list after the event is kept.
           this.buddyList.remove(str2);

           break;
         }
         default:
           break;
         }
       }
     }
     catch (Exception localException) {
       localException.printStackTrace();
     }
   }

   public void processServerError(int errorCode, String errorMessage, int errorType)
   {
     this.serverErrorFlag=true;
     // The popup's empty-text field gets the error code as text.
     PopupBox.emptyText=""+errorCode;

     if (errorType == 3) this.serverErrorFlag=false;

     // Written under the monitor; run reads them after the ServerComm call returns.
     synchronized (this)
     {
       this.lastErrorText = errorMessage + " " + errorCode;
       this.lastErrorType = errorType;
     }
         // Type 2 ends the session. Error 734 while any session id is missing returns after
         // marking logged out, without clearing ids or queue and without a dialog.
         if (errorType == 2)
         {
           this.loggedOut = true;
           this.serverComm.removeSnapEventListener(this);
           if ((errorCode == 734) && ((this.webSessionId == null) || (this.impsSessionId == null) || (this.snapSessionId == null)))
           {
             return;
           }

           // Otherwise the ids are cleared, so isLoggedIn turns false, the queue is emptied, and
           // dialog 500 shows with the code.
           setSessionIds(null, null, null, null);
           synchronized (this) {
             this.commandQueue.removeAllElements();
           }

           pushDialog(500, getDialogText(500) + "(" + errorCode + ")");

         }
         else if (errorType == 1) {
             // Type 1 also logs out and empties the queue but keeps the session ids; code 810
             // shows no dialog.
             this.loggedOut = true;

             this.serverComm.removeSnapEventListener(this);
             synchronized (this) {
             this.commandQueue.removeAllElements();
             }

         if (errorCode == 810) {
             return;
         }

         pushDialog(500, getDialogText(500) + "(" + errorCode + ")");

       }
       else if (errorType == 3) {
         // Transient server errors are retried a few times before a dialog is shown.
         if (errorCode != 991) {
           // Codes 993, 994, 996 and 999 retry while retryCount is under 5; any other code, or
           // count 5, gives up. E.g. 999 retries at counts 0 to 4, pausing 3 s before the last,
           // then at count 5 shows dialog 503. Code 991 is ignored here and read as no match by
           // onResponse.
           if (((errorCode != 999) && (errorCode != 993) && (errorCode != 994) && (errorCode != 996)) || (this.retryCount >= 5))
           {
             retryPending = false;
             // A count of 10 or more, as createUser starts with, suppresses the dialog.
             if (this.retryCount < 10) {
               if (errorCode == 995)
               {
                 pushDialog(500, getDialogText(500) + "(" + errorCode + ")");
               }
               else if ((errorCode == 997) || (errorCode == 998))
               {
                 pushDialog(502, getDialogText(502) + "(" + errorCode + ")");
               }
               else if (errorCode == 999) {
                 pushDialog(503, getDialogText(503) + "(" + errorCode + ")");
               }
               else {
                 pushDialog(501, getDialogText(501) + "(" + errorCode + ")");
               }
             }
           }
           else
           {
             retryPending = true;
             if (this.retryCount == 4)
               try {
                 Thread.sleep(3000L);
               } catch (Exception localException) {
               }
           }
         }
       }
       else if (errorType == 4) {
         // Type 4 always shows dialog 504.
         pushDialog(504, getDialogText(504) + "(" + errorCode + ")");
       }
       else if (errorType == 0) {
           // Type 0 maps the listed codes to dialogs 501, 505, 506 or 2; unlisted codes show
           // nothing here.
           switch (errorCode)
           {
     case 701: case 704:
     case 705: case 708:
     case 709: case 711:
     case 716: case 718:
     case 721: case 724:
     case 725: case 750:
     case 751: case 752:
     case 753: case 754:
     case 756: case 757:
     case 758: case 760:
     case 761: case 762:
     case 765: case 811:
     case 910: case 911:
     case 912: case 913:
     case 915: case 916:
     case 964: case 970:
     case 980:

     pushDialog(501, getDialogText(501) + "(" + errorCode + ")");

           break;
         case 710:

     pushDialog(505, getDialogText(505) + "(" + errorCode + ")");

      break;
         case 755:

     pushDialog(506, getDialogText(506) + "(" + errorCode + ")");

      break;
     case 914:

     pushDialog(2, getDialogText(2) + "(" + errorCode + ")");

           break;
         default:
           break;
         }
         // The remembered async listener is told of the error with an empty result, unless a retry
         // is pending. When that listener is this object, onResponse gets a non-null result and
         // releases the waiting caller.
         if (this.asyncListener != null) {

             final ResponseListener listener = this.asyncListener;
             final String command = this.asyncCommand;

             if (!retryPending) {
                 listener.onResponse(command, this.lastErrorText, errorType, new ItemList());
             }
         }
       }
   }

   public String getDialogText(int id) {
       // The first entry with this code and a text wins; "" when none matches.
       for (int i = 0; i < this.dialogTexts.size(); i++)
       {
         ItemList localManObj1 = (ItemList)this.dialogTexts.elementAt(i);
         if ((localManObj1.getString("code").equals("" + id)) &&
           (localManObj1.getString("str") != null))
         {
           return localManObj1.getString("str");
         }
       }
       return "";
   }

   void loadState()
   {
     RecordStore localRecordStore = null;
     try
     {
       // Reads only record 1; any failure is swallowed, and the store is closed.
       localRecordStore = RecordStore.openRecordStore("SNAP",false);

       ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localRecordStore.getRecord(1));

       DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

       // Record 1 holds the bytes writeGameState produced in saveState.
       this.app.readGameState(localDataInputStream);

       localRecordStore.closeRecordStore();
       localDataInputStream.close();
       localByteArrayInputStream.close();
     }
     catch (Exception localException)
     {
       try {
         if (localRecordStore != null) localRecordStore.closeRecordStore();
       } catch (Exception localException2) {
       }
     }
   }

   void saveState(boolean paramBoolean)
   {
     RecordStore localRecordStore;
     try
     {
       localRecordStore = RecordStore.openRecordStore("SNAP", true);
     }
     catch (Exception localException1)
     {
       return;
     }
     try
     {
       // With paramBoolean false, a store that already has records is deleted and nothing is
       // written; an empty store goes on to get a new record.
       if ((!paramBoolean) && (localRecordStore.getNextRecordID() != 1))
       {
         localRecordStore.closeRecordStore();
         RecordStore.deleteRecordStore("SNAP");
         return;
       }
     }
     catch (Exception localException2)
     {
       return;
     }
     try
     {
       ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

       DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

       this.app.writeGameState(localDataOutputStream);

       localDataOutputStream.flush();
       byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
       // A store that already has records is deleted and recreated, so the new record gets id 1,
       // the one loadState reads.
       if (localRecordStore.getNextRecordID() != 1)
       {
         localRecordStore.closeRecordStore();

         RecordStore.deleteRecordStore("SNAP");
         try
         {
           localRecordStore = RecordStore.openRecordStore("SNAP", true);
         }
         catch (Exception localException3)
         {
           return;
         }
       }

       localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);

       localRecordStore.closeRecordStore();
       localDataOutputStream.close();
       localByteArrayOutputStream.close();
     }
     catch (Exception localException4)
     {
     }
   }
 }
