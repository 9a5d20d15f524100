/*
 * Backs an Android list of Load records, drawing each as a row with container and waste names
 * looked up in two id-to-name maps, the code, coordinates, distance from the last known location,
 * RFID count, last load date and address. Two lists are kept: loadListWhole, copied once in the
 * constructor, and load_list, the shown rows, which updateCollection replaces and filter rebuilds
 * from loadListWhole. updateCollection, filter and setCurrentLocation each call
 * notifyDataSetChanged, so the list view binds its rows again through getView. Rows whose load
 * state is 1 get a green background, and all others get a color resource.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Tools;

/**
 * Adapter type to list load elements.
 *
 */
public class LoadListOfflineAdapterDB extends BaseAdapter {

    private final Context context;
    /**
     * Shown rows. updateCollection and filter clear and refill this same list object, so a
     * reference taken from getLoad_list or getCollection sees their changes.
     */
    private List<Load> load_list;
    /**
     * Base set for filter, copied from the constructor argument. No method here changes it, and
     * updateCollection does not touch it.
     */
    private List<Load> loadListWhole;
    /**
     * Null until setCurrentLocation is called, and while it is null every row shows the
     * no-distance text.
     */
    private Location currentLocation;
    /**
     * Container type id to display name, kept by reference, so later changes made by the caller
     * show on the next bind.
     */
    private HashMap<Long, String> containers;
    /**
     * Waste id to display name, kept by reference like containers.
     */
    private HashMap<Long, String> wastes;

    /**
     * Color.parseColor reads eight hex digits as alpha, then red, green and blue, so this green is
     * drawn partly transparent over what lies behind the row.
     */
    private final static int COLOR_GREEN_NEW = Color.parseColor("#c099cc00");

    public List<Load> getLoadListWhole() {
        return loadListWhole;
    }

    /**
     * Both lists are separate copies of the argument, so the shown list starts with every element,
     * and later changes to the caller's list do not reach the adapter.
     */
    public LoadListOfflineAdapterDB(Context context, HashMap<Long, String> containers, HashMap<Long, String> wastes, List<Load> load_list) {
        this.context = context;
        this.load_list = new ArrayList<Load>(load_list);
        this.loadListWhole = new ArrayList<Load>(load_list);
        this.containers = containers;
        this.wastes = wastes;
    }

    public List<Load> getLoad_list() {
        return load_list;
    }

    /**
     * Replaces only the shown rows. A later filter call rebuilds them from loadListWhole, which
     * drops this collection.
     */
    public void updateCollection(List<Load> collection) {
        this.load_list.clear();
        this.load_list.addAll(collection);
        notifyDataSetChanged();
    }

    public List<Load> getCollection() {
        return this.load_list;
    }

    /**
     * Only the distance text depends on the location, but notifyDataSetChanged binds every visible
     * row again.
     */
    public void setCurrentLocation(Location location) {
        currentLocation = location;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return load_list.size();
    }

    /**
     * Get load.
     * @param position load list position
     * @return load at position
     */
    @Override
    public Load getItem(int position) {
        // A position past the end gives null instead of throwing, while a negative position still
        // throws from List.get.
        if(position < load_list.size()) {
            return load_list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {

        // Gives the load's id, or -1 when the position is past the end or the slot holds null.
        if(position < load_list.size()) {
            Load load = load_list.get(position);
            if(load != null) {
                return load.getId();
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Check if there's a currently unused view
        if (convertView == null) {
            // With attachToRoot false the parent only supplies layout parameters, and the list
            // view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_load_offline,
                    parent,
                    false);

            // Create a holder...
            holder = new ViewHolder();
            holder.container = (TextView) convertView
                    .findViewById(R.id.list_item_load_container);

            holder.load = (TextView) convertView
                    .findViewById(R.id.list_item_load_load);
            holder.qr = (TextView) convertView
                    .findViewById(R.id.list_item_load_qr);
            // Prefixes and placeholder strings are read from resources once for each inflated row
            // and kept in the holder, so a recycled row skips these lookups.
            holder.qrPrefix = context.getString(R.string.code);
            holder.coordinates = (TextView) convertView
                    .findViewById(R.id.list_item_load_coordinates);
            holder.distance = (TextView) convertView
                    .findViewById(R.id.list_item_load_distance);
            holder.distancePrefix = context.getString(R.string.distance);

            holder.rfid = (TextView) convertView
                    .findViewById(R.id.list_item_load_rfid);

            holder.inventory = (TextView) convertView
                    .findViewById(R.id.date_inventory);

            holder.rfidPrefix = context.getString(R.string.rfid);

            holder.noDistance = context.getString(R.string.noDistance);
            holder.noContainer = context.getString(R.string.noContainer);
            holder.noWaste = context.getString(R.string.noWaste);
            holder.noCode = context.getString(R.string.noCode);
            holder.noGPS = context.getString(R.string.noGPS);

            holder.actionType = (TextView) convertView
                    .findViewById(R.id.action_type);

            holder.address = (TextView) convertView
                    .findViewById(R.id.pgo_address);
            // Cache the holder for future use
            convertView.setTag(holder);
        } else {
            // Fetch the view holder for the item being reused
            holder = (ViewHolder) convertView.getTag();
        }

        // Retrieve object properties
        Load load = getItem(position);

        // A type of 0 or less, or an id the map lacks, shows the noContainer text instead.
        if(load.getContainerType() > 0 && containers.containsKey(load.getContainerType())) {
            holder.container.setText(containers.get(load.getContainerType()));
        } else {
            holder.container.setText(holder.noContainer);
        }

        // Same rule for the waste id: 0 or less, or an id missing from wastes, shows noWaste.
        if(load.getWaste() > 0 && wastes.containsKey(load.getWaste())) {
            holder.load.setText(wastes.get(load.getWaste()));
        } else {
            holder.load.setText(holder.noWaste);
        }

        holder.actionType.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(load.getCode())) {
            // Joins the prefix and the code with a colon, for example prefix P and code A1 give
            // "P: A1". The background set here is replaced at the end of getView.
            holder.qr.setText(String.format("%s: %s", holder.qrPrefix, load.getCode()));
            convertView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.qr.setText(holder.noCode);

        }

        // A zero latitude or longitude counts as no position. The pattern prints four decimals
        // with locale grouping, so 52.123456 prints as 52.1235.
        if (load.getLatitude() != 0 && load.getLongitude() != 0) {
            holder.coordinates.setText(String.format("%,.4f, %,.4f", load.getLatitude(), load.getLongitude()));
        } else {
            holder.coordinates.setText(holder.noGPS);

        }

        if (load.getLatitude() != 0 && load.getLongitude() != 0 && currentLocation != null) {
            // The copy constructor gives the target the same provider and other fields as
            // currentLocation, and only its latitude and longitude are overwritten. distanceTo
            // returns meters.
            Location location_to = new Location(currentLocation);
            location_to.setLatitude(load.getLatitude());
            location_to.setLongitude(load.getLongitude());

            float distance = currentLocation.distanceTo(location_to);
            holder.distance.setText(String.format("%s: %s", holder.distancePrefix, Parser.toFormattedDistance(distance)));

        } else {
            holder.distance.setText(holder.noDistance);
        }

        // Counts the filled RFID slots, from 0 to 2. For example, only rfid_1 set gives the prefix
        // followed by ": 1".
        Integer rfid_number = 0;
        if (!TextUtils.isEmpty(load.getRfid_1())) {
            rfid_number += 1;
        }
        if (!TextUtils.isEmpty(load.getRfid_2())) {
            rfid_number += 1;
        }
        holder.rfid.setText(String.format("%s: %s", holder.rfidPrefix, rfid_number));

        if (!StringUtils.isEmpty(load.getLastLoadDate())) {
            // setHeight(0) in the other branch fixes both the minimum and the maximum height, so
            // both are reset here to let the text take its own height again.
            holder.inventory.setMinHeight(0);
            holder.inventory.setMaxHeight(Integer.MAX_VALUE);
            holder.inventory.setText(Tools.convertTime(load.getLastLoadDate()));
        } else {
            // A recycled row keeps its last date text, hidden by the zero height until a date is
            // present again.
            holder.inventory.setHeight(0);
        }
        // With no address the text is cleared on a reused view.
        if (!StringUtils.isEmpty(load.getFull())) {
            holder.address.setText(load.getFull());
        } else {
            holder.address.setText("");
        }

        // Runs after the earlier transparent background, so it decides the final color: state 1 is
        // green, and every other state uses the contents_text color.
        if (load.getLoadState() == 1) { //if new
            convertView.setBackgroundColor(COLOR_GREEN_NEW);
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.contents_text));
        }

        return convertView;
    }

    /**
     * Filter allowing to hide new elements.
     *
     * @param option 0 - no filter, other values - filter
     */
    public void filter(int option) {
        // Option 0 restores every element of loadListWhole. Any other value keeps only those whose
        // load state is not 1, so states [1, 0, 2] leave the loads with states 0 and 2.
        if (option == 0) {
            load_list.clear();
            load_list.addAll(loadListWhole);
        } else {
            // The kept loads are collected first and then copied into load_list, so the shown list
            // object stays the same.
            List<Load> list = new ArrayList<>();
            for (Load load : loadListWhole) {
                if (load.getLoadState() != 1)
                    list.add(load);
            }
            load_list.clear();
            load_list.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Views are found once per inflated row, and the strings are resolved then too, so binding a
     * recycled row only sets text.
     */
    private static class ViewHolder {
        protected TextView container;
        protected TextView load;
        protected TextView qr;
        protected TextView coordinates;
        protected TextView distance;
        protected TextView rfid;
        protected TextView inventory;
        protected TextView address;
        protected TextView actionType;

        protected String noContainer;
        protected String noWaste;
        protected String noCode;
        protected String noGPS;
        protected String qrPrefix;
        protected String rfidPrefix;
        protected String noDistance;
        protected String distancePrefix;


    }




}
