/*
 * Shows one tab of kisses, either inbox or outbox, as chosen by the type argument given to
 * newInstance. onCreateView inflates the layout, sets up the empty-state text and search button,
 * attaches the adapter, sets a grid layout, and requests the current page. populateData posts to
 * "kisses/index/<type>/<page>". It turns a successful response into Kiss objects and appends them
 * through adapter.updateData, or shows the server's warnings instead. The adapter's footer button
 * calls nextPage, which raises page before fetching again, and a failed fetch lowers it back.
 */
package com.selnorix.dpokeke.modules.kisses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

import java.util.ArrayList;
import java.util.Map;

/**
 *         Fragment listing the kisses of one type (inbox or outbox).
 * 
 */
public class KissesFragment extends Fragment {

    /** The kisses. */
    private Kiss[] mKisses;
    
	/** The kisses list. */
	private RecyclerView mKisseslist;
    /**
     * Request path prefix; type outbox with page 2 gives "kisses/index/outbox/2".
     */
    private String getKissesListMethod = "kisses/index/";
    /**
     * The adapter is created with the fragment itself, before the fragment has a context, and it
     * keeps its kisses across later onCreateView calls.
     */
    private KissesAdapter adapter = new KissesAdapter(this);
    /**
     * This default is replaced by the "type" argument in onCreate.
     */
    private String mType = "inbox";
    private LinearLayout mNoKissesLayout;
    private TextView mNoKisses;
    private Button mSearch;
    
    /**
     * The page number starts at 1. nextPage raises it, and onFailure lowers it again after a
     * failed request.
     */
    private int page = 1;
    /**
     * Total from the last successful response, in which count is sent as a string.
     */
    private int count = 0;
    private View view;
    
    /**
     * Both values are 1, so the grid acts as a single list in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
	
	/**
	 * The type is stored in the arguments Bundle, which Android keeps when it re-creates the
	 * fragment; constructor parameters would be lost.
	 */
	static KissesFragment newInstance(String type) {
		KissesFragment pageFragment = new KissesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present here; a fragment not created through newInstance has none.
        mType = (String) getArguments().get("type");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout parameters from XML are not applied by a
        // container.
        view = inflater.inflate(R.layout.fragment_kisses, null);
        
        mNoKissesLayout = (LinearLayout) view.findViewById(R.id.no_kisses_layout);
        // The empty state stays hidden until a response reports a count of 0.
        mNoKissesLayout.setVisibility(View.GONE);
        mNoKisses = (TextView) view.findViewById(R.id.no_kisses);
        mSearch = (Button) view.findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
			}
		});
		
        // Kisses list
        mKisseslist = (RecyclerView) view.findViewById(R.id.kisses_list);
        // Changes to the items do not alter the RecyclerView's own size.
        mKisseslist.setHasFixedSize(true);
        mKisseslist.setAdapter(adapter);
        
        //Localized texts
        LanguagePages lang = LanguagePages.getInstance();
        mNoKisses.setText(lang.get("no_kisses", getString(R.string.no_kisses)));
        mSearch.setText(lang.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        
		// This has to run after mKisseslist is found, because it sets that view's layout manager.
		setRecyclerViewLayout();
		
        populateData();
        
       return view;
   }
    
    
    //Create kisses Objects by getting data from API and attach it to kisses array
    private void populateData() {
		RequestParams params = new RequestParams();
		// The request params are empty; the type and page are carried only in the path.
		ApiClient.getInstance().post(getKissesListMethod + mType + "/" + page, params,
			new ApiResponseHandler() {
				@SuppressWarnings("unchecked")
	        	@Override
	            public void onSuccess(Map<String, Object> response) {
					
					// Check if Activity/fragment is not running.
					if(KissesFragment.this.getContext() != null) {
						Log.d("Kisses", "success response = " + response);
				
						//Check if someone is not blocked
						if (! Base.getInstance().checkPermissions(response))
			        		return;
						
						// When "info" holds any warnings, they are shown in place of the list and
						// no kisses are parsed.
						ArrayList<String> warnings = (ArrayList<String>) response.get("info");
						if (warnings != null && !warnings.isEmpty()) {
							String warningsText = "";
							for (String warning: warnings) {
								// Warnings are joined with trailing spaces and then rendered with
								// Html.fromHtml, so any markup in them is applied.
								warningsText += warning + " ";
							}
							
							LinearLayout errorLayout = (LinearLayout) view.findViewById(R.id.kisses_error_layout);
							TextView tvError = (TextView) view.findViewById(R.id.kisses_error);
							tvError.setText(Html.fromHtml(warningsText));
							errorLayout.setVisibility(View.VISIBLE);
						} else {
							Map<String, Object> data            = (Map<String, Object>)response.get("data");
							String              countText       = (String)data.get("count");
							count = Integer.parseInt(countText);
				
							if (count == 0) {
								mNoKissesLayout.setVisibility(View.VISIBLE);
								// An empty array with a count of 0 sets the adapter's total to 0,
								// which hides the more button.
								adapter.updateData(new Kiss[0], count);
							} else {
								mNoKissesLayout.setVisibility(View.GONE);
								ArrayList<Map<String, Object>> kisseslist = (ArrayList<Map<String, Object>>)data.get("list");
								// The array is sized to this page's list, not the total. For
								// example, a count of 25 with a list of 10 builds ten Kiss
								// objects, and the more button stays visible.
								mKisses = new Kiss[kisseslist.size()];
								int i = 0;
						
								for(Map<String, Object> item : kisseslist) {
						
									Map<String, Object> images = (Map<String, Object>)item.get("images");
									String userKissUrl = (String) images.get("file_url");
						
									Map<String, Object> userLogo = (Map<String, Object>)item.get("user_logo");
									String userLogoUrl = (String) userLogo.get("small");
						
									String dateCreated = (String) item.get("date_created");
									
									String comment = (String) item.get("message");
						
									String id = (String) item.get("id");
						
									String fileName = (String) item.get("image");
									
									String viewed = (String) item.get("mark");
									
									String nickName = (String)item.get("name"); 
									
									String userId;
									// The other party depends on the direction: inbox rows point
									// to the sender, outbox rows to the recipient. The adapter
									// uses this id to open a profile.
									if (mType.equals("inbox")) {
										userId = (String) item.get("user_from");
									} else {
										userId = (String) item.get("user_to");
									}
									
									// Each Kiss receives the fragment's context, which it uses for
									// its file address and placeholder.
									Kiss kiss = new Kiss(id, fileName, getContext());
			
									kiss.userLogoUrl = userLogoUrl;
									kiss.userKissUrl = userKissUrl;
									kiss.comment = comment;
									// The raw date is reformatted for display by
									// BaseActivity.formatDateAndTime.
									kiss.dateCreated = BaseActivity.formatDateAndTime(dateCreated);
									kiss.userId = userId;
									kiss.viewed = viewed;
									kiss.nickName = nickName;
									
									mKisses[i] = kiss;
									i++;
								}
					
								// These kisses are appended after the ones from earlier pages, and
								// the new count decides whether the footer button shows.
								adapter.updateData(mKisses, count);
							}
						}
					}
				}
				
				@Override
				public void onFailure(Map<String, Object> response) {
					
					// Check if Activity/fragment is not running.
					if(KissesFragment.this.getContext() != null) {
				        Log.d("Kisses", "failure response = " + response);
						// The failed page is asked for again by the next tap on the more button.
						if (page > 1) {
							// nextPage has already raised page before the request, so this undoes
							// it. A failed first page stays at 1.
							page--;
						}
					}
				}
			}
	    );	
	}
    
	private void setRecyclerViewLayout() {
		int numberOfColumns;
		// The column count depends on the current orientation.
		int orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			numberOfColumns = COLUMN_OF_LANDSCAPE;
		} else {
			numberOfColumns = COLUMN_OF_PORTRAIT;
		}
		
		// The grid scrolls vertically and is not reversed.
		final GridLayoutManager manager = new GridLayoutManager(getContext(), numberOfColumns, GridLayoutManager.VERTICAL,false);
		mKisseslist.setLayoutManager(manager);
		
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
		    @Override
		    public int getSpanSize(int position) {
		        // The footer spans every column while each card takes one; with a single column
		        // both sizes are 1.
		        boolean isFooter =
		        		((KissesAdapter) mKisseslist.getAdapter()).isFooter(position);
		        return isFooter ? manager.getSpanCount() : 1;
		    }
		});
	}
	
	
	/**
	 * Called by the footer button. page rises before the request, so a request made from page 1
	 * asks for "kisses/index/<type>/2".
	 */
	public void nextPage() {
		page++;
		populateData();
	}
}
