/*
 * Lists side drawer actions as rows, each a TextView showing a title resource with a drawable on
 * its left. engage runs an action's Runnable. getView inflates a fresh row on every call and does
 * not use convertView.
 */
package it.vallelia.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.vallelia.R;

import java.util.List;

/**
 * Handles the side drawer
 */
public class SideDrawerAdapter extends BaseAdapter
{
    /**
     * The caller's list is held as given, and the positions index straight into it.
     */
    private final List<SideDrawerAction> mActions;
    private final LayoutInflater mInflater;

    public SideDrawerAdapter(Context context, List<SideDrawerAction> actions)
    {
        mActions = actions;
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount()
    {
        return mActions.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mActions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SideDrawerAction action = mActions.get(position);
        TextView text = (TextView) mInflater.inflate(R.layout.drawer_menu_action, parent, false);
        text.setText(action.mTitle);
        // The drawable goes on the left; 0 leaves the other sides empty.
        text.setCompoundDrawablesWithIntrinsicBounds(action.mDrawable, 0, 0, 0);
        return text;
    }
    
    public static class SideDrawerAction
    {
        /**
         * String resource id shown as the row text.
         */
        private final int mTitle;
        /**
         * Drawable resource id drawn left of the text.
         */
        private final int mDrawable;
        private final Runnable mAction;
        
        public SideDrawerAction(int title, int drawable, Runnable action)
        {
            mTitle = title;
            mDrawable = drawable;
            mAction = action;
        }
        
        /**
         * Runs the Runnable directly on the calling thread.
         */
        public void engage()
        {
            mAction.run();
        }
    }
}
