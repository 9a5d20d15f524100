package pl.ralririo.pgo.events;

/**
 * Posted by UpdateService once the server's configuration is stored in the preferences.
 */
public class EventUpdateCfg {
}
