/*
 * Lists Estate records as rows showing an address, a subject name and two identifiers. Labels are
 * chosen by the stored translation_version preference. setItems appends to the list without
 * clearing it or notifying the view. The row background comes from the APP_THEME setting, read
 * from Preferences on each getView call.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.utils.Preferences;

public class PGOPropertyAdapter extends BaseAdapter {

	private final Context context;
	private List<Estate> data = new ArrayList<>();
	/**
	 * Set by setTheme, which also redraws; getView colours rows from the stored APP_THEME setting
	 * rather than from this field.
	 */
	public int theme = 0;
	Preferences p;

	public PGOPropertyAdapter(Context context) {
		super();
		this.context = context;
		this.data = new ArrayList<>();
		this.p = new Preferences(context);
	}
	public void setTheme(int theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }
	/**
	 * Appends, so items from earlier calls stay, and no notifyDataSetChanged is issued here.
	 */
	public void setItems(List<Estate> mData) {
		this.data.addAll(mData);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Estate getItem(int position) {
		if (position < data.size()) {
			return data.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	private static class ViewHolder {

		protected TextView tvProperty;
		protected TextView tvSubject;
		protected TextView tvId;
		protected RelativeLayout rel;
		protected TextView tvNumber;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.property_item, parent, false);
			holder = new ViewHolder();
			holder.tvProperty = view.findViewById(R.id.property);
			holder.tvSubject = view.findViewById(R.id.subject);
			holder.tvId = view.findViewById(R.id.ids);
			holder.rel = view.findViewById(R.id.lin);
			holder.tvNumber = view.findViewById(R.id.number);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Preferences preferences = new Preferences(context);
		int theme = preferences.getSettingAsInt(Preferences.SettingsKey.APP_THEME);
			// Theme 0 gives a black background; any other value gives gray.
			if (theme == 0) {
				view.setBackgroundColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.GRAY);
			}

		Estate estate = getItem(position);
		holder.tvProperty.setText(estate.getFullAddress());

		// The literal anyType{} is handled like an empty name, so only the label is shown.
		if (!StringUtils.isEmpty(estate.getName()) && !estate.getName().equalsIgnoreCase("anyType{}")) {
			// translation_version 1 switches to the owner labels; any other value uses the default
			// ones.
			if (p.getInteger("translation_version") == 1) {
				holder.tvSubject.setText(context.getString(R.string.subject_name_owner)+":"+estate.getName());
			} else {
				holder.tvSubject.setText(context.getString(R.string.subject_name)+":"+estate.getName());
			}
		} else {
			if (p.getInteger("translation_version") == 1) {
				holder.tvSubject.setText(context.getString(R.string.subject_name_owner));
			} else {
				holder.tvSubject.setText(context.getString(R.string.subject_name));
			}
		}

		if (!StringUtils.isEmpty(estate.getIdentifier())) {
			if (p.getInteger("translation_version") == 1) {
				holder.tvId.setText(context.getString(R.string.code_owner) + String.format(":%s", estate.getIdentifier()));
			} else {
				holder.tvId.setText(String.format("ID1:%s", estate.getIdentifier()));
			}
		} else {
			if (p.getInteger("translation_version") == 1) {
				holder.tvId.setText(context.getString(R.string.code_owner));
			} else {
				holder.tvId.setText("ID1");
			}
		}

		// The second identifier always uses the fixed ID2 label, whatever the translation setting.
		if (!StringUtils.isEmpty(estate.getNumber())) {
			holder.tvNumber.setText(String.format("ID2:%s", estate.getNumber()));
		} else {
			holder.tvNumber.setText("ID2");
		}
		holder.tvNumber.setVisibility(View.VISIBLE);

		return view;
	}
}
