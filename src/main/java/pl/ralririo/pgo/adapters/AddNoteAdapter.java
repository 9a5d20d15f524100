/*
 * Lists plain strings as single-line rows and colours each row by the app theme setting, marking
 * one row yellow. The yellow row is chosen by the static AddNoteActivity.selectedListItem, which
 * getView reads. setSelected stores an index here and calls notifyDataSetChanged, so every visible
 * row is redrawn against that static value.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddNoteActivity;
import pl.ralririo.pgo.utils.Preferences;

public class AddNoteAdapter extends BaseAdapter {
  private LayoutInflater inflater;

  ArrayList<String> names;
  private Context context;
  /**
   * -1 until setSelected is called; getSelected returns whatever index was last passed in.
   */
  private int selected = -1;

  public AddNoteAdapter(ArrayList<String> names, Context context) {
    this.names = names;
    this.context = context;
    this.inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getSelected() {
    return selected;
  }

  public void setSelected(int position) {
    selected = position;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return names.size();
  }

  @Override
  public Object getItem(int position) {
    return names.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports ID 0, so rows cannot be told apart by ID.
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    View rowView = convertView;

    // A row is inflated only when no recycled view is offered; the ViewHolder kept in its tag
    // spares a findViewById on later binds.
    if (rowView == null) {
      holder = new ViewHolder();
      rowView = inflater.inflate(R.layout.row, null);

      holder.name = rowView.findViewById(R.id.name);
      rowView.setTag(holder);

    } else {
      holder = (ViewHolder) rowView.getTag();
    }


    String s = names.get(position);


    if (!StringUtils.isEmpty(s)) {
      holder.name.setText(s);
    }

    // Theme 0 gives white text on a contents_text background and any other value gives the
    // reverse. The preference is read again for each row bound.
    int themeId = new Preferences(context).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
    if (AddNoteActivity.selectedListItem == position) {
      rowView.setBackgroundColor(context.getResources().getColor(R.color.yellow));
    } else {
      if (themeId == 0) {
        rowView.setBackgroundColor(context.getResources().getColor(R.color.contents_text));
        holder.name.setTextColor(context.getResources().getColor(R.color.white));
      } else {
        rowView.setBackgroundColor(context.getResources().getColor(R.color.white));
        holder.name.setTextColor(context.getResources().getColor(R.color.contents_text));
      }
    }
    return rowView;
  }


  public class ViewHolder {
    TextView name;
  }

  public ArrayList<String> getList() {
    return names;
  }


}
