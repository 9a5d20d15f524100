/*
 * Drop-down adapter for Province items that filters on a case-insensitive substring of the name.
 * tempItems keeps a snapshot of the full list taken at construction, and each filter pass searches
 * that snapshot. publishResults then clears and refills the adapter, so items, the list handed to
 * ArrayAdapter, holds only the matches. Picking a suggestion puts its name into the text field
 * through convertResultToString.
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
import pl.ralririo.pgo.teryt.Province;

public class ProvidenceAdapter extends ArrayAdapter<Province> {

    Context context;
    int resource, textViewResourceId;
    List<Province> items, tempItems, suggestions;

    public ProvidenceAdapter(Context context, int resource, int textViewResourceId, List<Province> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        // The search source for every filter pass; later changes to items do not reach this copy.
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_people, parent, false);
        }
        // Reads from items, the same list that clear and add change, so rows follow the last
        // filter result.
        Province people = items.get(position);
        if (people != null) {
            TextView lblName = view.findViewById(R.id.lbl_name);
            if (lblName != null)
                lblName.setText(people.name);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = ((Province) resultValue).name;
            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results, which publishResults ignores, so the list
            // stays as it was.
            if (constraint != null) {
                // suggestions is given a fresh list on every filter pass, and the results point
                // straight at it, so earlier results that are still being published stay intact.
                suggestions = new ArrayList<>();
                for (Province people : tempItems) {
                    // Matches anywhere in the name, ignoring case on both sides.
                    if (people.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(people);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Province> filterList = (ArrayList<Province>) results.values;
            // When nothing matches a text, the items are emptied. The cast above already ran,
            // because results is read before this null check.
            if (results != null && results.count > 0) {
                // The list is cleared and then refilled one province at a time from the matches.
                clear();
                notifyDataSetChanged();
                for (Province people : filterList) {
                    add(people);
                    notifyDataSetChanged();
                }
            } else if (constraint != null) {
                clear();
                notifyDataSetChanged();
            }
        }
    };
}
