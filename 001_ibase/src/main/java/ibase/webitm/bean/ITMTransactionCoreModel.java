package ibase.webitm.bean;

import ibase.webitm.ejb.MasterStatefulLocal;

/**
 * An open editor, kept in the session under its EDITOR_ID: the transaction bean that holds its data.
 */
public class ITMTransactionCoreModel
{
	/**
	 * Null until the editor's transaction bean is assigned.
	 */
	public MasterStatefulLocal masterStateful = null;
}
