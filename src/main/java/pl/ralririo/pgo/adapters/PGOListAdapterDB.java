/*
 * Shows database-backed PGO records given at construction, copied into the adapter's own list so
 * the sorts reorder only that copy. getView fills recycled rows by position and works out two
 * values at bind time: the distance from the location set by setCurrentLocation and the whole days
 * since the inventory date. The static refresh id lets other code ask for one row's record to be
 * reloaded the next time that row is drawn.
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
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Parser;

public class PGOListAdapterDB extends BaseAdapter implements FiltrableAdapter {

	/**
	 * Id of a record to reload on its next getView, with -1 meaning none; being static, it is
	 * shared by every instance.
	 */
	public static long refresh = -1;

	private final Context context;
	private final boolean nameAsColumn;
	private ArrayList<PGO> pgo_list;
	private Location currentLocation;

	public PGOListAdapterDB(Context context, boolean nameAsColumn, List<PGO> pgoList) {
		super();
		this.context = context;
		this.nameAsColumn = nameAsColumn;
		pgo_list = new ArrayList<PGO>(pgoList);
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<? extends Locationable> getLocationableItems() {
		return pgo_list;
	}

	/**
	 * Sorts in place by distance from the given location, nearest first when bySmallest is true;
	 * otherwise each comparison is multiplied by -1 to reverse it. Items are compared with
	 * whatever getLatitude and getLongitude return, so no item is set apart for lacking
	 * coordinates. An empty list returns true and a null location returns false.
	 */
	@Override
	public synchronized boolean sortByDistance(final boolean bySmallest, final Location currentLocation) {

		if (pgo_list.size() == 0) return true;
		if (currentLocation == null) {
			return false;
		}

		Comparator<PGO> comparatorByDistance = new Comparator<PGO>() {
			@Override
			public int compare(PGO lhs, PGO rhs) {

				Location location0 = new Location(currentLocation);
				location0.setLatitude(lhs.getLatitude());
				location0.setLongitude(lhs.getLongitude());

				Location location1 = new Location(currentLocation);
				location1.setLatitude(rhs.getLatitude());
				location1.setLongitude(rhs.getLongitude());

				float distance_0 = currentLocation.distanceTo(location0);
				float distance_1 = currentLocation.distanceTo(location1);

				int bySmallestToCompare = bySmallest ? 1 : -1;
				return Float.compare(distance_0, distance_1) * bySmallestToCompare;
			}
		};

		// The method still returns true after an exception is caught here.
		try {
			Collections.sort(pgo_list, comparatorByDistance);
		} catch (Exception e) {
			// sorting failed; keep the current order
		}

		return true;
	}

	@Override
	public synchronized void sortByAddress(boolean ascending) {
		if (pgo_list.size() == 0) return;
		Collections.sort(pgo_list, ascending ? PGO.addressComparator : PGO.addressComparatorRev);
	}

	@Override
	public int getCount() {
		return pgo_list.size();
	}

	@Override
	public PGO getItem(int position) {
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
			// getId is returned as it is; a missing item gives -1.
			if (pgo != null) return pgo.getId();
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

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row is built only when no view is recycled; a recycled view is assumed to carry a
		// ViewHolder tag.
		if (view == null) {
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
			holder.name.setTextAppearance(context, R.style.fontForNotificationLandingPage);
			holder.name.setTextColor(context.getResources().getColor(R.color.bright_blue));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		PGO pgo = getItem(position);
		// Reloads the record when its id matches refresh, then resets refresh so later binds skip
		// the reload; this runs during binding on the UI thread.
		if (pgo.getId() == refresh) {
			pgo.fetch();
			refresh = -1;
		}

		holder.lp.setText(String.format("%s.", (position + 1)));

		if (nameAsColumn) {
			if (!TextUtils.isEmpty(pgo.getName())) {
				holder.name.setText(pgo.getName());
			} else {
				holder.name.setText("");
			}
		}

		boolean addressProvided = false;
		if (pgo.getAddress() != null) {
			pgo.getAddress().setFullAddress();
			if (!TextUtils.isEmpty(pgo.getAddress().full)) {
				holder.address.setText(pgo.toString(!nameAsColumn));
				addressProvided = true;
			} else {
				holder.address.setText("");
			}
		} else {
			holder.address.setText("");
		}

		if (!addressProvided && !nameAsColumn) {
			if (!TextUtils.isEmpty(pgo.getName())) {
				holder.address.setText(pgo.getName());
			} else {
				holder.address.setText("");
			}
		}

		// A zero coordinate or no current location leaves the distance cell blank.
		if (pgo.getLatitude() == 0 || pgo.getLongitude() == 0 || currentLocation == null) {
			holder.distance.setText("");
		} else {
			Location location = new Location(currentLocation);
			location.setLatitude(pgo.getLatitude());
			location.setLongitude(pgo.getLongitude());
			float distance = currentLocation.distanceTo(location);
			holder.distance.setText(Parser.toFormattedDistance(distance));
		}

		Date inventoryDate = pgo.getInventoryDate();
		if (inventoryDate != null) {
			// Counted at every bind, so the shown number moves on as days pass without the list
			// being reloaded.
			int days = Days.daysBetween(new DateTime(inventoryDate), new DateTime(new Date())).getDays();
			holder.days.setText(String.format("%s", days));
		} else {
			holder.days.setText("");
		}

		if (pgo.getLoads() != null && pgo.getLoadsWithCode() != null) {
			holder.load.setText(String.format("%s (%s)", pgo.getLoads(), pgo.getLoadsWithCode()));
		} else {
			holder.load.setText("");
		}

		// Hides the name cell when its text is empty.
		if (StringUtils.isEmpty(holder.name.getText().toString())) {
			holder.name.setVisibility(View.GONE);
		} else {
			holder.name.setVisibility(View.VISIBLE);
		}


		return view;
	}
}
