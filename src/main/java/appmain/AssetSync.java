/*
 * Keeps a list of asset records in step with a server's asset store, and claims or creates an
 * entry in a shared pool for a player. Each request goes through client.sendCommand with this
 * object as listener, and onResponse reads the reply according to the phase field. The results
 * land in shared fields, namely success, matched, verified, assetId and the values parseMetaData
 * copies out of an entry's client-data, and the sender checks them once sendCommand returns.
 * uploadWithRetry drives performUpload, which clears marked entries, searches the pool, reserves
 * an entry, confirms the reservation and otherwise creates a new entry, storing the failed stage
 * in step so that a retry resumes there. refreshAssets rebuilds the local list, deleteAsset
 * removes one table's record, and writeAssetRecord and readAssetRecord move a single record
 * through data streams.
 */
package appmain;

import com.nokia.sm.net.ItemList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The request methods and onResponse share every working field below, so two request sequences
 * running at once on one instance would overwrite each other's state.
 */
class AssetSync implements ResponseListener, Constants {
    private BattleAssetManager games;
    /**
     * Records built from listings and creations, each an ItemList keyed user, tbl, type, reg and
     * assetID; every lookup by table takes the first record with that tbl.
     */
    public Vector assets = null;
    /**
     * Cleared at the start of each refresh and set only when the listing succeeds.
     */
    private boolean listed = false;
    SnapClient client = null;
    private String metaData = "";
    /**
     * Outcome of the latest request, set by onResponse; senders clear it before sending and read
     * it once sendCommand returns.
     */
    private boolean success = false;
    /**
     * True once the verification listing confirms our claim, or after performUpload has created
     * its own entry.
     */
    private boolean matched = false;
    /**
     * Set by a phase 0 or 1 listing when an entry's poolTags[3] value is not "dmy"; refreshAssets
     * then runs deleteMatchingAssets.
     */
    private boolean dirty = false;
    /**
     * Mode given to performUpload: 1 narrows the phase 5 search to the player's range index, and a
     * created entry gets type 1 for mode 1 and type 0 for mode 0.
     */
    private int mode = -1;
    /**
     * Server id of the entry being reserved, confirmed or deleted; set by the search and
     * verification replies.
     */
    private String assetId = "";
    /**
     * user, description, tableNum, zone, flag and registration are overwritten by every
     * parseMetaData call with poolTags[0], [3], [1], [2], [5] and [4] of the parsed entry, so they
     * describe only the last entry parsed.
     */
    private String user = "";
    private String description = "";
    private int tableNum = -1;
    private int zone = -1;
    private int flag = -1;
    private int pendingIndex = -1;
    private int pendingId = -1;
    private String registration = "";
    private int lastIndex = -1;
    /**
     * Player whose score gives the range index; stored by performUpload because phase 5 replies
     * read it.
     */
    private PlayerStats player;
    private int slot=-1;
    /**
     * Marked entries found by the phase 9 listing that still await deletion; replaced with a new
     * Vector on each phase 9 or 10 reply.
     */
    private Vector pendingDeletes;
    // current request stage; decides how onResponse handles the server reply
    private int phase = 0;
    /**
     * Stage of performUpload to resume from: a failing stage stores its number (0 to 9), and a
     * stage runs only while step is not above it; uploadWithRetry resets it to 0.
     */
    public int step = 0;
    /**
     * True when a phase 4 or 5 search reply picked a free entry, which performUpload then reserves
     * instead of creating one.
     */
    private boolean verified = false;
    /**
     * Holds "er:" plus the server error after failed phase 0 to 5 listings; failed uploads and
     * phase 9 or 10 failures leave it unchanged.
     */
    public String errorMessage = "";

    /**
     * Starts with an empty record list; client carries every request, and each request names this
     * object as its listener.
     */
    AssetSync(SnapClient client) {
        this.client = client;
        assets = new Vector();
    }

    /**
     * Writes the first record whose tbl equals table as user, tbl, type, reg, assetID. Nothing is
     * written when no record matches, and any exception is swallowed, so a failed write can leave
     * a partial record in out.
     */
    public void writeAssetRecord(DataOutputStream out, int table) {
        ItemList item = null;
        try {
            if (assets.size() == 0) return;
            for (int i = 0; i < assets.size(); i++) {
                ItemList temp = (ItemList) assets.elementAt(i);
                if (temp.getInteger("tbl") == table) {
                    item = temp;
                    break;
                }
            }
            if (item == null)
                    return;
            out.writeUTF(item.getString("user"));
            out.writeInt(item.getInteger("tbl"));
            out.writeInt(item.getInteger("type"));
            out.writeUTF(item.getString("reg"));
            out.writeUTF(item.getString("assetID"));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads one record in writeAssetRecord's order, and keeps it only when no record for table is
     * held yet. The record is added only after all five fields are read.
     */
    public void readAssetRecord(DataInputStream in, int table) {
        ItemList item = new ItemList();
        // Checked before reading, so the five fields are consumed even when the record is dropped,
        // which keeps the stream positioned for what follows. The test uses the table argument,
        // not the tbl value read from the stream.
        boolean known = getTypeForTable(table) != -1;
        try {
            item.setItem("user", in.readUTF());
            item.setItem("tbl", new Integer(in.readInt()));
            item.setItem("type", new Integer(in.readInt()));
            item.setItem("reg", in.readUTF());
            item.setItem("assetID", in.readUTF());
            if (!known)
                    assets.addElement(item);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns the type of the first record with this tbl, or -1 when there is none. Callers treat
     * -1 as "no record", so a record whose type is -1 (poolTags[5] absent when it was listed) also
     * counts as absent.
     */
    public int getTypeForTable(int tableNum) {
        int retval = -1;
        for (int i = 0; i < assets.size(); i++) {
            ItemList item = (ItemList) assets.elementAt(i);
            if (item.getInteger("tbl") == tableNum)
                    return item.getInteger("type");
        }
        return retval;
    }

    /**
     * Refreshes the list, then returns true at once when no record holds tableNum. Otherwise it
     * sends a delete upload for the first such record and runs deleteMatchingAssets, whose result
     * is returned. The record leaves assets only when its own delete succeeded.
     */
    public boolean deleteAsset(int tableNum) {
        refreshAssets();
        if (getTypeForTable(tableNum) == -1)
                return true;
        // Phase 6 makes onResponse treat the upload reply as a delete and add nothing to assets.
        phase = 6;
        for (int i = 0; i < assets.size(); i++) {
            ItemList item = (ItemList) assets.elementAt(i);
            if (item.getInteger("tbl") == tableNum) {
                success = false;
                // This local shadows the metaData field, so the field keeps the text of the last
                // reservation or creation.
                String metaData = "<asset>";
                //meta data
                metaData += "<arena-data version='1.0'><replace_asset id='" +
                        item.getString("assetID") +
                        "' /></arena-data>";
                metaData += "</asset>";
                ItemList outList = new ItemList();
                outList.setItem("cmd", "uploadAsset");
                outList.setItem("asset", "matchingAny");
                outList.setItem("metaData", metaData);
                outList.setItem("description", "delete");
                outList.setItem("buff", "d".getBytes());
                outList.setItem("locate", new Integer(10));
                outList.setItem("listener", this);
                client.sendCommand(outList, true);
                // Removing by index inside the loop skips nothing here because the method returns
                // straight after.
                if (success) assets.removeElementAt(i);
                // success is overwritten by the sweep, so the return value reports
                // deleteMatchingAssets, not the single delete.
                success = deleteMatchingAssets();
                return success;
            }
        }
        return false;
    }

    /**
     * Lists the user's entries in phase 1 so that onResponse rebuilds assets, and returns whether
     * the listing succeeded. When the rebuilt list holds an entry that is not "dmy", dirty is set
     * and deleteMatchingAssets runs, but its result does not change the return value.
     */
    public boolean refreshAssets() {
        // All three flags are cleared so that values from an earlier request cannot be read as
        // this listing's outcome.
        listed = false;
        dirty = false;
        phase = 1;
        success = false;
        ItemList outList = new ItemList();
        outList.setItem("cmd", "listAssets");
        outList.setItem("asset", "matchingAny");
        outList.setItem("comparison", "ne");
        outList.setItem("criteria", poolTags[0]);
        outList.setItem("value", "d");
        outList.setItem("user", client.getUserName());
        outList.setItem("start", new Integer( -1));
        outList.setItem("count", new Integer( -1));
        outList.setItem("listener", this);
        // Every request here passes true as the second argument, and success is read right after
        // sendCommand returns, so the code relies on onResponse having handled the reply by then.
        client.sendCommand(outList, true);
        if (!success)
                return false;
        if (success) listed = true;
        // A no-match reply leaves assets as it was and dirty false, so no sweep runs then.
        if (assets.size() > 0 && dirty) deleteMatchingAssets();
        return success;
    }

    /**
     * Lists this user's records whose poolTags[3] is not "dmy" into pendingDeletes (phase 9), then
     * deletes each. Returns the result of the last request sent, and an entry whose delete failed
     * stays in pendingDeletes.
     */
    private boolean deleteMatchingAssets() {
        // Only onResponse sets success true, so a reply that never arrives reads as failure.
        success = false;
        phase = 9;
        success = false;
        ItemList outList = new ItemList();
        outList.setItem("cmd", "listAssetsMulti");
        outList.setItem("asset", "matchingAny");
        // leng gives the number of numbered comparison, criteria and value triples that follow,
        // here 0 and 1.
        outList.setItem("leng", new Integer(2));
        outList.setItem("comparison0", "eq");
        outList.setItem("criteria0", poolTags[0]);
        outList.setItem("value0", client.getUserName());
        outList.setItem("comparison1", "ne");
        outList.setItem("criteria1", poolTags[3]);
        // Together the triples match entries this user created (poolTags[0]) that have since been
        // marked by a name written into poolTags[3].
        outList.setItem("value1", "dmy");
        outList.setItem("start", new Integer( -1));
        outList.setItem("count", new Integer( -1));
        outList.setItem("listener", this);
        client.sendCommand(outList, true);
        // The reply always replaces pendingDeletes, so the list is non-null whenever success is
        // true here.
        if (success) {
            if (pendingDeletes.size() == 0) return true;
            for (int i = 0; i < pendingDeletes.size(); i++) {
                // Set for each entry because the previous delete's reply handling depends on it;
                // phase 6 makes the upload reply add nothing to assets.
                phase = 6;
                ItemList item = (ItemList) pendingDeletes.elementAt(i);
                String metaData = "<asset>";
                //meta data
                metaData += "<arena-data version='1.0'><replace_asset id='" +
                        item.getString("assetID") +
                        "' /></arena-data>";
                metaData += "</asset>";
                ItemList outList2 = new ItemList();
                outList2.setItem("cmd", "uploadAsset");
                outList2.setItem("asset", "matchingAny");
                outList2.setItem("metaData", metaData);
                outList2.setItem("description", "delete");
                outList2.setItem("buff", "d".getBytes());
                outList2.setItem("locate", new Integer(10));
                outList2.setItem("listener", this);
                client.sendCommand(outList2, true);
                if (success) {
                    // i-- keeps the loop on the entry that slid into position i after the removal;
                    // an entry whose delete failed stays and is passed over.
                    pendingDeletes.removeElementAt(i);
                    i--;
                }
            }
        }
        return success;
    }

    /**
     * Runs performUpload up to three times and returns true on the first success. step is reset
     * only here, so the second and third calls resume at the stage where the previous one failed.
     * Between tries it requests garbage collection and sleeps one second, ignoring interruption.
     */
    public boolean uploadWithRetry(int mode, int slot,PlayerStats player,
                                   BattleAssetManager games) {
        boolean retval = false;
        step = 0;
        for (int i = 0; i < 3; i++) {
            retval = performUpload(mode,slot,player,games);
            if (retval)
                    return retval;
            System.gc();
            try {
                Thread.sleep(1000);
            }
            catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Makes one pass of the claim-or-create sequence and returns false at the first failing stage,
     * with step set to that stage. The loop makes at most two attempts. A reservation the
     * verification listing does not confirm is deleted, and the second attempt searches again. An
     * entry is created when no free entry is found, or when the second claim is not confirmed
     * either.
     */
    private boolean performUpload(int mode,int slot, PlayerStats player,
                                  BattleAssetManager games) {
        if (step <= 0) {
            // Clears marked entries of this user before anything is searched or made; a failure
            // here keeps step at 0, so a retry starts over.
            if (!deleteMatchingAssets()) {
                step = 0;
                return false;
            }
        }
        if (player == null)
                return false;
        // Stored before any request, since onResponse reads player, mode and games (through
        // isSlotFree) while handling replies.
        this.player = player;
        this.slot = slot;
        this.games = games;
        this.mode = mode;
        // The loop breaks after a created entry is synced, and the activate path returns from
        // inside it.
        for (int attempt = 0; attempt < 2; attempt++) {
            ItemList outList = new ItemList();
            /**********************************************************************************************/
            // Search for unassigned asset with matching range
            /**********************************************************************************************/
            if (step <= 1) {
                // Clearing matched, verified and the entry fields keeps the previous attempt's
                // choice from leaking into this search.
                matched = false;
                success=false;
                assetId = "";
                success = false;
                user = "";
                description = "";
                // Example: a range index of 5 sends gt 3 and lt 7 on poolTags[2]; a score outside
                // timeStepTable gives -1 and sends gt -3 and lt 1.
                int scoreRange = getRangeIndex(player.score);
                outList = new ItemList();
                phase=4;
				verified=false;
                success=false;
                outList.setItem("cmd", "listAssetsMulti");
                outList.setItem("asset", "matchingAny");
                outList.setItem("leng", new Integer(5));
                outList.setItem("comparison0", "gt");
                outList.setItem("criteria0", poolTags[2]);
                outList.setItem("value0", "" + (scoreRange - 2));
                outList.setItem("comparison1", "lt");
                outList.setItem("criteria1", poolTags[2]);
                outList.setItem("value1", "" + (scoreRange + 2));
                // The remaining triples ask for free entries (poolTags[3] "dmy") with poolTags[5]
                // equal to "1" that another user created.
                outList.setItem("comparison2", "eq");
                outList.setItem("criteria2", poolTags[3]);
                outList.setItem("value2", "dmy");
                outList.setItem("comparison3", "eq");
                outList.setItem("criteria3", poolTags[5]);
                outList.setItem("value3", "1");
                outList.setItem("comparison4", "ne");
                outList.setItem("criteria4", poolTags[0]);
                outList.setItem("value4", client.getUserName());
                outList.setItem("start", new Integer( -1));
                outList.setItem("count", new Integer( -1));
                outList.setItem("listener", this);
                client.sendCommand(outList, true);
                // A failed listing resumes at this stage; a reply with no usable entry still
                // succeeds but leaves verified false.
                if (!success) {
                    step=1;
                    return false;
                }
            }
			// Runs only when the ranged search found nothing usable. Phase 5 searches poolTags[5]
			// equal to 0, and mode 1 also requires the same range index.
			if (!verified) {
				if (step<=2) {
	                phase = 5;
	                success = false;
		            //Scan for matching assets
	                outList = new ItemList();
	                outList.setItem("cmd", "listAssetsMulti");
	                outList.setItem("asset", "matchingAny");
	                outList.setItem("comparison0", "eq");
	                outList.setItem("criteria0", poolTags[3]);
	                outList.setItem("value0", "dmy");
	                outList.setItem("comparison1", "eq");
	                outList.setItem("criteria1", poolTags[5]);
	                outList.setItem("value1", "0");
	                outList.setItem("comparison2", "ne");
	                outList.setItem("criteria2", poolTags[0]);
	                outList.setItem("value2", client.getUserName());
	                if (mode == 1) {
	                    outList.setItem("leng", new Integer(4));
	                    outList.setItem("comparison3", "eq");
	                    outList.setItem("criteria3", poolTags[2]);
	                    outList.setItem("value3",
	                                    "" + getRangeIndex(player.score));
	                }
	                else {
	                    outList.setItem("leng", new Integer(3));
	                }
	                outList.setItem("start", new Integer( -1));
	                outList.setItem("count", new Integer( -1));
	                outList.setItem("listener", this);
	                client.sendCommand(outList, true);
				}
                if (!success) {
                    step=2;
                    return false;
                }
            }
            /**********************************************************************************************/
            // Reserve unassigned asset
            /**********************************************************************************************/
			if (verified) {
				if (step<=3) {
	                success = false;
	                // Writing our name into poolTags[3] is what marks the asset as claimed. The
	                // other fields are copied from the chosen entry.
	                metaData = "<asset>";
	                //meta data
	                metaData = metaData +
	                        "<arena-data version='1.0'><replace_asset id='"
	                        + assetId + "' /></arena-data>";
	                // tableNum, zone and flag still hold the chosen entry's values because
	                // parseMetaData last ran on that entry in the search reply; poolTags[4] is
	                // left out of the reserved entry.
	                metaData += "<client-data>";
	                metaData = metaData + "<" + poolTags[0] + ">" +
	                        user +
	                        "</" +
	                        poolTags[0] + ">";
	                metaData = metaData + "<" + poolTags[1] + ">" +
	                        tableNum +
	                        "</" +
	                        poolTags[1] + ">";
	                metaData = metaData + "<" + poolTags[2] + ">" +
	                        zone +
	                        "</" +
	                        poolTags[2] + ">";
	                metaData = metaData + "<" + poolTags[3] + ">" +
	                        client.getUserName() +
	                        "</" +
	                        poolTags[3] + ">";
	                metaData = metaData + "<" + poolTags[5] + ">" +
	                        flag +
	                        "</" +
	                        poolTags[5] + ">";
	                metaData += "</client-data>";
	                metaData += "</asset>";
	                outList.setItem("cmd", "uploadAsset");
	                // phase records which search found the entry: 4 becomes 7 and 5 becomes 8, and
	                // the verification step maps these on to 2 and 3. The upload reply ignores 7
	                // and 8, so a reservation adds nothing to assets.
	                switch (phase) {
	                    case 4:
	                        phase = 7;
	                        break;
	                    case 5:
	                        phase = 8;
	                        break;
	                }
	                outList.setItem("asset", "matchingAny");
	                outList.setItem("description", client.getUserName());
	                outList.setItem("metaData", metaData);
	                outList.setItem("buff", "d".getBytes());
	                outList.setItem("locate", new Integer(10));
	                outList.setItem("listener", this);
	                client.sendCommand(outList, true);
	                if (!success) {
	                    step=3;
	                    return false;
	                }
				}
			}
            /**********************************************************************************************/
            // Verify asset
            /**********************************************************************************************/
            if (success && verified) {
                success = false;
                matched = false;
                outList.setItem("cmd", "listAssetsMulti");
                switch (phase) {
                    case 7:
                        phase = 2;
                        break;
                    case 8:
                        phase = 3;
                        break;
                }
                outList.setItem("asset", "matchingAny");
                outList.setItem("comparison0", "eq");
                outList.setItem("criteria0", poolTags[0]);
                outList.setItem("value0", "" + user);
                outList.setItem("comparison1", "ne");
                outList.setItem("criteria1", poolTags[3]);
                outList.setItem("value1", "dmy");
                outList.setItem("leng", new Integer(2));
                outList.setItem("start", new Integer( -1));
                outList.setItem("count", new Integer( -1));
                outList.setItem("listener", this);
                client.sendCommand(outList, true);
            }
            /**********************************************************************************************/
            // Delete reserved asset (invalid)
            /**********************************************************************************************/
            if (success && verified && !matched) {
				if (step<=4) {
	                success = false;
	                metaData = "<asset>";
	                //meta data
	                metaData += "<arena-data version='1.0'><replace_asset id='";
	                metaData = metaData + assetId;
	                metaData = metaData + "' />";
	                metaData = metaData + "</arena-data>";
	                metaData += "</asset>";
	                outList.setItem("cmd", "uploadAsset");
	                outList.setItem("asset", "matchingAny");
	                outList.setItem("description", "delete");
	                outList.setItem("metaData", metaData);
	                outList.setItem("buff", "d".getBytes());
	                outList.setItem("locate", new Integer(10));
	                outList.setItem("listener", this);
	                phase = 6;
	                client.sendCommand(outList, true);
				}
                if (!success) {
                    step=4;
                    return false;
                }
            }
            /**********************************************************************************************/
            // Activate locked asset
            /**********************************************************************************************/
            if (success && matched && verified) {
				// Claim confirmed. games sets up the asset for slot with the owner's user
				// and table, then the owner's asset is uploaded and the list synced.
				if (step<=5) {
	                success = games.createAsset(slot, user, tableNum,
	                        sequenceLengths);
	                if (!success) {
	                    step=5;
	                    return false;
	                }
				}
				if (step<=6) {
			        // Uploads the owner's asset under our name; on failure step 6 makes the next
			        // call skip createAsset and retry only this upload and the sync.
			        if (!client.uploadUserAsset(user,client.getUserName(),null)) {
			            step=6;
			            return false;
			        }
				}
				if (step<=7) {
	                if (success) {
	                    client.syncAssetsSlow();
	                }
	                if (!success) step=7;
	                return success;
				}
            }
            /**********************************************************************************************/
            // Create asset
            /**********************************************************************************************/
            if (success && (attempt == 1 && !matched || !verified)) {

				if (step <= 8) {
	                //meta data
	                metaData = "<asset>";
	                metaData += "<client-data>";
	                metaData = metaData + "<" + poolTags[0] + ">" +
	                        client.getUserName() +
	                        "</" + poolTags[0] + ">";
	                metaData = metaData + "<" + poolTags[1] + ">" +
	                        slot +
	                        "</" + poolTags[1] + ">";
	                // The player's range index goes into poolTags[2], the value the phase 4 search
	                // compares against.
	                metaData = metaData + "<" + poolTags[2] + ">" +
	                        getRangeIndex(player.score) +
	                        "</" + poolTags[2] + ">";
	                metaData = metaData + "<" + poolTags[3] + ">" +
	                        "dmy" +
	                        "</" + poolTags[3] + ">";
	                // mode goes into poolTags[5], which the phase 4 search matches against "1" and
	                // the phase 5 search against "0".
	                metaData = metaData + "<" + poolTags[5] + ">" +
	                        mode +
	                        "</" + poolTags[5] + ">";
	                // A failure getting or formatting the server time only drops poolTags[4]; the
	                // entry is still uploaded.
	                try {
	                    metaData = metaData + "<" + poolTags[4] + ">" +
	                            DateFormatter.formatDate(client.getServerTimes(false)[0]) +
	                            "</" +
	                            poolTags[4] + ">";
	                }
	                catch (Exception ex) {
	                }
	                metaData += "</client-data>";
	                metaData += "</asset>";
	                success = false;
	                outList.setItem("cmd", "uploadAsset");
	                // Mode 0 uploads in phase 5 and mode 1 in phase 4, so the upload reply stores
	                // the new record with type 0 or 1, matching mode.
	                if (mode == 0) {
						phase=5;
					}
	                if (mode == 1) {
						phase=4;
					}
	                outList.setItem("asset", "matchingAny");
	                outList.setItem("description", client.getUserName());
	                outList.setItem("metaData", metaData);
	                outList.setItem("buff", "d".getBytes());
	                outList.setItem("locate", new Integer(10));
	                outList.setItem("listener", this);
	                client.sendCommand(outList, true);
	                if (!success) {
	                    step=8;
	                    return false;
	                }
				}
				// An entry we created counts as ours without a verification listing.
				matched = true;
            }
            if (success && matched) {
				if (step<=9) {
	                // On failure step 9 lets the retry repeat only this sync.
	                if (!client.syncAssetsFast()) {
	                    step=9;
	                    return false;
	                }
					break;
				}
            }
            if (!success || !matched)
                    continue;
            break;
        }
        return success;
    }

    /**
     * Returns i for the half-open band timeStepTable[i] <= x < timeStepTable[i + 1], or -1 when no
     * band holds x. With bounds {0, 10, 20}, x = 15 gives 1, while x = 20 and x = -1 both give -1.
     */
    public int getRangeIndex(int x) {
        for (int i = 0; i < timeStepTable.length - 1; i++) {
            if (x >= timeStepTable[i] && x < timeStepTable[i + 1])
                    return i;
        }
        return -1;
    }

    /**
     * Handles every reply, choosing by cmd and then by the current phase. The handled branches set
     * success and call client.cancelWait before the sender reads success. It returns false only
     * for failed listings, and true otherwise, failed uploads included.
     */
    public boolean onResponse(String cmd, String error, int errorType, ItemList list) {
        ItemList temp;
        if (cmd.equals("listAssets") || cmd.equals("listAssetsMulti")) {
            switch (phase) {
                case 0:
                case 1:
                    if (error == null) {
                        Vector vec = (Vector) list.getItem("assetList");
                        // Cleared only on a successful listing; a no-match or failed reply leaves
                        // the previous records in place.
                        assets.removeAllElements();
                        for (int i = 0; i < vec.size(); i++) {
                            ItemList item = (ItemList) vec.elementAt(i);
                            temp = new ItemList();
                            //Parse the metaData
                            parseMetaData(item.getString("metaData"));
                            temp.setItem("user", user);
                            temp.setItem("tbl", new Integer(tableNum));
                            temp.setItem("reg", registration);
                            temp.setItem("assetID",
                                         item.getString("assetID"));
                            temp.setItem("type", new Integer(flag));
                            if (!description.equals("dmy")) dirty = true;
                            assets.addElement(temp);
                        }
                        success = true;
                        client.cancelWait();
                    }
                    else if (error.equals("WebServiceAssetNoMatch 991")) {
                        success = true;
                        client.cancelWait();
                    }
                    else {
                        errorMessage = "er:" + error;
                        success = false;
                        client.cancelWait();
                        return false;
                    }
                    break;
                case 3:
                case 2: {
                    // A failed listing fails the step; no match lists no claim, so ours did not
                    // hold.
                    if (error != null && !error.equals("WebServiceAssetNoMatch 991")) {
                        errorMessage = "er:" + error;
                        success = false;
                        client.cancelWait();
                        return false;
                    }
                    int false_pos = 0;
                    Vector vec = error == null ? (Vector) list.getItem("assetList") : new Vector();
                    matched = false;
                    // The reservation's user and table are saved before the loop because
                    // parseMetaData overwrites those fields on each entry.
                    int tbl=tableNum;
                    String usr=user;
                    for (int i = 0; i < vec.size(); i++) {
                        ItemList item = (ItemList) vec.elementAt(i);
                        parseMetaData(item.getString("metaData"));
                        // An entry for the same owner and table that carries a different name
                        // counts as a competing claim.
                        if (user.equals(usr) &&
                            !description.equals(client.getUserName()) &&
                            !description.equals("dmy") &&
                            tableNum == tbl)
                            false_pos++;
                        // matched becomes true only for a claim of ours with no competing claim
                        // earlier in the listing. Otherwise assetId still points at our last entry
                        // found, and the delete step removes it.
                        if (user.equals(usr) &&
                            description.equals(client.getUserName()) &&
                            tableNum == tbl) {
                            assetId = item.getString("assetID");
                            if (false_pos == 0) {
                                matched = true;
                                break;
                            }
                        }
                    }
                    // Success here means only that the listing was read; matched says whether the
                    // claim held.
                    success = true;
                    client.cancelWait();
                    break;
                }
                case 4:
                case 5:
                    if (error == null) {
                        int[]     order = null;
                        Vector vec = (Vector) list.getItem("assetList");

                        // Randomize slot selection
                        if (vec.size()>1) {
                                order = new int[vec.size()];
                                Random rand=new Random();
                                for (int j=0;j<order.length;j++) order[j]=j;
                                for (int i = 0; i < vec.size(); i++) {
                                        // Masking to 24 bits makes the value non-negative, so the
                                        // remainder lies in 0 to size-1; for size 3 the offset is
                                        // 0, 1 or 2.
                                        int offset=(rand.nextInt()&0xffffff)%vec.size();
                                        int temp2=order[i];
                                        order[i]=order[offset];
                                        order[offset]=temp2;
                                }
                        }
                        for (int k = 0; k < vec.size(); k++) {
                                int idx=k;
                                if (order!=null) idx=order[k];
                                ItemList item = (ItemList) vec.elementAt(idx);
                                parseMetaData(item.getString("metaData"));
                                // Only free entries, whose poolTags[3] is "dmy", are considered.
                                if (!description.equals("dmy"))
                                        continue;
                                if (phase==4) {
                                        switch (mode) {
                                        case 0:
                                        case 1:
                                                assetId = item.getString("assetID");
                                                // isSlotFree rejects our own entries and users we
                                                // face in a game at state 2 or lower. On acceptance
                                                // the parsed fields stay set to this entry for the
                                                // reserve step.
                                                if (isSlotFree(user)) {
                                                        verified=true;
                                                        client.cancelWait();
                                                        success=true;
                                                        return true;
                                                }
                                                continue;
                                        }
                                }
                                if (phase==5) {
                                        switch (mode) {
                                        case 0:
                                                assetId = item.getString("assetID");
                                                break;
                                        case 1:
                                                // In phase 5, mode 1 takes only entries in the
                                                // player's range index.
                                                if (getRangeIndex(player.score)!=zone) continue;
                                                assetId = item.getString("assetID");
                                                break;
                                        }
                                        //Verify slot
                                        if (isSlotFree(user)) {
                                                success=true;
                                                verified=true;
                                                client.cancelWait();
                                                return true;
                                        }
                                }
                        }
                        // With no free entry the listing still succeeds and verified stays false,
                        // so performUpload goes on to the next search or to create.
                        success = true;
                    }
                    else if (error.equals("WebServiceAssetNoMatch 991")) {
                        success = true;
                        verified = false;
                    }
                    else {
                        errorMessage = "er:" + error;
                        success = false;
                        client.cancelWait();
                        return false;
                    }
                    client.cancelWait();
                    break;
                case 9:
                case 10:
                    // Replaced before the error check, so a failed reply also leaves an empty
                    // list.
                    pendingDeletes = new Vector();
                    if (error == null) {
                        Vector vec = (Vector) list.getItem("assetList");
                        for (int i = 0; i < vec.size(); i++) {
                            ItemList item = (ItemList) vec.elementAt(i);
                            parseMetaData(item.getString("metaData"));
                            if (description.equals("dmy"))
                                    continue;
                            temp = new ItemList();
                            switch (phase) {
                                case 9:
                                    // Phase 9 tags each pending delete with poolTags[5] 1 and
                                    // phase 10 with 0; the delete loop reads only assetID.
                                    temp.setItem(poolTags[5],
                                                 new Integer(1));
                                    break;
                                case 10:
                                    temp.setItem(poolTags[5],
                                                 new Integer(0));
                                    break;
                            }
                            temp.setItem("assetID",item.getString("assetID"));
                            pendingDeletes.addElement(temp);
                        }
                        success = true;
                        client.cancelWait();
                    }
                    else if (error.equals("WebServiceAssetNoMatch 991")) {
                        success = true;
                        client.cancelWait();
                        return true;
                    }
                    else {
                        success = false;
                        client.cancelWait();
                        return false;
                    }
                    break;
            }
        }
        if (cmd.equals("uploadAsset")) {
            if (error == null) {
                // Deletes (6) and reservations (7, 8) change nothing locally; the create step
                // uploads in phase 4 or 5, and that adds the new record.
                if (phase==6 ||
                    phase==7 ||
                    phase==8) {
                }
                else {
                    //Activate asset in memory
                    temp = new ItemList();
                    // Parses the metaData field, which holds the text of the entry just created,
                    // so user, tbl and reg come from it and the id comes from the reply.
                    parseMetaData(metaData);
                    temp.setItem("user", user);
                    temp.setItem("tbl", new Integer(tableNum));
                    temp.setItem("reg", registration);
                    temp.setItem("assetID", list.getString("assetID"));
                    // type follows phase: 4 gives 1 and 5 gives 0.
                    switch (phase) {
                        case 4:
                            temp.setItem("type", new Integer(1));
                            break;
                        case 5:
                            temp.setItem("type", new Integer(0));
                            break;
                    }
                    assets.addElement(temp);
                }
                success = true;
                client.cancelWait();
            }
            else {
                success = false;
                client.cancelWait();
            }
        }
        return true;
    }

    /**
     * False when the asset is our own, or when its user is an opponent in any of the 8 games
     * entries with state 2 or lower.
     */
    private boolean isSlotFree(String user) {
        //Check if your own slot
        if (user.equals(client.getUserName()))
                return false;
        //Check for own table
        for (int i = 0; i < 8; i++) {
            if (games.getOpponent(i)!=null &&
                games.getOpponent(i).equals(user) &&
                games.getState(i) <= 2)
                return false;
        }
        return true;
    }

    /**
     * Resets the six entry fields, then fills them from the children of the first client-data
     * element whose tags match poolTags 0 to 5. Tags 1, 2 and 5 go through Integer.valueOf, so
     * non-numeric text throws NumberFormatException. A tag that appears twice keeps its last
     * value. Returns false only for null text.
     */
    private boolean parseMetaData(String metaData) {
        if (metaData==null)
                return false;
        XmlNode item = new XmlNode(metaData);
        XmlNode node=null;
        // Reset first, so that a tag absent from this entry cannot keep the previous entry's
        // value.
        user = "";
        tableNum = -1;
        zone = -1;
        registration = "";
        description = "";
        flag = -1;
        for (int i=0;i<item.children.length;i++) {
                if (item.children[i].hasTag("client-data")) {
                        node=item.children[i];
                        break;
                }
        }
        for (int i = 0; i < poolTags.length; i++) {
                for (int j=0;j<node.children.length;j++)
                if (node.children[j].hasTag(poolTags[i])) {
                        String text=node.children[j].children[0].text;
                        switch (i) {
                        case 0:
                                user=text;
                                break;
                        case 1:
                                tableNum=(Integer.valueOf(text)).intValue();
                                break;
                        case 2:
                                zone=(Integer.valueOf(text)).intValue();
                                break;
                        case 3:
                                description=text;
                                break;
                        case 4:
                                registration=text;
                                break;
                        case 5:
                                flag=(Integer.valueOf(text)).intValue();
                                break;
                        }
                }
        }
        return true;
    }
}
