/*
 * Lists the user's access groups in a RecyclerView. onCreateView inflates the layout, attaches the
 * adapter created with the fragment, applies a grid layout chosen by screen orientation and posts
 * the request. On success each entry under data.groups is turned into a Membership, and the full
 * list goes to the adapter. The static isPurchasedGroup flag is reset to false on every view
 * creation; nothing in this fragment sets it to true.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.dpokeke.modules.users_payments.adapters.MembershipsAdapter;
import com.selnorix.dpokeke.modules.users_payments.models.Membership;

import java.util.ArrayList;
import java.util.Map;

public class MembershipsFragment extends Fragment {

    private RecyclerView mMemberships;
    /**
     * Both column counts are 1, so the grid has one column in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
    private View view;
    private String getMembershipsMethod = "access_permissions/index";
    /**
     * Static, so its value is shared by every instance of this fragment.
     */
    public static boolean isPurchasedGroup = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isPurchasedGroup = false;
        view = inflater.inflate(R.layout.fragment_memberships, null);
        mMemberships = (RecyclerView) view.findViewById(R.id.memberships);
        mMemberships.setHasFixedSize(true);

        // The adapter field is set when the fragment is constructed, so it is already present here
        // even though it is declared further down.
        mMemberships.setAdapter(adapter);
        setRecyclerViewLayout();
        populateData();

        return view;
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int numberOfColumns =
                (orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT);
        GridLayoutManager manager = new GridLayoutManager(getContext(),numberOfColumns,GridLayoutManager.VERTICAL, false);
        mMemberships.setLayoutManager(manager);
    }

    private MembershipsAdapter adapter = new MembershipsAdapter();
    private void populateData() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getMembershipsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // getContext returns null once the fragment is detached, so a late reply is
                // dropped instead of touching the adapter.
                if (MembershipsFragment.this.getContext() != null) {
                    Log.d("Memberships","Memberships = "+response);
                    @SuppressWarnings("unchecked")
                    Map<String,Object> data = (Map<String,Object>)response.get("data");
                    // "groups" is read as a map whose values describe one group each; its keys are
                    // not used.
                    Map<String,Map<String,Object>> groups = data != null ? (Map<String,Map<String,Object>>)data.get("groups") : null;
                    if ((data != null) && (groups != null)) {
                        ArrayList<Membership> membershipList = new ArrayList<>();
                        // The order of the list follows the iteration order of the groups map.
                        ArrayList<Map<String,Object>> list = new ArrayList<>(groups.values());
                        for (final Map<String,Object> item: list) {
                            Membership membership = new Membership();
                            membership.load(item);
                            membershipList.add(membership);
                        }

                        // The adapter receives the new list together with its size; an empty
                        // groups map passes an empty list and 0.
                        adapter.updateData(membershipList, membershipList.size());
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // A failure is ignored and the list keeps whatever it showed before.
                if (MembershipsFragment.this.getContext() != null) {
                }
            }
        });
    }
}
