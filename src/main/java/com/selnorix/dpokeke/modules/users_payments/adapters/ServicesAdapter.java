/*
 * Shows a payment list in a RecyclerView where all packages come first and all services follow.
 * Tapping a row opens the matching module's PaymentActivity. setServices refills both lists, and
 * isPackage, isService, getItemViewType and onBindViewHolder then split a single position range at
 * mPackages.size(). onCreateViewHolder inflates a service or package row by view type, and
 * onBindViewHolder casts the holder back to that type, so both must use the same split. Each group
 * shows its header title only on its first row.
 */
package com.selnorix.dpokeke.modules.users_payments.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.packages.models.Package;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.services.models.TemplateParameter;
import com.selnorix.dpokeke.modules.users_payments.R;

import java.util.ArrayList;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	private final int TYPE_SERVICE = 0;
	private final int TYPE_PACKAGE = 1;
	/**
	 * Service rows sit after all package rows, so service i is shown at adapter position
	 * mPackages.size() + i.
	 */
	private ArrayList<Service> mServices = new ArrayList<>();
	private ArrayList<Package> mPackages = new ArrayList<>();
	private Fragment mFragment;

	public ServicesAdapter(Fragment fragment){
		mFragment = fragment;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView){
			super(itemView);
		}
	}

	// Views holder for services
	public static class ServiceViewHolder extends ViewHolder{
		private LinearLayout mCard;
		private TextView mTitle, mName, mServiceActive, mDescription, mOptions;
		private ImageButton mPay;
		private RelativeLayout mBox;

		private String serviceGid;

		/**
		 * Looks up each child view once, so binding only sets text, visibility and listeners.
		 */
		ServiceViewHolder(View itemView){
			super(itemView);

			mCard = (LinearLayout) itemView.findViewById(R.id.service_card);
			mTitle = (TextView) itemView.findViewById(R.id.services_title);
			mName = (TextView) itemView.findViewById(R.id.name);
			mServiceActive = (TextView) itemView.findViewById(R.id.tvServiceActive);
			mDescription = (TextView) itemView.findViewById(R.id.description);
			mOptions = (TextView) itemView.findViewById(R.id.options);
			mPay = (ImageButton) itemView.findViewById(R.id.pay);
			mBox = (RelativeLayout) itemView.findViewById(R.id.service_box);
		}
	}

	// Views holder for packages
	public static class PackageViewHolder extends ViewHolder{
		private LinearLayout mCard;
		private TextView mTitle, mName, mPeriod;
		private ImageButton mPay;
		private RelativeLayout mBox;

		PackageViewHolder(View itemView){
			super(itemView);

			mCard = (LinearLayout) itemView.findViewById(R.id.package_card);
			mTitle = (TextView) itemView.findViewById(R.id.packages_title);
			mName = (TextView) itemView.findViewById(R.id.name);
			mPeriod = (TextView) itemView.findViewById(R.id.period);
			mPay = (ImageButton) itemView.findViewById(R.id.pay);
			mBox = (RelativeLayout) itemView.findViewById(R.id.package_box);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
										 int viewType) {
		View v;
		ViewHolder vh = null;

		if (viewType == TYPE_SERVICE) {
			// create a new view
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.service_item, parent, false);

			vh = new ServiceViewHolder(v);
		}
		else if (viewType == TYPE_PACKAGE){
			// create a new view
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.package_item, parent, false);

			vh = new PackageViewHolder(v);
		}
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder rawHolder, int position) {
		// - get element from your data set at this position
		// - replace the contents of the view with that element

		if (isService(position)){
			// in case it's a service element

			final ServiceViewHolder holder = (ServiceViewHolder) rawHolder;
			// The service index is the position minus the package count. With 2 packages and 3
			// services, positions 2, 3 and 4 read services 0, 1 and 2.
			final Service service = mServices.get(position - mPackages.size());

			// Only the first service row shows the services header. The explicit GONE branch is
			// needed because a recycled holder may still have the header visible.
			if ((position - mPackages.size()) == 0){
				holder.mTitle.setText(holder.mTitle.getContext().getString(R.string.header_services));
				holder.mTitle.setVisibility(View.VISIBLE);
			}
			else {
				holder.mTitle.setVisibility(View.GONE);
			}

			holder.mName.setText(service.getName());

			// The active label is shown only for purchased services, with text from LanguagePages
			// and "Active" as the fallback.
			if (service.getPurchased()) {
				holder.mServiceActive.setText(LanguagePages.getInstance().get("text_active", "Active"));
				holder.mServiceActive.setVisibility(View.VISIBLE);
			}
			else {
				holder.mServiceActive.setVisibility(View.GONE);
			}

			String description = service.getDescription();

			// An empty description hides the view, so the card has no blank line.
			if (!description.isEmpty()){
				holder.mDescription.setText(description);
				holder.mDescription.setVisibility(View.VISIBLE);
			}
			else {
				holder.mDescription.setVisibility(View.GONE);
			}

			// Admin template parameters are shown as name: value pairs joined by commas. For
			// example, parameters a=1 and b=x give "a: 1, b: x"; with no parameters the options
			// line is hidden.
			TemplateParameter[] options = service.getTemplate().getAdminData();
			ArrayList<String> value = new ArrayList<>();

			if (options.length > 0) {
				for (TemplateParameter option : options) {
					value.add(option.getName() + ": " + option.getValue().toString());
				}

				holder.mOptions.setText(TextUtils.join(", ", value));
				holder.mOptions.setVisibility(View.VISIBLE);
			}
			else {
				holder.mOptions.setVisibility(View.GONE);
			}

			// A new listener is set on every bind, so a recycled holder opens the payment screen
			// for the service it now shows, passed by its gid.
			holder.mBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("service_gid", service.getGid());
					Base.getInstance().startModuleActivity("services", "PaymentActivity", bundle);
				}
			});

			// Layout params are reset on each bind to full width and content height, replacing
			// those of the inflated card.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT);

			holder.mCard.setLayoutParams(layoutParams);
		}
		else if (isPackage(position)){
			// in case it's a package element
			final PackageViewHolder holder = (PackageViewHolder) rawHolder;
			// Packages occupy positions 0 to mPackages.size() - 1, so the position is used
			// directly as the list index.
			final Package mPackage = mPackages.get(position);

			// Only position 0 shows the packages header, and its text comes from the layout,
			// unlike the services header.
			if (position == 0){
				holder.mTitle.setVisibility(View.VISIBLE);
			}
			else {
				holder.mTitle.setVisibility(View.GONE);
			}

			holder.mName.setText(mPackage.getName());
			// Builds the localized available-days label, a colon and the day count; for example,
			// 30 days ends in ": 30".
			holder.mPeriod.setText(holder.mPeriod.getContext().getString(R.string.text_available_days) + ": "+String.valueOf(mPackage.getAvailableDays()));

			holder.mBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("package_gid", mPackage.getGid());
					Base.getInstance().startModuleActivity("packages", "PaymentActivity", bundle);
				}
			});

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT);

			holder.mCard.setLayoutParams(layoutParams);
		}
	}

	// Return the size of your data set (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// Rows are packages plus services only. The group titles live inside the first card of
		// each group rather than in rows of their own.
		return mServices.size() + mPackages.size();
	}

	@Override
	public int getItemViewType(int position) {
		// isService means position >= package count and isPackage means position < package count,
		// so every position matches exactly one of these branches.
		if (isService(position))
			return TYPE_SERVICE;
		else if (isPackage(position))
			return TYPE_PACKAGE;
		else
			return TYPE_SERVICE;
	}

	public boolean isService(int position){
		// True when position >= mPackages.size(), so with no packages every position is a service.
		return position > (mPackages.size() - 1);
	}

	public boolean isPackage(int position){
		return position < mPackages.size();
	}

	/**
	 * Both lists are emptied and refilled in array order before a single notifyDataSetChanged. A
	 * null array makes its loop throw NullPointerException.
	 */
	public void setServices(Service[] services, Package[] packages) {
		mServices.clear();
		for (Service s : services){
			mServices.add(s);
		}

		mPackages.clear();
		for (Package p : packages){
			mPackages.add(p);
		}

		notifyDataSetChanged();
	}

	/**
	 * Empties both lists without calling notifyDataSetChanged.
	 */
	public void clearData(){
		mServices.clear();
		mPackages.clear();
	}
}
