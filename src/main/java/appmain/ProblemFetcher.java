/*
 * Fetches news text and the daily chess problems from a remote asset service, with this object
 * acting as the listener for its own requests. Each request method sets assetName and resets
 * succeeded, then calls sendCommand and reads succeeded right after it returns, so it relies on
 * onResponse having run by then. onResponse fills the fields, sets succeeded and calls cancelWait.
 * Fetching problems takes several calls in a row: first the index entry, which gives problemCount.
 * Then, for each wanted index, it lists the asset, fetches it and acknowledges it. Static fields
 * keep the texts and indexes across instances and tell onResponse which slot to fill.
 */
package appmain;

import com.nokia.sm.net.ItemList;

import java.util.Vector;

class ProblemFetcher implements ResponseListener, Constants
{
	/**
	 * Set only after a successful requestNews, so getNews reuses newsItems from then on.
	 */
	private boolean loaded = false;
	SnapClient connection = null;
	private boolean succeeded = false;
	private String assetName = "";
	private String[] newsItems = null;
	private Vector pendingItems = new Vector();

	public static int currentIndex = 0;
	public static int problemCount = 0;
	public static String assetId = "";
	public static String assetOwner = "";
	public static String[] problemTexts = null;
	public static int fetchIndex = 0;

	private static String transactionId = "";

	ProblemFetcher(SnapClient connection)
	{
		this.connection = connection;
	}

	/**
	 * Returns null when the request fails; a successful request with no matching news also yields
	 * null.
	 */
	public String[] getNews(String locale)
	{
		if(!loaded)
		{
			if(!requestNews(locale))
				return null;
		}
		return newsItems;
	}

	public boolean requestNews(String locale)
	{
		// onResponse handles a listAssetsMulti reply only while assetName is "globalNews".
		assetName = "globalNews";
		loaded = false;
		succeeded = false;
		ItemList params = new ItemList();
		params.setItem("cmd", "listAssetsMulti");
		// leng 2 matches the two comparison/criteria/value triples, suffixed 0 and 1.
		params.setItem("leng", new Integer(2));
		params.setItem("asset", "globalNews");
		params.setItem("comparison0", "eq");
		params.setItem("criteria0", newsTags[0]);
		params.setItem("value0", SnapClient.aplVersion);
		params.setItem("comparison1", "eq");
		params.setItem("criteria1", newsTags[1]);
		params.setItem("value1", locale);
		params.setItem("start", new Integer(-1));
		params.setItem("count", new Integer(-1));
		params.setItem("listener", this);
		connection.sendCommand(params, true);
		if(succeeded)
			loaded = true;
		return succeeded;
	}

	public boolean fetchDailyProblem()
	{
		long time = connection.getServerTimes(false)[0];
		ItemList params = new ItemList();
		assetName = "Problem";
		succeeded = false;
		System.out.println("getChessProblem0:time" + time);
		// The entry with index -1 only sets problemCount (through isIndexEntry). It is requested
		// while no texts have been loaded or the count is not known.
		if(problemTexts==null||problemCount==0){
			params.setItem("cmd", "listAssets");
			params.setItem("asset", "Problem");
			params.setItem("comparison", "eq");
			params.setItem("criteria", problemTags[0]);
			params.setItem("value", "-1");
			params.setItem("start", new Integer(-1));
			params.setItem("count", new Integer(-1));
			params.setItem("listener", this);
			connection.sendCommand(params, true);
		}
		succeeded=false;
		System.out.println("getChessProblem0:"+problemCount);
		// problemCount stays 0 when the index entry is missing or listAssets reports an error.
		if(problemCount==0)return false;
		System.out.println("getChessProblem0:");
		int previousIndex = currentIndex;
		// one problem per day
		currentIndex = ((int)(time / (24 * 60 * 60000)))%problemCount;
		System.out.println("getChessProblem1:"+currentIndex);
		// On the same day, with texts already held, nothing is fetched again.
		if(previousIndex==currentIndex&&problemTexts!=null)return true;
		// On first use one text is loaded. If today follows todaysProblem or oldestShownProblem by
		// one, two texts are loaded (today and yesterday). Example: count 10, todaysProblem 4,
		// currentIndex 5 gives oldestShownProblem 4. Any other gap loads only today's text.
		if(connection.app.todaysProblem==-1){
			System.out.println("none");
			connection.app.todaysProblem = currentIndex;
			connection.app.oldestShownProblem = currentIndex;
			problemTexts = new String[1];
		} else if(currentIndex == (connection.app.todaysProblem+1)%problemCount || currentIndex == (connection.app.oldestShownProblem+1)%problemCount){
			System.out.println("exist");
			connection.app.todaysProblem = currentIndex;
			connection.app.oldestShownProblem = currentIndex-1;
			if(connection.app.oldestShownProblem<0)connection.app.oldestShownProblem = problemCount-1;
			problemTexts = new String[2];
		} else{
			connection.app.todaysProblem = currentIndex;
			connection.app.oldestShownProblem = currentIndex;
			problemTexts = new String[1];
		}
		
		
		connection.app.refresh();
		// fetchIndex is static, so onResponse stores each fetched text in problemTexts at the slot
		// this loop is on.
		for(fetchIndex=0;fetchIndex<problemTexts.length;fetchIndex++){
			// Cleared so that a lookup with no match leaves assetId empty and the fetch is
			// skipped.
			assetId="";
			assetOwner="";
			System.out.println("getChessProblem2:");
			int problemIndex = currentIndex - fetchIndex;
			// Only fetchIndex 1 with currentIndex 0 goes negative, and it wraps to the last
			// problem.
			if(problemIndex<0)problemIndex = problemCount-1;
			System.out.println("getChessProblem2:"+problemIndex);
			params.setItem("cmd", "listAssets");
			params.setItem("asset", "Problem");
			params.setItem("comparison", "eq");
			params.setItem("criteria", problemTags[0]);
			params.setItem("value", ""+problemIndex);
			params.setItem("start", new Integer(-1));
			params.setItem("count", new Integer(-1));
			params.setItem("listener", this);
			connection.sendCommand(params, true);
			System.out.println("getChessProblem3:"+succeeded);
			if(!assetId.equals("")){
				System.out.println("getChessProblem4:"+assetOwner +" "+assetId);
				 // A new list, so keys left over from listAssets are not sent; fetchAck then
				 // reuses it with the transactionId saved from the fetchAsset reply.
				 params = new ItemList();
				params.setItem("cmd", "fetchAsset");
				params.setItem("asset", "Problem");
				params.setItem("user", assetOwner);
				params.setItem("assetID", assetId);
				params.setItem("listener", this);
				connection.sendCommand(params, true);
				System.out.println("getChessProblem5:"+succeeded);
				params.setItem("cmd", "fetchAck");
				params.setItem("transactionID", transactionId);
				connection.sendCommand(params, true);
				System.out.println("getChessProblem6:"+succeeded);
			}
		}
		
		// Holds the result of the last handled response only.
		return succeeded;
	}

	public boolean onResponse(String command, String err, int errorType,
		ItemList data)
	{
		System.out.println("err:"+err);
		if(command.equals("listAssetsMulti"))
		{
			if(assetName.equals("globalNews"))
			{
				if(err == null)
				{
					Vector assets = data.getList("assetList");
					newsItems = new String[assets.size()];
					for(int i = 0; i < assets.size(); i++)
					{
						ItemList item = (ItemList)assets.elementAt(i);
						newsItems[i] = item.getString("metaData");
						// Keeps just the text between <txt> and </txt> in each entry's metaData.
						String[] news = GameCanvas.split(newsItems[i], "<txt>");
						news = GameCanvas.split(news[1], "</txt>");
						newsItems[i] = news[0];
					}
					succeeded = true;
				}
				else if(err.equals(
					"WebServiceAssetNoMatch 991"))
				{
					newsItems = null;
					succeeded = true;
				}
				else
					succeeded = false;
				connection.cancelWait();
				return true;
			}
		}
		else if(command.equals("listAssets")){
			if(assetName.equals("Problem"))
			{
				if(err == null)
				{
					Vector assets = data.getList("assetList");
					for(int i = 0; i < assets.size(); i++)
					{
						ItemList item = (ItemList)assets.elementAt(i);
						// The index entry is skipped; when several problem entries match, the last
						// one sets assetId and assetOwner.
						if(!isIndexEntry(item.getString("metaData"))){
							assetId = item.getString("assetID");
							assetOwner = item.getString("description");
						}
					}
					succeeded = true;
				}
				else
				{
					// Any error, including no match, resets problemCount to 0.
					problemCount = 0;
					if(err.equals(
							"WebServiceAssetNoMatch 991"))
					{
						succeeded = true;
					}
					else
						succeeded = false;
				}
				connection.cancelWait();
				return true;
			}
		}else if(command.equals("fetchAsset")){
			if(err == null)
			{
				// When assetLength is 0, the slot keeps its previous value.
				if(data.getInteger("assetLength")>0)problemTexts[fetchIndex] = new String(data.getByteArray("assetData"));
				System.out.println(">>"+problemTexts[fetchIndex]);
				transactionId = data.getString("transactionID");
				succeeded = true;
				connection.cancelWait();
				return true;
			}
			connection.cancelWait();
		}
		
		if(command.equals("uploadAsset"))
		{
			if(err == null)
				{
					succeeded = true;
				}
				else
				{
					succeeded = false;
				}
				connection.cancelWait();
		}
		
		if(command.equals("fetchAck"))
		{
			connection.cancelWait();
			succeeded = true;
			return true;
		}
		return true;
	}
	
	// true for the index entry (assigned index -1), which carries the problem count
	private boolean isIndexEntry(String metaData){
		if(metaData==null)return false;
		// Parses metaData as XML and searches the children of its first element; each tag's value
		// is the text of that tag's first child.
		XmlNode root = new XmlNode(metaData).children[0];
		int indexAssigned = 0;
		int indexCount = 0;
		for(int i = 0; i < problemTags.length; i++)
		{
			for(int j = 0; j < root.children.length; j++)
			{
				if(root.children[j].hasTag(problemTags[i]))
				{
					String val = root.children[j].children[0].text;
					switch(i)
					{
						case 0:
							indexAssigned = Integer.valueOf(val);
							// problemTags[0] holds the assigned index and [1] the problem count.
							break;
						case 1:
							indexCount = Integer.valueOf(val);
							break;
					}
				}
			}
		}
		// An entry with no index tag keeps indexAssigned 0 and counts as a problem entry.
		if(indexAssigned==-1){
			problemCount = indexCount;
			return true;
		}
		return false;
	}
}
