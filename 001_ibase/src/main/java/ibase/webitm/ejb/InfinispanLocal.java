package ibase.webitm.ejb;

import javax.ejb.Local;

/**
 * Local view of the cache bean, looked up when CACHE_OPT is not 0.
 */
@Local
public interface InfinispanLocal
{
}
