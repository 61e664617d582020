package app.service.reporting;

/** Is told about cache usage. */
public interface UsageListener {
}
