package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belromex.chuanbo.R;

import java.util.List;

import model.TraceRouteItem;

/**
 * 每一跳一行：跳数、主机、IP、耗时
 */
public class TraceRouteAdapter extends BaseAdapter {
    private final Context context;
    private final List<TraceRouteItem> items;

    public TraceRouteAdapter(Context context, List<TraceRouteItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.trace_route_item, parent, false);
        TraceRouteItem item = items.get(position);
        ((TextView) view.findViewById(R.id.hop_tv)).setText(String.valueOf(item.getHop()));
        ((TextView) view.findViewById(R.id.host_tv)).setText(item.getHost());
        ((TextView) view.findViewById(R.id.ip_tv)).setText(item.getIp());
        ((TextView) view.findViewById(R.id.time_tv)).setText(item.getTime());
        return view;
    }
}
