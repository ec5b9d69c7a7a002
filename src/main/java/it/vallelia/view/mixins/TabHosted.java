package it.vallelia.view.mixins;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelia.R;
import it.vallelia.view.ActionBarIndicator;
import it.vallelia.view.SearchFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public abstract class TabHosted extends FbLogin implements FragmentManager.OnBackStackChangedListener {
	
	private ActionBarIndicator mActionIndicator;
	private HashMap<String, Stack<Fragment>> mStacks = new HashMap<String, Stack<Fragment>>();
	protected HashMap<String, Fragment> TabFragments = new HashMap<String, Fragment>();
	protected HashMap<String, String> mFragmentTypes = new HashMap<String, String>();
	protected ArrayList<String> mTabTags = new ArrayList<String>();
	protected String mCurrentTab;
	protected ActionBar mActionBar;
	protected TabHost mTabHost;
	protected TabWidget mTabWidget;
	protected int alertsNumber;
	protected FragmentManager mFm;
	public boolean isPhoneLayout;
	protected long lastBackPressTime = 0;
	protected Toast toast = null;
	
	protected static final int BACKPRESS_TIME = 3000;
	
	public boolean isLeftPanelVisible(){
		return mTabHost.getVisibility() == View.VISIBLE;
	}
	
	public void closePopup(){
		if(mFm.getBackStackEntryCount() > 0){
			List<Fragment> fragments = mFm.getFragments();
			// The last fragment in the list is taken as the one on top. Only a SearchFragment is
			// closed this way.
			Fragment f = fragments.get(fragments.size()-1);
			if(f instanceof SearchFragment){
				super.onBackPressed();
			}
		}
	}
	
	public void closeIfPhone(){
		if(isPhoneLayout){
			// The loop ends only when the back stack is empty.
			while(mFm.getBackStackEntryCount() > 0){
				super.onBackPressed();
			}
			hideLeftPanel();
		}
			
	}
	
	protected void setAlerstNumber(int alerts_number){
		// The icon is redrawn only when the count actually changes.
		if(alerts_number != alertsNumber){
			alertsNumber = alerts_number;
			updateHomeUpIcon();
		}
	}    

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if(super.onOptionsItemSelected(item)) {
            return true;
    	} else if (item.getItemId() ==  android.R.id.home ){
    	    //close the full screen view first if one is shown
    		if(mFm.getBackStackEntryCount() > 0){
    			onBackPressed();
    		} else if(mTabHost.getVisibility() == View.VISIBLE && mStacks.get(mCurrentTab).size() > 1)
    			popFragments();
    		else{
    			if(mTabHost.getVisibility() == View.GONE)
    				showLeftPanel();
    			else
    				hideLeftPanel();
    		}
	    	return true;
    	} else {
   			return false;   			
    	}
    }
    
    
    /**
     * Set left panel visibility to VISIBLE
     */
    public void showLeftPanel(){
    	mTabHost.setVisibility(View.VISIBLE);
    }
    
    /**
     * Set left panel visibility to GONE
     */
    public void hideLeftPanel(){
    	mTabHost.setVisibility(View.GONE);
    }
    
	
	public abstract void initializeTabs();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // Check if the loaded content view is the phone one
	    isPhoneLayout = findViewById(R.id.appLayoutPhone) != null;
	    
	    mFm = getSupportFragmentManager();
	    mFm.addOnBackStackChangedListener(this);
	    
	    //find the tabhost in the layout view and tabwidget in the tabhost
	    mTabHost = (TabHost) findViewById(R.id.left);
	    mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
	    
	    //hide tabhost
	    hideLeftPanel();
	    
	    //setup the listener for when tabs are changed
	    mTabHost.setOnTabChangedListener(listener);
		
	    //setup the tabhost 
	    mTabHost.setup();

	    mActionBar = getSupportActionBar();
	    mActionIndicator = new ActionBarIndicator(this);
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setHomeButtonEnabled(true);
	    mActionBar.setDisplayShowTitleEnabled(false);
	    setHomeDrawableIcon();
	    
	    initializeTabs();
	    
	}
	
	public void updateHomeUpIcon(){
		// Shows the back arrow when there is an overlay to close or a deeper fragment in the
		// visible tab's stack. Otherwise it shows the drawer icon.
		if(mFm.getBackStackEntryCount() > 0 || (mTabHost.getVisibility() == View.VISIBLE && mStacks.get(mCurrentTab).size() > 1))
		    setHomeUpIcon();
		 else
			 setHomeDrawableIcon();
	}
	
	@Override
	public void onBackStackChanged() {
		updateHomeUpIcon();
	}
	
	/**
	 * Change the intercept the backbutton behavior. If a full screen view is open, then close it.
	 */
	@Override
	public void onBackPressed() {
		//close the full screen view first if one is shown
		if(mFm.getBackStackEntryCount() > 0)
			super.onBackPressed();
		else if(mStacks.get(mCurrentTab).size() > 1){
				popFragments();
		}else{
				if(mTabHost.getVisibility() == View.VISIBLE)
					hideLeftPanel();
				else if(lastBackPressTime < System.currentTimeMillis() - BACKPRESS_TIME){
					toast = Toast.makeText(this, "Premi nuovamente indietro per uscire dall'applicazione", Toast.LENGTH_LONG);
					toast.show(); 
					lastBackPressTime = System.currentTimeMillis();
				}else{
					if(toast != null)
						toast.cancel();
					super.onBackPressed();
				}
		}
	}

	/**
	 * Create a tab view with the incon and text
	 * @param id_image
	 * @param id_text
	 */
	private View createTabView(int id_image, int id_text) {
	    View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
	    ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
	    imageView.setImageDrawable(getResources().getDrawable(id_image));
	    TextView texView = (TextView) view.findViewById(R.id.tab_text);
	    texView.setText(getResources().getString(id_text));
	    
	    return view;
	}
	
	/**
	 * Add a new tab to the view and save it as a Fragment type
	 * @param key
	 * @param fragmentName
	 * @param id_icon
	 * @param id_text
	 */
	public void addFragment(String key, String fragmentName, int id_icon, int id_text){	    
    	//create a new stack for the fragment
    	mStacks.put(key, new Stack<Fragment>());
    	// The stack, type and tag are registered before addTab, because adding the first tab can
    	// make it current and fire the listener, which looks them up. mTabTags order matches the
    	// tab indexes used by selectTab.
    	mFragmentTypes.put(key, fragmentName);
    	mTabTags.add(key);
    	//create a new tabspec for the tabhost
	    TabHost.TabSpec spec = mTabHost.newTabSpec(key);
	    //use the dummy factory defined here as the only tabcontentfactory for all tabs 
	    spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
				// Every tab shares this one content view. Switching tabs swaps fragments inside it
				// through transactions.
				return findViewById(R.id.realtabcontent);
	        }
	    });
	    //set the indicator of the tab with the createtabview method 
	    spec.setIndicator(createTabView(id_icon, id_text));
	    //add the spec to the tabhost
	    mTabHost.addTab(spec);
	}
	
	/**
	 * Show a fragment in the tab content without adding it to any tab stack
	 * @param fragment
	 * @param shouldAnimate
	 */
	public void pushFragment(Fragment fragment, boolean shouldAnimate) {
		// The empty tag is never looked up because shouldAdd is false. The fragment is shown but
		// not recorded, so popping a tab stack will not return to it.
		pushFragment("", fragment, shouldAnimate, false);
	}
	
	/**
	 * Select a tab with the tag passed 
	 * @param tag
	 */
	public void selectTab(String tag) {
		// An unknown tag gives index -1.
		mTabHost.setCurrentTab(mTabTags.indexOf(tag));
	}
	
	/**
	 * Select a tab and show the first fragment of its stack.
	 * @param tag
	 */
	public void clearTabAndShow(String tag) {
		// Set current tab to passed one
		mTabHost.setCurrentTab(mTabTags.indexOf(tag));
		Stack<Fragment> stack = mStacks.get(tag);
		Fragment fragment = mStacks.get(mCurrentTab).elementAt(0);
		while(stack.size() > 1)
			stack.pop();
		final FragmentTransaction ft = mFm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	    ft.replace(R.id.realtabcontent, fragment);
	    ft.commit();
	    
	    //determine which icon to set
		updateHomeUpIcon();
	}
	
	public void putOverFragment(Fragment fragment){
		putOverFragment(fragment, false);
	}
	
	/**
	 * Put a fragment over the tab and maintain the tab stack intact
	 * @param fragment
	 */
	public void putOverFragment(Fragment fragment, boolean commitAllowingStateLoss){
	    // The back stack is trimmed to one entry before adding, so at most two overlays are ever
	    // stacked.
	    while(mFm.getBackStackEntryCount() > 1)
	    	onBackPressed();
		final FragmentTransaction ft = mFm.beginTransaction();
	    // Covers the whole left panel with the fragment. Pressing back removes it and leaves the
	    // tab stacks untouched.
	    ft.replace(R.id.left, fragment);
	    ft.addToBackStack(null);
	    if(commitAllowingStateLoss)
	    	ft.commitAllowingStateLoss();
	    else
	    	ft.commit();
	}
	
	/**
	 * Push a fragment in the given tab stack
	 * @param tag
	 * @param fragment
	 * @param shouldAnimate
	 * @param shouldAdd
	 */
	public void pushFragment(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
		pushFragment(tag, fragment, shouldAnimate, shouldAdd, false);
	}
	
    public void pushFragment(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd, boolean commitAllowingStateLoss) {
    	if(shouldAdd)
    		mStacks.get(tag).push(fragment);
    	
		FragmentTransaction ft = mFm.beginTransaction();
		if(shouldAnimate)
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	    ft.replace(R.id.realtabcontent, fragment);
	    if(commitAllowingStateLoss)
	    	ft.commitAllowingStateLoss();
	    else
	    	ft.commit();

	    updateHomeUpIcon();
	}
    
    public void popFragments(){
        // The stack must hold at least two fragments, so callers check size() > 1 first. The
        // fragment below the top is read before popping. For example, with three fragments the one
        // at index 1 is shown and the top one is dropped.
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
        mStacks.get(mCurrentTab).pop();
        
		final FragmentTransaction ft = mFm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	    ft.replace(R.id.realtabcontent, fragment);
	    ft.commit();

	    updateHomeUpIcon();
	}
    
    /**
     * Set the home up icon
     */
    public void setHomeUpIcon(){
	    mActionIndicator.setActionBarUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back),0);
    }
    /**
     * Set the drawer icon
     */    
    public void setHomeDrawableIcon(){
		if(alertsNumber > 0)
			mActionIndicator.setActionBarUpIndicator(getResources().getDrawable(R.drawable.ic_drawer_badge),0);
		else
		    mActionIndicator.setActionBarUpIndicator(getResources().getDrawable(R.drawable.ic_drawer),0);
    }
    
    /**
     * This is the listener that is called when the tabhost is clicked
     */
    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
        	// mCurrentTab must be set before pushFragment, because updateHomeUpIcon reads the
        	// stack of the current tab.
        	mCurrentTab = tabId;
            // On the first visit, the root fragment is created from the class name stored for the
            // tab and pushed. On later visits, the top of the stack is shown again without
            // pushing.
            if(mStacks.get(tabId).size() == 0){
            	//create the new fragment
            	Fragment f = Fragment.instantiate(getBaseContext(), mFragmentTypes.get(tabId));
            	pushFragment(tabId, f, false, true);
            }else {
                pushFragment(tabId, mStacks.get(tabId).lastElement(), false, false);
            } 
            
            int unselectedC = getResources().getColor(R.color.barcolor); //Background colour of other tabs
            int selectedC = getResources().getColor(R.color.barcolor_selected);  //Background colour of selected tab

            // Highlights the selected tab and resets every other tab's colour.
            int index_s = mTabHost.getCurrentTab();
            for(int i=0; i < mTabHost.getTabWidget().getChildCount();i++) {
                if(index_s == i) {
                    mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(selectedC);
                }
                else {
                    mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(unselectedC);
                }
            }
        }
    };
    
}
