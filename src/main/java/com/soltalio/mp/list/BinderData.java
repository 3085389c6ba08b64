/*
 * Turns a list of song headers into rows of a list view, each showing a song's title, genre and
 * icon. getView inflates the row layout only when there is no recycled view. It looks up the row's
 * child views once, caches them in a ViewHolder and stores that holder as the view's tag, so later
 * binds of a reused row skip the lookups. The adapter keeps a reference to the caller's list, so
 * getCount follows its current size.
 */
package com.soltalio.mp.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltalio.mp.R;

import java.util.List;

public class BinderData extends BaseAdapter
{
    private static final String TAG = "BinderData";
    List<SongHeader> list;
    ViewHolder holder;
    LayoutInflater inflater;
    public BinderData() {
    }
    /**
     * The activity is used only to get the layout inflater; the empty constructor leaves list and
     * inflater null, so getCount and getView rely on this constructor.
     */
    public BinderData( Activity act, List<SongHeader> _list ){
        list = _list;
        inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A null convertView means there is no row to reuse, so a new row is built and its holder
        // attached; otherwise the holder is read back from the reused row's tag.
        if(convertView==null){
            vi = inflater.inflate(R.layout.song_list_row, null);
            holder=new ViewHolder();
            holder.board_name   = (TextView)vi.findViewById(R.id.board_name);
            holder.board_tag    = (TextView)vi.findViewById(R.id.board_tag);
            holder.board_info   = (TextView)vi.findViewById(R.id.board_info);
            holder.board_icon   = (ImageView)vi.findViewById(R.id.board_icon);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();
        holder.board_name.setText( list.get(position).title );
        holder.board_tag.setText( list.get(position).genre );
        holder.board_info.setText( "" );
        holder.board_icon.setImageBitmap( list.get( position ).icon );
        return vi;
    }

    static class ViewHolder{
        TextView board_name;
        TextView board_tag;
        TextView board_info;
    	ImageView board_icon;
    }
}
