package appmain;

import com.nokia.sm.net.ItemList;

/**
* Response listener interface.
*/
public interface ResponseListener {
	/**
	 * Called with the response to a command.
	 * @param command The request issued by a client.
	 * @param error Error message, or <code>null</code> on success.
	 * @param errorType The type of the error, or -1 on success.
	 * @param params Parameters that were received in the response from the servers.
	 * @see com.nokia.sm.net.ItemList
	 * @see Session#sendCommand
	 */
	public boolean onResponse (String command, String error, int errorType, ItemList params);
}
