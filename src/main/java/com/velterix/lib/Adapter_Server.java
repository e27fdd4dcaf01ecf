/*
 * Shows servers and their saved groups as one flat list, each host-name row followed by that
 * host's group rows. UpdateList rebuilds the list from server records and keeps only hosts that
 * contain a search key. getView picks one of two layouts by item class. Host rows are plain
 * strings, and group rows are GroupInfo objects showing charset, name, unread/total counts and a
 * state icon.
 */
package com.velterix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.velterix.newsgroup.R;

public class Adapter_Server extends BaseAdapter {
    /**
     * Holds String host names and GroupInfo objects mixed together, in display order; UpdateList
     * rebuilds it.
     */
    public ArrayList<Object> mTreeNodeList = new ArrayList<Object>();
    private LayoutInflater mInflater;

    private int ID_SName = -1;
    private int ID_Name = -1;
    private int ID_Host = -1;
    private int ID_State = -1;
    private int ID_PostEn = -1;
    private int ID_Info = -1;
    public boolean isMultipleChoice = false;
    String strKey = "";
    /**
     * mResource0 is the host-row layout and mResource1 is the group-row layout.
     */
    private int mResource0, mResource1;

    public Adapter_Server(Context context, int resource0, int ID_SName,
            int resource1, int ID_Name, int ID_Host, int ID_State,
            int ID_PostEn, int ID_Info) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource0 = resource0;
        this.ID_SName = ID_SName;
        mResource1 = resource1;
        this.ID_Name = ID_Name;
        this.ID_Host = ID_Host;
        this.ID_State = ID_State;
        this.ID_PostEn = ID_PostEn;
        this.ID_Info = ID_Info;
    }

    public static final int VIEW_TYPE_SERVER = 0;
    public static final int VIEW_TYPE_GROUP = 1;

    /**
     * Reporting two types makes the ListView recycle host rows and group rows separately, so a
     * recycled convertView always has the layout for its position's type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This compares exact classes, so only objects whose class is GroupInfo itself get the
        // group layout; anything else, including the host strings, is treated as a server row.
        if (mTreeNodeList.get(position).getClass().equals(GroupInfo.class)) {
            return VIEW_TYPE_GROUP;
        }

        return VIEW_TYPE_SERVER;
    }

    @Override
    public int getCount() {
        return mTreeNodeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTreeNodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            if (getItemViewType(position) == VIEW_TYPE_SERVER)
                convertView = mInflater.inflate(mResource0, parent, false);
            else
                convertView = mInflater.inflate(mResource1, parent, false);
            // All six IDs are looked up in either layout. Views missing from that layout stay null
            // in the holder, and the branch below uses only the ones its row type has.
            holder = new ViewHolder();
            holder.TV_SName = (TextView) convertView.findViewById(ID_SName);
            holder.TV_Host = (TextView) convertView.findViewById(ID_Host);
            holder.TV_PostEn = (TextView) convertView.findViewById(ID_PostEn);
            holder.TV_Name = (TextView) convertView.findViewById(ID_Name);
            holder.TV_Info = (TextView) convertView.findViewById(ID_Info);
            holder.IV_State = (ImageView) convertView.findViewById(ID_State);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        if (getItemViewType(position) == VIEW_TYPE_SERVER) {
            // Server entries are the host strings added by UpdateList, so the item is cast to
            // String.
            holder.TV_SName.setText((String) getItem(position));
        } else {
            GroupInfo gInfo = (GroupInfo) getItem(position);
            holder.TV_Host.setText(gInfo.Charset);
            holder.TV_PostEn.setText("");
            holder.TV_Name.setText(gInfo.getGroupName());
            holder.TV_Info.setText(gInfo.Count_Notread + "/" + gInfo.Count_Sub);
            // In multiple-choice mode the icon shows whether the group is selected; otherwise it
            // shows whether the group has unread articles.
            if (isMultipleChoice) {
                if (gInfo.isSelected)
                    holder.IV_State.setImageResource(R.drawable.mygroup);
                else
                    holder.IV_State.setImageResource(R.drawable.group);
            } else {
                if (gInfo.Count_Notread > 0) {
                    holder.IV_State.setImageResource(R.drawable.has_news_group);
                } else
                    holder.IV_State.setImageResource(R.drawable.not_news_group);
            }
        }
        return convertView;
    }

    /**
     * Uses String.contains, so an empty key keeps every server. For example, servers "news.a.org"
     * and "b.net" with key "a" give "news.a.org" followed by its groups, and "b.net" is dropped.
     * The caller must call notifyDataSetChanged afterwards.
     */
    public void UpdateList(ArrayList<ServerInfo> List_Server, String strKey) {
        this.strKey = strKey;
        mTreeNodeList.clear();
        for (int i = 0; i < List_Server.size(); i++) {
            if (List_Server.get(i).Host.contains(this.strKey)) {
                mTreeNodeList.add(List_Server.get(i).Host);
                for (int j = 0; j < List_Server.get(i).List_MyGroup.size(); j++) {
                    mTreeNodeList.add(List_Server.get(i).List_MyGroup.get(j));
                }
            }
        }
    }

    public final class ViewHolder {
        TextView TV_SName;
        TextView TV_Name;
        TextView TV_Host;
        TextView TV_PostEn;
        TextView TV_Info;
        ImageView IV_State;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
