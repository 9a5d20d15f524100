package pl.ralririo.pgo.models.databasemodels;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.io.Serializable;
import java.util.Date;

/**
 * Zadanie (trasa) pobrane z serwisu
 */
@TableName(Task.TABLE_NAME)
public class Task extends SmartModel implements Serializable {

    static final String TABLE_NAME = "Task";
    public static final String C_ID = "id";
    public static final String C_NAME = "name";
    public static final String C_START_DATE = "start_date";
    public static final String C_IS_DELETED = "is_deleted";
    public static final String C_LAST_SYNC = "last_sync";

    @Column(value = C_ID, primaryKey = true)
    private Long id;

    @Column(C_NAME)
    private String name;

    /**
     * Start date as the service sends it (yyyy-MM-dd).
     */
    @Column(C_START_DATE)
    private String data;

    @Column(C_IS_DELETED)
    private boolean isDeleted;

    @Column(C_LAST_SYNC)
    private Date lastSync;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Epoch milliseconds of the last sync, 0 when the task was never synced.
     */
    public long getLastSync() {
        return lastSync == null ? 0 : lastSync.getTime();
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }
}
