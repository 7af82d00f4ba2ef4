/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

public final class StatusMessage {
    private final long uplink;
    private final long downlink;

    StatusMessage(long uplink, long downlink) {
        this.uplink = uplink;
        this.downlink = downlink;
    }

    public long getUplink() {
        return uplink;
    }

    public long getDownlink() {
        return downlink;
    }
}
