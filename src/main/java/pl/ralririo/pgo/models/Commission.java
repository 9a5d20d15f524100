/*
 * Plain holder for a single nullable commission id, with a no-argument constructor and accessors.
 */
package pl.ralririo.pgo.models;

public class Commission {

    public Long comm_id;

    public Commission() {
    }

    public Commission(Long comm_id) {
        this.comm_id = comm_id;
    }

    public Long getComm_id() {
        return comm_id;
    }

    public void setComm_id(Long comm_id) {
        this.comm_id = comm_id;
    }
}
