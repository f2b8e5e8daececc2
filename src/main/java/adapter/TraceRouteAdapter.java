/*
 * Binds TraceRouteItem objects to trace_route_item rows, one row per hop, filling the hop number,
 * host, IP and time text fields.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belromex.chuanbo.R;

import java.util.List;

import model.TraceRouteItem;

/**
 * 每一跳一行：跳数、主机、IP、耗时
 */
public class TraceRouteAdapter extends ArrayAdapter<TraceRouteItem> {

    public TraceRouteAdapter(Context context, List<TraceRouteItem> items) {
        super(context, R.layout.trace_route_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row if one is given; otherwise inflates a new row without attaching
        // it, and the list adds it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.trace_route_item, parent, false);
        // The hop goes through String.valueOf because TextView.setText(int) would read a number as
        // a string resource id. All four fields are set on every bind, so a recycled row shows no
        // stale text.
        TraceRouteItem item = getItem(position);
        ((TextView) view.findViewById(R.id.hop_tv)).setText(String.valueOf(item.getHop()));
        ((TextView) view.findViewById(R.id.host_tv)).setText(item.getHost());
        ((TextView) view.findViewById(R.id.ip_tv)).setText(item.getIp());
        ((TextView) view.findViewById(R.id.time_tv)).setText(item.getTime());
        return view;
    }
}
