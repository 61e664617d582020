package app.agent.service.device;

/** A source of device information, handed to SystemInfoBuilder. */
public class DeviceInfoSource {
}
