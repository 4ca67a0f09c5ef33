package ibase.webitm.ejb;

import java.util.ArrayList;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateful;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Loads saved transactions for editing and for actions.
 */
@Stateful
@Local(MasterDataStatefulLocal.class)
@Remote(MasterDataStatefulRemote.class)
public class MasterDataStatefulEJB
{
	/**
	 * The edit XML of a saved transaction, as the transaction core reads it: called with the object,
	 * its form count, the transaction id and, last but one, the user's UserInfoBean XML.
	 */
	public String getXMLFromDBForEdit(String objName, String dbName, int formCount, String tranId, String xtraParams, String sessionID, ArrayList dwCollection,
		String editFlag, String transKey, ArrayList finalCollection) throws ITMException
	{
		try
		{
			// transKey is read as the user's XML; the transaction is read from that user's
			// transaction database, with forms 1 to formCount.
			return new MasterStatefulEJB().getTransactionXML(objName, formCount, tranId, new UserInfoBean(transKey));
		}
		catch (ITMException e)
		{
			// An ITMException passes unchanged; any other exception is wrapped once.
			throw e;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	public void remove()
	{
	}
}
