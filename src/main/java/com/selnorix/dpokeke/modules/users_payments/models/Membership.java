/*
 * Holds one membership plan parsed from a server map, with chainable setters that each return
 * this. load fills a field only when its key is present, and picks the name and description for
 * the current language id. setPurchased also sets a static flag on MembershipsFragment when the
 * plan is purchased.
 */
package com.selnorix.dpokeke.modules.users_payments.models;

import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.users_payments.MembershipsFragment;

import java.util.Date;
import java.util.Map;

public class Membership {

	private int id;
	private String gid;
	private String isPurchased = "false";
	private String isDefault = "";
	private String name = "";
	private String description = "";
	private int periodCount;
	private double price;
	private String periodType;
	private boolean enabled;
	private Date created;

	/**
	 * Default language id, replaced in the constructor by the id from Settings.
	 */
	private String currentLangId = "1";
	
	public Membership(){
		this.currentLangId = Settings.getInstance().getLanguage().get("id");
	}
	
	/**
	 * A missing key leaves its field at the default value. A present but non-numeric id, price or
	 * period_count makes its parse throw NumberFormatException.
	 */
	public Membership load(Map<String,Object> data){
		
		// The id is parsed as a double and then truncated, so a value that arrives as 5.0 becomes
		// 5.
		if (data.containsKey("id"))
			this.setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
		if (data.containsKey("gid"))
			this.setGid(String.valueOf(data.get("gid")));
		if (data.containsKey("is_purchased"))
			this.setPurchased(String.valueOf(data.get("is_purchased")));
		if (data.containsKey("is_default"))
			this.setDefault(String.valueOf(data.get("is_default")));
		// Localized fields use the language id as a suffix; with language id 2 the keys read are
		// name_2 and description_2.
		if (data.containsKey("name_"+this.currentLangId))
			this.setName(String.valueOf(data.get("name_"+this.currentLangId)));
		if (data.containsKey("description_"+this.currentLangId))
			this.setDescription(String.valueOf(data.get("description_"+this.currentLangId)));
		if (data.containsKey("price"))
			this.setPrice(Double.parseDouble(String.valueOf(data.get("price"))));
		if (data.containsKey("period_count"))
			this.setPeriodCount(Integer.parseInt(String.valueOf(data.get("period_count"))));
		if (data.containsKey("period_type"))
			this.setPeriodType(String.valueOf(data.get("period_type")));
			
		return this;
	}
	
	public int getId(){
		return this.id;
	}
	
	public Membership setId(int value){
		this.id = value;
		return this;
	}
	
	public String getGid(){
		return this.gid;
	}
	
	public Membership setGid(String value){
		this.gid = value;
		return this;
	}
	
	public String getPurchased(){
		return this.isPurchased;
	}
	
	/**
	 * Purchase state is kept as a string. Only an exact "true" sets
	 * MembershipsFragment.isPurchasedGroup, and no value passed here sets that flag back to false.
	 */
	public Membership setPurchased(String value){
		this.isPurchased = value;

		if (value.equals("true")){
			MembershipsFragment.isPurchasedGroup = true;
		}

		return this;
	}
	
	public String getDefault(){
		return this.isDefault;
	}
	
	public Membership setDefault(String value){
		this.isDefault = value;
		return this;
	}
	
	public String getName(){
		return this.name;
	}
	
	public Membership setName(String value){
		this.name = value;
		return this;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public Membership setDescription(String value){
		this.description = value;
		return this;
	}
	
	public int getPeriodCount(){
		return this.periodCount;
	}
	
	public Membership setPeriodCount(int value){
		this.periodCount = value;
		return this;
	}
	
	public String getPeriodType(){
		return this.periodType;
	}
	
	public Membership setPeriodType(String value){
		this.periodType = value;
		return this;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public Membership setEnabled(boolean value){
		this.enabled = value;
		return this;
	}
	
	public Date getDateCreated(){
		return this.created;
	}
	
	public Membership setDateCreated(Date value){
		this.created = value;
		return this;
	}
	
	public double getPrice(){
		return this.price;
	}
	
	public Membership setPrice(double value){
		this.price = value;
		return this;
	}
}
