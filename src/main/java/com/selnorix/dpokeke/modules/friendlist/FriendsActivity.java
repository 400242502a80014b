/*
 * Shows the signed-in user's friend requests followed by their friends in a paged grid, and lets
 * the user delete selected entries. Loading runs in two stages joined with jdeferred. populateData
 * waits for both the friends count and the requests count, and only if their sum is above zero
 * does populateFriends fetch one page of requests and one page of friends together. The counters
 * friendsPage, requestsPage and requestsLoaded persist across calls, and nextPage advances
 * whichever list is still being paged before it runs both stages again. The edit, done and cancel
 * menu items switch the adapter's delete mode.
 */
package com.selnorix.dpokeke.modules.friendlist;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.friendlist.adapters.FriendsAdapter;
import com.selnorix.dpokeke.modules.friendlist.api.FriendlistApiClient;
import com.selnorix.dpokeke.modules.friendlist.handlers.FriendlistResponseHandler;
import com.selnorix.dpokeke.modules.friendlist.models.Friend;
import com.selnorix.dpokeke.modules.friendlist.models.IFriend;
import com.selnorix.dpokeke.modules.friendlist.models.Request;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class FriendsActivity extends BaseActivity {

    /**
     * Both orientations use one column, so the grid lays out as a single list, while the footer
     * span rule in setRecyclerViewLayout still applies.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;

    private RecyclerView mFriendlist;
    private LinearLayout mNoFriendsLayout;
    private TextView mNoFriends;
    private Button mSearch;

    /**
     * Created in the constructor, so it exists before onCreate and stays non-null even when the
     * login check fails; each loaded page is passed to it through updateData.
     */
    private FriendsAdapter adapter;

    /**
     * Page numbers start at 1. requestsPage is set to -1 once all requests are loaded, and from
     * then on only friendsPage advances. requestsLoaded counts the requests of all pages so far.
     */
    private int friendsPage;
    private int requestsPage;
    private int requestsLoaded;

    /**
     * Both page counters start at 1, and requestsLoaded starts at 0 as the int field default.
     */
    public FriendsActivity() {
        super();
        adapter = new FriendsAdapter();
        friendsPage = 1;
        requestsPage = 1;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_friends;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up and data loaded only when checkUserLogin(true) returns true;
        // otherwise the view fields stay null.
        if(checkUserLogin(true)) {
            mNoFriendsLayout = (LinearLayout)findViewById(R.id.no_friends_layout);
            // Kept hidden until a load finds no entries or fails.
            mNoFriendsLayout.setVisibility(View.GONE);
            mNoFriends = (TextView)findViewById(R.id.no_friends);
            mSearch = (Button)findViewById(R.id.button_search);
            mSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });
            mFriendlist = (RecyclerView)findViewById(R.id.frieldlist);
            mFriendlist.setHasFixedSize(true);
            mFriendlist.setAdapter(adapter);
            setRecyclerViewLayout();

            populateData();
        }
    }

    /**
     * Requests both counts at once and joins them. The done callback runs only after both
     * deferreds resolve, and the fail callback gets the error of the rejection. Example: 0 friends
     * and 0 requests shows the empty layout, while 3 friends and 0 requests goes on to
     * populateFriends(3, 0).
     */
    private void populateData() {
        final Deferred friendsCountDeferred = new DeferredObject();
        final Deferred requestsCountDeferred = new DeferredObject();
        DeferredManager deferredManager = new DefaultDeferredManager();
        deferredManager.when(friendsCountDeferred.promise(), requestsCountDeferred.promise())
            .then(new DoneCallback<MultipleResults>() {
              public void onDone(MultipleResults results) {
                  // Results keep the order of the promises passed to when(), so index 0 is the
                  // friends count and index 1 is the requests count.
                  int friendsCount = (Integer) results.get(0).getResult();
                  int requestsCount = (Integer) results.get(1).getResult();
                  if((friendsCount + requestsCount) > 0) {
                      populateFriends(friendsCount, requestsCount);
                  } else {
                      mNoFriendsLayout.setVisibility(View.VISIBLE);
                      mFriendlist.setVisibility(View.GONE);
                  }
              }
            })
            .fail(new FailCallback<OneReject>() {
                public void onFail(OneReject rejection) {
                    // Each handler rejects with the String[] error it received, which is what this
                    // cast expects.
                    String[] error = (String[])rejection.getReject();
                    showMessages(error);
                    mNoFriendsLayout.setVisibility(View.VISIBLE);
                    mFriendlist.setVisibility(View.GONE);
                }
            });
        // Both count calls start only after the joined promise and its callbacks are in place, and
        // each count arrives through onSuccess(int).
        FriendlistApiClient.getInstance().getFriendlistCount(new FriendlistResponseHandler() {

            @Override
            public void onSuccess(int count) {
                if (FriendsActivity.this != null) {
                    // Any exception from settling the deferred is dropped here, so the callback
                    // never throws back into the API client.
                    try {
                        friendsCountDeferred.resolve(count);
                    }
                    catch(Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(String[] error) {
                if (FriendsActivity.this != null) {
                    try {
                        friendsCountDeferred.reject(error);
                    }
                    catch(Exception e) {
                    }
                }
            }
        });
        FriendlistApiClient.getInstance().getRequestsCount(new FriendlistResponseHandler() {

            @Override
            public void onSuccess(int count) {
                if (FriendsActivity.this != null) {
                    try {
                        requestsCountDeferred.resolve(count);
                    }
                    catch(Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(String[] error) {
                if (FriendsActivity.this != null) {
                    try {
                        requestsCountDeferred.reject(error);
                    }
                    catch(Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Loads page requestsPage of the requests, unless all requests are already in, and page
     * friendsPage of the friends, then builds the adapter data with requests placed before
     * friends.
     */
    private void populateFriends(final int friendsCount, final int requestsCount) {
        final Deferred friendsDeferred = new DeferredObject();
        final Deferred requestsDeferred = new DeferredObject();
        DeferredManager deferredManager = new DefaultDeferredManager();
        deferredManager.when(friendsDeferred.promise(), requestsDeferred.promise())
            .then(new DoneCallback<MultipleResults>() {
              public void onDone(MultipleResults results) {
                  // totalCount starts at the server total and drops by one for each entry left out
                  // because it has no user. Example: counts 3 and 2 with one request lacking a
                  // user give 4.
                  int totalCount = friendsCount + requestsCount;
                  Friend[] friends = (Friend[]) results.get(0).getResult();
                  Request[] requests = (Request[]) results.get(1).getResult();
                  ArrayList<IFriend> data = new ArrayList<IFriend>();
                  for(Request request: requests) {
                      User user = request.getUser();
                      if(user != null) {
                          data.add(request);
                      } else {
                          totalCount--;
                      }
                  }
                  // Friends are added once the pages so far hold at least as many requests as the
                  // server count. Example: requestsCount 25 with 20 and then 5 returned adds friends
                  // with the second page. requestsPage then becomes -1, so later pages skip requests.
                  requestsLoaded += requests.length;
                  if(requestsPage == -1 || requestsLoaded >= requestsCount) {
                      for (Friend friend : friends) {
                          User user = friend.getUser();
                          if (user != null) {
                              data.add(friend);
                          } else {
                              totalCount--;
                          }
                      }
                      requestsPage = -1;
                  }
                  // An empty list becomes a zero-length array and is still passed on together with
                  // the adjusted total.
                  adapter.updateData(data.toArray(new IFriend[0]), totalCount);
              }
            })
            .fail(new FailCallback<OneReject>() {
                // If either page call fails, the list is hidden and the empty layout is shown with
                // the errors, even when earlier pages are already in the adapter.
                public void onFail(OneReject rejection) {
                    String[] error = (String[])rejection.getReject();
                    showMessages(error);
                    mNoFriendsLayout.setVisibility(View.VISIBLE);
                    mFriendlist.setVisibility(View.GONE);
                }
            });
        // Once all requests are loaded, the requests deferred resolves at once with an empty
        // array, so the join waits only on the friends call and the request loop adds nothing.
        if(requestsPage != -1) {
            FriendlistApiClient.getInstance().getRequests(requestsPage, new FriendlistResponseHandler() {

                @Override
                public void onSuccess(Request[] requests) {
                    if (FriendsActivity.this != null) {
                        try {
                            requestsDeferred.resolve(requests);
                        }
                        catch(Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(String[] error) {
                    if (FriendsActivity.this != null) {
                        try {
                            requestsDeferred.reject(error);
                        }
                        catch(Exception e) {
                        }
                    }
                }
            });
        } else {
            requestsDeferred.resolve(new Request[]{});
        }
        // The friends page is fetched on every call, even while requests are still being paged;
        // those friends are dropped until requestsLoaded reaches requestsCount.
        FriendlistApiClient.getInstance().getFriendlist(friendsPage, new FriendlistResponseHandler() {

            @Override
            public void onSuccess(Friend[] friends) {
                if (FriendsActivity.this != null) {
                    try {
                        friendsDeferred.resolve(friends);
                    }
                    catch(Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(String[] error) {
                if (FriendsActivity.this != null) {
                    try {
                        friendsDeferred.reject(error);
                    }
                    catch(Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Builds a vertical grid whose column count follows the current orientation.
     */
    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int landscape = getResources().getConfiguration().ORIENTATION_LANDSCAPE;
        int count = (orientation == landscape ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT);

        final GridLayoutManager manager = new GridLayoutManager(this, count, GridLayoutManager.VERTICAL, false);
        mFriendlist.setLayoutManager(manager);

        // The footer spans the whole row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((FriendsAdapter)mFriendlist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Advances the requests page while requests remain, otherwise the friends page, then reloads
     * the counts and that page. Example: with requestsPage 2, the next call loads requests page 3
     * and friends page 1 again.
     */
    public void nextPage() {
        if(requestsPage != -1) {
            requestsPage++;
        } else {
            friendsPage++;
        }
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.friendlist_menu, menu);

        return true;
    }

    /**
     * Hides every item, including any added by the base class, then shows edit when not in delete
     * mode, or done and cancel while in it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for(int i=0;i<menu.size();i++) {
            menu.getItem(i).setVisible(false);
        }
        if ((adapter != null) && (adapter.getDeleteMode())) {
            menu.findItem(R.id.action_friends_edit).setVisible(false);
            menu.findItem(R.id.action_friends_done).setVisible(true);
            menu.findItem(R.id.action_friends_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_friends_edit).setVisible(true);
            menu.findItem(R.id.action_friends_done).setVisible(false);
            menu.findItem(R.id.action_friends_cancel).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_friends_edit) {
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
        } else if (id == R.id.action_friends_done) {
            // With nothing checked, done only leaves delete mode and makes no server call.
            final Integer[] selected = adapter.getChecked();
            if(selected.length > 0) {
                FriendlistApiClient.getInstance().deleteFriendlist(selected, new FriendlistResponseHandler() {

                    @Override
                    public void onSuccess() {
                        if (FriendsActivity.this != null) {
                            // Entries are removed and delete mode is left only after the server
                            // confirms; on failure delete mode stays on and the errors are shown.
                            adapter.removeData(selected);
                            adapter.setDeleteMode(false);
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void onFailure(String[] error) {
                        if (FriendsActivity.this != null) {
                            showMessages(error);
                        }
                    }
                });
            } else {
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }
        } else if (id == R.id.action_friends_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each text is looked up by its key, with the current title or a string resource passed as the
     * second argument.
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();
        getSupportActionBar().setTitle(lp.get("page_friends", getTitle().toString()));
        mNoFriends.setText(lp.get("no_friends", getString(R.string.no_friends)));
        mSearch.setText(lp.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return lp;
    }

    /**
     * At TRIM_MEMORY_RUNNING_LOW or any higher level, the page counters jump to 1000000, so a
     * later nextPage or reload asks the server for that page onward instead of the next page in
     * order.
     */
    @Override
    public void onTrimMemory(int memCode) {
        super.onTrimMemory(memCode);
        if(memCode >= TRIM_MEMORY_RUNNING_LOW) {
            // Requests that are all loaded (-1) stay so
            if(requestsPage != -1) {
                requestsPage = 1000000;
            }
            friendsPage = 1000000;
        }
    }

    /**
     * The adapter data is cleared before the base teardown, and the delegate's onDestroy runs
     * after it.
     */
    @Override
    protected void onDestroy() {
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
