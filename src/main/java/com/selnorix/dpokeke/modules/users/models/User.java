/*
 * Holds a site user that load() fills from an API map. Each field is converted with Utils or
 * text(), and thumbnail URLs go into the icon Upload, after which observers are notified. The
 * constructor subscribes to the icon, so a picture that arrives later also notifies the User's
 * observers. The setters change fields without notifying anyone. save() hands the whole object to
 * UsersApiClient.
 */
package com.selnorix.dpokeke.modules.users.models;

import com.selnorix.application.models.Upload;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A site user as the API sends it. Observers are told when the user is loaded and when one of its
 * pictures arrives.
 */
public class User extends Observable {
    /**
     * The thumbnail sizes load() looks for under media.user_logo.thumbs. getUserLogoUrl() reads
     * "great", and the nearest-users cards read "big".
     */
    private static final String[] THUMBS = {"small", "middle", "big", "great"};

    private int id = 0;
    private String name = "";
    private String nickname = "";
    private String firstName = "";
    private String surname = "";
    private int age = 0;
    private int ageMin = 0;
    private int ageMax = 0;
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private String location = "";
    /**
     * Stay null until their setters run, because load() does not read coordinates.
     */
    private Double latitude = null;
    private Double longitude = null;
    private String onlineStatusCode = "";
    private String email = "";
    /**
     * An empty code marks an unset type, and load() replaces both types with new objects.
     */
    private UserType userType = new UserType("");
    private UserType lookingFor = new UserType("");
    private boolean activity = false;
    private boolean isLogo = false;
    private boolean isLogoOnModeration = false;
    /**
     * Boxed, but load() always assigns it the result of Utils.toBoolean.
     */
    private Boolean highlightInSearch = false;
    /**
     * load() never touches this field, so only setIconDelete changes it, and its value survives
     * reloads.
     */
    private Boolean iconDelete = false;
    private Upload icon = new Upload();
    /**
     * How the signed-in user stands to this one: "friends", "request_out", "request_in" or "none".
     */
    private String friendship = "";
    /**
     * Whether this user has put the signed-in user on the blacklist.
     */
    private boolean youBlocked = false;
    /**
     * Whether save() uploads the picture set with getIcon().setUpload(bitmap).
     */
    public boolean needSaveUserLogo = true;

    /**
     * Whenever the Upload notifies, this User marks itself changed and notifies its own observers.
     * A view observing the user therefore redraws when a picture arrives.
     */
    public User() {
        icon.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Observable.notifyObservers does nothing unless the changed flag is set first.
                User.this.setChanged();
                User.this.notifyObservers();
            }
        });
    }

    /**
     * Reads the user's fields; a field the map lacks gets its empty value. The id may come as a
     * numeric string or as a number.
     */
    public User load(Map<String, Object> data) {
        // Every listed field is overwritten on each call, so loading a smaller map resets the
        // others. AuthUser.clear() empties the user this way, with an empty map.
        id = Utils.toInt(data.get("id"));
        // The display name comes from "output_name", not from the nickname or first name.
        name = text(data.get("output_name"));
        nickname = text(data.get("nickname"));
        firstName = text(data.get("fname"));
        surname = text(data.get("sname"));
        age = Utils.toInt(data.get("age"));
        ageMin = Utils.toInt(data.get("age_min"));
        ageMax = Utils.toInt(data.get("age_max"));
        // The country is kept as a code string, while region and city are numeric ids.
        countryCode = text(data.get("id_country"));
        regionId = Utils.toInt(data.get("id_region"));
        cityId = Utils.toInt(data.get("id_city"));
        location = text(data.get("location"));
        onlineStatusCode = text(data.get("online_status"));
        email = text(data.get("email"));
        userType = new UserType(text(data.get("user_type")));
        lookingFor = new UserType(text(data.get("looking_user_type")));
        activity = Utils.toBoolean(data.get("activity"));
        isLogo = Utils.toBoolean(data.get("is_logo"));
        isLogoOnModeration = Utils.toBoolean(data.get("is_logo_on_moderation"));
        highlightInSearch = Utils.toBoolean(data.get("highlight_in_search"));
        friendship = text(data.get("friendship"));
        youBlocked = Utils.toBoolean(data.get("you_blocked"));

        // media.user_logo.thumbs.<size> holds the picture URLs
        Object media = data.get("media");
        // Each level is checked with instanceof, so a missing or non-map level skips the pictures
        // without failing. Pictures absent from the map keep their earlier URLs in icon, which is
        // why AuthUser.clear() calls clearImages() first.
        Object userLogo = media instanceof Map ? ((Map<?, ?>) media).get("user_logo") : null;
        Object thumbs = userLogo instanceof Map ? ((Map<?, ?>) userLogo).get("thumbs") : null;
        if (thumbs instanceof Map) {
            for (String thumb : THUMBS) {
                Object url = ((Map<?, ?>) thumbs).get(thumb);
                // A size whose value is not a string is ignored.
                if (url instanceof String) {
                    icon.set(thumb, (String) url);
                }
            }
        }

        // Notifies only after all fields are set, so observers never see a half-loaded user.
        setChanged();
        notifyObservers();

        return this;
    }

    private static String text(Object value) {
        // Numbers become their text, for example 42 becomes "42". A missing key becomes "".
        return value == null ? "" : String.valueOf(value);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public int getAge() {
        return age;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public UserType getUserType() {
        return userType;
    }

    public UserType getLookingFor() {
        return lookingFor;
    }

    /**
     * Takes a code and wraps it in a new UserType, unlike the other setters, which take values.
     */
    public void setLookingFor(String code) {
        lookingFor = new UserType(code);
    }

    /**
     * Sends the personal data to the site (users/save).
     */
    public void save(UsersResponseHandler handler) {
        // Sends this object as it stands, so set the fields and needSaveUserLogo before calling.
        // The result arrives through the handler.
        UsersApiClient.getInstance().save(this, handler);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getOnlineStatusCode() {
        return onlineStatusCode;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Whether the user is active in search.
     */
    public boolean getActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }

    public boolean getIsLogo() {
        return isLogo;
    }

    public void setIsLogo(boolean isLogo) {
        this.isLogo = isLogo;
    }

    public boolean getIsLogoOnModeration() {
        return isLogoOnModeration;
    }

    public Boolean getHighlightInSearch() {
        return highlightInSearch;
    }

    public Boolean getIconDelete() {
        return iconDelete;
    }

    /**
     * Takes a primitive but stores it in the boxed field.
     */
    public void setIconDelete(boolean iconDelete) {
        this.iconDelete = iconDelete;
    }

    public String getFriendship() {
        return friendship;
    }

    public boolean getYouBlocked() {
        return youBlocked;
    }

    public Upload getIcon() {
        return icon;
    }

    public void setIcon(String thumb, String url) {
        icon.set(thumb, url);
    }

    /**
     * The full-size picture, or null when the user has none.
     */
    public String getUserLogoUrl() {
        // Reads the largest size in THUMBS.
        return icon.getImagePath("great");
    }
}
