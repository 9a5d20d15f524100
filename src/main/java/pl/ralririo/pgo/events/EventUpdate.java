package pl.ralririo.pgo.events;

/**
 * Posted by UploadService after each sending pass.
 */
public class EventUpdate {
}
