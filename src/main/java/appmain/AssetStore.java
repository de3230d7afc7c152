package appmain;

import com.nokia.sm.net.ItemList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
* Manages assets.
*/
class AssetStore implements ResponseListener, Constants {
	
	/** Reference to the SnapClient in use. */
	private SnapClient context;
	/** Whether assets are loaded. */
	private boolean loaded = false;
	/** Whether list of names is loaded. */	
	private boolean namesLoaded = false;
	/** Whether the last request succeeded. */
	private boolean succeeded = false;
	/** Asset XML waiting for its upload to be confirmed. */
	private String pendingXml = null;
	
	/** List of assets. */
	private Vector assets = new Vector ();
	/** List of asset names. */
	private Vector names = new Vector ();
	/** Search results. */
	private Vector searchResults = new Vector ();
	
	/** Number of assets recorded after loading the names. */
	private int assetCount = 0;
	/** The operation mode.*/
	private int mode = 0;

	/**
	 * Creates a new AssetStore.
	 * @param contx The SnapClient in use.
	 */
	AssetStore (SnapClient contx)
	{
		this.context = contx;
	}
	
	/**
	 * Writes the asset stored at a slot.
	 * @param dos DataOutputStream to write to.
	 * @param slot Slot of the asset to write.
	 */
	public void writeAsset (DataOutputStream dos, int slot)
	{
		// Record layout is assetID, invitationTags[0], [2] and [3] as UTF strings, then invitationTags[1] as
		// an int; readAsset reads the same order. Nothing is written when the slot has no asset,
		// an absent date ([3]) is written as "", and write errors are ignored.
		ItemList asset = findAsset (slot);
		
		try {
			if (asset != null) {
				dos.writeUTF (asset.getString ("assetID"));
				dos.writeUTF (asset.getString (Constants.invitationTags[0]));
				dos.writeUTF (asset.getString (Constants.invitationTags[2]));
				dos.writeUTF (asset.getString (Constants.invitationTags[3]) == null ? "" : asset.getString (Constants.invitationTags[3]));
				dos.writeInt (asset.getInteger (Constants.invitationTags[1]));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads a record saved with <code>writeAsset</code>
	 * @param dis DataInputStream to read from.
	 * @param slot Slot of the asset to read.
	 */
	public void readAsset (DataInputStream dis, int slot) 
	{
		ItemList aa = new ItemList ();
		
		// The record is always read, so the caller's position moves past it; it is kept only when
		// the slot is not known yet.
		boolean known = findAsset (slot) != null;
		try {
			aa.setItem ("assetID", dis.readUTF ());
			aa.setItem (Constants.invitationTags[0], dis.readUTF ());
			aa.setItem (Constants.invitationTags[2], dis.readUTF ());
			aa.setItem (Constants.invitationTags[3], dis.readUTF ());
			aa.setItem (Constants.invitationTags[1], new Integer (dis.readInt ()));
			if (!known) {
				assets.addElement (aa);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Finds an asset by its internal ID.
	 * @param num Number to search for.
	 * @return The asset or <code>null</code> if not found.
	 */
	public ItemList findAsset (int num)
	{
		ItemList asset;
		// Loads the list at most once on demand: loadAssets sets loaded even when the request
		// fails, so later misses do not retry.
		if (!loaded && assets.size () == 0 && context.isLoggedIn ())
		{
			if (!loadAssets ())
				return null;
		}
		for (int i = 0; i < assets.size (); i++)
		{
			asset = (ItemList) assets.elementAt (i);
			if (asset.getInteger (Constants.invitationTags[1]) == num) return asset;
		}
		return null;
	}
	
	/**
	 * Gets  the owner of asset.
	 * @param slot The slot.
	 * @return The owner.
	 */
	public String getOwner (int slot) 
	{
		ItemList asset;
		if ((asset = findAsset (slot)) != null)
			return asset.getString (Constants.invitationTags[2]);
		return null;
	}
	
	/**
	 * Removes all copies of an asset.
	 * @param slot Slot that the asset is stored at.
	 * @return Whether removing the asset was successful.
	 * @see #createAsset
	 */
	public boolean deleteAsset (int slot)
	{
		ItemList find;
		ItemList param;
		String metaData = "";
		
		if ((find = findAsset (slot)) == null) {
			return true;
		}
		
		for (int i = 0; i < assets.size (); i++) {
			param = (ItemList) assets.elementAt (i);
			if (param.getInteger (Constants.invitationTags[1]) == slot) {
				// succeeded is cleared before every request so that only onResponse can report success;
				// results are read right after sendCommand returns.
				succeeded = false;
				metaData = "<asset>";
				// Deletion is an upload of a placeholder whose metadata names the asset ID to
				// replace; removeAsset and createAsset send the same shape.
				metaData += "<arena-data version='1.0'><replace_asset id='" + find.getString ("assetID") + "' />";
				metaData += "</arena-data>";
				metaData += "</asset>";
				
				param = new ItemList ();
				param.setItem ("cmd", "uploadAsset");
				param.setItem ("asset", "matchingMail");
				param.setItem ("metaData", metaData);
				param.setItem ("description", "delete");
				param.setItem ("buff", "d".getBytes ());
				param.setItem ("locate", new Integer (10));
				param.setItem ("listener", this);
				
				context.sendCommand (param, true);
				if (succeeded) {
					// The local copy is dropped only after the server confirmed the upload.
					assets.removeElementAt (i);
				}
				if (succeeded) {
					context.syncAssetsFast ();
				}

				return succeeded;
			}
		}
		return true;
	}
	
	/**
	 * Gets the number of assets.
	 * @return The number of assets.
	 */
	public int getCount ()
	{
		// loadNames sets namesLoaded even on failure, so only the first failed call returns 0;
		// later calls return the current size of names.
		if (!namesLoaded) {
			if (!loadNames ()) {
				return 0;
			}
		}
		return names.size ();
	}
	
	/**
	 * Gets the name of a particular asset.
	 * @param slot Slot to use.
	 * @return The name or null.
	 */
	public String getName (int slot)
	{
		if (names != null && slot < names.size ()) {
			return ((ItemList) names.elementAt (slot)).getString (Constants.invitationTags[0]);
		}
		return null;
	}
	
	/**
	 * Looks up remote copies of an asset.<br>
	 * Copies are searched by owner name first and by sender name afterwards.
	 * @param name Name of the asset to look for.
	 * @return <code>1</code> if a copy is owned by the current user.<br>
	 * 		   <code>0</code> if no such copy was found.<br>
	 * 		   <code>-1</code> if 8 or more copies are owned by the name.
	 */
	public int findCopies (String name) 
	{
		ItemList asset;
		
		// Searches and comparisons use the lower-cased name.
		name = name.toLowerCase ();
		
		//search copies by user
		succeeded = false;
		// Mode 2 makes onResponse keep every result unfiltered.
		mode = 2;
		searchResults.removeAllElements ();
		asset = new ItemList ();
		asset.setItem ("cmd", "listAssets");
		asset.setItem ("asset", "matchingMail");
		asset.setItem ("comparison", "eq");
		asset.setItem ("criteria", Constants.invitationTags[2]);
		asset.setItem ("value", "" + name);
		asset.setItem ("start", new Integer (-1));
		asset.setItem ("count", new Integer (-1));
		asset.setItem ("listener", this);
		context.sendCommand (asset, true);
		
		// With 8 or more matches the second query is skipped.
		if (searchResults.size () >= 8) {
			return -1;
		}
		
		//search copies by asset name
		succeeded = false;
		asset = new ItemList ();
		searchResults.removeAllElements ();
		mode = 2;
		asset.setItem ("cmd", "listAssets");
		asset.setItem ("asset", "matchingMail");
		asset.setItem ("comparison", "eq");
		asset.setItem ("criteria", Constants.invitationTags[0]);
		asset.setItem ("value", "" + name);
		asset.setItem ("start", new Integer (-1));
		asset.setItem ("count", new Integer (-1));
		asset.setItem ("listener", this);
		context.sendCommand (asset, true);
		
		// searchResults still holds this second query; case 1 of createAsset searches it again for
		// the same owner match.
		for (int i = 0; i < searchResults.size (); i++) {
			if (((ItemList) searchResults.elementAt (i)).getString (Constants.invitationTags[2]).equals (context.getUserName ())) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Removes an asset from the names.
	 * @param name Asset name.
	 * @param move true to save data to another player, or false to delete.
	 * @param sjd Slot to assign the data to.
	 * @return true if delete was successful.
	 * @see #createAsset
	 */
	public boolean removeAsset (String name, boolean move, int sjd) 
	{
		String metaData;
		ItemList asset = null;
		ItemList param;
		
		name = name.toLowerCase ();
		if (names == null) {
			return false;
		}
		for (int i = 0; i < names.size (); i++) {
			param = (ItemList) names.elementAt (i);
			if (param.getString (Constants.invitationTags[0]).equals (name)) {
				asset = param;
				names.removeElementAt (i);
			}
		}
		
		if (asset == null) {
			return false;
		}
		
		//upload dummy asset
		succeeded = false;
		metaData = "<asset>";
		metaData += "<arena-data version='1.0'><replace_asset id='" + asset.getString ("assetID") + "' />";
		metaData += "</arena-data>";
		metaData += "</asset>";
		
		param = new ItemList ();
		param.setItem ("cmd", "uploadAsset");
		param.setItem ("asset", "matchingMail");
		param.setItem ("metaData", metaData);
		param.setItem ("description", "delete");
		param.setItem ("buff", "d".getBytes ());
		param.setItem ("locate", new Integer (10));
		param.setItem ("listener", this);
		context.sendCommand (param, true);
		
		//save player data
		if (move) {
			// With move set, the result of assign replaces the upload result in succeeded.
			succeeded = context.getGameStore ().createAsset (sjd, name, asset.getInteger (Constants.invitationTags[1]), Constants.sequenceLengths);
			if (succeeded) {
				context.syncAssetsFast ();
			}
		}
		
		//associate new asset
		if (succeeded) {
			if (context.uploadUserAsset (name, context.getUserName (), null) == false) {
				return false;
			}
		}
		
		//it all went well!
		return succeeded;
	}

	/**
	 * Loads the full list of assets.
	 * @return Whether the loading succeeded.
	 */
	public boolean loadAssets () 
	{
		loaded = false;;
		succeeded   = false;
		// Mode 0 makes onResponse keep only entries whose invitationTags[0] equals the user name;
		// assets is cleared first because responses append.
		mode   = 0;
		
		ItemList param = new ItemList ();
		assets.removeAllElements ();
		param.setItem ("cmd", "listAssets");
		param.setItem ("asset", "matchingMail");
		param.setItem ("user", context.getUserName ());
		param.setItem ("comparison", "eq");
		param.setItem ("criteria", Constants.invitationTags[0]);
		param.setItem ("value", "" + context.getUserName ());
		param.setItem ("start", new Integer (-1));
		param.setItem ("count", new Integer (-1));
		param.setItem ("listener", this);
		
		context.sendCommand (param, true);
		// Set even when the request failed, which stops findAsset from loading again.
		loaded = true;
		return succeeded;
	}
	
	/**
	 * Loads the names of the assets this user has.
	 * @return Whether the loading succeeded.
	 */
	public boolean loadNames () 
	{
		namesLoaded = false;
		succeeded        = false;
		// Mode 1 keeps only entries whose invitationTags[2] equals the user name.
		mode        = 1;
		names.removeAllElements ();
		ItemList asset = new ItemList ();
		asset.setItem ("cmd", "listAssets");
		asset.setItem ("asset", "matchingMail");
		asset.setItem ("comparison", "eq");
		asset.setItem ("criteria", Constants.invitationTags[2]);
		asset.setItem ("value", "" + context.getUserName ());
		asset.setItem ("start", new Integer (-1));
		asset.setItem ("count", new Integer (-1));
		asset.setItem ("listener", this);
		
		//send command
		context.sendCommand (asset, true);
		namesLoaded = true;
		if (succeeded) {
			assetCount = assets.size ();
		}
		return succeeded;
	}
	
	/**
	 * Creates a new asset that matches the query arguments and uploads it.
	 * @param name Asset name.
	 * @param slot Slot to use to save the asset state.
	 * @return 1 == asset name is empty or same as username, or the assets could not be fetched.<br>
	 * 		   2 == you already own asset.<br>
	 * 		   3 == you have reached the limit of 8.<br>
	 * 	 	   4 == a copy of the asset already exists.<br>
	 * 	 	   5 == an unknown error occured.<br>
	 * 	 	   6 == no free slot is available.<br>
	 * 	 	   0 == no errors occured<br>
	 * @see #loadNames
	 */
	public int createAsset (String name, int slot) 
	{
		ItemList asset = null;
		ItemList param = null;
		
		name = name.toLowerCase ();
		if (name.length () == 0 || name.equals (context.getUserName ())) {
			return 1;
		}
		
		//synchronize assets
		if (AppMain.firstRun) {
			if (context.hasAssetChanges () == false) {
				context.clearCaches ();
				if (! context.syncAssetsFast ()) 
 					return 5;
			} else if(AppMain.resumeFlag) {
				if(!context.syncAssetsSlow ()) {
					return 5;
				}
				AppMain.resumeFlag = false;
			} else {
				context.clearCaches ();
				if (! context.syncAssetsFast ())
					return 5;
 			}
			AppMain.firstRun = false;
		} else {
			// Later calls sync slowly and ignore its result.
			context.syncAssetsSlow ();
		}
		
		//validate slot
		if (slot < 0 || slot >= SnapClient.assetStates.length) {
			slot = 0;
		}
		if (SnapClient.assetStates[slot] != 0)
		{
			boolean found = false;
			for (int i = 0; i < SnapClient.assetStates.length; i++)
			{
				if (SnapClient.assetStates[i] == 0)
				{
					slot  = i;
					found = true;
					break;
				}
			}
			if (! found)
				return 6;
		}
		
		//see if a copy of the asset exists
		for (int x = 0; x < 8; x++ ) {
			String cand = context.getGameStore ().getOpponent(x);
			if(cand!= null && cand.equals(name)) {
				if(context.getGameStore ().getState (x) <= 2) {
					return 2;
				}
			}
		}

		//fetch the assets for the name
		if(new PlayerStats (name, context, 0, "-").fetchAssets(true) ==  false) {
			return 1;
		}
		
		//fetched, check user
		for(int i=0;i<assets.size();i++) {
			ItemList al = (ItemList)assets.elementAt(i);
			if(al.getString(Constants.invitationTags[0]).equals(context.getUserName())) {
				if(al.getString(Constants.invitationTags[2]).equals(name)) {
					return 4;
				}
			}
		}
		
		//add the asset
		switch (findCopies (name))
		{
		case 1: // a copy belongs to the current player
			ItemList ownerAsset = null;
			for (int i = 0; i < searchResults.size (); i++) {
				asset = (ItemList) searchResults.elementAt (i);
				if (asset.getString (Constants.invitationTags[2]).equals (context.getUserName ())) {
					ownerAsset = asset;
					break;
				}
			}
			
			succeeded = context.getGameStore ().createAsset (slot, name, ownerAsset.getInteger (Constants.invitationTags[1]), Constants.sequenceLengths);
			
			// From here the outcome depends only on the delete upload.
			succeeded = false;
			
			String metaData = "<asset>";
			metaData += "<arena-data version='1.0'><replace_asset id='" + ownerAsset.getString ("assetID") + "' />";
			metaData += "</arena-data>";
			metaData += "</asset>";
			
			param = new ItemList ();
			param.setItem ("cmd", "uploadAsset");
			param.setItem ("asset", "matchingMail");
			param.setItem ("metaData", metaData);
			param.setItem ("description", "delete");
			param.setItem ("buff", "d".getBytes ());
			param.setItem ("locate", new Integer (10));
			param.setItem ("listener", this);
			context.sendCommand (param, true);
			
			//it all went well!
			if (succeeded) {
				return 0;
			}
			return 5;
			
		case -1: // too many copies
			return 3;
			
		default: // unknown, free to use!
			context.uploadUserAsset (name, context.getUserName (), null);
			succeeded = false;
			// onResponse picks up pendingXml: on a successful upload it is parsed, given the
			// returned assetID, appended to assets and cleared.
			pendingXml = "<asset>";
			pendingXml += "<client-data>";
			pendingXml += "<" + Constants.invitationTags[0] + ">" + escapeXml (context.getUserName ()) + "</" + Constants.invitationTags[0] + ">";
			pendingXml += "<" + Constants.invitationTags[1] + ">" + slot + "</" + Constants.invitationTags[1] + ">";
			pendingXml += "<" + Constants.invitationTags[2] + ">" + escapeXml (name) + "</" + Constants.invitationTags[2] + ">";
			
			try {
				// The date element is left out if reading the server time or formatting it throws.
				pendingXml += "<" + Constants.invitationTags[3] + ">" + DateFormatter.formatDate (context.getServerTimes (false)[0]) + "</" + Constants.invitationTags[3] + ">";
			} catch (Exception re) {
			}
			
			pendingXml += "</client-data>";
			pendingXml += "</asset>";
			
			//add sequence to index asset
			param = new ItemList ();
			param.setItem ("cmd", "uploadAsset");
			param.setItem ("asset", "matchingMail");
			param.setItem ("metaData", pendingXml);
			param.setItem ("description", context.getUserName ());
			param.setItem ("buff", "d".getBytes ());
			param.setItem ("locate", new Integer (10));
			param.setItem ("listener", this);
			context.sendCommand (param, true);
			// Not kept for a later upload when this one failed or got no reply.
			pendingXml = null;

			//it all went well!
			if (succeeded) {
				return 0;
			}
			return 5;
		}
	}

	/**
	 * Response method for the commands sent by this store.
	 * @param command The request issued by a client.
	 * @param errormsg Error message, or <code>null</code> on success.
	 * @param errorType The type of the error, or -1 on success.
	 * @param params Parameters that were received in the response from the servers.
	 * @see com.nokia.sm.net.ItemList
	 * @see SnapClient#sendCommand
	 */
	public boolean onResponse (String command, String errormsg, int errorType, ItemList params) 
	{
		// Successful lists are appended, so callers clear the target vector first.
		if (command.equals ("listAssets")) {
			if (errormsg == null) {
				Vector list = params.getList ("assetList");
				ItemList options;
				ItemList asset;
				for (int i = 0; i < list.size (); i++) {
					asset = (ItemList) list.elementAt (i);
					options = new ItemList ();
					options = parseAsset (asset.getString ("metaData"));
					options.setItem ("assetID", asset.getString ("assetID"));
					
					switch (mode) {
					case 0: // fetch the index
						if (options.getString (Constants.invitationTags[0]).equals (context.getUserName ())) {
							assets.addElement (options);
						}
						break;
					case 1: // fetch the names
						if (options.getString (Constants.invitationTags[2]).equals (context.getUserName ())) {
							names.addElement (options);
						}
						break;
					case 2: // fetch search results
						searchResults.addElement (options);
					}
				}
				succeeded = true;
				context.cancelWait ();
			} else {
				// This error means no match and counts as success with an empty result; any other
				// error sets succeeded to false.
				if (errormsg.equals ("WebServiceAssetNoMatch 991")) {
					switch (mode) {
					case 0:
						assets.removeAllElements ();
						break;
					case 1:
						names.removeAllElements ();
						break;
					case 2:
						searchResults.removeAllElements ();
					}
					succeeded = true;
				} else {
					succeeded = false;
				}
				context.cancelWait ();
			}
		}
		
		if (command.equals ("uploadAsset")) {
			if (errormsg == null) {
				ItemList _find;
				
				if (pendingXml != null) {
					_find = new ItemList ();
					_find = parseAsset (pendingXml);
					_find.setItem ("assetID", params.getString ("assetID"));
					assets.addElement (_find);
					pendingXml = null;
				}
				succeeded = true;
			} else {
				succeeded = false;
			}
			context.cancelWait ();
			return true;
		}
		return true;
	}
	
	/**
	 * Escapes the XML special characters of a text value.
	 * @param value The text to escape.
	 * @return The escaped text.
	 */
	private static String escapeXml (String value)
	{
		// A null value is written as the text null. Example: a&b becomes a&amp;b.
		if (value == null) return "null";
		StringBuffer sb = new StringBuffer (value.length ());
		for (int i = 0; i < value.length (); i++) {
			char ch = value.charAt (i);
			switch (ch) {
			case '&': sb.append ("&amp;"); break;
			case '<': sb.append ("&lt;"); break;
			case '>': sb.append ("&gt;"); break;
			case '"': sb.append ("&quot;"); break;
			case '\'': sb.append ("&apos;"); break;
			default: sb.append (ch);
			}
		}
		return sb.toString ();
	}
	
	/**
	 * Extracts the options from an asset XML.
	 * @param metaData The XML document.
	 * @return A list of defined options.
	 */
	private ItemList parseAsset (String metaData)
	{
		ItemList ret;
		XmlNode _tmp;
		XmlNode _client = null;
		String _value;
		
		if (metaData == null) return null;		
		ret = new ItemList ();
	
		// Only the first client-data child is read; for each invitationTags entry the last matching
		// child's first text child wins, and invitationTags[1] becomes an Integer.
		_tmp = new XmlNode (metaData);
		for(int x = 0; x<_tmp.children.length;x++) {
			if(_tmp.children[x].hasTag("client-data")) {
				_client = _tmp.children[x];
				break;
			}
		}
		
		//parse clientData
		for (int o = 0; o < Constants.invitationTags.length; o++) 
		{
			for (int c = 0; c < _client.children.length; c++) 
			{
				if (_client.children[c].hasTag (Constants.invitationTags[o])) 
				{
					_value = _client.children[c].children[0].text;
					switch (o)
					{
					case 0: // sender
					case 2: // owner
					case 3: // date
						ret.setItem (Constants.invitationTags[o], _value);
						break;
					case 1: // slot
						ret.setItem (Constants.invitationTags[o], Integer.valueOf (_value));
					}
				}
			}
		}
		return ret;
	}
}
