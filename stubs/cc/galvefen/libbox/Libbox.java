/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import org.json.JSONException;

public final class Libbox {
    private Libbox() {
    }

    public static BoxService newService(String configJson, PlatformInterface platform) throws JSONException {
        return new BoxService(configJson, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
