/*
 * Feeds an auto-complete list of communes matched by name. The list given to the constructor is
 * both what ArrayAdapter shows and what the filter clears and refills, so a full copy (tempItems)
 * is taken first and every search scans that copy. Typing runs performFiltering off the UI thread,
 * publishResults then swaps the displayed items on the UI thread, and convertResultToString writes
 * the picked commune's name into the text field.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.teryt.Commune;

public class CommuneAdapter extends ArrayAdapter<Commune> {

  private List<Commune> items;
  private List<Commune> tempItems;
  private List<Commune> suggestions;
  Context context;


  public CommuneAdapter(Context context, int resource, int textViewResourceId, List<Commune> items) {
    super(context, resource, textViewResourceId, items);
    this.context = context;
    this.items = items;
    // The snapshot is taken before any filtering; without it, a clear() in publishResults would
    // empty the very source that later searches scan.
    tempItems = new ArrayList<>(items);
    suggestions = new ArrayList<>();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.row_people, parent, false);
    }
    // Reads from items, the same list that clear() and add() change, so positions line up with the
    // filtered rows.
    Commune commune = items.get(position);
    if (commune != null) {
      TextView lblName = convertView.findViewById(R.id.lbl_name);
      if (lblName != null)
        lblName.setText(commune.name);
    }
    return convertView;
  }

  @Override
  public Filter getFilter() {
    return nameFilter;
  }

  /**
   * Custom Filter implementation for custom suggestions we provide.
   */
  private Filter nameFilter = new Filter() {
    @Override
    public CharSequence convertResultToString(Object resultValue) {
      String str = ((Commune) (resultValue)).name;
      return str;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      if (constraint != null) {
        // A new suggestions list is made for each run, so the results from one filtering pass are
        // never the list object the next pass fills.
        List<Commune> suggestions = new ArrayList<>();
        for (Commune people : tempItems) {
          // Both sides are lowercased, so the match is a case-insensitive substring test: typing
          // "ska" keeps any name containing "Ska", "SKA" or "ska" anywhere in it.
          if (people.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
            suggestions.add(people);
          }
        }
        FilterResults filterResults = new FilterResults();
        filterResults.values = suggestions;
        filterResults.count = suggestions.size();
        return filterResults;
      } else {
        // A null constraint yields zero results, and publishResults then leaves the current list
        // as it is.
        return new FilterResults();
      }
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      List<Commune> filterList = (ArrayList<Commune>) results.values;
      // With no matches for a text the list is emptied.
      if (results != null && results.count > 0) {
        // The adapter is emptied first and then refilled one match at a time, so only the rows
        // from this pass remain.
        CommuneAdapter.this.clear();
        notifyDataSetChanged();
        for (Commune people : filterList) {
          CommuneAdapter.this.add(people);
          notifyDataSetChanged();
        }
      } else if (constraint != null) {
        CommuneAdapter.this.clear();
        notifyDataSetChanged();
      }
    }
  };
}
