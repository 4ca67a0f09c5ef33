package ibase.webitm.ejb;

/**
 * Local view shared by the validating components.
 */
public interface ValidatorLocal
{
}
