/*
 * Backs a list of PGOGet items that arrive in pages and shows for each one an ordinal, an optional
 * name, the address, the distance and a load count queried from the Load table. pgo_list holds the
 * shown rows, which the sorts reorder in place and the filter replaces. pgoGets holds the base set
 * the filter searches, and the public updateCollection appends each page to both lists. Before a
 * page is added, every item gets a fresh misc with the days since its last inventory and its
 * distance. nameAsColumn picks the row layout and decides whether the name gets its own cell or
 * stands in for a missing address.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.Misc;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Parser;

public class OrderPGOListAdapter extends BaseAdapter implements FiltrableAdapter, Filterable {

    private final Context context;
    /**
     * Shown rows, reordered by the sorts and replaced by a copy of the filter results.
     */
    private ArrayList<PGOGet> pgo_list;
    /**
     * Base set for the filter, extended only by the public updateCollection.
     */
    private ArrayList<PGOGet> pgoGets;
    private final boolean nameAsColumn;
    /**
     * Used in the load count query in getView, which matches Load rows on task_id.
     */
    private Long taskId;

    public OrderPGOListAdapter(Context context, boolean nameAsColumn, Long taskId) {
        this.context = context;
        this.nameAsColumn = nameAsColumn;
        this.pgo_list = new ArrayList<PGOGet>();
        this.pgoGets = new ArrayList<PGOGet>();
        this.taskId = taskId;
    }

    public List<? extends Locationable> getCollection(int i) {
        // For an i from 1 to size - 1 this returns a copy of the first i rows, and any other i
        // returns the shown list itself. For example, with 10 rows, i = 3 gives a copy of 3 rows
        // and i = 10 gives the list itself.
        if (i > 0 && i < pgo_list.size()) {
            return new ArrayList<PGOGet>(pgo_list.subList(0, i));
        } else {
            return pgo_list;
        }
    }

    /**
     * Appends the collection to the shown list and to the base set the filter searches.
     */
    public void updateCollection(ArrayList<PGOGet> collection, Location location) {
        // A null reversePopCount removes nothing. The private overload runs first, so the objects
        // added to pgoGets already carry their new misc, and filter results show distances.
        updateCollection(collection, location, null);
        pgoGets.addAll(collection);
    }

    @Override
    public synchronized boolean sortByDistance(final boolean ascending, final Location location) {
        if (pgo_list.size() == 0) {
            return true;
        } else if (location == null) {
            return false;
        } else {
            // With ascending true nearer items come first; with ascending false the order is
            // descending.
            Comparator<PGOGet> comparator = (o1, o2) -> {
                // Distances are computed again for every comparison, not cached, so each sort
                // makes many distanceTo calls.
                Float dist1 = distanceOf(o1, location);
                Float dist2 = distanceOf(o2, location);

                // The same object compares as equal before the null checks run. For example, dist1
                // null and dist2 of 5 m give 1, so o1 goes after.
                if (o1 == o2) {
                    return 0;
                } else if (dist1 == null || dist2 == null) {
                    // Items without a location go last in either direction.
                    return dist1 == null ? (dist2 == null ? 0 : 1) : -1;
                } else if (ascending) {
                    // For example, 120 m against 40 m gives a positive value, so the 40 m item
                    // comes first.
                    return Float.compare(dist1, dist2);
                } else {
                    return Float.compare(dist2, dist1);
                }
            };
            Collections.sort(pgo_list, comparator);
            return true;
        }
    }

    /**
     * Returns null when the item has no location or lacks a latitude or longitude. Otherwise it
     * returns the distance in meters from the given location to a copy of it moved to the item's
     * coordinates.
     */
    private static Float distanceOf(PGOGet pgo, Location location) {
        if (pgo.location == null || pgo.location.lat == null || pgo.location.lon == null) {
            return null;
        }
        Location location_to = new Location(location);
        location_to.setLatitude(pgo.location.lat);
        location_to.setLongitude(pgo.location.lon);
        return location.distanceTo(location_to);
    }

    @Override
    public synchronized void sortByAddress(boolean ascending) {
        if (pgo_list.size() == 0) {
            return;
        }
        Comparator<PGOGet> comparator;
        // ascending true picks addressComparator, and false picks the Rev comparator.
        if (ascending) comparator = PGOGet.addressComparator;
        else comparator = PGOGet.addressComparatorRev;

        Collections.sort(pgo_list, comparator);
    }

    /**
     * A null reversePopCount, as passed by the public overload, removes nothing before the new
     * items are appended.
     */
    private void updateCollection(ArrayList<PGOGet> collection, Location location, Integer reversePopCount) {
        int start, i = 1;
        if (reversePopCount != null) {
            for (int ix = pgo_list.size() - 1; ix > pgo_list.size() - 1 - reversePopCount && ix >= 0; ix--)
                pgo_list.remove(ix);
        }

        // With a location, every row, old and new, gets its distance computed again. Without one,
        // start is the old size, so only the appended rows go down the compute path, and they get
        // null distances because there is no location.
        if (location != null)
            start = 0;
        else
            start = pgo_list.size();

        pgo_list.addAll(collection);

        for (PGOGet pgo : pgo_list) {
            Float distance;
            Integer daysAgo;
            // i starts at 1, so the condition holds for the rows after the first start. For
            // example, 4 old rows plus 3 new ones with no location give start = 4, and only rows 5
            // to 7 take this branch.
            if (i > start) {
                if (pgo.location != null && pgo.location.lat != null && pgo.location.lon != null && location != null) {
                    Location location_to = new Location(location);
                    location_to.setLatitude(pgo.location.lat);
                    location_to.setLongitude(pgo.location.lon);

                    distance = location.distanceTo(location_to);
                } else {
                    distance = null;
                }
            } else {
                // An old row keeps the distance stored in the misc it was given on an earlier
                // call.
                distance = pgo.misc.distance_to;
            }

            // Counts the whole days between the parsed inventory date and now, so a date 3 days
            // and 5 hours ago gives 3. A date that is missing or cannot be parsed gives null.
            Date inventory_date = Parser.toDate(pgo.last_inventory_date);
            if (inventory_date != null) {
                daysAgo = Days.daysBetween(new DateTime(inventory_date), new DateTime(new Date())).getDays();
            } else {
                daysAgo = null;
            }

            // Each pass gives the item a new Misc holding only days_since and distance_to, so any
            // other field of the old Misc is dropped.
            pgo.misc = new Misc();
            pgo.misc.days_since = daysAgo;
            pgo.misc.distance_to = distance;

            i++;
        }
    }

    @Override
    public int getCount() {
        return pgo_list.size();
    }

    @Override
    public PGOGet getItem(int position) {

        // A position past the end gives null, and getView would then fail on that null item.
        if (position < pgo_list.size()) {
            return pgo_list.get(position);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        // Gives the item's id, or -1 when the position is past the end, the item is null or it has
        // no id.
        if (position < pgo_list.size()) {
            PGOGet pgo = pgo_list.get(position);
            if (pgo != null && pgo.id != null) {
                return pgo.id;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The layout is chosen only when a row is inflated, so nameAsColumn is final to keep
            // recycled rows matching it.
            if (nameAsColumn) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_pgo_alt2,
                        parent,
                        false);
            } else {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_pgo2,
                        parent,
                        false);
            }

            // Create a holder...
            holder = new ViewHolder();
            holder.lp = convertView.findViewById(R.id.lpCell);
            holder.name = convertView.findViewById(R.id.nameCell);
            holder.address = convertView.findViewById(R.id.addressCell);
            holder.distance = convertView.findViewById(R.id.disCell);
            holder.load = convertView.findViewById(R.id.loadCell);

            // The style and the color are applied once at inflation, and the color comes after the
            // style, so it overrides any color the style sets.
            holder.name.setTextAppearance(context,R.style.fontForNotificationLandingPage);
            holder.name.setTextColor(context.getResources().getColor(R.color.bright_blue));

            // Cache the holder for future use
            convertView.setTag(holder);
        } else {
            // Fetch the view holder for the item being reused
            holder = (ViewHolder) convertView.getTag();
        }

        // Retrieve object properties
        PGOGet pgo = getItem(position);

        // The ordinal is 1-based and follows the current sort and filter order, so position 0
        // shows "1.".
        holder.lp.setText(String.format("%s.", position + 1));

        // Without the name column this cell is not written here, and its text alone decides its
        // visibility below.
        if (nameAsColumn) {
            if (!TextUtils.isEmpty(pgo.name)) {
                holder.name.setText(pgo.name);
            } else {
                holder.name.setText("");
            }
        }

        boolean isAddress = false;
        if (pgo.address != null) {
            // setFullAddress builds the full address before it is tested. The row text comes from
            // toString, which is given !nameAsColumn.
            pgo.address.setFullAddress();
            if (!TextUtils.isEmpty(pgo.address.full)) {
                holder.address.setText(pgo.toString(!nameAsColumn));
                isAddress = true;
            } else {
                holder.address.setText("");
            }
        } else {
            holder.address.setText("");
        }

        // Without a name column, the name fills the address cell when no address text was shown.
        if (!isAddress && !nameAsColumn) {
            if (!TextUtils.isEmpty(pgo.name)) {
                holder.address.setText(pgo.name);
            } else {
                holder.address.setText("");
            }
        }

        // The distance is the one stored by updateCollection, not computed here, so it is blank
        // for items that have none.
        if (pgo.misc != null && pgo.misc.distance_to != null) {
            holder.distance.setText(Parser.toFormattedDistance(pgo.misc.distance_to));
        } else {
            holder.distance.setText("");
        }

        // A database query runs on every bind, and its cursor is closed right after reading the
        // count, for example 3 matching rows show "3 ". It runs only when both loads and
        // loads_with_code are non-null.
        if(pgo.loads != null && pgo.loads_with_code != null){
            SmartCursor cur = Select.select(Load.class)
                    .whereEqual("task_id", taskId)
                    .whereEqual("pgo_id", pgo)
                    .findCursor();

            holder.load.setText(String.format("%s ", cur.getCount()));
            cur.close();
        }else{
            holder.load.setText("");
        }

        // The cell's current text decides its visibility, and GONE also removes it from the row
        // layout.
        if (!StringUtils.isEmpty(holder.name.getText().toString())) {
            holder.name.setVisibility(View.VISIBLE);

        } else {
            holder.name.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // A copy, so that a later page appended to the shown list is not also in pgoGets.
                pgo_list = new ArrayList<>((ArrayList<PGOGet>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                ArrayList<PGOGet> results = new ArrayList<>();
                // If pgoGets is null, the filter falls back to searching a copy of the shown list.
                if (pgoGets == null)
                    pgoGets = new ArrayList<>(pgo_list);
                if (constraint != null && constraint.length() != 0) {
                    // The constraint is lowercased once, and each address is lowercased before the
                    // contains test. For example, "OAK" matches "12 oak road".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < pgoGets.size(); i++) {
                        // Case-insensitive substring match on the full address, built here when no
                        // row has shown it yet; an item with no address does not match.
                        PGOGet item = pgoGets.get(i);
                        if (item.address != null
                                && item.address.setFullAddress().toLowerCase().contains(constraint.toString())) {
                            results.add(pgoGets.get(i));
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                } else {
                    // A null or empty constraint returns the whole base set, and publishResults
                    // then shows a copy of it.
                    oReturn.count = pgoGets.size();
                    oReturn.values = pgoGets;
                }
                return oReturn;
            }
        };
    }

    private static class ViewHolder {
        /**
         * Cells of one row, found once at inflation and reused for every bind of that row.
         */
        protected TextView lp;
        protected TextView name;
        protected TextView address;
        protected TextView distance;
        protected TextView load;
    }


}
