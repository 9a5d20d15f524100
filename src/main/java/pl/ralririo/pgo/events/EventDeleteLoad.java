package pl.ralririo.pgo.events;

/**
 * Tells the load list that a load was deleted, so it reloads.
 */
public class EventDeleteLoad {
}
