/*
 * Shows the signed-in user's kisses as two swipeable tabs, received and sent. onCreate builds the
 * pager only when checkUserLogin(true) passes, then links the tab strip to it. The inner adapter
 * maps each tab position to a type string for KissesFragment.newInstance. It takes each tab title
 * from LanguagePages, falling back to a string resource. The screen title is set the same way in
 * setLangs.
 */
package com.selnorix.dpokeke.modules.kisses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

public class KissesActivity extends BaseActivity {
	
	ViewPager pager;
	PagerAdapter pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views are wired only when the login check returns true; otherwise pager and
		// pagerAdapter stay null.
		if(checkUserLogin(true)){
			pager = (ViewPager) findViewById(R.id.pager);
	        pagerAdapter = new KissesFragmentPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);
			
			// The tab strip reads its labels from the adapter's getPageTitle.
			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		    // Attach the view pager to the tab strip
		    tabs.setViewPager(pager);
		}
	}
	
	public int getActivityLayout(){
		// This layout has to contain the pager and tabs ids that onCreate looks up.
		return R.layout.content_kisses;
	}
	
	@Override
	protected int getActiveMenuItemId() {
		return R.id.nav_kisses;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}
	
	@Override
	protected LanguagePages setLangs() {
		LanguagePages lang = super.setLangs();
		// The key "kisses" is localized, with menu_kisses as the fallback text.
		getSupportActionBar().setTitle(lang.get("kisses",
				this.getString(R.string.menu_kisses)));
		return lang;
	}
	
	private class KissesFragmentPagerAdapter extends FragmentPagerAdapter {
		
	    public KissesFragmentPagerAdapter(FragmentManager fm) {
	    	super(fm);
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	LanguagePages lang = LanguagePages.getInstance();
	    	String retVal;
	    	// Position 0 is titled as received kisses and position 1 as sent kisses. Any other
	    	// position falls back to the received title.
	    	switch (position) {
	    		case 0:
	    			retVal = lang.get("title_kisses_for_me", KissesActivity.this.getString(R.string.kisses_activity));
	    			break;
	    		case 1:
	    			retVal = lang.get("title_kisses_from_me", KissesActivity.this.getString(R.string.kisses_activity_from_me));
	    			break;
	    		default:
	    			retVal = lang.get("title_kisses_for_me", KissesActivity.this.getString(R.string.kisses_activity));
	    			break;
	    	}
			return retVal;
	    }
	    
	    @Override
	    public Fragment getItem(int position) {
	    	String retVal;
	    	// This order has to match getPageTitle: 0 is inbox and 1 is outbox. The string becomes
	    	// part of the API path in KissesFragment.
	    	switch (position) {
	    		case 0:
	    			retVal = "inbox";
	    			break;
	    		case 1:
	    			retVal = "outbox";
	    			break;
	    		default:
	    			retVal = "inbox";
	    			break;
	    	}
	    	return KissesFragment.newInstance(retVal);
	    }
	    
	    @Override
	    public int getCount() {
	    	// The pager asks only for positions 0 and 1, so the default branches above are never
	    	// reached through it.
	    	return 2;
	    }
	}
}
