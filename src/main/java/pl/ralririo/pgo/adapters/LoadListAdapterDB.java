/*
 * Binds Load records from the local database to rows of the list_item_load layout and shows
 * container and waste ids as names through the supplied maps. The constructor copies the given
 * list. setCurrentLocation stores a device location and redraws. getView measures each row's
 * distance from that location at bind time instead of storing it in the records. Rows whose code
 * or RFID matches the values given at construction turn light grey, and a label shows the record's
 * action type.
 */
package pl.ralririo.pgo.adapters;

import android.annotation.SuppressLint;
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

@SuppressLint("DefaultLocale")
public class LoadListAdapterDB extends BaseAdapter {


    private final Context context;
    private List<Load> load_list;
    private HashMap<Long, String> containers;
    private HashMap<Long, String> wastes;
    private String code;
    private String rfid;
    /**
     * Null until setCurrentLocation is called. While it is null, every row shows the noDistance
     * text.
     */
    private Location currentLocation;

    public LoadListAdapterDB(Context context, HashMap<Long, String> containers, HashMap<Long,String> wastes, List<Load> load_list, String code, String rfid){
        this.context = context;
        // A shallow copy: later changes to the caller's list do not alter the rows, but the Load
        // objects themselves are shared.
        this.load_list = new ArrayList<Load>(load_list);
        this.containers = containers;
        this.wastes = wastes;
        this.code = code;
        this.rfid = rfid;
    }

    /**
     * Returns the adapter's own copy, not the list passed to the constructor.
     */
    public List<Load> getCollection() {
        return load_list;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return load_list.size();
    }

    @Override
    public Load getItem(int position) {
        if(position < load_list.size())
            return load_list.get(position);
        else return  null;
    }

    @Override
    public long getItemId(int position) {
        // Gives -1 for positions past the end or a null entry.
        if(position < load_list.size()) {
            Load load = load_list.get(position);
            if(load != null)
                return load.getId();
        }

        return -1;
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // Views and localised strings are looked up once per inflated row and kept in the tag.
        // Recycled rows reuse them, so every text below is set again on each call.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.list_item_load, parent, false);
            holder = new ViewHolder();
            holder.container = view.findViewById(R.id.list_item_load_container);
            holder.load = view.findViewById(R.id.list_item_load_load);
            holder.qr = view.findViewById(R.id.list_item_load_qr);
            holder.qrPrefix = context.getString(R.string.code);
            holder.coordinates = view.findViewById(R.id.list_item_load_coordinates);
            holder.distance = view.findViewById(R.id.list_item_load_distance);
            holder.distancePrefix = context.getString(R.string.distance);
            holder.rfid = view.findViewById(R.id.list_item_load_rfid);
            holder.inventory = view.findViewById(R.id.date_inventory);
            holder.rfidPrefix = context.getString(R.string.rfid);
            holder.noDistance = context.getString(R.string.noDistance);
            holder.noContainer = context.getString(R.string.noContainer);
            holder.noWaste = context.getString(R.string.noWaste);
            holder.noCode = context.getString(R.string.noCode);
            holder.noGPS = context.getString(R.string.noGPS);
            holder.actionType = view.findViewById(R.id.action_type);
            holder.rfid1 = view.findViewById(R.id.rfid_1);
            holder.rfid2 = view.findViewById(R.id.rfid_2);
            holder.binNr = view.findViewById(R.id.bin_nr);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Load item = getItem(position);

        // Wyświetlanie kontenera na podstawie container_type_id
        if (item.getContainerType() > 0 && containers.containsKey(item.getContainerType())) holder.container.setText(containers.get(item.getContainerType()));
        else holder.container.setText(holder.noContainer);
        // Wyświetlanie nazwy waste zamiast waste_id
        if (item.getWaste() > 0 && wastes.containsKey(item.getWaste())) holder.load.setText(wastes.get(item.getWaste()));
        else holder.load.setText(holder.noWaste);

        // Types 1 and 3 show the substitution label, and types 2 and 4 show the reception label.
        // Null or non-positive types hide the label with GONE so it takes no space.
        if (item.getActionType() != null) {
            if(item.getActionType() > 0) {
                switch (item.getActionType()) {
                    case 1: holder.actionType.setVisibility(View.VISIBLE); holder.actionType.setText(R.string.substitution);
                    break;
                    case 2: holder.actionType.setVisibility(View.VISIBLE); holder.actionType.setText(R.string.reception);
                    break;
                    case 3: holder.actionType.setVisibility(View.VISIBLE); holder.actionType.setText(R.string.substitution);
                    break;
                    case 4: holder.actionType.setVisibility(View.VISIBLE); holder.actionType.setText(R.string.reception);
                    break;
                }
            } else holder.actionType.setVisibility(View.GONE);
        } else holder.actionType.setVisibility(View.GONE);


        // Wyświetlanie kodu QR
        if(!TextUtils.isEmpty(item.getCode())) {
            holder.qr.setText(String.format("%s: %s", holder.qrPrefix, item.getCode()));

            // A matching code, ignoring case, turns the row light grey. Otherwise the background
            // is reset to TRANSPARENT, which clears any highlight left by a recycled row.
            if(!TextUtils.isEmpty(code) && item.getCode() != null && item.getCode().toLowerCase().equals(code.toLowerCase())) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            holder.qr.setText(holder.noCode);
        }

        // Wyświetlanie współrzędnych
        if (item.getLatitude() != 0.0 && item.getLongitude() != 0.0) {
            holder.coordinates.setText(String.format("%,.4f, %,.4f", item.getLatitude(),
                    item.getLongitude()));
        } else holder.coordinates.setText(holder.noGPS);

        // Wyświetlanie dystansu (formatowanego)
        if (item.getLatitude() != 0.0 && item.getLongitude() != 0.0 && currentLocation != null) {
            // The copy of the device location gets the record's coordinates, so distanceTo gives
            // metres between the two. Because this runs on every bind, a new location from
            // setCurrentLocation updates every visible row.
            Location itemLocation = new Location(currentLocation);
            itemLocation.setLatitude(item.getLatitude());
            itemLocation.setLongitude(item.getLongitude());

            float distance = currentLocation.distanceTo(itemLocation);
            holder.distance.setText(String.format("%s: %s", holder.distancePrefix,
                    Parser.toFormattedDistance(distance)));
        } else {
            holder.distance.setText(holder.noDistance);
        }

        // Wyświetlanie rfid
        Integer rfid = 0;

        // The local rfid counts the record's non-empty tags, from 0 to 2, and shadows the field,
        // which is read as this.rfid below.
        if (!TextUtils.isEmpty(item.getRfid_1())) rfid++;
        if (!TextUtils.isEmpty(item.getRfid_2())) rfid++;

        // When an RFID is set, this decision replaces the code highlight above, so a row that
        // matches only the code turns transparent again. Both sides are lowercased and passed
        // through Tools.add0 before comparing.
        if(!TextUtils.isEmpty(this.rfid)){
            if((!TextUtils.isEmpty(item.getRfid_1()) && Tools.add0(this.rfid.toLowerCase()).equals(Tools.add0(item.getRfid_1().toLowerCase()))) || (!TextUtils.isEmpty(item.getRfid_2()) && Tools.add0(this.rfid.toLowerCase()).equals(Tools.add0(item.getRfid_2().toLowerCase())))) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        holder.rfid.setText(String.format("%s: %s", holder.rfidPrefix, rfid));

        // setHeight(0) pins both the minimum and maximum height at zero to hide the date, so
        // showing it again resets both limits.
        if (!StringUtils.isEmpty(item.getLastLoadDate())) {
            holder.inventory.setText(Tools.convertTime(item.getLastLoadDate()));
            holder.inventory.setMinHeight(0);
            holder.inventory.setMaxHeight(Integer.MAX_VALUE);
        }
        else holder.inventory.setHeight(0);

        // Empty tags and container numbers are cleared so a recycled row does not keep another
        // record's values.
        if (!StringUtils.isEmpty(item.getRfid_1()))
            holder.rfid1.setText("" + item.getRfid_1());
        else holder.rfid1.setText("");

        if (!StringUtils.isEmpty(item.getRfid_2()))
            holder.rfid2.setText("" + item.getRfid_2());
        else holder.rfid2.setText("");

        if (!StringUtils.isEmpty(item.getContainerNumber()))
            holder.binNr.setText(item.getContainerNumber());
        else holder.binNr.setText("");

        return view;
    }

    @SuppressWarnings("unused")
    private static class ViewHolder{

        protected TextView container;
        protected TextView load;
        protected TextView qr;
        protected String qrPrefix;
        protected TextView coordinates;
        protected TextView distance;
        protected String distancePrefix;
        protected TextView rfid;
        protected TextView inventory;
        protected String rfidPrefix;
        protected String noDistance;
        protected String noContainer;
        protected String noWaste;
        protected String noCode;
        protected String noGPS;
        protected TextView actionType;
        protected TextView rfid1;
        protected TextView rfid2;
        protected TextView binNr;
    }
}
