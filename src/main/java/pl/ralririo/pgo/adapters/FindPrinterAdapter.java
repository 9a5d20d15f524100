/*
 * Lists printer names and highlights the remembered one. setLastPrinter stores the name and
 * redraws the list. getView then colours yellow every row whose text contains that name, and gives
 * the other rows white text on a contents_text background.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;

public class FindPrinterAdapter extends BaseAdapter {
  private ArrayList<String> printers;
  private Context context;
  private LayoutInflater inflater;
  /**
   * When this is null or empty, no row is highlighted.
   */
  private String lastPrinter;

  public FindPrinterAdapter(ArrayList<String> printers, Context context) {
    this.printers = printers;
    this.context = context;
    this.inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setLastPrinter(String lastPrinter) {
    this.lastPrinter = lastPrinter;
    notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    return printers.size();
  }

  @Override
  public Object getItem(int position) {
    return printers.get(position);
  }

  @Override
  public long getItemId(int position) {
    // All rows report ID 0.
    return 0;
  }

  public class ViewHolder {
    TextView name;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    View rowView = convertView;

    if (rowView == null) {
      holder = new ViewHolder();
      rowView = inflater.inflate(R.layout.find_printer, null);

      holder.name = rowView.findViewById(R.id.printer_name);
      rowView.setTag(holder);

    } else
      holder = (ViewHolder) rowView.getTag();


    String s = printers.get(position);



    // The test is a substring match, not equality: with lastPrinter "P1", both the "P1" and "P10"
    // rows are highlighted.
    if (!StringUtils.isEmpty(lastPrinter) && !StringUtils.isEmpty(s) && s.contains(lastPrinter)) {
      rowView.setBackgroundColor(context.getResources().getColor(R.color.yellow));
      holder.name.setTextColor(context.getResources().getColor(R.color.contents_text));
    } else {
      rowView.setBackgroundColor(context.getResources().getColor(R.color.contents_text));
      holder.name.setTextColor(context.getResources().getColor(R.color.white));
    }

    // For a null or empty entry setText is skipped, so the name view keeps the text it already
    // had.
    if (!StringUtils.isEmpty(s))
      holder.name.setText(s);

    return rowView;
  }

}
