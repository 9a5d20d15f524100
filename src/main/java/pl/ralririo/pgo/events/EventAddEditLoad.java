package pl.ralririo.pgo.events;

import pl.ralririo.pgo.models.LoadPut;

/**
 * Posted when a load was added, edited or deleted. send is true while the change still waits to
 * be sent (a screen buffered it) and false once UploadService has sent it.
 */
public class EventAddEditLoad {
    private final LoadPut load;
    private final boolean send;

    /**
     * send defaults to true, for a change a screen has buffered.
     */
    public EventAddEditLoad(LoadPut load) {
        this(load, true);
    }

    public EventAddEditLoad(LoadPut load, boolean send) {
        this.load = load;
        this.send = send;
    }

    public LoadPut getLoad() {
        return load;
    }

    public boolean isSend() {
        return send;
    }
}
