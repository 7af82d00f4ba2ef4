/* Stand-in for a cache type of a library that no registry here serves (nothing calls a member): see README. */
package cache;

public interface Key {
}
