package ibase.bi.ejb.session;

/**
 * Business interface of the user report modification bean.
 */
public interface UserReportModf
{
}
