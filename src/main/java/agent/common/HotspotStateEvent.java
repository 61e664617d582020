package agent.common;

/** Posted on the event bus after each evaluation that has a network; no subscriber reads whether the hotspot is on. */
public class HotspotStateEvent {
    public HotspotStateEvent(boolean hotspotOn) {
    }
}
