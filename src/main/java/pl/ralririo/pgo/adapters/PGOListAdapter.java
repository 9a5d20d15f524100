/*
 * Backs a list view of PGOGet records that arrive in batches. updateCollection appends each batch
 * and can drop trailing rows first. It then stamps every item with a fresh Misc holding its
 * distance from a reference location and the whole days since its last inventory date. The sort
 * methods reorder the same list in place, and getView reads it by position to fill recycled rows
 * in one of two layouts chosen by nameAsColumn. setCurrentLocation stores the location used for
 * the distance column and redraws the list.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Parser;

public class PGOListAdapter extends BaseAdapter implements FiltrableAdapter {

	private final Context context;
	private final boolean nameAsColumn;
	/**
	 * The single backing list shared by updateCollection, the sorts, getCollection and getView;
	 * list-view positions are indices into it.
	 */
	private ArrayList<PGOGet> pgo_list;
	/**
	 * Used only by getView for the distance column; the sorts take their own location argument
	 * instead.
	 */
	private Location currentLocation;

	public PGOListAdapter(Context context, boolean nameAsColumn) {
		super();
		this.context = context;
		this.nameAsColumn = nameAsColumn;
		pgo_list = new ArrayList<PGOGet>();
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
		notifyDataSetChanged();
	}

	/**
	 * Returns a fresh copy of the first limit items when limit cuts the list short, otherwise the
	 * live list itself, so changes to that result change the adapter's data. With 20 items, limit
	 * 5 gives a 5-item copy; limit 0 or 30 gives the backing list.
	 */
	public List<? extends Locationable> getCollection(int limit) {
		if (limit > 0 && limit < pgo_list.size()) {
			List<PGOGet> tmpList = pgo_list.subList(0, limit);
			return new ArrayList<PGOGet>(tmpList);
		} else {
			return pgo_list;
		}
	}

	public void updateCollection(ArrayList<PGOGet> new_pgo_list, Location referenceLocation) {
		updateCollection(new_pgo_list, referenceLocation, null);
	}

	public void updateCollection(ArrayList<PGOGet> new_pgo_list, Location referenceLocation, Integer itemsToRemove) {

		// Drops the last itemsToRemove items before appending. With 10 items and itemsToRemove 3,
		// lastKept is 6 and indices 9, 8 and 7 go. With itemsToRemove 12, lastKept is -3 and the i
		// < 0 check ends the loop once every item is gone.
		if (itemsToRemove != null) {
			int lastKept = pgo_list.size() - 1 - itemsToRemove;
			for (int i = pgo_list.size() - 1; i > lastKept; i--) {
				if (i < 0) break;
				pgo_list.remove(i);
			}
		}

		// count how many elements must be recalculated
		int r = 0;
		// r is how many leading items keep their stored distance: none when a reference location
		// is given, otherwise every item already in the list, so only the new batch gets a new
		// distance.
		if (referenceLocation != null) {
			r = 0;
		} else {
			r = pgo_list.size();
		}

		pgo_list.addAll(new_pgo_list);

		int c = 1;
		for (PGOGet pgo : pgo_list) {

			Float distance = null;
			// Items past position r get a distance from referenceLocation only when both
			// coordinates are present; with no reference location the new items end up with a null
			// distance.
			if (c > r) {
				if (pgo.location != null && pgo.location.lat != null && pgo.location.lon != null && referenceLocation != null) {
					Location location = new Location(referenceLocation);
					location.setLatitude(pgo.location.lat);
					location.setLongitude(pgo.location.lon);
					distance = referenceLocation.distanceTo(location);
				}
			} else {
				// Read before misc is replaced below, so the kept distance carries over into the
				// new Misc.
				distance = pgo.misc.distance_to;
			}

			Date lastInventoryDate = Parser.toDate(pgo.last_inventory_date);
			Integer daysSince = null;
			if (lastInventoryDate != null) {
				// Whole days from the inventory date to now, counted by Joda in the default time
				// zone.
				daysSince = Days.daysBetween(new DateTime(lastInventoryDate), new DateTime(new Date())).getDays();
			}
			// misc is rebuilt for every item on each update, older ones included, so days_since is
			// recounted against the current date each time.
			pgo.misc = new Misc();
			pgo.misc.days_since = daysSince;
			pgo.misc.distance_to = distance;
			c++;
		}

	}

	/**
	 * Sorts the list in place by straight-line distance from the given location, nearest first
	 * when bySmallest is true. An empty list returns true without sorting. A null location returns
	 * false and leaves the order alone. Each Location copies currentLocation and only swaps in the
	 * item's coordinates before distanceTo is called.
	 */
	@Override
	public synchronized boolean sortByDistance(final boolean bySmallest, final Location currentLocation) {

		if (pgo_list.size() == 0) return true;
		if (currentLocation == null) {
			return false;
		}

		Comparator<PGOGet> comparatorByDistance = new Comparator<PGOGet>() {
			@Override
			public int compare(PGOGet lhs, PGOGet rhs) {

				boolean has0 = lhs.location != null && lhs.location.lat != null && lhs.location.lon != null;
				boolean has1 = rhs.location != null && rhs.location.lat != null && rhs.location.lon != null;
				if (lhs == rhs) return 0;
				// Items without coordinates go after every item that has them.
				if (!has0 || !has1) return has0 ? -1 : (has1 ? 1 : 0);

				Location location0 = new Location(currentLocation);
				location0.setLatitude(lhs.location.lat);
				location0.setLongitude(lhs.location.lon);

				Location location1 = new Location(currentLocation);
				location1.setLatitude(rhs.location.lat);
				location1.setLongitude(rhs.location.lon);

				float distance_0 = currentLocation.distanceTo(location0);
				float distance_1 = currentLocation.distanceTo(location1);

				if (lhs == rhs) {
					return 0;
				} else {
					if (bySmallest) return Float.compare(distance_0, distance_1);
					return Float.compare(distance_1, distance_0);
				}

			}
		};

		Collections.sort(pgo_list, comparatorByDistance);
		return true;
	}

	/**
	 * Sorts in place with the comparators defined on PGOGet; an empty list is left as it is.
	 */
	@Override
	public synchronized void sortByAddress(boolean ascending) {
		if (pgo_list.size() == 0) return;
		Collections.sort(pgo_list, ascending ? PGOGet.addressComparator : PGOGet.addressComparatorRev);
	}

	@Override
	public int getCount() {
		return pgo_list.size();
	}

	@Override
	public PGOGet getItem(int position) {
		// Positions past the end give null instead of throwing.
		if (position < pgo_list.size()) {
			return pgo_list.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {

		if (position < pgo_list.size()) {
			PGOGet pgo = pgo_list.get(position);

			// Items without an id report -1.
			if (pgo != null && pgo.id != null) {
				return pgo.id;
			}
		}
		return -1;
	}

	/**
	 * The view holder design pattern prevents using findViewById()
	 * repeatedly in the getView() method of the adapter.
	 */
	private static class ViewHolder {
		protected TextView lp;
		protected TextView name;
		protected TextView address;
		protected TextView distance;
		protected TextView days;
		protected TextView load;
	}

	/**
	 * Fills one row from the item at position. The row number shown is position + 1, so it follows
	 * the current sort order.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null || view.getTag() == null) { // a removed loading footer can come back as a recycled row
			if (nameAsColumn) {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_pgo_alt, parent, false);
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_pgo, parent, false);
			}
			holder = new ViewHolder();
			holder.lp = view.findViewById(R.id.lpCell);
			holder.name = view.findViewById(R.id.nameCell);
			holder.address = view.findViewById(R.id.addressCell);
			holder.distance = view.findViewById(R.id.disCell);
			holder.days = view.findViewById(R.id.daysCell);
			holder.load = view.findViewById(R.id.loadCell);
			// Name styling is applied only at inflation, since a recycled row already carries it.
			holder.name.setTextAppearance(context, R.style.fontForNotificationLandingPage);
			holder.name.setTextColor(context.getResources().getColor(R.color.bright_blue));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		PGOGet pgo = getItem(position);

		holder.lp.setText(String.format("%s.", (position + 1)));

		if (nameAsColumn) {
			if (!TextUtils.isEmpty(pgo.name)) {
				holder.name.setText(pgo.name);
			} else {
				holder.name.setText("");
			}
		}

		boolean addressProvided = false;
		if (pgo.address != null) {
			// setFullAddress runs first so that full is filled in before it is tested; toString
			// gets true when the layout has no separate name column.
			pgo.address.setFullAddress();
			if (!TextUtils.isEmpty(pgo.address.full)) {
				holder.address.setText(pgo.toString(!nameAsColumn));
				addressProvided = true;
			} else {
				holder.address.setText("");
			}
		} else {
			holder.address.setText("");
		}

		// In the layout without a name column, an item with no usable address shows its name in
		// the address cell instead.
		if (!addressProvided && !nameAsColumn) {
			if (!TextUtils.isEmpty(pgo.name)) {
				holder.address.setText(pgo.name);
			} else {
				holder.address.setText("");
			}
		}

		// A zero latitude or longitude is treated as having no coordinates, which leaves the
		// distance cell blank.
		if (pgo.getLongitude() == 0 || pgo.getLatitude() == 0) {
			holder.distance.setText("");
		} else {
			if (currentLocation != null) {
				Location location = new Location(currentLocation);
				location.setLatitude(pgo.getLatitude());
				location.setLongitude(pgo.getLongitude());
				float distance = currentLocation.distanceTo(location);
				holder.distance.setText(Parser.toFormattedDistance(distance));
			}
		}

		// days_since comes from the last updateCollection call, not from the moment of binding.
		if (pgo.misc != null && pgo.misc.days_since != null) {
			holder.days.setText(String.format("%s", pgo.misc.days_since));
		} else {
			holder.days.setText("");
		}

		if (pgo.loads != null && pgo.loads_with_code != null) {
			holder.load.setText(String.format("%s (%s)", pgo.loads, pgo.loads_with_code));
		} else {
			holder.load.setText("");
		}

		// The name cell is hidden whenever its text is empty. In the layout without a name column
		// the text is never set here, so visibility follows whatever text the layout gives it.
		if (StringUtils.isEmpty(holder.name.getText().toString())) {
			holder.name.setVisibility(View.GONE);
		} else {
			holder.name.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
