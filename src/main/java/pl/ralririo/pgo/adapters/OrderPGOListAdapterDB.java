/*
 * Backs a list of PGO database records, showing for each one an ordinal, an optional name, the
 * address, the distance from the current location and a load count. The constructor copies the
 * records into pgo_list, the shown rows that the sorts reorder, and pgoGets, the base set the
 * filter searches. Distances are computed at bind time from currentLocation, and the load count
 * comes from the loadCouts map when it is positive, otherwise from the record. The static refresh
 * id makes the next bind of the matching record fetch it again before drawing, and then resets the
 * id.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Parser;

public class OrderPGOListAdapterDB extends BaseAdapter implements FiltrableAdapter, Filterable {

    private final Context context;
    /**
     * Shown rows, reordered by the sorts and replaced by the filter results.
     */
    private ArrayList<PGO> pgo_list;
    /**
     * Base set for the filter, filled only by the constructor.
     */
    private ArrayList<PGO> pgoGets;
    private final boolean nameAsColumn;
    private Long taskId;
    private Location currentLocation;
    /**
     * Count of new loads for each PGO id. setLoadCouts replaces the whole map by reference, and
     * getView reads it on every bind.
     */
    private HashMap<Long, Integer> loadCouts;

    /**
     * Static, so it is shared by all instances. Setting it to an id makes the next bind of that
     * record call fetch, and the bind then sets it back to -1, so only one bind reloads.
     */
    public static long refresh = -1;


    /**
     * Both lists are separate copies, so sorting or filtering leaves the caller's list untouched.
     */
    public OrderPGOListAdapterDB(Context context, boolean nameAsColumn, List<PGO> collection, Long taskId) {
        this.loadCouts = new HashMap<>();
        this.context = context;
        this.nameAsColumn = nameAsColumn;
        this.pgo_list = new ArrayList<PGO>(collection);
        this.pgoGets = new ArrayList<PGO>(collection);
        this.taskId = taskId;
    }

    public HashMap<Long, Integer> getLoadCouts() {
        return loadCouts;
    }

    public void setLoadCouts(HashMap<Long, Integer> loadCouts) {
        this.loadCouts = loadCouts;
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
        notifyDataSetChanged();
    }

    /**
     * Returns the shown list itself, not a copy, in its current order.
     */
    public List<? extends Locationable> getLocationableItems() {
        return pgo_list;
    }

    @Override
    public boolean sortByDistance(final boolean ascending, final Location location) {
        if (pgo_list.size() == 0) {
            return true;
        } else if (location == null) {
            return false;
        } else {
            Comparator<PGO> comparator = (o1, o2) -> {
                Location location1 = new Location(location);
                location1.setLatitude(o1.getLatitude());
                location1.setLongitude(o1.getLongitude());

                Location location2 = new Location(location);
                location2.setLatitude(o2.getLatitude());
                location2.setLongitude(o2.getLongitude());
                float dist1 = location.distanceTo(location1);
                float dist2 = location.distanceTo(location2);

                // Equal distances compare as 0.
                return Float.compare(dist1, dist2) * (ascending ? 1 : -1);
            };
            try {
                Collections.sort(pgo_list, comparator);
            }catch (Exception e){
                // sorting failures are ignored
            }

            // Returns true even when the sort threw.
            return true;
        }
    }

    @Override
    public void sortByAddress(boolean ascending) {
        if (pgo_list.size() == 0) {
            return;
        }
        Comparator<PGO> comparator;
        // ascending true picks addressComparator, and false picks the Rev comparator.
        if (ascending) comparator = PGO.addressComparator;
        else comparator = PGO.addressComparatorRev;

        Collections.sort(pgo_list, comparator);
    }

    @Override
    public int getCount() {
        return pgo_list.size();
    }

    @Override
    public PGO getItem(int position) {

        // A position past the end gives null instead of throwing.
        if (position < pgo_list.size()) {
            return pgo_list.get(position);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        if (position < pgo_list.size()) {
            PGO pgo = pgo_list.get(position);
            if (pgo != null) {
                // Gives the record's id, or -1 when the position is past the end or the slot holds
                // null.
                return pgo.getId();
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
        PGO pgo = getItem(position);

        // Reloads the record before its fields are read, so this bind shows the fetched values.
        if (pgo.getId() == refresh) {
            pgo.fetch();
            refresh = -1;
        }

        // The ordinal is 1-based in the current shown order, so position 0 shows "1.".
        holder.lp.setText(String.format("%s.", position + 1));

        if (nameAsColumn) {
            if (!TextUtils.isEmpty(pgo.getName())) {
                holder.name.setText(pgo.getName());
            } else {
                holder.name.setText("");
            }
        }

        boolean isAddress = false;
        if (pgo.getAddress() != null) {
            // setFullAddress builds the full address before it is tested. The row text comes from
            // toString, which is given !nameAsColumn.
            pgo.getAddress().setFullAddress();
            if (!TextUtils.isEmpty(pgo.getAddress().full)) {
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
            if (!TextUtils.isEmpty(pgo.getName())) {
                holder.address.setText(pgo.getName());
            } else {
                holder.address.setText("");
            }
        }

        // A zero latitude or longitude, or no current location, leaves the distance blank.
        // Otherwise distanceTo gives meters, which Parser formats.
        if (pgo.getLatitude() != 0 && pgo.getLongitude() != 0 && currentLocation != null) {
            Location location_to = new Location(currentLocation);
            location_to.setLatitude(pgo.getLatitude());
            location_to.setLongitude(pgo.getLongitude());
            float distance = currentLocation.distanceTo(location_to);
            holder.distance.setText(Parser.toFormattedDistance(distance));

        } else {
            holder.distance.setText("");
        }

        Integer daysAgo;
        Date inventory_date = pgo.getInventoryDate();
        if (inventory_date != null) {
            daysAgo = Days.daysBetween(new DateTime(inventory_date), new DateTime(new Date())).getDays();
        } else {
            daysAgo = null;
        }

        // The count is looked up by record id. A positive count such as 2 shows "2 ", and zero
        // falls back to the load count stored on the record.
        int count_new_loads = loadCouts.get(pgo.getId());

        if(count_new_loads > 0){
            holder.load.setText(String.format("%s ", count_new_loads));
        } else {
            holder.load.setText(String.format("%s ", pgo.getLoads()));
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
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                pgo_list = (ArrayList<PGO>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                ArrayList<PGO> results = new ArrayList<>();
                if (pgoGets == null)
                    pgoGets = new ArrayList<>(pgo_list);
                if (constraint != null && constraint.length() != 0) {
                    // The constraint is lowercased once, and each address is lowercased before the
                    // contains test. For example, "OAK" matches "12 oak road".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < pgoGets.size(); i++) {
                        // Case-insensitive substring match on the full address, built from the
                        // address columns when none is stored.
                        if (pgoGets.get(i).getAddress().setFullAddress().toLowerCase().contains(constraint.toString())) {
                            results.add(pgoGets.get(i));
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                } else {
                    // A null or empty constraint returns the base set itself as the result list.
                    oReturn.count = pgoGets.size();
                    oReturn.values = pgoGets;
                }
                return oReturn;
            }
        };
    }

    private static class ViewHolder {
        protected TextView lp;
        protected TextView name;
        protected TextView address;
        protected TextView distance;
        protected TextView load;
    }


}
