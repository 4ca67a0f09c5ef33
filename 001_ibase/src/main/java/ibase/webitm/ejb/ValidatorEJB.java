package ibase.webitm.ejb;

/**
 * Base of the validating components, behind their local and remote views.
 */
public class ValidatorEJB implements ValidatorLocal, ValidatorRemote
{
}
