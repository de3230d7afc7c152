/*
 * Keeps one player's rating record and game-result counters and mirrors them in two server assets,
 * a "userInfo" rank asset and a "userPoint" point asset, each an XML metadata document whose
 * client-data children are named by rankTags or pointTags. Every request goes through
 * session.sendCommand with this object as listener; onResponse reads the reply, stores asset ids
 * and parsed values, and sets responseOk, which the sending method returns right after the call.
 * The shared phase field tells onResponse how to treat listAssets and uploadAsset replies, so each
 * method sets it before sending. sync reads both assets in turn, and sendScores writes rank,
 * points, then reported scores.
 */
package appmain;

import com.nokia.sm.net.ItemList;

import java.util.Vector;

class PlayerStats implements ResponseListener, Constants {
    boolean synced = false;
    private SnapClient session = null;
    /**
     * Set by onResponse for the latest reply; each request method reads it right after
     * sendCommand, so it relies on the reply having been handled by then.
     */
    private boolean responseOk = false;
    private String userId;
    /**
     * Id of the rank asset last listed or uploaded; while null, uploadRank creates a new asset
     * instead of replacing one.
     */
    public String assetId = null;
    public int rank;
    public String label;
    public int initialRank;
    public String initialLabel;
    /**
     * Same role for the point asset, set by phase 2 listings and by replies to uploadPoints.
     */
    public String pointAssetId = null;
    /**
     * score through experience go into the rank asset and the reported scores; timeouts through
     * moveLimitDraws go into the point asset.
     */
    public int score = 0;
    public int wins = 0;
    public int losses = 0;
    public int draws = 0;
    public int experience = 0;
    /**
     * index and date are stored in the rank asset too; uploadRank fills date only while it is
     * empty.
     */
    public int index = 0;
    public String date = "";
    public int timeouts = 0;
    public int checkmates = 0;
    public int resignations = 0;
    public int adtCount = 0;
    public int stalemates = 0;
    public int materialDraws = 0;
    public int repetitionDraws = 0;
    public int perpetualChecks = 0;
    public int fiftyMoveDraws = 0;
    public int moveLimitDraws = 0;
    /**
     * Tells onResponse what the current request is: 1 lists rank assets, 2 lists or uploads point
     * assets, 3 deletes, 0 uploads the rank asset.
     */
    private int phase = 1;
    /**
     * Becomes -1 when a statistics reply reports IMPSNotinitalized 810.
     */
    public int errorState = 0;
    public int pending = 0;
    public int retryCount = 0;
    public int offset = 0;
    /**
     * Holds the reportCodes[1] statistic from a getPlayerStatistics reply, or 0 when its value is
     * not an integer.
     */
    public int statValue = 0;
    /**
     * Ids of surplus rank assets from the last listing, all but the last listed one; fetchAssets
     * deletes them for the local user and then clears the array.
     */
    String[] pendingAssetIds;

    PlayerStats(String userId, SnapClient session, int initialRank, String initialLabel) {
        this.userId = userId;
        this.session = session;
        this.initialRank = initialRank;
        this.initialLabel = initialLabel;
        // Only the local user's record keeps the given rank and label, with "-" turned into an
        // empty label; any other player starts at rank 0 with an empty label.
        if (userId.equals(session.getUserName())) {
            this.initialRank = initialRank;
            if (this.initialLabel.equals("-")) {
                this.initialLabel = "";
            } else {
                this.initialLabel = initialLabel;
            }
        } else {
            this.initialRank = 0;
            this.initialLabel = "";
        }

        // New records start at score 1000 with every counter at 0 until a listing overwrites them.
        this.score = 1000;
        this.wins = 0;
        this.losses = 0;
        this.draws = 0;
        this.experience = 0;
        this.timeouts = 0;
        this.checkmates = 0;
        this.resignations = 0;
        this.adtCount = 0;
        this.stalemates = 0;
        this.materialDraws = 0;
        this.repetitionDraws = 0;
        this.perpetualChecks = 0;
        this.fiftyMoveDraws = 0;
        this.moveLimitDraws = 0;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean hasAssetId() {
        return this.assetId != null;
    }

    public boolean hasPointAssetId() {
        return this.pointAssetId != null;
    }

    /**
     * synced turns true only when both listings succeed; a failed rank listing skips the point
     * listing.
     */
    public boolean sync() {
        this.synced = false;
        if (!this.fetchAssets(false)) {
            return false;
        } else if (!this.fetchPointAsset()) {
            return false;
        } else {
            this.synced = true;
            return true;
        }
    }

    /**
     * Returns the listing's responseOk, or with requireAssetId whether a rank asset id is known.
     * Example: three listed rank assets A, B, C leave assetId at C and pendingAssetIds at [A, B];
     * for the local user A and B are then deleted.
     */
    public boolean fetchAssets(boolean requireAssetId) {
        this.phase = 1;
        this.responseOk = false;
        ItemList list = new ItemList();
        list.setItem("cmd", "listAssets");
        list.setItem("asset", "userInfo");
        list.setItem("comparison", "eq");
        // rankTags[0] is the tag uploadRank writes the user id under, so this matches only this
        // user's rank assets.
        list.setItem("criteria", rankTags[0]);
        list.setItem("value", this.userId);
        list.setItem("start", new Integer(-1));
        list.setItem("count", new Integer(-1));
        list.setItem("listener", this);
        this.session.sendCommand(list, true);
        // Duplicate assets of the local user are removed once listed
        if (this.pendingAssetIds != null && this.userId.equals(this.session.getUserName())) {
            for (int i = 0; i < this.pendingAssetIds.length; ++i) {
                this.deleteAsset(this.pendingAssetIds[i]);
            }

            this.pendingAssetIds = null;
        }

        if (requireAssetId) {
            return this.assetId != null;
        } else if (this.responseOk) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion is sent as an upload whose arena-data names the asset to replace, with description
     * "delete" and a one-byte body; phase 3 keeps onResponse from taking the reply's id as
     * assetId. The replace element is added only while assetId is set.
     */
    public boolean deleteAsset(String id) {
        this.responseOk = false;
        this.phase = 3;
        String metaData = "<asset>";
        if (this.assetId != null) {
            metaData = metaData + "<arena-data version='1.0'><replace_asset id='" + id + "' />" + "</arena-data>";
        }

        metaData = metaData + "</asset>";
        ItemList list = new ItemList();
        list.setItem("cmd", "uploadAsset");
        list.setItem("asset", "userInfo");
        list.setItem("metaData", metaData);
        list.setItem("description", "delete");
        byte[] buff = "d".getBytes();
        list.setItem("buff", buff);
        list.setItem("locate", new Integer(10));
        list.setItem("listener", this);
        this.session.sendCommand(list, true);
        return this.responseOk;
    }

    public boolean uploadRank(int rank, String label, int index) {
        byte[] buff;
        // A negative index, as sendScores passes, reuses the stored index.
        if (index < 0) {
            index = this.index;
        }

        this.responseOk = false;
        // The local user's rank and label always come from initialRank and initialLabel, ignoring
        // the arguments; only other players take the passed values.
        if (this.userId.equals(this.session.getUserName())) {
            this.rank = this.initialRank;
            this.label = this.initialLabel;
        } else {
            this.rank = rank;
            this.label = label;
        }

        // Rank 0 stores label "-", which parseRank turns back into an empty label when read.
        if (this.rank == 0) {
            this.label = "-";
        }

        long[] times = this.session.getServerTimes(false);
        // A first server time of -1 ends the upload with false before anything is sent.
        if (times[0] == -1L) {
            return false;
        } else {
            // The date is the first 10 characters of the formatted server time; a formatting error
            // leaves it empty, so the next upload tries again.
            if (this.date.equals("") || this.date == null) {
                try {
                    this.date = DateFormatter.formatDate(times[0]).substring(0, 10);
                } catch (Exception e) {
                    this.date = "";
                }
            }

            this.phase = 0;
            String metaData = "<asset>";
            // Replacing the known asset keeps one rank asset per user; with assetId null a new
            // asset is created and its id arrives in the reply.
            if (this.assetId != null) {
                metaData = metaData + "<arena-data version='1.0'><replace_asset id='" + this.assetId + "' />" + "</arena-data>";
            }

            metaData = metaData + "<client-data>";
            // Tag i here must match case i in parseRank: 0 user id, 1 rank, 2 label, 3 to 7 score
            // to experience, 8 index, 9 date.
            metaData = metaData + "<" + rankTags[0] + ">" + this.userId + "</" + rankTags[0] + ">" + "<" + rankTags[1] + ">" + this.rank + "</" + rankTags[1] + ">" + "<" + rankTags[2] + ">" + this.label + "</" + rankTags[2] + ">" + "<" + rankTags[3] + ">" + this.score + "</" + rankTags[3] + ">" + "<" + rankTags[4] + ">" + this.wins + "</" + rankTags[4] + ">" + "<" + rankTags[5] + ">" + this.losses + "</" + rankTags[5] + ">" + "<" + rankTags[6] + ">" + this.draws + "</" + rankTags[6] + ">" + "<" + rankTags[7] + ">" + this.experience + "</" + rankTags[7] + ">" + "<" + rankTags[8] + ">" + index + "</" + rankTags[8] + ">" + "<" + rankTags[9] + ">" + this.date + "</" + rankTags[9] + ">";
            metaData = metaData + "</client-data>";
            metaData = metaData + "</asset>";
            ItemList list = new ItemList();
            list.setItem("cmd", "uploadAsset");
            list.setItem("asset", "userInfo");
            list.setItem("metaData", metaData);
            list.setItem("description", this.session.getUserName());
            buff = "d".getBytes();
            list.setItem("buff", buff);
            list.setItem("locate", new Integer(10));
            list.setItem("listener", this);
            this.session.sendCommand(list, true);
            return this.responseOk;
        }
    }

    /**
     * Stores every counter, then uploads rank, then points, then for the local user reports
     * scores, stopping at the first failure. For example a failed rank upload returns false with
     * the point asset and reported scores unchanged on the server, though the fields already hold
     * the new values. Rank and label are passed back unchanged and index -1 keeps the stored
     * index.
     */
    public boolean sendScores(int score, int wins, int losses, int draws, int experience, int timeouts, int checkmates, int resignations, int adtCount, int stalemates, int materialDraws, int repetitionDraws, int perpetualChecks, int fiftyMoveDraws, int moveLimitDraws) {
        this.score = score;
        this.wins = wins;
        this.losses = losses;
        this.draws = draws;
        this.experience = experience;
        this.timeouts = timeouts;
        this.checkmates = checkmates;
        this.resignations = resignations;
        this.adtCount = adtCount;
        this.stalemates = stalemates;
        this.materialDraws = materialDraws;
        this.repetitionDraws = repetitionDraws;
        this.perpetualChecks = perpetualChecks;
        this.fiftyMoveDraws = fiftyMoveDraws;
        this.moveLimitDraws = moveLimitDraws;
        if (!this.uploadRank(this.rank, this.label, -1)) {
            return false;
        } else if (!this.uploadPoints()) {
            return false;
        } else {
            if (this.getUserId().equals(this.session.getUserName()) && !this.reportScores()) {
                return false;
            }

            return true;
        }
    }

    /**
     * Sends the five scores. experience goes under reportCodes[1], the category that
     * getPlayerStatistics reads back into statValue.
     */
    public boolean reportScores() {
        ItemList itemList = new ItemList();
        itemList.setItem("cmd", "reportScores10");
        itemList.setItem("category1", reportCodes[0]);
        // score, wins, losses and draws go under reportCodes 0, 2, 3 and 4.
        itemList.setItem("value1", "" + score);
        itemList.setItem("category2", reportCodes[2]);
        itemList.setItem("value2", "" + wins);
        itemList.setItem("category3", reportCodes[3]);
        itemList.setItem("value3", "" + losses);
        itemList.setItem("category4", reportCodes[4]);
        itemList.setItem("value4", "" + draws);
        itemList.setItem("category5", reportCodes[1]);
        itemList.setItem("value5", "" + experience);
        itemList.setItem("listener", this);
        this.session.sendCommand(itemList, true);
        return this.responseOk;
    }

    /**
     * Lists point assets matching pointTags[0], the tag uploadPoints writes the user id under.
     */
    public boolean fetchPointAsset() {
        this.responseOk = false;
        this.phase = 2;
        ItemList list = new ItemList();
        list.setItem("cmd", "listAssets");
        list.setItem("asset", "userPoint");
        list.setItem("comparison", "eq");
        list.setItem("criteria", pointTags[0]);
        list.setItem("value", this.userId);
        list.setItem("start", new Integer(-1));
        list.setItem("count", new Integer(-1));
        list.setItem("listener", this);
        this.session.sendCommand(list, true);
        // With no point asset for the local user, as after the no-match reply 991 that counts as
        // success, one is created from the current counters, and the return then reflects that
        // upload's reply.
        if (this.responseOk && this.pointAssetId == null && this.userId.equals(this.session.getUserName())) {
            this.uploadPoints();
        }

        return this.responseOk;
    }

    /**
     * Tag i must match case i in parsePoints: 0 user id, 1 timeouts through 10 moveLimitDraws.
     */
    private boolean uploadPoints() {
        this.responseOk = false;
        String metaData = "<asset>";
        this.phase = 2;
        // Replacing pointAssetId keeps one point asset per user; phase 2 makes onResponse store
        // the reply's id as pointAssetId.
        if (this.pointAssetId != null) {
            metaData = metaData + "<arena-data version='1.0'><replace_asset id='" + this.pointAssetId + "' />" + "</arena-data>";
        }

        metaData = metaData + "<client-data>";
        metaData = metaData + "<" + pointTags[0] + ">" + this.userId + "</" + pointTags[0] + ">" + "<" + pointTags[1] + ">" + this.timeouts + "</" + pointTags[1] + ">" + "<" + pointTags[2] + ">" + this.checkmates + "</" + pointTags[2] + ">" + "<" + pointTags[3] + ">" + this.resignations + "</" + pointTags[3] + ">" + "<" + pointTags[4] + ">" + this.adtCount + "</" + pointTags[4] + ">" + "<" + pointTags[5] + ">" + this.stalemates + "</" + pointTags[5] + ">" + "<" + pointTags[6] + ">" + this.materialDraws + "</" + pointTags[6] + ">" + "<" + pointTags[7] + ">" + this.repetitionDraws + "</" + pointTags[7] + ">" + "<" + pointTags[8] + ">" + this.perpetualChecks + "</" + pointTags[8] + ">" + "<" + pointTags[9] + ">" + this.fiftyMoveDraws + "</" + pointTags[9] + ">" + "<" + pointTags[10] + ">" + this.moveLimitDraws + "</" + pointTags[10] + ">";
        metaData = metaData + "</client-data>";
        metaData = metaData + "</asset>";
        ItemList list = new ItemList();
        list.setItem("cmd", "uploadAsset");
        list.setItem("asset", "userPoint");
        list.setItem("metaData", metaData);
        list.setItem("description", this.session.getUserName());
        byte[] buff = "d".getBytes();
        list.setItem("buff", buff);
        list.setItem("locate", new Integer(10));
        list.setItem("listener", this);
        this.session.sendCommand(list, true);
        return this.responseOk;
    }

    public boolean onResponse(String command, String error, int errorType, ItemList response) {
        Vector items;
        // Handles listAssets, getPlayerStatistics, reportScores10 and uploadAsset replies, ending
        // each with session.cancelWait and returning true; any other command returns false.
        if (command.equals("listAssets")) {
            ItemList item;
            if (error == null) {
                items = (Vector) response.getItem("assetList");
                this.pendingAssetIds = null;
                // With n listed assets the array gets n - 1 slots; with 0 or 1 it stays null.
                if (items.size() > 1) {
                    this.pendingAssetIds = new String[items.size() - 1];
                }

                // Each listed asset overwrites the fields and the id, so the last one's values and
                // id remain and only its parse result decides responseOk. An empty list leaves
                // responseOk false, unlike the no-match error below.
                if (this.phase == 1) {
                    for (int i = 0; i < items.size(); ++i) {
                        item = (ItemList) items.elementAt(i);
                        if (!this.parseRank(item.getString("metaData"))) {
                            this.assetId = item.getString("assetID");
                            this.responseOk = false;
                        } else {
                            this.assetId = item.getString("assetID");
                            this.responseOk = true;
                        }

                        // All but the last listed asset are kept for deletion
                        if (i < items.size() - 1) {
                            this.pendingAssetIds[i] = this.assetId;
                        }
                    }

                    if (this.pendingAssetIds != null) {
                        for (int j = 0; j < this.pendingAssetIds.length; ++j) {
                            ;
                        }
                    }
                } else if (this.phase == 2) {
                    // Point assets follow the same rule: the last listed one supplies pointAssetId
                    // and the counters.
                    for (int i = 0; i < items.size(); ++i) {
                        item = (ItemList) items.elementAt(i);
                        if (!this.parsePoints(item.getString("metaData"))) {
                            this.pointAssetId = item.getString("assetID");
                            this.responseOk = false;
                        } else {
                            this.pointAssetId = item.getString("assetID");
                            this.responseOk = true;
                        }
                    }
                }
            } else if (error.equals("WebServiceAssetNoMatch 991")) {
                this.responseOk = true;
            } else {
                this.responseOk = false;
            }

            this.session.cancelWait();
            return true;
        } else if (command.equals("getPlayerStatistics")) {
            if (error == null) {
                items = (Vector) response.getItem("statsList");

                // Only entries whose stat equals reportCodes[1] are used; with several, the last
                // one wins.
                for (int i = 0; i < items.size(); ++i) {
                    ItemList entry = (ItemList) items.elementAt(i);
                    if (entry.getString("stat").equals(reportCodes[1])) {
                        try {
                            this.statValue = entry.getInteger("value");
                        } catch (Exception e) {
                            this.statValue = 0;
                        }
                    }
                }

                this.responseOk = true;
                this.session.cancelWait();
                return true;
            } else if (error.equals("IMPSNotinitalized 810")) {
                this.errorState = -1;
                this.responseOk = true;
            } else {
                this.responseOk = false;
            }

            this.session.cancelWait();
            return true;
        } else if (command.equals("reportScores10")) {
            if (error == null) {
                this.responseOk = true;
                this.session.cancelWait();
                return true;
            } else {
                this.responseOk = false;
                this.session.cancelWait();
                return true;
            }
        } else if (command.equals("uploadAsset")) {
            if (error == null) {
                // In phase 3 the returned id belongs to the deletion upload, so assetId is left
                // alone; in phase 2 it is the point asset's.
                if (this.phase == 2) {
                    this.pointAssetId = (String) response.getItem("assetID");
                } else if (this.phase != 3) {
                    // Phase 0 is the rank upload, so assetId takes the new id and later uploads
                    // replace that asset.
                    this.assetId = (String) response.getItem("assetID");
                }

                this.responseOk = true;
                this.session.cancelWait();
                return true;
            } else {
                this.responseOk = false;
                this.session.cancelWait();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false only for null metadata; otherwise reads the first client-data child of the
     * root, and for each rankTags[i] takes the text of a matching child's first child into the
     * field case i names. Missing tags leave fields as they were, index 0 (user id) is read but
     * not stored, and non-numeric text for a number throws NumberFormatException.
     */
    private boolean parseRank(String metaData) {
        if (metaData == null) {
            return false;
        } else {
            XmlNode root = new XmlNode(metaData);
            XmlNode clientData = null;

            int i;
            for (i = 0; i < root.children.length; ++i) {
                if (root.children[i].hasTag("client-data")) {
                    clientData = root.children[i];
                    break;
                }
            }

            for (i = 0; i < rankTags.length; ++i) {
                for (int j = 0; j < clientData.children.length; ++j) {
                    if (clientData.children[j].hasTag(rankTags[i])) {
                        // For example a rankTags[1] element holding 5 sets rank to 5, and a
                        // rankTags[2] element holding "-" sets label to "".
                        String text = clientData.children[j].children[0].text;
                        switch (i) {
                            case 1:
                                this.rank = Integer.valueOf(text);
                                continue;
                            case 2:
                                if (text.equals("-")) {
                                    this.label = "";
                                    continue;
                                }

                                this.label = text;
                                continue;
                            case 3:
                                this.score = Integer.valueOf(text);
                                continue;
                            case 4:
                                this.wins = Integer.valueOf(text);
                                continue;
                            case 5:
                                this.losses = Integer.valueOf(text);
                                continue;
                            case 6:
                                this.draws = Integer.valueOf(text);
                                continue;
                            case 7:
                                this.experience = Integer.valueOf(text);
                                continue;
                            case 8:
                                this.index = Integer.valueOf(text);
                                continue;
                            case 9:
                                // Case 9 falls through to default, which only continues.
                                this.date = text;
                            default:
                                continue;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Returns false only for null metadata; otherwise tag i's text goes into the counter
     * uploadPoints wrote under pointTags[i], index 0 is not stored, and missing tags leave
     * counters as they were.
     */
    private boolean parsePoints(String metaData) {
        if (metaData == null) {
            return false;
        } else {
            XmlNode root = new XmlNode(metaData);
            XmlNode clientData = null;

            int i;
            for (i = 0; i < root.children.length; ++i) {
                if (root.children[i].hasTag("client-data")) {
                    clientData = root.children[i];
                    break;
                }
            }

            for (i = 0; i < rankTags.length; ++i) {
                for (int j = 0; j < clientData.children.length; ++j) {
                    if (clientData.children[j].hasTag(pointTags[i])) {
                        String text = clientData.children[j].children[0].text;
                        switch (i) {
                            case 1:
                                this.timeouts = Integer.valueOf(text);
                                break;
                            case 2:
                                this.checkmates = Integer.valueOf(text);
                                break;
                            case 3:
                                this.resignations = Integer.valueOf(text);
                                break;
                            case 4:
                                this.adtCount = Integer.valueOf(text);
                                break;
                            case 5:
                                this.stalemates = Integer.valueOf(text);
                                break;
                            case 6:
                                this.materialDraws = Integer.valueOf(text);
                                break;
                            case 7:
                                this.repetitionDraws = Integer.valueOf(text);
                                break;
                            case 8:
                                this.perpetualChecks = Integer.valueOf(text);
                                break;
                            case 9:
                                this.fiftyMoveDraws = Integer.valueOf(text);
                                break;
                            case 10:
                                this.moveLimitDraws = Integer.valueOf(text);
                        }
                    }
                }
            }

            return true;
        }
    }
}
