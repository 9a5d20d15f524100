/*
 * Lists Task records with a running number, a name and a date, and highlights one row. setItems
 * replaces the contents and redraws. setSelected stores the value compared with each row's
 * position and redraws. Text colours follow the APP_THEME preference, which is read on every
 * getView call but applied only when a row is first inflated.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.utils.Preferences;

public class StocktakingRoadsListAdapter  extends BaseAdapter {

    private final Context context;
    private List<Task> taxiList;
    /**
     * -1 matches no position, so no row is highlighted.
     */
    private long selected = -1;
    private static final int COLOR_GREEN = Color.parseColor("#4400ff00");

    public StocktakingRoadsListAdapter(Context c) {
        super();
        this.context = c;
        this.taxiList = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Task> getTaxiList() {
        return taxiList;
    }

    public void setItems(List<Task> tmpList) {
        taxiList.clear();
        taxiList.addAll(tmpList);
        notifyDataSetChanged();
    }

    /**
     * getView compares this value with row positions, not with task ids.
     */
    public void setSelected(long idToSelect) {
        selected = idToSelect;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return taxiList.size();
    }

    @Override
    public Task getItem(int position) {
        if (position < taxiList.size()) {
            return taxiList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {

        if (position < taxiList.size()) {
            Task task = taxiList.get(position);
            if (task != null && task.getId() != null) {
                return task.getId();
            }
        }
        // -1 when the task or its id is missing.
        return -1;
    }

    private static class ViewHolder {
        protected TextView lp;
        protected TextView name;
        protected TextView data;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {


        final Task task = getItem(position);
        Preferences preferences1 = new Preferences(context);

        int theme = preferences1.getSettingAsInt(Preferences.SettingsKey.APP_THEME);
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_stocktaking_roads, parent, false);
            holder = new ViewHolder();
            holder.lp = view.findViewById(R.id.lpCell);
            holder.name = view.findViewById(R.id.nameCell);
            holder.data = view.findViewById(R.id.data_time);
            // Theme 0 gives white text and any other value black; recycled rows keep the colours
            // they were built with.
            if (theme == 0) {
                holder.lp.setTextColor(Color.WHITE);
                holder.name.setTextColor(Color.WHITE);
                holder.data.setTextColor(Color.WHITE);
            } else {
                holder.lp.setTextColor(Color.BLACK);
                holder.name.setTextColor(Color.BLACK);
                holder.data.setTextColor(Color.BLACK);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The highlight is set or cleared on every bind so a recycled row does not keep it.
        if (position == selected) {
            view.setBackgroundColor(COLOR_GREEN);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.lp.setText(String.format("%s.", (position + 1)));

        // An empty name leaves the cell with its current text.
        if (!StringUtils.isEmpty(task.getName())) {
            holder.name.setText(task.getName());
        }

        if (!StringUtils.isEmpty(task.getData())) {
            // Parsing and formatting with the same pattern keeps only the year-month-day part,
            // since parse reads from the start of the text and ignores what follows. Text that
            // does not start with a date throws ParseException, which is printed and leaves the
            // cell unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                String date = task.getData();
                Date date1 = formatter.parse(date);
                String date2 = formatter.format(date1);
                holder.data.setText(date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

}
