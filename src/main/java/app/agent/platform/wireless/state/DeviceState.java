package app.agent.platform.wireless.state;

/** The device's wireless state, handed to SystemInfoBuilder. */
public class DeviceState {
}
