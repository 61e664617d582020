package app.service.tracking;

/** Settings of the usage tracker. */
public class UsageSettings {
}
