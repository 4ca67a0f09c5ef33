package ibase.webitm.ejb;

/**
 * Remote view shared by the validating components.
 */
public interface ValidatorRemote
{
}
