package ibase.bi.ejb.session;

import javax.ejb.Remote;

/**
 * This interface contains the remote view of the session bean.
 * It inherits all methods from UserReportModf interface.
 *
 */

@Remote
public interface UserReportModfRemote extends UserReportModf {
	
}
