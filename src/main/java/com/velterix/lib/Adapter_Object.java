/*
 * Feeds a ListView with servers, groups, filters or articles from one list, and the kind is chosen
 * by whichever SetList_ method ran last. Each setter stores the caller's list, sets mode and turns
 * the drop icon off. getView then casts items by that mode and fills one shared row layout whose
 * view IDs were fixed in the constructor. Articles come in a flat thread mode and an indented tree
 * mode, where each article's Level sets the icon's left margin. Rows are recycled through a
 * ViewHolder kept as the view's tag.
 */
package com.velterix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class Adapter_Object extends BaseAdapter {
    /**
     * Stored by reference from the SetList_ call, so remove and insert change the caller's list.
     * Its element type must match mode or getView's casts throw. A null list counts as empty in
     * getCount and getItem.
     */
    public ArrayList<?> mTreeNodeList;
    private LayoutInflater mInflater;
    private int mResource;
    Context mContext;
    /**
     * View IDs looked up in every inflated row. ID_Drop keeps -1 until setDropisEnable is called.
     */
    private int ID_Title = -1;
    private int ID_Summary = -1;
    private int ID_Image = -1;
    private int ID_InfoLeft = -1;
    private int ID_InfoRight = -1;
    private int ID_Watch = -1;
    private int ID_Drop = -1;
    public boolean DropEnable = false;
    public boolean isMultipleChoice = false;
    private int Tree_SpaceSize = 0;
    /**
     * Number of indent steps before a tree level wraps around; only the three-argument
     * SetList_Article replaces the default of 6.
     */
    private int MaxLevel = 6;

    private static final int MODE_SERVER = 0;
    private static final int MODE_GROUP = 1;
    private static final int MODE_FILTER = 2;
    private static final int MODE_THREAD = 3;
    private static final int MODE_ARTICLE = 4;
    /**
     * Chosen by the SetList_ methods and read by getView to decide how to cast and render each
     * item.
     */
    private int mode = MODE_SERVER;

    public Adapter_Object(Context context, int resource, int ID_Title,
            int ID_Summary, int ID_Image, int ID_InfoLeft, int ID_InfoRight,
            int ID_Watch) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        this.ID_Title = ID_Title;
        this.ID_Summary = ID_Summary;
        this.ID_Image = ID_Image;
        this.ID_InfoLeft = ID_InfoLeft;
        this.ID_InfoRight = ID_InfoRight;
        this.ID_Watch = ID_Watch;
    }

    /**
     * Every SetList_ call resets DropEnable to false, so call this after setting the list.
     */
    public void setDropisEnable(int ID_Drop) {
        this.DropEnable = true;
        this.ID_Drop = ID_Drop;
    }

    @Override
    public int getCount() {
        if (mTreeNodeList == null)
            return 0;
        return mTreeNodeList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mTreeNodeList == null)
            return null;
        return mTreeNodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mTreeNodeList == null)
            return null;
        ViewHolder holder = null;
        // A row is inflated and its holder built only when there is no recycled view. A recycled
        // view is assumed to come from mResource and to carry its ViewHolder tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.IV_Watch = (ImageView) convertView
                    .findViewById(ID_Watch);
            holder.IV_Image = (ImageView) convertView.findViewById(ID_Image);
            holder.TV_Summary = (TextView) convertView
                    .findViewById(ID_Summary);
            holder.TV_InfoLeft = (TextView) convertView
                    .findViewById(ID_InfoLeft);
            holder.TV_InfoRight = (TextView) convertView
                    .findViewById(ID_InfoRight);
            holder.TV_Title = (TextView) convertView.findViewById(ID_Title);
            holder.IV_Drop = (ImageView) convertView.findViewById(ID_Drop);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The drop icon is shown only while DropEnable is set. Rows whose layout lacks it are left
        // alone.
        if (holder.IV_Drop != null) {
            if (DropEnable)
                holder.IV_Drop.setVisibility(View.VISIBLE);
            else
                holder.IV_Drop.setVisibility(View.GONE);
        }
        if (mode == MODE_GROUP) {
            GroupInfo gInfo = (GroupInfo) getItem(position);
            holder.TV_Title.setText(gInfo.getGroupName());
            if (gInfo.isMyGroup) {
                holder.IV_Image.setImageResource(R.drawable.mygroup);
                holder.TV_Summary.setText(R.string.str_isMyGroup);
            } else {
                holder.IV_Image.setImageResource(R.drawable.group);
                holder.TV_Summary.setText(R.string.str_NotMyGroup);
            }
            // Only PERMITTED_POSTING_PERMISSION shows "PostEn"; every other value shows
            // "PostDis".
            holder.TV_InfoLeft.setText(gInfo.getPostingPermission() == NewsgroupInfo.PERMITTED_POSTING_PERMISSION ? "PostEn"
                    : "PostDis");
            holder.TV_InfoRight.setText("("
                    + String.valueOf(gInfo.getArticleCountLong_Totle()) + ")");

        } else if (mode == MODE_SERVER) {
            ServerInfo sInfo = (ServerInfo) getItem(position);
            holder.TV_Title.setText(sInfo.Host);
            holder.TV_Summary.setText("Added " + sInfo.List_MyGroup.size()
                    + " Groups");
            holder.IV_Image.setImageResource(R.drawable.server);
            holder.TV_InfoLeft.setText(String.valueOf(sInfo.Port));
            holder.TV_InfoRight.setText(sInfo.Charset);
        } else if (mode == MODE_FILTER) {
            NewsFilter mFilter = (NewsFilter) getItem(position);
            holder.TV_Title.setText(mFilter.Name);
            holder.TV_Summary.setText(mFilter.GetStr_FilterEnable());
            holder.IV_Image.setImageResource(R.drawable.server);
            holder.TV_InfoLeft.setText("");
            // Execute is used directly as an index into filter_execute_entries, so it must lie
            // within that array's length.
            holder.TV_InfoRight
                    .setText(mContext
                            .getResources()
                            .getStringArray(R.array.filter_execute_entries)[mFilter.Execute]);
        } else if (mode == MODE_THREAD || mode == MODE_ARTICLE) {
            Article mArticle = (Article) getItem(position);
            // In multiple-choice mode the icon shows selection state instead of download and read
            // state.
            if (isMultipleChoice) {
                if (mArticle.isSelected)
                    holder.IV_Image.setImageResource(R.drawable.mygroup);
                else
                    holder.IV_Image.setImageResource(R.drawable.group);
            } else {
                if (mArticle.isDownLoaded()) {
                    // In thread mode a thread also counts as unread when any reply is unread
                    // (Count_Notread above 0), even if the root itself was read.
                    if (mArticle.isNotRead
                            || (mArticle.Count_Notread > 0 && mode == MODE_THREAD)) {
                        holder.IV_Image
                                .setImageResource(R.drawable.down_notread);
                    } else {
                        holder.IV_Image.setImageResource(R.drawable.down_read);
                    }
                } else {
                    if (mArticle.isNotRead
                            || (mArticle.Count_Notread > 0 && mode == MODE_THREAD)) {
                        holder.IV_Image
                                .setImageResource(R.drawable.notdown_notread);
                    } else {
                        holder.IV_Image.setImageResource(R.drawable.notdown_read);
                    }
                }
            }
            if (mode == MODE_ARTICLE) {
                // Levels deeper than MaxLevel wrap around and are marked with "<"
                int Index_Level = mArticle.Level;
                String str_Level = "";
                // With MaxLevel 6 and Level 14, the loop runs twice: it gives "<<" and leaves
                // Index_Level 2, so the icon is indented 2 * Tree_SpaceSize. Level 6 itself does
                // not wrap.
                while (Index_Level > MaxLevel) {
                    str_Level += "<";
                    Index_Level -= MaxLevel;
                }
                holder.TV_InfoLeft.setText(str_Level);

                // This cast requires the image to sit inside a RelativeLayout. The margin is set
                // on every bind so a recycled row does not keep the previous row's indent.
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.IV_Image
                        .getLayoutParams();
                lp1.setMargins(Index_Level * Tree_SpaceSize, 1, 1, 1);
                holder.IV_Image.setLayoutParams(lp1);

            } else {
                // Thread rows show unread/total reply counts, but only if the layout has that
                // view.
                if (holder.TV_InfoLeft != null)
                    holder.TV_InfoLeft.setText(mArticle.Count_Notread + "/"
                            + mArticle.Count_Sub);
            }

            holder.TV_Summary.setText(mArticle.getFrom(1));
            holder.TV_InfoRight.setText(mArticle.getDate(null));
            holder.TV_Title.setText(mArticle.getSubject());
            if (holder.IV_Watch != null) {
                // INVISIBLE rather than GONE keeps the watch icon's space, so rows line up whether
                // or not they are watched.
                if (mArticle.isWatch && mode == MODE_THREAD)
                    holder.IV_Watch.setVisibility(View.VISIBLE);
                else
                    holder.IV_Watch.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * None of the setters calls notifyDataSetChanged; the caller must do it after switching lists.
     */
    public void SetList_ServerInfo(ArrayList<ServerInfo> mTreeNodeList) {
        DropEnable = false;
        this.mTreeNodeList = mTreeNodeList;
        mode = MODE_SERVER;
    }

    public void SetList_GroupInfo(ArrayList<GroupInfo> mTreeNodeList) {
        DropEnable = false;
        this.mTreeNodeList = mTreeNodeList;
        mode = MODE_GROUP;
    }

    public void SetList_Filter(ArrayList<NewsFilter> mTreeNodeList) {
        DropEnable = false;
        this.mTreeNodeList = mTreeNodeList;
        mode = MODE_FILTER;
    }

    /**
     * Flat thread mode. It keeps whatever Tree_SpaceSize and MaxLevel were set before, which are
     * unused in this mode.
     */
    public void SetList_Article(ArrayList<Article> mTreeNodeList) {
        DropEnable = false;
        this.mTreeNodeList = mTreeNodeList;
        mode = MODE_THREAD;
    }

    /**
     * Tree mode: each article is indented by Level * TreeSpaceSize, and deeper levels wrap every
     * TreeMaxLevel steps.
     */
    public void SetList_Article(ArrayList<Article> mTreeNodeList,
            int TreeSpaceSize, int TreeMaxLevel) {
        DropEnable = false;
        this.mTreeNodeList = mTreeNodeList;
        mode = MODE_ARTICLE;

        this.Tree_SpaceSize = TreeSpaceSize;
        this.MaxLevel = TreeMaxLevel;
    }

    public void remove(Object object) {
        mTreeNodeList.remove(object);
    }

    /**
     * The raw cast skips the element type check, so the inserted object must match the current
     * mode or binding it will fail.
     */
    public void insert(Object object, int index) {
        ((ArrayList) mTreeNodeList).add(index, object);
    }

    public final class ViewHolder {
        public TextView TV_InfoLeft;
        public TextView TV_InfoRight;
        public TextView TV_Title;
        public TextView TV_Summary;
        public ImageView IV_Image;
        public ImageView IV_Watch;
        public ImageView IV_Drop;
    }
}
