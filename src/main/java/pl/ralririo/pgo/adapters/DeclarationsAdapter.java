/*
 * Shows each declaration as a row of fields: address, identifier, validity dates, load count and
 * four lookups that turn numeric IDs into display names. Those lookups cover container type,
 * waste, cycle and frequency, using maps passed to the constructor. getView binds one declaration
 * per call and rewrites each field, putting an empty string wherever a value is missing or
 * unknown. The row background follows the theme preference.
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
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.Declaration;
import pl.ralririo.pgo.utils.Preferences;

public class DeclarationsAdapter extends BaseAdapter {
  private final Context context;
  private ArrayList<Declaration> declarations;
  /**
   * Lookup maps are keyed by the IDs stored on each Declaration; an ID that is absent from its map
   * shows as empty text.
   */
  private HashMap<Long, String> containers;
  private HashMap<Long, String> wastes;
  private HashMap<Long, String> cycles;
  private HashMap<Long, String> freqs;
  private LayoutInflater inflater;

  public DeclarationsAdapter(Context context, ArrayList<Declaration> mDeclarations, HashMap<Long, String> containers, HashMap<Long, String> wastes, HashMap<Long, String> cycles, HashMap<Long, String> freqs) {
    this.context = context;
    this.declarations = mDeclarations;
    this.containers = containers;
    this.wastes = wastes;
    this.cycles = cycles;
    this.freqs = freqs;
    this.inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return this.declarations.size();
  }

  @Override
  public Object getItem(int position) {
    return this.declarations.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports ID 0, so callers cannot distinguish rows by ID.
    return 0;
  }

  private static class ViewHolder {
    TextView tvAddress;
    TextView id;
    TextView tvWasteType;
    TextView tvBinCycle;
    TextView tvValidFrom;
    TextView tvValidUntil;
    TextView tvLoadCount;
    TextView tvBinType;
    TextView tvBinFreq;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A row is inflated only when no recycled view is given; its ViewHolder is cached in the tag
    // and reused on later binds.
    if (convertView == null) {

      convertView = inflater.inflate(R.layout.declaration, null);

      holder = new ViewHolder();

      holder.tvAddress = convertView.findViewById(R.id.address);
      holder.id = convertView.findViewById(R.id.id);
      holder.tvWasteType = convertView.findViewById(R.id.tv_waste_type);
      holder.tvBinCycle = convertView.findViewById(R.id.tv_bin_cycle);
      holder.tvValidFrom = convertView.findViewById(R.id.valid_from);
      holder.tvValidUntil = convertView.findViewById(R.id.valid_until);
      holder.tvLoadCount = convertView.findViewById(R.id.tv_load_count);
      holder.tvBinType = convertView.findViewById(R.id.tv_bin_type);
      holder.tvBinFreq = convertView.findViewById(R.id.tv_bin_freq);

      convertView.setTag(holder);

    } else {

      holder = (ViewHolder) convertView.getTag();

    }

    // theme
    int themeId = new Preferences(context).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
    // Theme 0 gives a black background and any other theme value gives gray; the setting is read
    // afresh for each row.
    if (themeId == 0) {
      convertView.setBackgroundColor(Color.BLACK);
    } else {
      convertView.setBackgroundColor(Color.GRAY);
    }

    // Each ID lookup below treats null, zero, negative and unmapped IDs alike by showing an empty
    // field. For example, containerTypeID 3 shows containers.get(3) only if the map holds key 3.
    Declaration declaration = this.declarations.get(position);

    // bin type
    if (declaration.containerTypeID != null
            && declaration.containerTypeID > 0 && containers.containsKey(declaration.containerTypeID)) {
      String binType = containers.get(declaration.containerTypeID);
      holder.tvBinType.setText(binType);
    } else {
      holder.tvBinType.setText("");
    }


    // address
    if (declaration.address != null) {
      // setFullAddress runs before full is read, so the combined address is rebuilt from its parts
      // on each bind, and the address object itself is updated.
      declaration.address.setFullAddress();
      if (!StringUtils.isEmpty(declaration.address.full)) {
        holder.tvAddress.setText(declaration.address.full);
      } else {
        holder.tvAddress.setText("");
      }
    } else {
      holder.tvAddress.setText("");
    }


    // dates
    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
    // The same yyyy-MM-dd pattern both parses and formats, so a stored value is written back out
    // in that form. parse reads a leading date and ignores any trailing text such as a time part,
    // and format pads month and day to two digits.
    String formattedDate = "";

    // from
    if (!StringUtils.isEmpty(declaration.dateFrom)) {
      // If parsing fails, the stack trace is printed and this view keeps whatever text it already
      // showed; the until date below behaves the same way.
      try {
        Date date = parser.parse(declaration.dateFrom);
        formattedDate = parser.format(date);
        holder.tvValidFrom.setText(formattedDate);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else {
      holder.tvValidFrom.setText("");
    }

    // until
    if (!StringUtils.isEmpty(declaration.dateTo)) {
      try {
        Date date = parser.parse(declaration.dateTo);
        formattedDate = parser.format(date);
        holder.tvValidUntil.setText(formattedDate);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else {
      holder.tvValidUntil.setText("");
    }


    // id
    if (!StringUtils.isEmpty(declaration.identifier)) {
      holder.id.setText(declaration.identifier);
    } else {
      holder.id.setText("");
    }


    // waste
    if (declaration.wasteID != null
            && declaration.wasteID > 0 && wastes.containsKey(declaration.wasteID)) {
      String wasteType = wastes.get(declaration.wasteID);
      holder.tvWasteType.setText(wasteType);
    } else {
      holder.tvWasteType.setText("");
    }

    // load count
    if (declaration.amount != null) {
      // The amount becomes text through string concatenation, so 2 is shown as "2".
      holder.tvLoadCount.setText(declaration.amount + "");
    } else {
      holder.tvLoadCount.setText("");
    }

    // cycle
    if (declaration.cycleID != null
            && declaration.cycleID > 0 && cycles.containsKey(declaration.cycleID)) {
      // The cycle and frequency fields use the same ID rules as the container type: the ID must be
      // non-null, positive and present in its map.
      String binCycle = cycles.get(declaration.cycleID);
      holder.tvBinCycle.setText(binCycle);
    } else {
      holder.tvBinCycle.setText("");
    }

    // frequency
    if (declaration.freqID != null
            && declaration.freqID > 0 && freqs.containsKey(declaration.freqID)) {
      String freq = freqs.get(declaration.freqID);
      holder.tvBinFreq.setText(freq);
    } else {
      holder.tvBinFreq.setText("");
    }

    return convertView;
  }
}
