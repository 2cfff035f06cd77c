package com.synonex.net;

/** 
 * Implementors of this interface can be notified when a web request has completed.
 */
public interface WebRequestNotification
{
	/**
	 * This method will be called with the web client that performed the request.
	 * @param http The web client used for the request
	 * @param redirectFollowed Was there a redirect in this request that was followed?
	 */
	public void webRequestComplete(AcmeWebClient http, boolean redirectFollowed);

}
