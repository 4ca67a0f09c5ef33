package ibase.webService;

/**
 * Base class of the REST services of ibase.webService.
 */
public class RestAPIService
{
}
