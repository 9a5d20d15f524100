/*
 * Lists loads with their container type, waste type, a check state and up to two RFID values, and
 * lets the user pick one row. Tapping a row calls setSelect, which stores the position and calls
 * notifyDataSetChanged. getView then paints the selected row translucent green and every other row
 * transparent. Container and waste IDs are turned into names through the constructor's maps,
 * falling back to the noContainer or noWaste strings.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.LoadGet;

public class EmergencyPikupAdapter extends BaseAdapter {

  /**
   * An ARGB value with alpha 0x44, so the green is translucent over the row's content.
   */
  private static final int COLOR_GREEN = Color.parseColor("#4400ff00");
  /**
   * List positions start at 0, so -1 matches no row and nothing is green until a row is tapped.
   */
  private int selected = -1;


  private ArrayList<LoadGet> loads;
  private Context context;
  private HashMap<Long, String> containers;
  private HashMap<Long, String> wastes;


  public EmergencyPikupAdapter(ArrayList<LoadGet> loads, Context context, HashMap<Long, String> containers, HashMap<Long, String> wastes) {
    this.loads = loads;
    this.context = context;
    this.containers = containers;
    this.wastes = wastes;
  }

  public int getSelect() {
    return selected;
  }

  public void setSelect(int position) {
    selected = position;
    notifyDataSetChanged();
  }

  public ArrayList<LoadGet> getList() {
    return loads;
  }


  @Override
  public int getCount() {
    return loads.size();
  }

  @Override
  public LoadGet getItem(int position) {
    // A position at or beyond the end returns null instead of throwing.
    if (position < loads.size()) {
      return loads.get(position);
    } else {
      return null;
    }
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the row ID.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.list_item_load_to_confirm, parent, false);
      holder = new ViewHolder();
      holder.container = convertView.findViewById(R.id.list_item_load_container);
      holder.load = convertView.findViewById(R.id.list_item_load_load);
      holder.checkBox = convertView.findViewById(R.id.checkbox);
      holder.rfid1 = convertView.findViewById(R.id.rfid1);
      holder.rfid2 = convertView.findViewById(R.id.rfid2);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // rebound on every call so recycled rows select their current position
    convertView.setOnClickListener((l) -> setSelect(position));

    final LoadGet load = getItem(position);


    // Both branches set a colour because a recycled view may still carry the previous row's
    // background.
    if (position == selected) {
      convertView.setBackgroundColor(COLOR_GREEN);
    } else {
      convertView.setBackgroundColor(Color.TRANSPARENT);
    }

    // container
    if (load.container_type_id != null
            && load.container_type_id > 0 && containers.containsKey(load.container_type_id)) {
      String container = containers.get(load.container_type_id);
      holder.container.setText(container);
    } else {
      // A null, non-positive or unmapped container_type_id shows noContainer; waste IDs follow the
      // same rule and fall back to noWaste.
      holder.container.setText(context.getString(R.string.noContainer));
    }


    // waste
    if (load.waste_id != null
            && load.waste_id > 0 && wastes.containsKey(load.waste_id)) {
      String waste = wastes.get(load.waste_id);
      holder.load.setText(waste);
    } else {
      holder.load.setText(context.getString(R.string.noWaste));
    }


    // The checkbox only mirrors load.isCheck; nothing here writes a toggle back to the load.
    if (load.isCheck) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }

    // An empty RFID value hides its view (GONE) so the row collapses. A non-empty value is set and
    // made visible again, which matters when a recycled row had it hidden.
    if (!StringUtils.isEmpty(load.rfid_1)) {
      holder.rfid1.setText(load.rfid_1);
      holder.rfid1.setVisibility(View.VISIBLE);
    } else {
      holder.rfid1.setVisibility(View.GONE);
    }

    if (!StringUtils.isEmpty(load.rfid_2)) {
      holder.rfid2.setText(load.rfid_2);
      holder.rfid2.setVisibility(View.VISIBLE);
    } else {
      holder.rfid2.setVisibility(View.GONE);
    }

    return convertView;
  }

  private static class ViewHolder {
    protected TextView container;
    protected TextView load;
    protected CheckBox checkBox;
    private TextView rfid1;
    private TextView rfid2;
  }
}
