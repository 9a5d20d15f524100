/*
 * Link table that ties Task records to PGO records, with both references together forming the
 * composite primary key. getPGOForTask does not run a query: it selects the PGOTask rows whose
 * id_task equals the given task and returns a PGO select joined to them under the alias "T".
 * insert marks both referenced models as present in the database before the row is written.
 */
package pl.ralririo.pgo.models.databasemodels;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartModel;

@TableName(value = PGOTask.TABLE_NAME)
public class PGOTask extends SmartModel {
    static final String TABLE_NAME = "PGOTask";

    public static final String C_ID_TASK = "id_task";
    public static final String C_ID_PGO = "id_pgo";

    @Column(value = C_ID_TASK, primaryKey = true)
    private Task taskId;

    @Column(value = C_ID_PGO, primaryKey = true)
    private PGO pgoId;

    public PGOTask(Task taskId, PGO pgoId) {
        this.taskId = taskId;
        this.pgoId = pgoId;
    }

    public static Select<PGO> getPGOForTask(Task task) {

        Select<PGOTask> select = Select.select(PGOTask.class).whereEqual(PGOTask.C_ID_TASK, task);

        return Select.select(PGO.class).join(select, "T");

    }

    @Override
    public boolean insert() {
        // Each reference is marked only when it is not null, and a null reference is passed on to
        // super.insert as it stands.
        if(this.taskId != null) taskId.setInDatabase(true);
        if(this.pgoId != null) pgoId.setInDatabase(true);
        return super.insert();
    }
}
