/*
 * Local EJB contract that reads a Google refresh token by client id and saves one for a user.
 */
package ibase.ejb;

import ibase.webitm.utility.ITMException;

import javax.ejb.Local;

@Local
public interface GmailPluginEJBLocal
{
	public String getGoogleRefreshToken(String client_id) throws ITMException;
	public String SaveGoogleRefreshToken(String user_id, String refresh_token) throws ITMException;
}
