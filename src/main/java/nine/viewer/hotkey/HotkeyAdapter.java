/*
 * Supplies list rows for keyList, a list of Hotkeys that other code in the package fills. Each row
 * shows a label line and an info line. A Hotkey whose value is -1 is drawn as a placeholder "+New"
 * row instead of its own text.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nine.controller.R;

public class HotkeyAdapter extends BaseAdapter {

    private Context mContext;
    List<Hotkey> keyList;

    HotkeyAdapter(Context context) {
        this.mContext = context;
        keyList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return keyList.size();
    }

    @Override
    public Hotkey getItem(int position) {
        return keyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only their texts and the edit button's visibility are reset.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item, parent, false);
        }

        Hotkey key = keyList.get(position);
        TextView txtLabel = convertView.findViewById(R.id.txtLabel);
        txtLabel.setText(key.value == -1 ? "+New" : key.getLabel());
        TextView txtInfo = convertView.findViewById(R.id.txtInfo);
        txtInfo.setText(key.value == -1 ? "Hold to edit" : key.toString());
        ImageView btnEdit = convertView.findViewById(R.id.btnEdit);
        btnEdit.setVisibility(View.GONE);

        return convertView;
    }

}
