package agent.common;

/** Posted on the event bus after each evaluation that has a network: whether the hotspot is on. */
public class HotspotStateEvent {
    public final boolean hotspotOn;

    public HotspotStateEvent(boolean hotspotOn) {
        this.hotspotOn = hotspotOn;
    }
}
