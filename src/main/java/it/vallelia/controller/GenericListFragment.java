/*
 * Base list screen that loads its items in the background through a loader and shows them in an
 * ArrayAdapter-backed list. onActivityCreated builds the adapter and starts the loader under the
 * id given to the constructor, and subclasses supply onCreateLoader. onLoadFinished pushes the
 * result into the adapter and reveals the list. The inner adapter reads the fragment's inflater
 * and layout ids, uses an optional header layout for position 0, and hands each row to
 * processHeaderView or processEntryView, which subclasses can override.
 */
package it.vallelia.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.vallelia.R;
import it.vallelia.model.GenericListItem;

import java.util.List;

public abstract class GenericListFragment<T extends GenericListItem> extends ListFragment
				implements LoaderManager.LoaderCallbacks<List<T>> {
	protected static final String EMPTY_TEXT = "";
	
	public static final int LOADER_SEARCH = 1;

	/**
	 * Loader that caches its last result in mData and releases lists it no longer needs through
	 * onReleaseResources, which does nothing unless a subclass overrides it.
	 */
	public static abstract class GenericTaskLoader<T extends GenericListItem> extends AsyncTaskLoader<List<T>> {

	    protected List<T> mData;

	    public GenericTaskLoader(Context context) {
	        super(context);
	    }

	    /**
	     * Called when there is new data to deliver to the client.  The
	     * super class will take care of delivering it; the implementation
	     * here just adds a little more logic.
	     */
	    @Override public void deliverResult(List<T> data) {
	        // A result arriving after a reset has no client, so it is released at once.
	        if (isReset() && data != null) {
	        
	            onReleaseResources(data);
	        }
	        // The client is switched to the new list before the old one is released.
	        List<T> oldData = mData;
	        mData = data;
	
	        if (isStarted()) {
	            // If the Loader is in a started state, have the superclass deliver the
	            // results to the client.
	            super.deliverResult(data);
	        }

	        // Invalidate the old data as we don't need it any more.
	        if (oldData != null) {
	            onReleaseResources(oldData);
	        }
	    }

	    /**
	     * Handles a request to start the Loader.
	     */
	    @Override protected void onStartLoading() {
	        // A load starts only when content changed or nothing is cached; with cached, unchanged
	        // data this method neither loads nor redelivers.
	        if (takeContentChanged() || mData == null) {
	            
	            forceLoad();
	        }
	    }

	    /**
	     * Handles a request to stop the Loader.
	     */
	    @Override protected void onStopLoading() {
	        // Attempt to cancel the current load task if possible.
	        cancelLoad();
	    }

	    /**
	     * Handles a request to cancel a load.
	     */
	    @Override public void onCanceled(List<T> data) {
	        super.onCanceled(data);
	        
	        // A cancelled load's result is not delivered, so it is released here.
	        onReleaseResources(data);
	    }

	    /**
	     * Handles a request to completely reset the Loader.
	     */
	    @Override protected void onReset() {
	        super.onReset();

	        // Stops any running load before the cached list is dropped.
	        onStopLoading();
	        
	        // At this point we can release the resources associated with 'mData'.
	        if (mData != null) {
	            onReleaseResources(mData);
	            mData = null;
	        }
	    }

	    /**
	     * Helper function to take care of releasing resources associated
	     * with an actively loaded data set.
	     */
	    protected void onReleaseResources(List<T> data) {}
	}

	/**
	 * Inner class: it reads the enclosing fragment's inflater, layout ids and mAdapter, so it
	 * relies on onActivityCreated having set them.
	 */
	public class GenericListAdapter extends ArrayAdapter<T> {
		private final boolean mEnabled;
		
		public GenericListAdapter(Context context,boolean enabled) {
			super(context, android.R.layout.simple_list_item_2);
			mEnabled = enabled;
		}
		
		/**
		 * Empties the adapter and refills it with data in order; null leaves it empty. Items are
		 * added through mAdapter, which onActivityCreated sets to this adapter.
		 */
		public void setData(List<T> data) {
			clear();
			if(data != null && mAdapter != null) {
				mAdapter.clear();
				for(T item : data) {
					mAdapter.add(item);
				}
			}
		}
		
		/**
		 * Only position 0, and only when a header layout was passed; the four-argument constructor
		 * passes -1, so those lists have no header.
		 */
		private boolean isHeader(int position) {
			return position == 0 && mLayoutHeader != -1;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Every row shares the one enabled flag from the constructor.
			return mEnabled;
		}
		
		@Override
		public int getItemViewType(int position) {
			return isHeader(position) ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types (entry 0, header 1) when there is a header, so recycled header and
			// entry rows are not handed to each other.
			return isHeader(0) ? 2 : 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view already has the right layout because its type matches this
			// position's type.
			if (convertView == null) {
				if(isHeader(position)) {
					view = mInflater.inflate(mLayoutHeader, parent, false);
				} else {
					view = mInflater.inflate(mLayoutEntry, parent, false);
				}
			}
			return isHeader(position) ? processHeaderView(view, getItem(position)) : processEntryView(view, getItem(position));
		}
	}
	
	/**
	 * Looks up text1, text2 and the icon once and stores itself as the row tag; text2 and icon are
	 * null when the layout lacks those ids.
	 */
	protected static class ViewHolder {
		public final TextView text;
		public final TextView subtext;
		public final ImageView icon;
		public final View view;
		
		public ViewHolder(View v) {
			text = (TextView) v.findViewById(android.R.id.text1);
			subtext = (TextView) v.findViewById(android.R.id.text2);
			icon = (ImageView) v.findViewById(R.id.icon);
			v.setTag(this);
			view = v;
		}	
	}
	
	private final int mLoader_id;
	private final int mLayoutHeader;
	private final int mLayoutEntry;
	protected LayoutInflater mInflater;
	private final String mEmptyText;
	private final boolean mEnabled;
	protected GenericListAdapter mAdapter;
	
	/**
	 * Passes -1 as the header layout, which turns off the header row.
	 */
	protected GenericListFragment(int loader_id,int layout,String empty_text,boolean enabled) {
		this(loader_id, -1,layout,empty_text,enabled);
	}
	
	protected GenericListFragment(int loader_id,int layout_header,int layout_entry,String empty_text,boolean enabled) {
		mLoader_id = loader_id;
		mLayoutHeader = layout_header;
		mLayoutEntry = layout_entry;
		mEmptyText = empty_text;
		mEnabled = enabled;
	}
	
	public void setTitle(String title) {
		getActivity().setTitle(title);
	}
	
	public void setTitle(int title) {
		getActivity().setTitle(title);
	}
	
	public LayoutInflater getInflater() {
		return mInflater;
	}
	
	@Override
	public abstract Loader<List<T>> onCreateLoader(int id, Bundle args);
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The inflater must be set before the adapter draws any row, since getView uses it.
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new GenericListAdapter(getActivity(),mEnabled);
		setListAdapter(mAdapter);
		setCustomEmptyText();
		// Shows the progress state until onLoadFinished reveals the list.
		setListShown(false);
		
        // Reuses an existing loader with this id, e.g. after a configuration change, instead of
        // creating a new one.
        getLoaderManager().initLoader(mLoader_id, getArguments(), this);
	}
	
	private Loader<List<T>> getLoader() {
		// Null when the fragment is detached, and forceLoad below then does nothing.
		return getActivity() == null ? null : getLoaderManager().getLoader(mLoader_id);
	}
	
	public void forceLoad() {
		Loader<List<T>> loader = getLoader();
		if(loader != null) {
			loader.forceLoad();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    setHasOptionsMenu(true);
	    super.onCreate(savedInstanceState);
	}
	
	public void setCustomEmptyText() {
		// A null text keeps the list's default empty text.
		if(mEmptyText != null) {
			super.setEmptyText(mEmptyText);
		}
	}
	
	/**
	 * Header rows are bound like entries unless a subclass overrides this.
	 */
	protected View processHeaderView(View view, T item) {
		return processEntryView(view, item);
	}
	
	/**
	 * Binds only the title; subclasses can fill subtext and icon through the same holder.
	 */
	protected View processEntryView(View view, T item) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder(view);
		}		
		holder.text.setText(item.getTitle());
		return view;
	}

	@Override
	public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
		mAdapter.setData(data);
        // Fades the list in only when resumed; otherwise it appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<T>> loader) {
		// Drops the items so the adapter no longer holds the list the loader is releasing.
		mAdapter.setData(null);
	}
}
