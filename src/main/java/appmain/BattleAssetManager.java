package appmain;

import com.nokia.sm.net.ItemList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

class BattleAssetManager implements ResponseListener, Constants
{
	private boolean lastResult = false;
	private Vector assets = null;
	private String uploadedAssetId = "";
	private String[] assetIds = null;
	private static int listMode = 0;
	private SnapClient session = null;
	private boolean callbackOk = false;
	private Random random = new Random();
	// last successful fetch asset transaction
	private String transactionId = "";
	// keep track of assigned asset slots
	private boolean[] assignedSlots = new boolean[8];
	public Vector items = new Vector();
	private static ItemList sharedList = null;
	private byte[] fetchedData = null;

	BattleAssetManager(SnapClient session)
	{
		this.session = session;
		assets = new Vector();
	}
	
	// write data for a stored asset
	public void writeAsset(DataOutputStream output, int slot)
	{
		ItemList asset = findAsset(slot);
		if (asset != null)
		{
			try
			{
				// fields in order, then the asset id; buffer is sent last, with its length first (0 when
				// it has not been fetched yet)
				byte[] buff = asset.getByteArray("buff") == null ? new byte[0] : asset.getByteArray("buff");
				output.writeUTF(asset.getString(flagCodes[0]));
				output.writeInt(asset.getInteger(flagCodes[1]));
				output.writeUTF(asset.getString(flagCodes[2]));
				output.writeInt(asset.getInteger(flagCodes[3]));
				output.writeInt(asset.getInteger(flagCodes[4]));
				output.writeInt(asset.getInteger(flagCodes[5]));
				output.writeInt(asset.getInteger(flagCodes[6]));
				output.writeUTF(asset.getString(flagCodes[7]));
				output.writeInt(asset.getInteger(flagCodes[8]));
				output.writeInt(asset.getInteger(flagCodes[9]));
				output.writeUTF(asset.getString("assetID"));
				output.writeInt(buff.length);
				output.write(buff, 0, buff.length);
			}
			catch (Exception ex){}
		}		
	}
	
	// retrieve and store local array of asset save data
	public void readAsset(DataInputStream input, int slot)
	{
		ItemList asset = new ItemList();
		try
		{
			// items in same order as write sequence
			asset.setItem(flagCodes[0], input.readUTF());
			asset.setItem(flagCodes[1], new Integer(input.readInt()));
			asset.setItem(flagCodes[2], input.readUTF());
			asset.setItem(flagCodes[3], new Integer(input.readInt()));
			asset.setItem(flagCodes[4], new Integer(input.readInt()));
			asset.setItem(flagCodes[5], new Integer(input.readInt()));
			asset.setItem(flagCodes[6], new Integer(input.readInt()));
			asset.setItem(flagCodes[7], input.readUTF());
			asset.setItem(flagCodes[8], new Integer(input.readInt()));
			asset.setItem(flagCodes[9], new Integer(input.readInt()));
			asset.setItem("assetID", input.readUTF());
			byte[] buff = new byte[input.readInt()];
			input.readFully(buff);
			// an empty buffer was not fetched yet; fetchBuffer gets it from the server
			if (buff.length > 0) asset.setItem("buff", buff);
			assets.addElement(asset);
		}
		catch (Exception ex){}
	}
	
	public ItemList findAsset(int slot)
	{
		ItemList ret = null;
		if (assets == null) return null;
		for (int i = 0; i < assets.size(); ++i)
		{
			ItemList arr = (ItemList)assets.elementAt(i);
			if (arr.getString(flagCodes[0]).equals(session.getUserName()))
			{
				if (arr.getInteger(flagCodes[1]) == slot)
				{
					ret = arr;
					break;
				}
			}
			else if (arr.getString(flagCodes[2]).equals(session.getUserName()))
			{
				if (arr.getInteger(flagCodes[3]) == slot)
				{
					ret = arr;
					break;
				}
			}
		}
		return ret;
	}
	
	public int getState(int slot)
	{
		ItemList local = null;
		if ((local = findAsset(slot)) == null)
		{
			return 0;
		}
		else return local.getInteger(flagCodes[4]);
	}
	
	public boolean isLocal(int slot)
	{
		ItemList local = null;
		if ((local = findAsset(slot)) == null)
		{
			return false;
		}
		return local.getString(flagCodes[0]).equals(session.getUserName());
	}
	
	public String getOpponent(int slot)
	{
		ItemList local = null;
		if ((local = findAsset(slot)) == null)
		{
			return null;
		}
		else
		{
			if (local.getString(flagCodes[0]).equals(session.getUserName())) return local.getString(flagCodes[2]);
			else return local.getString(flagCodes[0]);
		}
	}
	
	// for local user
	public boolean isActive(int slot)
	{
		ItemList local = findAsset(slot);
		int state = getState(slot);
		if (state < 3)
		{
			if (isLocal(slot))
			{
				// active if it's our turn
				return state == 1;
			}
			else
			{
				// active if it's our movement
				return state == 2;
			}
		}
		else
		{
			if (state >= 3)
			{
				return slot >= 0;
			}
			else return false;
		}
	}
	
	public int getCounter(int slot)
	{
		ItemList local = null;
		local = findAsset(slot);
		return local.getInteger(flagCodes[5]);
	}
	
	public int getEndReason(int slot)
	{
		ItemList local = null;
		local = findAsset(slot);
		return local.getInteger(flagCodes[8]);
	}
	
	//returns time left, or -1 if the server time is unavailable
	public long getTimeLeft(int slot)
	{
		ItemList local = findAsset(slot);
		long[] times = session.getServerTimes(false);
		if (times[0] < 0) return -1;
		try
		{
			return (108000000L - ((times[0] + (session.now() - times[1])) - DateFormatter.parseDate(local.getString(flagCodes[7]))));
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	//returns true if the user still has time to take action, or if the server time is unavailable
	public boolean hasTimeLeft(int slot)
	{
		if (getTimeLeft(slot) == -1) return true;
        return getTimeLeft(slot) > 0;
	}
	
	// creates a new battle record and uploads it
	public boolean createAsset(int slot, String remote, int remoteSlot, byte[] locBattleBuff)
	{
		//if there's a local asset, we won't create a new one
		if (findAsset(slot) != null) return false;
		// flag randomizer
		int opp = (random.nextInt() % 2) == 0 ? 1 : 0;
		long serverTime = session.getServerTimes(true)[0];
		if (serverTime < 0) return false;
		ItemList local_ = new ItemList();
		// note opponent ids
		local_.setItem(flagCodes[0], ( opp != 0 ? session.getUserName() : remote));
		local_.setItem(flagCodes[1], new Integer(opp != 0 ? slot : remoteSlot));
		local_.setItem(flagCodes[2], ( opp == 0 ? session.getUserName() : remote ));
		local_.setItem(flagCodes[3], new Integer(opp == 0 ? slot : remoteSlot));
		local_.setItem(flagCodes[4], new Integer(1));
		// move count
		local_.setItem(flagCodes[5], new Integer(0));
		// version count
		local_.setItem(flagCodes[6], new Integer(0));
		// time marker of server time, formatted to a string
		try
		{
			local_.setItem(flagCodes[7], DateFormatter.formatDate(serverTime));
		}
		catch (Exception ex)
		{}
		// no end reason yet
		local_.setItem(flagCodes[8], new Integer(0));
		local_.setItem(flagCodes[9], new Integer(0));
		local_.setItem("buff", locBattleBuff);
		// upload a new remote structure
		if (!uploadRecord(slot, local_, false, true)) return false;
		// upload a user list entry for the other player
		session.uploadUserAsset(remote, session.getUserName(), null);
		return true;
	}
	
	public boolean updateAsset(int slot, byte[] battleBuff, int code, int moveCount, int numFlagByte, int endReason)
	{
		ItemList local = null;
		long serverTime = session.getServerTimes(true)[0];
		if (serverTime < 0) return false;
		if ((local = findAsset(slot)) == null) return false;
		if (!isActive(slot) && endReason != 3) return false;
		// send the new status to the server, and potentially update endpoints
		// if code < 3, just one uploadAsset command
		// otherwise, upload one for remote player and one for local
		int itr = code < 3 ? 1 : 2;
		for (int i = 0; i < itr; ++i)
		{
			ItemList update = new ItemList();
			update.setItem(flagCodes[0], local.getString(flagCodes[0]));
			if (code >= 3 && i == 0) update.setItem(flagCodes[1], new Integer(-1));
			else update.setItem(flagCodes[1], new Integer(local.getInteger(flagCodes[1])));
			update.setItem(flagCodes[2], local.getString(flagCodes[2]));
			if (code >= 3 && i == 1) update.setItem(flagCodes[3], new Integer(-1));
			else update.setItem(flagCodes[3], new Integer(local.getInteger(flagCodes[3])));
			update.setItem(flagCodes[4], new Integer(code));
			// move count
			update.setItem(flagCodes[5], new Integer(moveCount));
			// time marker of server time, formatted to a string
			try
			{
				update.setItem(flagCodes[7], DateFormatter.formatDate(serverTime));
			}
			catch (Exception ex)
			{}
			// the end reason
			update.setItem(flagCodes[8], new Integer(endReason));
			update.setItem(flagCodes[9], new Integer(numFlagByte));
			update.setItem("buff", battleBuff);
			// preserve the asset id
			update.setItem("assetID", local.getString("assetID"));
			// increment update counter
			update.setItem(flagCodes[6], new Integer(local.getInteger(flagCodes[6]) + 1));
			// whether the uploaded record is stored locally
			boolean storeLocal = true;
			if ((code >= 3))
			{
				// if the assets are complete, they no longer count as active
				if (local.getString(flagCodes[0]).equals(session.getUserName()) && i == 0) storeLocal = false;
				if (local.getString(flagCodes[2]).equals(session.getUserName()) && i == 1) storeLocal = false;
			}
			if (!uploadRecord(slot, update, false, storeLocal)) return false;
		}
		if (code >= 3)
		{
			session.applyMatchResult(slot);
		}
		// upload a user list entry for the other player, to notify of an update
		// or, if the match is complete, to notify of the winner
		session.uploadUserAsset(local.getString(flagCodes[0]).equals(session.getUserName()) ? local.getString(flagCodes[2]) : local.getString(flagCodes[0]), session.getUserName(), (code >= 3 ? session.getUserName() : null));
		return true;
	}
	
	// issue a listAssetsMulti to get current assets
	private boolean queryOwnAssets(int slot)
	{
		callbackOk = false;
		assetIds = null;
		ItemList cmdList = new ItemList();
		listMode = 1;
		cmdList.setItem("cmd", "listAssetsMulti");
		// comparisons
		cmdList.setItem("leng", new Integer(2));
		cmdList.setItem("asset", "battleState");
		// compare own ip/port
		cmdList.setItem("comparison0", "eq");
		// decide whether to search the originating or destination port match
		cmdList.setItem("criteria0", isLocal(slot) ? flagCodes[0] : flagCodes[2]);
		cmdList.setItem("value0", session.getUserName());
		cmdList.setItem("comparison1", "eq");
		cmdList.setItem("criteria1", isLocal(slot) ? flagCodes[1] : flagCodes[3]);
		cmdList.setItem("value1", slot + "");
		cmdList.setItem("start", new Integer( -1 ));
		cmdList.setItem("count", new Integer( -1 ));
		cmdList.setItem("listener", this);
		session.sendCommand(cmdList, true);
		if (callbackOk) return true;
		else return false;
	}
	
	// delete a single asset
	public boolean deleteAsset(int slot)
	{
		// query for the asset ids, then delete each of them
		if (!queryOwnAssets(slot)) return false;
		// nothing to delete
		if (assetIds == null) return true ;
		for (int i = 0; i < assetIds.length; ++i)
		{
			callbackOk = false;
			String ret = "<asset>";
			ret = ret + "<arena-data version='1.0'><replace_asset id='" + assetIds[i] + "' /></arena-data>";
			ret = ret + "</asset>";
			// perform the upload
			ItemList cmdList = new ItemList();
			cmdList.setItem("cmd", "uploadAsset");
			cmdList.setItem("asset", "battleState");
			cmdList.setItem("metaData", ret);
			cmdList.setItem("description", "delete");
			cmdList.setItem("buff", "d".getBytes());
			cmdList.setItem("locate", new Integer(10));
			cmdList.setItem("listener", this);
			session.sendCommand(cmdList, true);
			// a failed delete leaves that copy on the server, so the local record stays
			if (!callbackOk) break;
		}
		if (callbackOk)
		{
			if (findAsset(slot) != null)
			{
				assets.removeElement(findAsset(slot));
				SnapClient.assetStates[slot] = 0; 
			}
			return true;
		}
		else return false;
	}

	// uploads a record and optionally stores it in the local list
	private boolean uploadRecord(int localSlot, ItemList arr, boolean modify, boolean add)
	{
		// build some params
		callbackOk = false;
		String ret =  "";
		String assetId = "";
		try
		{
			assetId = arr.getString("assetID");
		}
		catch (ClassCastException cce)
		{}
		catch (NullPointerException npe)
		{}

		ret += "<asset>";
		// if the asset already exists, replace it
		if (assetId != "" && assetId != null)
		{
			ret += "<arena-data version='1.0'><replace_asset id='" + assetId + "' />";
			ret += "</arena-data>";
		}
		
		if (arr.getInteger(flagCodes[1]) < 0 && arr.getInteger(flagCodes[3]) < 0)
		{}
		else
		{
			ret += "<client-data>";
			ret += "<" + flagCodes[0] + ">" + arr.getString(flagCodes[0]) + "</" + flagCodes[0] + ">";
			ret += "<" + flagCodes[1] + ">" + arr.getInteger(flagCodes[1]) + "</" + flagCodes[1] + ">";
			ret += "<" + flagCodes[2] + ">" + arr.getString(flagCodes[2]) + "</" + flagCodes[2] + ">";
			ret += "<" + flagCodes[3] + ">" + arr.getInteger(flagCodes[3]) + "</" + flagCodes[3] + ">";
			ret += "<" + flagCodes[4] + ">" + arr.getInteger(flagCodes[4]) + "</" + flagCodes[4] + ">";
			ret += "<" + flagCodes[5] + ">" + arr.getInteger(flagCodes[5]) + "</" + flagCodes[5] + ">";
			ret += "<" + flagCodes[6] + ">" + arr.getInteger(flagCodes[6]) + "</" + flagCodes[6] + ">";
			ret += "<" + flagCodes[7] + ">" + arr.getString(flagCodes[7]) + "</" + flagCodes[7] + ">";
			ret += "<" + flagCodes[8] + ">" + arr.getInteger(flagCodes[8]) + "</" + flagCodes[8] + ">";
			ret += "<" + flagCodes[9] + ">" + arr.getInteger(flagCodes[9]) + "</" + flagCodes[9] + ">";
			ret += "</client-data>";
		}
		// wrap up as an asset
		ret += "</asset>";
		// upload
		ItemList cmdList = new ItemList();
		cmdList.setItem("cmd", "uploadAsset");
		cmdList.setItem("asset", "battleState");
		cmdList.setItem("metaData", ret);
		// the description holds the uploading user name
		if (arr.getInteger(flagCodes[1]) < 0 && arr.getInteger(flagCodes[3]) < 0 )
		{
			cmdList.setItem("description", "delete");
		}
		else
		{
			cmdList.setItem("description", session.getUserName());
		}
		cmdList.setItem("buff", arr.getByteArray("buff"));
		cmdList.setItem("locate", new Integer(10));
		cmdList.setItem("listener", this);
		uploadedAssetId = "";
		session.sendCommand(cmdList, true);
		if (uploadedAssetId != "") arr.setItem("assetID", uploadedAssetId);
		if (callbackOk && add) storeRecord(localSlot, arr, modify);		
		return callbackOk;
	}	

	// search local list of battle records, and remove or replace the record from the determined location
	private void storeRecord(int localSlot, ItemList local, boolean modify)
	{
		// remove from the stored location (first instance only)
		int foundIndex = -1;
		ItemList invArr = null;
		for (int i = 0; i < assets.size(); ++i)
		{
			invArr = (ItemList)assets.elementAt(i);
			// see if this will be an update or add operation
			if (invArr.getString(flagCodes[0]).equals(session.getUserName()))
			{
				// the local user is the first player
				if (invArr.getInteger(flagCodes[1]) == localSlot)
				{
					foundIndex = i;
					break;
				}
			}
			else if (invArr.getString(flagCodes[2]).equals(session.getUserName()))
			{
				// the local user is the second player
				if (invArr.getInteger(flagCodes[3]) == localSlot)
				{
					foundIndex = i;
					break;
				}
			}
		}
		if (foundIndex >= 0) assets.removeElementAt(foundIndex);
		// unless modifying, append to local list of battle records
		if (local != null && !modify) assets.addElement(local);
	}

	// sync local asset list with server assets
	public boolean synchronize()
	{
		lastResult = false;
		callbackOk = false;
		ItemList cmdList = new ItemList();
		for (int i = 0; i < assignedSlots.length; ++i) assignedSlots[i] = false;
		for (int i = 0; i < 2; ++i)
		{
			listMode = 0;
			synchronized (this)
			{
				// comparisons
				cmdList.setItem("cmd", "listAssetsMulti");
				cmdList.setItem("asset", "battleState");
				cmdList.setItem("leng", new Integer(2));
				cmdList.setItem("comparison0", "eq");

				// check local user matches first, check remote matches second
				if (i == 0) cmdList.setItem("criteria0", flagCodes[0]);
				else cmdList.setItem("criteria0", flagCodes[2]);

				cmdList.setItem("value0", session.getUserName());
				// slot needs to be non-negative
				cmdList.setItem("comparison1", "gt");
				if (i == 0) cmdList.setItem("criteria1", flagCodes[1]);
				else cmdList.setItem("criteria1", flagCodes[3]);
				cmdList.setItem("value1", "-1");
				cmdList.setItem("start", new Integer( -1 ));
				cmdList.setItem("count", new Integer( -1 ));
				cmdList.setItem("listener", this);
				session.sendCommand(cmdList, true);
				if (i == 0)
				{
					if (!callbackOk)
					{
						lastResult = false;
						return false;
					}
					// start over on the callback flag for remote match
					callbackOk = false;
				}
			}
		}
		// clean up duplicate, older versions of matches
		if (callbackOk) callbackOk = resolveDuplicates();

		// if asset server time has expired, but asset is still active, cancel it
		for (int i = 0; i < 8; ++i)
		{
			if (getState(i) == 1 || getState(i) == 2)
			{
				if (!hasTimeLeft(i))
				{
					int code = 0;
					if (isActive(i))
					{
						if (isLocal(i)) code = 4;
						else code = 3;
					}
					else
					{
						if (isLocal(i)) code = 3;
						else code = 4;
					}
					updateAsset(i, fetchBuffer(i), code, 0, 0, 3);
				}
			}
		}
		lastResult = callbackOk;
		return callbackOk;
	}
	
	private boolean resolveDuplicates()
	{
		String opponent2 = "";
		boolean scanMore = true;
		String opponent = "";
		while (scanMore)
		{
			scanMore = false;
			ItemList arr = null;
			ItemList arr2 = null;
			int localSlot2 = -1;
			int localSlot = -1;

			for (int i = 0; i < assets.size(); ++i)
			{
				arr = (ItemList)assets.elementAt(i);
				if (arr != null)
				{
					localSlot = -1;
					// the local user is the first player
					if (arr.getString(flagCodes[0]).equals(session.getUserName()))
					{
						localSlot = arr.getInteger(flagCodes[1]);
						opponent = arr.getString(flagCodes[2]);
					}
					// the local user is the second player
					else if (arr.getString(flagCodes[2]).equals(session.getUserName()))
					{
						localSlot = arr.getInteger(flagCodes[3]);
						opponent = arr.getString(flagCodes[0]);
					}
					// scan array membership for duplicate slot ids
					for (int k = 0; k < assets.size(); ++k)
					{
						localSlot2 = -1;
						if (i != k)
						{
							arr2 = (ItemList)assets.elementAt(k);
							if (arr2 != null)
							{
								if (arr2.getString(flagCodes[0]).equals(session.getUserName()))
								{
									localSlot2 = arr2.getInteger(flagCodes[1]);
									opponent2 = arr2.getString(flagCodes[2]);
								}
								else if (arr2.getString(flagCodes[2]).equals(session.getUserName()))
								{
									localSlot2 = arr2.getInteger(flagCodes[3]);
									opponent2 = arr2.getString(flagCodes[0]);
								}

								String uploadAssetId = "";
								int flagByte = 1;
								// the copy with the lower version counter is deleted;
								// on a tie, the one with the higher asset id is deleted
								if (localSlot == localSlot2 && !opponent.equals(opponent2))
								{
									// compare version, remove older copy
									if (arr.getInteger(flagCodes[6]) > arr2.getInteger(flagCodes[6]))
									{
										uploadAssetId = arr2.getString("assetID");
										flagByte = 0;
									}
									else if (arr.getInteger(flagCodes[6]) < arr2.getInteger(flagCodes[6]))
									{
										uploadAssetId = arr.getString("assetID");
										flagByte = 1;
									}
									else
									{
										uploadAssetId = (Integer.valueOf(arr.getString("assetID")).intValue() > Integer.valueOf(arr2.getString("assetID")).intValue()) ? arr.getString("assetID") : arr2.getString("assetID");
										flagByte = Integer.valueOf(arr.getString("assetID")).intValue() > Integer.valueOf(arr2.getString("assetID")).intValue() ? 1 : 0;
									}
									// delete the chosen copy on the server
									if (!uploadAssetId.equals(""))
									{
										callbackOk = false;
										String ret = "<asset>";
										ret += "<arena-data version='1.0'><replace_asset id='" + uploadAssetId + "' />";
										ret += "</arena-data>";
										ret += "</asset>";

										ItemList cmdList2 = new ItemList();
										cmdList2.setItem("cmd", "uploadAsset");
										cmdList2.setItem("asset", "battleState");
										cmdList2.setItem("metaData", ret);
										cmdList2.setItem("description", "delete");
										cmdList2.setItem("buff", "d".getBytes());
										cmdList2.setItem("locate", new Integer(10));
										cmdList2.setItem("listener", this);
										session.sendCommand(cmdList2, true);

										if (!callbackOk) return false;
										// remove offending record
										assets.removeElementAt(flagByte != 0 ? i : k);
										// restart the scan, since the indices have shifted
										scanMore = true;
									}
								}
							}
						}
						if (scanMore) break;
					}
				}
				if (scanMore) break;
			}
		}
		return true;
	}
	
	public byte[] fetchBuffer(int slot)
	{
		fetchedData = null;
		ItemList arr = null;
		byte[] ret = null;
		// read asset id from local stored asset
		if ((arr = findAsset(slot)) == null) return null;
		// check local mem first
		try
		{
			if (arr.getByteArray("buff") != null) return arr.getByteArray("buff");
		}
		catch (ClassCastException cce)
		{}
		catch (NullPointerException npe)
		{}
		String assetId = arr.getString("assetID");
		ItemList cmd = new ItemList();
		cmd.setItem("cmd", "fetchAsset");
		cmd.setItem("asset", "battleState");
		cmd.setItem("user", arr.getString("description"));
		cmd.setItem("assetID", assetId);
		cmd.setItem("listener", this);
		callbackOk = false;
		session.sendCommand(cmd, true);
	
		// send a fetchAck with the returned transactionID, only after a fetch that succeeded
		cmd.setItem("cmd", "fetchAck");
		cmd.setItem("transactionID", transactionId);
		if (callbackOk) session.sendCommand(cmd, true);
		// fetchedData was set in the response callback
		if (fetchedData == null) return null;
		arr.setItem("buff", fetchedData);
		return fetchedData;
	}

	// handles server responses to the asset commands
	public boolean onResponse(String command, String errorFlag, int errorType, ItemList params)
	{
		// capture assets matching the user's account
		if (command.equals("listAssetsMulti") && listMode == 0)
		{
			if (errorFlag == null)
			{
				Vector assetsList = params.getList("assetList");
				for (int i = 0; i < assetsList.size(); ++i)
				{
					ItemList arr = (ItemList)assetsList.elementAt(i);
					ItemList parsedAsset = parseAssetXml(arr.getString("metaData"));
					parsedAsset.setItem("assetID", arr.getString("assetID"));
					parsedAsset.setItem("description", arr.getString("description"));
					boolean localItem = false;
					// filter incoming items, one last time
					if (((localItem = parsedAsset.getString(flagCodes[0]).equals(session.getUserName())) || parsedAsset.getString(flagCodes[2] ).equals(session.getUserName())) && ((localItem && parsedAsset.getInteger(flagCodes[1]) >= 0 && parsedAsset.getInteger(flagCodes[1]) < assignedSlots.length) || (!localItem && parsedAsset.getInteger(flagCodes[3]) >= 0 && parsedAsset.getInteger(flagCodes[3]) < assignedSlots.length)))
					{
						if (assets.size() > 0)
						{
							boolean found = false;
							for (int k = 0; k < assets.size(); ++k)
							{
								ItemList invArr = (ItemList)assets.elementAt(k);
								if (((localItem && invArr.getString(flagCodes[2]).equals(parsedAsset.getString(flagCodes[2]))) || (!localItem && invArr.getString(flagCodes[0]).equals(parsedAsset.getString(flagCodes[0])))) && ((localItem && invArr.getInteger(flagCodes[1]) == parsedAsset.getInteger(flagCodes[1])) || (!localItem && invArr.getInteger(flagCodes[3]) == parsedAsset.getInteger(flagCodes[3]))))
								{
									if (parsedAsset.getInteger(flagCodes[6]) > invArr.getInteger(flagCodes[6]))
									{
										assets.removeElementAt(k);
										assets.addElement(parsedAsset);
									}
									if (localItem) assignedSlots[parsedAsset.getInteger(flagCodes[1])] = true;
									else assignedSlots[parsedAsset.getInteger(flagCodes[3])] = true;
									found = true;
									break;
								}
								else if (k == assets.size() - 1)
								{
									assets.addElement(parsedAsset);
									if (localItem) assignedSlots[parsedAsset.getInteger(flagCodes[1])] = true;
									else assignedSlots[parsedAsset.getInteger(flagCodes[3])] = true;
									continue;
								}
							}
							if (found) continue;
						}
						assets.addElement(parsedAsset);
						if (localItem) assignedSlots[parsedAsset.getInteger(flagCodes[1])] = true;
						else assignedSlots[parsedAsset.getInteger(flagCodes[3])] = true;
					}
				}
				// drop local records whose slot was not returned by the server
				for (int k = 0; k < assignedSlots.length; ++k)
				{
					if (getState(k) != 0 && !assignedSlots[k])
					{
						for (int j = 0; j < assets.size(); ++j)
						{
							ItemList invArr = (ItemList)assets.elementAt(j);
							if (invArr.getString(flagCodes[0]).equals(session.getUserName()))
							{
								if (invArr.getInteger(flagCodes[1]) == k)
								{
									assets.removeElementAt(j);
									break;
								}
							}
							else
							{
								if (invArr.getString(flagCodes[2]).equals(session.getUserName()))
								{
									if (invArr.getInteger(flagCodes[3]) == k)
									{
										assets.removeElementAt(j);
										break;
									}
								}
							}
						}
						continue;
					}
				}
				callbackOk = true;
				session.cancelWait();
			}
			// no matching assets (WebServiceAssetNoMatch 991) is not an error
			else
			{
				if (errorFlag.equals("WebServiceAssetNoMatch 991"))
				{
					callbackOk = true;
				}
				else callbackOk = false;
				session.cancelWait();
			}
			return true;
		}
		
		else if (command.equals("fetchAsset"))
		{
			if (errorFlag == null)
			{
				fetchedData = null;
				if (params.getInteger("assetLength") > 0)
				{
					fetchedData = params.getByteArray("assetData");
				}
				if (fetchedData != null)
				{
				}
				transactionId = params.getString("transactionID");
				callbackOk = true;
				session.cancelWait();
			}
			else
			{
				callbackOk = false;
				session.cancelWait();
				return false;
			}
			return true;
		}
		
		else if (command.equals("uploadAsset"))
		{
			if (errorFlag == null)
			{
				// last asset name uploaded
				uploadedAssetId = params.getString("assetID");
				callbackOk = true;
			}
			else
			{
				callbackOk = false;
			}
			session.cancelWait();
			return true;
		}
		
		else if (command.equals("listAssetsMulti") && listMode == 1)
		{
			if (errorFlag == null)
			{
				callbackOk = true;
				Vector assetsList = params.getList("assetList");
				if (assetsList.size() > 0)
				{
					// create an empty array of the size of the list
					assetIds = new String[assetsList.size()];
				}
				for (int i = 0; i < assetsList.size(); ++i)
				{
					ItemList its = (ItemList)assetsList.elementAt(i);
					assetIds[i] = its.getString("assetID");
				}
			}
			else
			{
				if (errorFlag.equals("WebServiceAssetNoMatch 991"))
				{
					// no assets to delete
					assetIds = null;
					callbackOk = true;
				}
				else callbackOk = false;
			}
			session.cancelWait();
			return true;
		}
		else if (command.equals("fetchAck"))
		{
			session.cancelWait();
			return true;
		}
		return false;
	}
	
	private ItemList parseAssetXml(String rootStr)
	{
		if (rootStr == null) return null;
		ItemList output = new ItemList();
		// parse asset record
		XmlNode rootNode = new XmlNode(rootStr);
		XmlNode dataNode = null;
		for (int i = 0; i < rootNode.children.length; ++i)
		{
			if (rootNode.children[i].hasTag("client-data"))
			{
				dataNode = rootNode.children[i];
				break;
	  		}
		}
		// find the specific field, cast to proper type and store
		for (int i = 0; i < flagCodes.length; ++i)
		{
			for (int j = 0; j < dataNode.children.length; ++j)
			{
				if (dataNode.children[j].hasTag(flagCodes[i]))
				{
					String val = (dataNode.children[j].children[0].text);
					switch (i)
					{
					case 0:
					case 2:
					case 7:
						output.setItem(flagCodes[i], val);
						break;

					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
						output.setItem(flagCodes[i], Integer.valueOf(val));
						break;
					}
				}
			}
		}
		return output;
	}

}
