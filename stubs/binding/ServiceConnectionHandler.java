/* Stand-in for Play services' connection type, which no registry here serves: see README. */
package binding;

import android.content.ServiceConnection;

/** The connection a caller hands in to bind and unbind. */
public interface ServiceConnectionHandler extends ServiceConnection {
}
