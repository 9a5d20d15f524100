/*
 * Replaces the locally stored tasks with those in a TasksResult reply, as a side effect of
 * parsing. First every stored task is flagged deleted. Then each listed task is loaded by id,
 * given its name and start date, unflagged and inserted. The returned result carries only the base
 * fields.
 */
package pl.ralririo.pgo.results;

import com.jb.smartkit.smartdatabase.database.Update;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.databasemodels.Task;

public class GetTasksResult extends BaseResult implements Result {

    @Override
    public GetTasksResult fromSoapBody(SoapObject soapBody) {

        SoapObject tasksRes = (SoapObject) soapBody.getPropertySafely("TasksResult", null);
        if (tasksRes == null) return null;

        Object tasks =  tasksRes.getPropertySafely("TasksList");
        // Returns null before touching the database when TasksResult or TasksList is missing. Past
        // this point all tasks are flagged, even if the list turns out empty or is not a
        // SoapObject.
        if (tasks == null) return null;

        Update.update(Task.class)
                .set("is_deleted", true)
                .update();

        if (tasks != null && tasks instanceof SoapObject) {
            SoapObject taskList = (SoapObject) tasks;
            for (int i = 0; i < taskList.getPropertyCount(); i++) {
                Object con = taskList.getProperty(i);
                if (con == null) continue;
                SoapObject source = (SoapObject) con;
                String name = source.getPropertySafelyAsString("name", null);
                String data = source.getPropertySafelyAsString("start_date", null);
                // An absent id attribute leaves id null. Non-numeric text throws
                // NumberFormatException out of fromSoapBody, after the tasks have already been
                // flagged.
                Object tmp = source.getAttributeSafely("id");
                Long id = tmp != null ? Long.parseLong(tmp.toString()) : null;
                Task task = new Task();
                task.setId(id);
                // Runs before the setters, so the reply's name and start date override whatever
                // fetch loads. An empty start_date leaves the fetched date unchanged.
                task.fetch();
                if (!StringUtils.isEmpty(data)) {
                    task.setData(data);
                }
                task.setName(name);
                task.setDeleted(false);
                task.insert();
            }
        }

        GetTasksResult result = new GetTasksResult();
        result.setBaseResult(tasksRes);
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
