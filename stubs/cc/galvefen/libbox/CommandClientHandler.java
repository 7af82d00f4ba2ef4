/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

public interface CommandClientHandler {
    void clearLogs();

    void connected();

    void disconnected(String message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator message);

    void writeLogs(LogIterator messageList);

    void writeOutbounds(OutboundGroupItemIterator message);

    void writeStatus(StatusMessage message);

    void setDefaultLogLevel(int level);
}
