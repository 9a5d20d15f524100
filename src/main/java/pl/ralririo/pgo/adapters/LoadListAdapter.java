/*
 * Binds LoadGet records to rows of the list_item_load layout and shows container and waste ids as
 * names through the supplied maps. One updateCollection overload replaces load_list and the other
 * appends to it. Both give each record a fresh Misc that holds a distance from a given location.
 * getView reads load_list by position and reuses a ViewHolder kept in the row's tag. It picks the
 * row background from the adapter's code and rfid and then from each record's id, isUpdate and
 * remove flags.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.Misc;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Tools;

@SuppressLint("DefaultLocale")
public class LoadListAdapter extends BaseAdapter {

    /**
     * Status colours applied at the end of getView. COLOR_GREEN_NEW is in AARRGGBB form, so its
     * leading c0 byte makes it partly transparent.
     */
    private static final int COLOR_BLUE = Color.parseColor("#33B5E5");
    private static final int COLOR_RED = Color.parseColor("#E53333");
    private static final int COLOR_GREEN_NEW = Color.parseColor("#c099cc00");

    private final Context context;
    /**
     * Starts empty. The first updateCollection overload swaps in the caller's list object, and the
     * second appends into whichever list is current.
     */
    private ArrayList<LoadGet> load_list;
    private HashMap<Long, String> containers;
    private HashMap<Long, String> wastes;
    /**
     * Code and RFID used for highlighting: a row whose code or tag matches, ignoring case, gets a
     * light grey background.
     */
    private String code;
    private String rfid;

    public LoadListAdapter(Context context,
                           HashMap<Long, String> containers,
                           HashMap<Long,String> wastes,
                           String code,
                           String rfid){
        this.context = context;
        load_list = new ArrayList<LoadGet>();
        this.containers = containers;
        this.wastes = wastes;
        this.code = code;
        this.rfid = rfid;
    }

    public ArrayList<LoadGet> getCollection() {
        return load_list;
    }

    /**
     * Replaces the list and measures distances. With a location, i is 0, so every record with
     * coordinates is measured from it. Without one, i is the old list size: the first i records of
     * the new list keep the distance in their own misc, and the rest get null. For example, with
     * an old size of 3, no location and a new list of 5, records 1 to 3 keep their distances and
     * records 4 and 5 get none.
     */
    public void updateCollection(Location location, ArrayList<LoadGet> load_list) {

        int i = (location != null)?0:this.load_list.size(); // Tylko nowo dodane elementy policz
        int j=1;

        this.load_list = load_list;
        for (LoadGet l : load_list) {
            Float distance = null;
            if (j <= i) {
                if (l.misc != null && l.misc.distance_to != null)
                    distance = l.misc.distance_to;
            } else {
                // Oblicz odległość tylko dla dodanych elementów (nie dla pozostałych)
                if (l.location != null && l.location.lat != null && l.location.lon != null) {
                    if (location != null) {
                        // Copying the device location and overwriting only its coordinates gives a
                        // point at the record's position for distanceTo.
                        Location loc = new Location(location);
                        loc.setLatitude(l.location.lat);
                        loc.setLongitude(l.location.lon);
                        distance = location.distanceTo(loc);
                    }
                }
            }
            // Anything else the previous Misc held is dropped; only distance_to is carried over.
            l.misc = new Misc();
            l.misc.distance_to = distance;
            j++;
        }

        notifyDataSetChanged();
    }

    /**
     * Appends the records, then walks the whole list by the same rule as the other overload. Kept
     * distances are read from misc without a null check, so records already in the list must carry
     * a Misc, which both overloads give each record they process. It does not call
     * notifyDataSetChanged, so the list redraws only when something else notifies it.
     */
    public void updateCollection(ArrayList<LoadGet> load_list,
                                 Location location) {

        int i = (location != null)?0:this.load_list.size(); // Tylko nowo dodane elementy policz
        int j=1;

        this.load_list.addAll(load_list);
        for(LoadGet load : this.load_list) {
            Float distance = null;
            if (j <= i) {
                distance = load.misc.distance_to;
            } else {
                // Oblicz odległość tylko dla dodanych elementów (nie dla pozostałych)
                if (load.location != null && load.location.lat != null && load.location.lon != null) {
                    if (location != null) {
                        Location loc = new Location(location);
                        loc.setLatitude(load.location.lat);
                        loc.setLongitude(load.location.lon);
                        distance = location.distanceTo(loc);
                    }
                }
            }
            load.misc = new Misc();
            load.misc.distance_to = distance;
            j++;
        }
    }

    @Override
    public int getCount() {
        return load_list.size();
    }

    @Override
    public LoadGet getItem(int position) {
        // Positions past the end give null, but getView uses the result directly and expects a
        // position below getCount.
        if (position < load_list.size())
            return load_list.get(position);
        else return  null;
    }

    @Override
    public long getItemId(int position) {
        // Gives -1 for positions past the end and for records whose id is null.
        if (position < load_list.size()){
            LoadGet load = load_list.get(position);
            if(load != null && load.id != null)
                return load.id;
        }
        return -1;
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public View getView(int position, View view, ViewGroup parent) {


        ViewHolder holder;

        // Views and localised strings are looked up once per inflated row. Recycled rows carry the
        // same holder in their tag, so each text below is reassigned on every call.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.list_item_load, parent, false);
            holder = new ViewHolder();
            holder.container = view.findViewById(R.id.list_item_load_container);
            holder.load = view.findViewById(R.id.list_item_load_load);
            holder.qr = view.findViewById(R.id.list_item_load_qr);
            holder.qrPrefix = context.getString(R.string.code);
            holder.coordinates = view.findViewById(R.id.list_item_load_coordinates);
            holder.distance = view.findViewById(R.id.list_item_load_distance);
            holder.inventory = view.findViewById(R.id.date_inventory);
            holder.distancePrefix = context.getString(R.string.distance);
            holder.rfid = view.findViewById(R.id.list_item_load_rfid);
            holder.rfidPrefix = context.getString(R.string.rfid);
            holder.noDistance = context.getString(R.string.noDistance);
            holder.noContainer = context.getString(R.string.noContainer);
            holder.noWaste = context.getString(R.string.noWaste);
            holder.noCode = context.getString(R.string.noCode);
            holder.noGPS = context.getString(R.string.noGPS);
            holder.linearLayout = view.findViewById(R.id.lin);
            holder.rfid1 = view.findViewById(R.id.rfid_1);
            holder.rfid2 = view.findViewById(R.id.rfid_2);
            holder.binNr = view.findViewById(R.id.bin_nr);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        LoadGet item = getItem(position);

        // Wyświetlanie kontenera na podstawie container_type_id
        if (item.container_type_id != null && item.container_type_id > 0 && containers.containsKey(item.container_type_id))
            holder.container.setText(containers.get(item.container_type_id));
        else holder.container.setText(holder.noContainer);

        // Wyświetlanie nazwy waste zamiast waste_id
        if (item.waste_id != null && item.waste_id > 0 && wastes.containsKey(item.waste_id)) holder.load.setText(wastes.get(item.waste_id));
        else holder.load.setText(holder.noWaste);

        // Wyświetlanie kodu QR
        if(!TextUtils.isEmpty(item.code)) {
            holder.qr.setText(String.format("%s: %s", holder.qrPrefix, item.code));

            // Case-insensitive match against the highlighted code. The TRANSPARENT branches clear
            // a highlight that a recycled row may still carry.
            if(!TextUtils.isEmpty(code) && item.code.toLowerCase().equals(code.toLowerCase())) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            holder.qr.setText(holder.noCode);
        }

        // Wyświetlanie współrzędnych
        if (item.location != null && item.location.lat != null && item.location.lon != null) {
            // Uses the default locale with four decimals, so 52.229675 becomes 52.2297 where the
            // locale uses a dot. The comma flag only groups thousands, which coordinates never
            // reach.
            holder.coordinates.setText(String.format("%,.4f, %,.4f", item.location.lat,
                    item.location.lon));
        } else holder.coordinates.setText(holder.noGPS);

        // Wyświetlanie dystansu (formatowanego)
        if (item.misc != null && item.misc.distance_to != null) {
            // Shows the distance stored by updateCollection rather than measuring here.
            holder.distance.setText(String.format("%s: %s", holder.distancePrefix,
                    Parser.toFormattedDistance(item.misc.distance_to)));
        } else holder.distance.setText(holder.noDistance);

        // Wyświetlanie rfid
        Integer rfid = 0;

        // The local rfid counts the record's non-empty tags, from 0 to 2, and shadows the field,
        // which is read as this.rfid below.
        if (!TextUtils.isEmpty(item.rfid_1)) rfid++;
        if (!TextUtils.isEmpty(item.rfid_2)) rfid++;

        // When an RFID is set, this replaces the code decision above. A row that matches only the
        // code turns transparent again. Both sides are lowercased and passed through Tools.add0
        // before comparing.
        if(!TextUtils.isEmpty(this.rfid)){
            if((!TextUtils.isEmpty(item.rfid_1) && Tools.add0(this.rfid.toLowerCase()).equals(Tools.add0(item.rfid_1.toLowerCase()))) || (!TextUtils.isEmpty(item.rfid_2) && Tools.add0(this.rfid.toLowerCase()).equals(Tools.add0(item.rfid_2.toLowerCase())))) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        holder.rfid.setText(String.format("%s: %s", holder.rfidPrefix, rfid));

        // setHeight(0) pins both the minimum and maximum height at zero to hide the date, so
        // showing it again has to reset both limits.
        if (!StringUtils.isEmpty(item.last_load_date)) {
            holder.inventory.setText(Tools.convertTime(item.last_load_date));
            holder.inventory.setMinHeight(0);
            holder.inventory.setMaxHeight(Integer.MAX_VALUE);
        }
        else holder.inventory.setHeight(0);

        // These run after the highlight, so status colours win. A removed row is red even if it is
        // new or updated, and an updated row that is not removed is blue even if it is new.
        if (item.id == null || item.id == 0) {
            view.setBackgroundColor(COLOR_GREEN_NEW);
            holder.linearLayout.setBackgroundColor(COLOR_GREEN_NEW);
        }
        if (item.isUpdate && !item.remove) {
            view.setBackgroundColor(COLOR_BLUE);
            holder.linearLayout.setBackgroundColor(COLOR_BLUE);
        }

        if (item.remove) {
            view.setBackgroundColor(COLOR_RED);
            holder.linearLayout.setBackgroundColor(COLOR_RED);
        }

        // Empty tags and numbers are set to an empty string so a recycled row does not show
        // another record's values.
        if (!StringUtils.isEmpty(item.rfid_1))
            holder.rfid1.setText("" + item.rfid_1);
        else holder.rfid1.setText("");

        if (!StringUtils.isEmpty(item.rfid_2))
            holder.rfid2.setText("" + item.rfid_2);
        else holder.rfid2.setText("");

        if (!StringUtils.isEmpty(item.containerNumber))
            holder.binNr.setText(item.containerNumber);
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
        protected LinearLayout linearLayout;
        protected TextView rfid1;
        protected TextView rfid2;
        protected TextView binNr;
    }
}
