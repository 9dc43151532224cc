/*
 * Backs a list view of the saved profiles in pcList. Each row shows the profile's name, its OS
 * name and an edit button whose tag carries the Profile for the shared click listener. The
 * duplicated lookups return a list index or -1, matching by id or by address and port. remove
 * deletes a profile by id and refreshes the view.
 */
package nine.viewer.pc;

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
import nine.material.Utils;
import nine.viewer.manager.VncFragment;

public class ProfileAdapter extends BaseAdapter
{
  Context mContext;
  List<Profile> pcList;
  View.OnClickListener btnEditListener;

  public ProfileAdapter(Context c, View.OnClickListener listener)
  {
    this.mContext = c;
    this.btnEditListener = listener;
    this.pcList = new ArrayList<>();
  }

  public int getCount()
  {
    return this.pcList.size();
  }

  public Profile getItem(int position)
  {
    return this.pcList.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Reuses convertView when one is given. The text, tag and listener are set again on every call,
   * so a recycled row shows the new profile. A marker is appended to the OS text when
   * VncFragment.SamePC returns true for the address and port.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      convertView = inflater.inflate(R.layout.adapter_item, parent, false);
    }
    Profile profile = this.pcList.get(position);
    String os = VncFragment.GetOSName(profile.os);
    // A null or empty port is treated as 5900, the same rule duplicated(ip, port) uses.
    String port = (profile.port == null) || (profile.port.isEmpty()) ? "5900" : profile.port;
    String info = VncFragment.SamePC(profile.ip, port) ? os+" \uD83D\uDD0C" : os;

    ((TextView)convertView.findViewById(R.id.txtLabel)).setText(profile.getName());
    ((TextView)convertView.findViewById(R.id.txtInfo)).setText(info);
    ImageView editBtn = convertView.findViewById(R.id.btnEdit);
    editBtn.setTag(profile);
    editBtn.setOnClickListener(this.btnEditListener);
    int color = Utils.Resource.IsDarkTheme(mContext) ? R.color.LightIcon : R.color.DarkIcon;
    editBtn.setColorFilter(Utils.Resource.GetColor(mContext, color));
    return convertView;
  }

  public int duplicated(long id) {
    for (int i = 0; i < this.pcList.size(); i++) {
      Profile target = this.pcList.get(i);
      if (target.id == id) {
        return i;
      }
    }
    return -1;
  }

  public int duplicated(String ip, String port) {
    port = (port == null) || (port.isEmpty()) ? "5900" : port;
    for (int i = 0; i < this.pcList.size(); i++) {
      Profile target = this.pcList.get(i);
      String targetPort = (target.port == null) || (target.port.isEmpty()) ? "5900" : target.port;
      if ((!target.ip.equals(ip)) || (!targetPort.equals(port)))
        continue;
      return i;
    }

    return -1;
  }

  /**
   * Removal during the for-each is followed at once by break, so iteration never continues on the
   * changed list. When the id is absent, nothing changes and no refresh is sent.
   */
  public void remove(long id) {
    for (Profile p : this.pcList) {
      if (p.id == id) {
        this.pcList.remove(p);
        notifyDataSetChanged();
        break;
      }
    }
  }
}
