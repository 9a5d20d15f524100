/*
 * Drives auto-complete for districts. The list shown to the user is the one given to the
 * constructor, and the filter empties and repopulates it from tempItems, a full copy made at
 * construction. Each search matches district names as lowercase substrings off the UI thread, and
 * the matches replace the adapter's contents when publishResults runs. A picked row is written
 * back to the text field as the district name.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.teryt.District;

public class DistrictAdapter extends ArrayAdapter<District> {

  List<District> items;
  List<District> tempItems;
  List<District> suggestions;
  Context context;
  /**
   * These are kept, but getView inflates R.layout.row_people and looks up lbl_name whatever layout
   * IDs were passed.
   */
  int resource, textViewResourceId;

  public DistrictAdapter(Context context, @LayoutRes int resource, @IdRes int textViewResourceId, List<District> objects) {
    super(context, resource, textViewResourceId, objects);
    this.context = context;
    this.resource = resource;
    this.textViewResourceId = textViewResourceId;
    items = objects;
    // tempItems has to be a separate list: items is the list that ArrayAdapter's clear() empties,
    // so searching items would lose entries.
    tempItems = new ArrayList<District>(items);
    suggestions = new ArrayList<District>();
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.row_people, parent, false);
    }
    District district = items.get(position);
    if (district != null) {
      TextView lblName = convertView.findViewById(R.id.lbl_name);
      if (lblName != null)
        lblName.setText(district.name);
    }
    return convertView;

  }

  @Override
  public Filter getFilter() {
    return nameFilter;
  }

  Filter nameFilter = new Filter() {
    @Override
    public CharSequence convertResultToString(Object resultValue) {
      String str = ((District) (resultValue)).name;
      return str;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      if (constraint != null) {
        // This local list hides the field of the same name, so each pass returns a list that no
        // later pass writes into.
        List<District> suggestions = new ArrayList<District>();
        for (District district : tempItems) {
          if (district.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
            suggestions.add(district);
          }
        }
        FilterResults filterResults = new FilterResults();
        filterResults.values = suggestions;
        filterResults.count = suggestions.size();
        return filterResults;
      } else {
        // A null constraint gives an empty result whose count is 0.
        return new FilterResults();
      }
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      List<District> filterList = (ArrayList<District>) results.values;
      // With matches, the list is cleared and then refilled one district at a time. With no
      // matches for non-null text it is just emptied, and with null text it is left unchanged.
      if (results != null && results.count > 0) {
        clear();
        notifyDataSetChanged();
        for (District district : filterList) {
          add(district);
          notifyDataSetChanged();
        }
      } else if (constraint != null) {
        clear();
        notifyDataSetChanged();
      }
    }
  };
}
