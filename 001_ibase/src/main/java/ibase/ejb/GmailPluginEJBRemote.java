/*
 * Remote view of the same Google refresh token read by client id and save by user id.
 */
package ibase.ejb;

import ibase.webitm.utility.ITMException;

import javax.ejb.Remote;

@Remote
public interface GmailPluginEJBRemote 
{
	public String getGoogleRefreshToken(String client_id) throws ITMException;
	public String SaveGoogleRefreshToken(String user_id, String refresh_token) throws ITMException;
}
