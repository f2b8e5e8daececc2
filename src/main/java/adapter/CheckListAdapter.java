/*
 * Binds each CheckItem to a check_list_item row, showing its name and a status label. The label's
 * text and color depend on the item's status. Rows are recycled, so every branch of the switch
 * sets both text and color; a reused row therefore never keeps the previous item's values.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belromex.chuanbo.R;

import java.util.List;

import model.CheckItem;

/**
 * 每项服务一行：名称与检测状态，状态以颜色区分
 */
public class CheckListAdapter extends ArrayAdapter<CheckItem> {

    public CheckListAdapter(Context context, List<CheckItem> items) {
        super(context, R.layout.check_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one. Otherwise it inflates with
        // attachToRoot false, because the list attaches the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.check_list_item, parent, false);
        CheckItem item = getItem(position);
        ((TextView) view.findViewById(R.id.check_name_tv)).setText(item.getName());
        TextView status = view.findViewById(R.id.check_status_tv);
        switch (item.getStatus()) {
            case CHECKING:
                status.setText("检测中");
                status.setTextColor(Color.parseColor("#1976D2"));
                break;
            case NORMAL:
                status.setText("正常");
                status.setTextColor(Color.parseColor("#2E7D32"));
                break;
            case ABNORMAL:
                status.setText("异常");
                status.setTextColor(Color.parseColor("#C62828"));
                break;
            // Covers any status other than CHECKING, NORMAL or ABNORMAL: the row shows "not
            // checked" in gray.
            default:
                status.setText("未检测");
                status.setTextColor(Color.GRAY);
                break;
        }
        return view;
    }
}
