/*
 * Loads the catalog of services and packages and shows it in a single-column vertical list.
 * onCreateView inflates the layout, attaches the adapter, sets a grid layout based on orientation,
 * then calls populateData. populateData starts two independent API requests and joins them through
 * jdeferred. The adapter gets both arrays together only after both requests succeed; if either
 * fails, its error strings are shown through the hosting BaseActivity. Both outcomes are ignored
 * when getContext() is null, which happens once the fragment is detached.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnorix.application.BaseActivity;
import com.selnorix.dpokeke.modules.packages.api.PackagesApiClient;
import com.selnorix.dpokeke.modules.packages.handlers.PackagesResponseHandler;
import com.selnorix.dpokeke.modules.services.api.ServicesApiClient;
import com.selnorix.dpokeke.modules.services.handlers.ServicesResponseHandler;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.users_payments.adapters.ServicesAdapter;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class ServicesFragment extends Fragment {
    private View view;
    /**
     * Both orientations use one column, so the orientation check below yields 1 either way;
     * changing one constant affects only that orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
    /**
     * Created once per fragment instance and reattached in every onCreateView, so data already set
     * on it survives a rebuilt view.
     */
    private ServicesAdapter adapter = new ServicesAdapter(this);
    private RecyclerView mServices;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_services, null);

        mServices = (RecyclerView) view.findViewById(R.id.services);
        mServices.setHasFixedSize(true);

        mServices.setAdapter(adapter);
        setRecyclerViewLayout();

        populateData();
        return view;
    }

    public void populateData() {
        // Each deferred is settled by one of the API callbacks below. The done callback runs only
        // after both resolve, while one rejection is enough to run the fail callback.
        Deferred servicesDeferred = new DeferredObject<>();
        Deferred packagesDeferred = new DeferredObject<>();

        DeferredManager deferredManager = new DefaultDeferredManager();

        // when() reports results in argument order, so index 0 is the services array and index 1
        // the packages array; swapping the two promises here would break the casts below.
        deferredManager.when(servicesDeferred.promise(), packagesDeferred.promise()).then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults result) {
                if (getContext() != null) {
                    Service[] services = (Service[]) result.get(0).getResult();
                    com.selnorix.dpokeke.modules.packages.models.Package[] packages = (com.selnorix.dpokeke.modules.packages.models.Package[]) result.get(1).getResult();

                    adapter.setServices(services, packages);
                }
            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject reject) {
                if (getContext() != null) {
                    // The reject value is what the failing handler passed, a String[] in both
                    // handlers below; the cast requires the hosting activity to be a BaseActivity.
                    String[] errors = (String[]) reject.getReject();
                    ((BaseActivity) getContext()).showMessages(errors);
                }
            }
        });

        ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service[] services) {
                // Any exception thrown while settling the deferred, such as for one already
                // settled, is discarded here instead of propagating into the API client's
                // callback.
                try { servicesDeferred.resolve(services); } catch (Exception e) {}
            }

            @Override
            public void onFailure(String[] errors) {
                try { servicesDeferred.reject(errors); } catch (Exception e) {}
            }
        });
        PackagesApiClient.getInstance().getPackages(new PackagesResponseHandler() {
            @Override
            public void onSuccess(com.selnorix.dpokeke.modules.packages.models.Package[] packages) {
                try { packagesDeferred.resolve(packages); } catch (Exception e) {}
            }

            @Override
            public void onFailure(String[] errors) {
                try { packagesDeferred.reject(errors); } catch (Exception e) {}
            }
        });
    }

    private void setRecyclerViewLayout() {
        // Read on every view creation, so a view rebuilt after rotation uses the new orientation's
        // column count.
        int orientation = getResources().getConfiguration().orientation;
        int colNumber;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colNumber = COLUMN_OF_LANDSCAPE;
        } else {
            colNumber = COLUMN_OF_PORTRAIT;
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), colNumber, GridLayoutManager.VERTICAL, false);

        mServices.setLayoutManager(gridLayoutManager);
    }
}
