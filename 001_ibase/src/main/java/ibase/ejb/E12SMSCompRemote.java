/*
 * Remote EJB view for sending SMS: a no-argument send, and a send of one message to a mobile
 * number through a given gateway id.
 */
package ibase.ejb;

import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ValidatorRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
 public interface E12SMSCompRemote extends ValidatorRemote 
{
    public String sendSMS( ) throws RemoteException, ITMException;
    public String sendSMS( String mobileNo, String smGateWayID, String message, UserInfoBean userInfoBean ) throws ITMException;
}
