/*
 * Feeds a RecyclerView with a profile screen made of a header card, optional edit and upload
 * buttons, a photo slider, the profile's sections and fields, and a closing send-message row.
 * setData must run first. It stores the user, turns on edit mode when that user's id matches the
 * signed-in user's id, flattens the sections into one mixed list and asks for a full rebind.
 * getItemViewType and onBindViewHolder share one position remapping, which skips the two button
 * rows outside edit mode. The header holder runs account activation and the friendship actions,
 * whose callbacks update static flags on ProfileActivity and the header's buttons, while changes
 * reported by the user or a slider rebind every row.
 */
package com.selnorix.dpokeke.modules.users.adapters;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.dialog.Dialog;
import com.selnorix.application.dialog.DialogOption;
import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.fieldeditor.Section;
import com.selnorix.application.handlers.GeneralResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Slider;
import com.selnorix.dpokeke.modules.users.MyProfileActivity;
import com.selnorix.dpokeke.modules.users.ProfileActivity;
import com.selnorix.dpokeke.modules.users.R;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.OnSectionClickListener;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer because setData registers the adapter on the user and onCreateViewHolder
 * registers it on each media slider. Either one reporting a change reaches update(), which rebinds
 * every row.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> implements Observer {
    /**
     * View type of the one row after the flattened list, holding the send-message button.
     * getItemViewType chooses it for any position beyond the list. The negative value keeps it
     * apart from the types numbered from 0.
     */
    private static final int TYPE_MSG_BUTTON = -1;
    /**
     * Header card, always at logical position 0 and always at adapter position 0, since the
     * remapping never moves 0.
     */
    private static final int TYPE_GENERAL = 0;
    /**
     * Section title rows and field rows, taken from mFieldEditor entries that are a Section or a
     * BaseField.
     */
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_FIELD = 2;
    /**
     * Shared by three kinds of row: the profile edit button, the upload button and each
     * per-section edit entry. onBindViewHolder tells them apart by logical position and entry
     * class.
     */
    private static final int TYPE_EDIT = 3;
    /**
     * Photo slider row, at logical position 2.
     */
    private static final int TYPE_MEDIA = 4;

    /**
     * True only when the shown user has the signed-in user's id, as set in setData. It adds the
     * edit and upload rows, adds the per-section edit entries and switches the header from visitor
     * controls to owner controls.
     */
    private boolean mEdit = false;
    /**
     * Null before setData and after clearData. getItemCount returns 0 while it is null, so no row
     * binds against it.
     */
    private User mUser;
    /**
     * Rows below the fixed ones, in order: each Section, then its fields, then in edit mode a
     * one-element Section array that becomes that section's edit button. setData clears and
     * rebuilds it.
     */
    private ArrayList<Object> mFieldEditor = new ArrayList<>();
    /**
     * Host screen, used for strings, dialogs, progress and messages. Edit-mode handlers cast it to
     * MyProfileActivity, so whenever mEdit is true it must be that subclass, or the cast throws.
     */
    private ProfileActivity mActivity;
    /**
     * Receives taps on the profile edit button (no argument) and on per-section edit buttons (the
     * section).
     */
    private OnSectionClickListener mOnSectionClickListener;
    /**
     * Header holder from the latest bind of position 0. The friendship callbacks change its
     * buttons, so they depend on that row having been bound first.
     */
    private UserViewHolder mHolder;

    /**
     * Common base so one adapter type covers all rows. onBindViewHolder casts it to the concrete
     * holder that getItemViewType chose for the same position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row holding the send-message button at the end of the list.
     */
    public static class BottomViewHolder extends ViewHolder {
        Button mSendMsgBtn;

        BottomViewHolder(View itemView) {
            super(itemView);
            mSendMsgBtn = (Button) itemView.findViewById(R.id.send_msg_btn);
        }
    }

    /**
     * Header card holder. Its activation button listener is wired once in the constructor, and the
     * other listeners and visibilities are set again on each bind of position 0.
     */
    public class UserViewHolder extends ViewHolder {
        private RelativeLayout mCard;
        private TextView mUserName;
        private TextView mUserAge;
        private TextView mLookingFor;
        private ImageView mUserStatus;
        private TextView mUserLocation;
        private ImageView mUserLogo;
        private LinearLayout mLogoOnModeration;
        private TextView mTvLogoOnModeration;
        private LinearLayout mFabContainer;
        private FloatingActionButton mFabMessage;
        private FloatingActionButton mFabAddFriend;
        private FloatingActionButton mFabAcceptFriend;
        private FloatingActionButton mFabDeleteFriend;
        private FloatingActionButton mFabDeleteRequest;
        private Button mActivate;
        private FrameLayout mAcceptFriendBlock;
        private Button mAcceptFriend;
        private Button mDeclineFriend;
        private TextView mAcceptFriendMessage;

        UserViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.profile_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mLookingFor = (TextView) itemView.findViewById(R.id.looking_for);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);
            mUserLocation = (TextView) itemView.findViewById(R.id.user_location);
            mUserLogo = (ImageView) itemView.findViewById(R.id.user_logo);
            mLogoOnModeration = (LinearLayout) itemView.findViewById(R.id.logo_moderation_container);
            mTvLogoOnModeration = (TextView) itemView.findViewById(R.id.tvLogoOnModeration);
            mFabContainer = (LinearLayout) itemView.findViewById(R.id.fabContainer);
            mFabMessage = (FloatingActionButton) itemView.findViewById(R.id.fabMessage);
            mFabAddFriend = (FloatingActionButton) itemView.findViewById(R.id.fabAddFriend);
            mFabAcceptFriend = (FloatingActionButton) itemView.findViewById(R.id.fabAcceptFriend);
            mFabDeleteFriend = (FloatingActionButton) itemView.findViewById(R.id.fabDeleteFriend);
            mFabDeleteRequest = (FloatingActionButton) itemView.findViewById(R.id.fabDeleteRequest);
            mActivate = (Button) itemView.findViewById(R.id.activate_user);
            mAcceptFriendBlock = (FrameLayout) itemView.findViewById(R.id.acceptFriendDialogContainer);
            mAcceptFriend = (Button) itemView.findViewById(R.id.btnAccept);
            mDeclineFriend = (Button) itemView.findViewById(R.id.btnCancel);
            mAcceptFriendMessage = (TextView) itemView.findViewById(R.id.messageText);

            // The activation flow first collects every missing profile item. It then either asks
            // the server about a logo on moderation, shows what still has to be filled in, or
            // activates directly.
            mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's context may be a wrapper around the activity, so one level of
                    // getBaseContext is unwrapped before the cast. A context wrapped more than
                    // once would fail the cast.
                    Context context = view.getContext();
                    if (!(context instanceof MyProfileActivity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    final MyProfileActivity activity = (MyProfileActivity) context;

                    // Each failed check adds a localized message to errors and a key to
                    // errorFields. The two lists grow together, except that a missing region and a
                    // missing country share the single key location. Example: region 0 and an
                    // empty country give two messages but only ["location"].
                    User authUser = AuthUser.getInstance();
                    ArrayList<String> errors = new ArrayList<>();
                    ArrayList<String> errorFields = new ArrayList<>();

                    // A region id of 0 counts as no region chosen.
                    if (authUser.getRegionId() == 0) {
                        errors.add(LanguagePages.getInstance().get("error_region_empty", activity.getString(R.string.error_region_empty)));
                        errorFields.add("location");
                    }
                    if (authUser.getCountryCode().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_country_empty", activity.getString(R.string.error_country_empty)));
                        // Keeps location from being added twice, so the dialog offers that option
                        // once.
                        if (!errorFields.contains("location")) {
                            errorFields.add("location");
                        }
                    }
                    if (authUser.getNickname().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_nickname_empty", activity.getString(R.string.error_nickname_empty)));
                        errorFields.add("nickname");
                    }
                    if (!authUser.getIsLogo()) {
                        errors.add(LanguagePages.getInstance().get("error_logo_empty", activity.getString(R.string.error_logo_empty)));
                        errorFields.add("logo");
                    }
                    if (authUser.getUserType().getCode().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_usertype_empty", activity.getString(R.string.error_usertype_empty)));
                        errorFields.add("user_type");
                    }
                    // The server check runs only for a complete profile whose logo is on
                    // moderation. Any missing item sends the flow to the errors branch instead,
                    // because errors and errorFields are always non-empty together.
                    if (authUser.getIsLogoOnModeration() && errorFields.isEmpty()) {
                        RequestParams params = new RequestParams();
                        // Sends no parameters. The shape and content of data.fields in the reply
                        // decide the outcome.
                        ApiClient.getInstance().post("users/checkAvailableUserActivation", params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                if (activity != null) {
                                    // Expects a data map in the reply. fields may come back as a
                                    // list or as a map, and both shapes are checked.
                                    Map<String, Object> data = (Map<String, Object>) response.get("data");

                                    if (data.containsKey("fields") && data.get("fields") instanceof ArrayList) {
                                        ArrayList<Object> fields = (ArrayList<Object>) data.get("fields");
                                        if (fields == null) {
                                            activateUser(activity);
                                        } else {
                                            activity.showMessage(LanguagePages.getInstance().get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
                                        }
                                    } else if (data.containsKey("fields") && data.get("fields") instanceof Map) {
                                        Map<String, Object> fields = (Map<String, Object>) data.get("fields");
                                        if (fields.isEmpty()) {
                                            activateUser(activity);
                                        } else {
                                            activity.showMessage(LanguagePages.getInstance().get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
                                        }
                                    } else {
                                        // No fields key, or a value of any other type, ends in a
                                        // plain error message without activating.
                                        activity.showMessage("Error");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                if (activity != null) {
                                    activity.showMessage("Error");
                                }
                            }

        });
                    } else if (errors.size() > 0) {
                        // Shows all messages at once, then builds a dialog with one option per
                        // error key, each leading to the place where that item can be filled in.
                        activity.showMessages(errors.toArray(new String[0]));
                        Dialog dialog = new Dialog(activity);
                        dialog.setTitle(LanguagePages.getInstance().get("text_fill_fields", activity.getString(R.string.text_fill_fields)));
                            for (String errorField : errorFields) {
                                DialogOption dialogOption = null;

                                // Location opens the users EditActivity with focus_on set to
                                // location. The nickname and user-type options open the same
                                // activity without extras.
                                if (errorField.equals("location")) {
                                    dialogOption = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int itemId) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("focus_on", "location");
                                            Base.getInstance().startModuleActivity("users", "EditActivity", bundle);
                                        }
                                    };
                                    dialogOption.setText(LanguagePages.getInstance().get("field_location", activity.getString(R.string.field_location)));
                                } else if (errorField.equals("nickname")) {
                                    dialogOption = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int itemId) {
                                            Base.getInstance().startModuleActivity("users", "EditActivity");
                                        }
                                    };
                                    dialogOption.setText(LanguagePages.getInstance().get("field_nickname", activity.getString(R.string.field_name)));
                                } else if (errorField.equals("logo")) {
                                    dialogOption = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int itemId) {
                                            // On API 23 and above, a missing camera or storage
                                            // permission is requested first, listing only the ones
                                            // not yet granted, and that tap does not open the
                                            // avatar dialog. When both are granted, or on older
                                            // APIs, the avatar dialog opens directly.
                                            if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                                ArrayList<String> perms = new ArrayList<>();
                                                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                    perms.add(Manifest.permission.CAMERA);
                                                }
                                                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                    perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                                }
                                                activity.getPermissions(perms);
                                            } else {
                                                activity.changeAvatarDialog();
                                            }
                                        }
                                    };
                                    dialogOption.setText(LanguagePages.getInstance().get("field_logo", activity.getString(R.string.field_logo)));
                                } else if (errorField.equals("user_type")) {
                                    dialogOption = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int itemId) {
                                            Base.getInstance().startModuleActivity("users", "EditActivity");
                                        }
                                    };
                                    dialogOption.setText("User type");
                                }

                                // A key other than the four handled leaves the option null and
                                // adds nothing to the dialog.
                                if (dialogOption != null) {
                                    dialog.addOption(dialogOption);
                                }
                            }
                        dialog.show();
                    } else {
                        // Nothing is missing and the logo is not on moderation, so activation
                        // starts at once.
                        activateUser(activity);
                    }
                }
            });
        }

        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Asks whether activation in search is available. If it is, the method posts the
         * user_activate_in_search service; if not, it opens the payment screen for that service.
         * Every callback path turns off the progress indicator started here, including both
         * failures.
         */
        private void activateUser(final MyProfileActivity activity) {
            activity.showProgress(true);
            UsersApiClient.getInstance().availableUserActivateInSearch(new UsersResponseHandler() {
                @Override
                public void onSuccess(boolean available) {
                    if (activity != null) {
                        if (available) {
                            RequestParams params = new RequestParams();
                            // The service is named by its gid. The same string goes to
                            // PaymentActivity as service_gid when activation is not available.
                            params.put("gid", "user_activate_in_search");
                            ApiClient.getInstance().post("users/isActiveService", params, new ApiResponseHandler() {
                                @Override
                                public void onSuccess(Map<String, Object> response) {
                                    // On success this holder hides its activation button and
                                    // moderation notice, and the signed-in user cached in AuthUser
                                    // is marked active.
                                    mActivate.setVisibility(View.GONE);
                                    mLogoOnModeration.setVisibility(View.GONE);
                                    activity.showProgress(false);
                                    AuthUser.getInstance().setActivity(true);
                                    activity.showMessage(LanguagePages.getInstance().get("text_user_activated", activity.getString(R.string.success_user_activated)));
                                }
                                @Override
                                public void onFailure(Map<String, Object> response) {
                                    activity.showProgress(false);
                                }
                            });
                        } else {
                            // Not available: stop the progress indicator and open payment for the
                            // same service.
                            activity.showProgress(false);
                            Bundle bundle = new Bundle();
                            bundle.putString("service_gid", "user_activate_in_search");
                            Base.getInstance().startModuleActivity("services", "PaymentActivity", bundle);
                        }
                    }
                }
                @Override
                public void onFailure(String[] errors) {
                    if (activity != null) {
                        activity.showProgress(false);
                        activity.showMessages(errors);
                    }
                }
            });
        }
    }

    /**
     * Section title row. onBindViewHolder hides the title for an empty section outside edit mode.
     */
    public static class SectionViewHolder extends ViewHolder {
        RelativeLayout mCard;
        TextView mName;

        SectionViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.section_card);
            mName = (TextView) itemView.findViewById(R.id.text_section);
        }
    }

    /**
     * One field row showing the field's name and its string value.
     */
    public static class FieldViewHolder extends ViewHolder {
        RelativeLayout mCard;
        TextView mName;
        TextView mValue;

        FieldViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.field_card);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mValue = (TextView) itemView.findViewById(R.id.tv_value);
        }
    }

    /**
     * Single-button row whose label and click action are assigned on bind according to which of
     * the three button rows it is.
     */
    public static class EditViewHolder extends ViewHolder {
        Button mEdit;

        EditViewHolder(View itemView) {
            super(itemView);
            mEdit = (Button) itemView.findViewById(R.id.bt_edit);
        }
    }

    /**
     * The slider is built when the holder is created, from the id and name of the user passed in.
     * A later setData does not change an existing holder's slider.
     */
    public static class MediaViewHolder extends ViewHolder {
        private Slider mSlider;
        private TextView mPhotos;

        MediaViewHolder (User user, View itemView) {
            super(itemView);
            ViewStub mStub = (ViewStub) itemView.findViewById(R.id.slider_stub);
            // Base builds the slider from the user's id and name and is given the layout's
            // ViewStub for it.
            mSlider = Base.getInstance().getMediaSlider(user.getId(), user.getName(), mStub);
            mPhotos = (TextView) itemView.findViewById(R.id.text_photos);
        }
    }


    /**
     * Only stores the host. No rows exist until setData supplies a user.
     */
    public ProfileAdapter(ProfileActivity activity) {
        mActivity = activity;
        // Placeholder implementation with no overrides, so edit taps before
        // setOnSectionClickListener reach it rather than a null field.
        mOnSectionClickListener = new OnSectionClickListener() {};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        switch (viewType) {
            case TYPE_MSG_BUTTON:
                vh = new BottomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.send_message_btn, parent, false));
                break;
            case TYPE_GENERAL:
                vh = new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card, parent, false));
                break;
            case TYPE_SECTION:
                vh = new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_section, parent, false));
                break;
            case TYPE_FIELD:
                vh = new FieldViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_field, parent, false));
                break;
            case TYPE_EDIT:
                vh = new EditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_edit, parent, false));
                break;
            case TYPE_MEDIA:
                // Reads mUser at creation time, so setData must have run before the media row is
                // created. The adapter then observes this holder's slider so that slider changes
                // rebind the list.
                vh = new MediaViewHolder(mUser, LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_slider, parent, false));
                ((MediaViewHolder) vh).mSlider.addObserver(this);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Outside edit mode logical rows 1 and 3 do not exist, so positions are pushed past them.
        // Example: adapter 1 becomes 2 (slider), and adapter 2 becomes 3 and then 4 (first list
        // entry). getItemViewType applies the same two steps and must stay identical.
        if (!mEdit && position > 0) {
            position++;
        }
        if (!mEdit && position > 2) {
            position++;
        }

        // Header row. The bound holder is kept in mHolder for the friendship callbacks.
        if (position == 0) {
            mHolder = (UserViewHolder) holder;
            mHolder.mUserName.setText(mUser.getName());
            // The age is followed by a fixed " y.o." suffix.
            mHolder.mUserAge.setText(mUser.getAge() + " y.o.");
            // Joins localized labels with the looking-for name and the age bounds. Example: with
            // labels "Looking for" and "Age", name X and bounds 25 and 35, the text is "Looking
            // for: X, Age 25-35".
            mHolder.mLookingFor.setText(LanguagePages.getInstance().get("field_looking_for", mActivity.getString(R.string.field_looking_for)) + ": " + mUser.getLookingFor().getName() + ", " + LanguagePages.getInstance().get("field_age_range", mActivity.getString(R.string.field_age)) + " " + mUser.getAgeMin() + "-" + mUser.getAgeMax());
            // Visitor view: a status dot is shown, the activation button is hidden, and a logo tap
            // opens the full image.
            if (!mEdit) {
                // Any status code other than online shows the offline drawable.
                if (mUser.getOnlineStatusCode().equals("online")) {
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
                } else {
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
                }
                mHolder.mUserStatus.setVisibility(View.VISIBLE);
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userLogoUrl = mUser.getUserLogoUrl();
                        // With no logo URL, a tap does nothing.
                        if (userLogoUrl != null && !userLogoUrl.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("image_url", userLogoUrl);
                            bundle.putString("media_type", "gallery_image");
                            Base.getInstance().startModuleActivity("media", "ViewImageActivity", bundle);
                        }
                    }
                });
            } else {
                // Owner view: the status dot is hidden, the activation button appears only while
                // the user is inactive, and the moderation notice appears only while the logo is
                // on moderation.
                mHolder.mUserStatus.setVisibility(View.GONE);
                if (mUser.getActivity()) {
                    mHolder.mActivate.setVisibility(View.GONE);
                } else {
                    LanguagePages languagePages = LanguagePages.getInstance();
                    mHolder.mActivate.setText(languagePages.get("btn_activate", mActivity.getString(R.string.btn_activate)));
                    mHolder.mActivate.setVisibility(View.VISIBLE);
                }
                if (mUser.getIsLogoOnModeration()) {
                    String logoOnModeration = LanguagePages.getInstance().get("text_logo_on_moderation", mActivity.getString(R.string.text_logo_on_moderation));
                    mHolder.mTvLogoOnModeration.setText(logoOnModeration);
                    mHolder.mLogoOnModeration.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mLogoOnModeration.setVisibility(View.GONE);
                }
            }
            mHolder.mUserLocation.setText(mUser.getLocation());
            // Sets the logo's height to its current width so the image area is square; before the
            // first layout the width is 0, and the layout's height stays.
            if (mHolder.mUserLogo.getWidth() > 0)
                mHolder.mUserLogo.getLayoutParams().height = mHolder.mUserLogo.getWidth();
            mHolder.mUserLogo.requestLayout();
            // The accept prompt is built from first name, surname and the localized accept text,
            // separated by spaces.
            String acceptFriendMessage = mUser.getFirstName() + " " + mUser.getSurname() + " " + LanguagePages.getInstance().get("text_accept_friend", mActivity.getString(R.string.text_accept_friend));
            mHolder.mAcceptFriendMessage.setText(acceptFriendMessage);
            mHolder.mAcceptFriend.setText(LanguagePages.getInstance().get("friends_btn_accept", mActivity.getString(R.string.friends_btn_accept)));
            mHolder.mDeclineFriend.setText(LanguagePages.getInstance().get("friends_btn_decline", mActivity.getString(R.string.friends_btn_decline)));
            // In edit mode this tap listener replaces any earlier one and opens the avatar dialog,
            // which needs mActivity to be a MyProfileActivity.
            if (mEdit) {
                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MyProfileActivity) mActivity).changeAvatarDialog();
                    }
                });
            } else {
                // Friendship controls read static flags on ProfileActivity, which the friendship
                // callbacks below also set. When the viewer is blocked, both the message and
                // add-friend buttons are hidden whatever the other flags say.
                if (!ProfileActivity.youBlocked) {
                    mHolder.mFabMessage.setVisibility(View.VISIBLE);
                    mHolder.mFabMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("contact_id", mUser.getId());
                            bundle.putString("contact_name", mUser.getName());
                            Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
                        }
                    });
                    // The add-friend button opens the friendlist RequestActivity with the user's
                    // id and name.
                    if (ProfileActivity.canFriendRequest) {
                        mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                        mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", mUser.getId());
                                bundle.putString("user_name", mUser.getName());
                                Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
                            }
                        });
                    } else {
                        mHolder.mFabAddFriend.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.mFabMessage.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.GONE);
                    }
                // An incoming request shows both the inline accept block and the accept button,
                // and both call acceptFriend.
                if (ProfileActivity.canFriendAccept) {
                    mHolder.mAcceptFriendBlock.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                    mHolder.mAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                } else {
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                }
                // The inline decline button calls declineFriend when declining is allowed.
                if (ProfileActivity.canFriendDecline) {
                    mHolder.mDeclineFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            declineFriend();
                        }
                    });
                }
                // Removing a friend asks for confirmation first. OK runs deleteFriend, while
                // Cancel and a back press only dismiss the dialog.
                if (ProfileActivity.canFriendDelete) {
                    mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
                    mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));
                            String btnOk = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                            String btnCancel = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFriend();
                                }
                            });
                            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.setCancelable(true);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    });
                } else {
                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                }
                // Withdrawing a sent request also asks for confirmation, and OK runs
                // deleteRequest.
                if (ProfileActivity.canRequestDelete) {
                    mHolder.mFabDeleteRequest.setVisibility(View.VISIBLE);
                    mHolder.mFabDeleteRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_cancel_friendship_request", mActivity.getString(R.string.text_cancel_friendship_request)));
                            String btnOk = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                            String btnCancel = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    deleteRequest();
                                }
                            });
                            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.setCancelable(true);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    });
                } else {
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);
                }
            }

            // Wraps the image request setup in the screen's progress indicator.
            mActivity.showProgress(true);

            // Loads the icon's "great" image path scaled to 300 by 300 pixels, showing the dummy
            // logo while loading and when loading fails.
            RequestCreator requestCreator = Picasso.with(mHolder.mUserLogo.getContext())
                    .load(mUser.getIcon().getImagePath("great"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(300, 300);

            requestCreator.into(mHolder.mUserLogo);

            mActivity.showProgress(false);
            // Resets the card to full width and content height on every bind of the header.
            mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else if (position == 1) {
            // Profile-wide edit button, present in edit mode only. Its tap calls the section
            // listener with no section.
            final EditViewHolder mHolder = (EditViewHolder) holder;
            mHolder.mEdit.setText(LanguagePages.getInstance().get("btn_edit", mHolder.mEdit.getContext().getString(R.string.btn_edit)));

            mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnSectionClickListener.onClick();
                }
            });
        } else if (position == 2) {
            final MediaViewHolder mHolder = (MediaViewHolder) holder;
            // The photos header shows in edit mode and, for a visitor, only while the slider has
            // at least one item.
            if (mEdit || mHolder.mSlider.getCount() > 0) {
                mHolder.mPhotos.setText(LanguagePages.getInstance().get("photos", mHolder.mPhotos.getContext().getString(R.string.header_photos)));
                mHolder.mPhotos.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPhotos.setVisibility(View.GONE);
            }
        } else if (position == 3) {
            // Upload button, present in edit mode only. Its tap forwards to
            // MyProfileActivity.uploadPhoto.
            final EditViewHolder mHolder = (EditViewHolder) holder;
            mHolder.mEdit.setText(LanguagePages.getInstance().get("gallery_btn_upload", mHolder.mEdit.getContext().getString(R.string.btn_upload)));

            mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MyProfileActivity) mActivity).uploadPhoto();
                }
            });
        } else if (position - 4 >= 0 && position - 4 < mFieldEditor.size()) {
            // List entries start at logical position 4, so logical 4 is index 0. Any exception
            // here, such as a holder of an unexpected type, is sent to crash reporting and the row
            // keeps its old content.
            try {
                final Object o = mFieldEditor.get(position - 4);
                if (o instanceof Section) {
                    Section section = (Section) o;
                    SectionViewHolder mHolder = (SectionViewHolder) holder;
                    mHolder.mName.setText(section.getName());
                    // A section with no fields keeps its title hidden outside edit mode.
                    if (section.getFields().length > 0 || mEdit) {
                        mHolder.mName.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.mName.setVisibility(View.GONE);
                    }
                    mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                } else if (o instanceof BaseField) {
                    BaseField field = (BaseField) o;
                    FieldViewHolder mHolder = (FieldViewHolder) holder;
                    mHolder.mName.setText(field.getName());
                    mHolder.mValue.setText(field.getStringValue());
                    mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    // Every other entry is one of the Section arrays added in edit mode. Its tap
                    // passes that array's single section to the listener.
                    final EditViewHolder mHolder = (EditViewHolder) holder;
                    mHolder.mEdit.setText(LanguagePages.getInstance().get("btn_edit", mHolder.mEdit.getContext().getString(R.string.btn_edit)));

                    mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Section[] sections = (Section[]) o;
                            mOnSectionClickListener.onClick(sections[0]);
                        }
                    });
                }
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            }
        } else {
            // Positions past the list land here. With the counts from getItemCount, that is
            // exactly the last position in either mode.
            BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
            // The send-message row works only when visiting an unblocked profile. In edit mode or
            // when blocked, it stays in place but its button is hidden.
            if (!ProfileActivity.youBlocked && !mEdit) {
                bottomViewHolder.mSendMsgBtn.setText(LanguagePages.getInstance().get("action_im_chat", mActivity.getString(R.string.bt_send)));
                bottomViewHolder.mSendMsgBtn.setVisibility(View.VISIBLE);
                bottomViewHolder.mSendMsgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("contact_id", mUser.getId());
                        bundle.putString("contact_name", mUser.getName());
                        Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
                    }
                });
            } else {
                bottomViewHolder.mSendMsgBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls the static method accept(int, GeneralResponseHandler) on the friendlist module's
     * Friendlist class through reflection, with the null receiver used for static calls. If the
     * class or method cannot be found or the call throws, the exception goes to crash reporting
     * and no state changes.
     */
    public void acceptFriend() {
        try {
            Class.forName("com.selnorix.dpokeke.modules.friendlist.models.Friendlist")
                    .getDeclaredMethod("accept", int.class, GeneralResponseHandler.class)
                    .invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess() {
                            // On success the flags take on the friends state, in which only
                            // deleting is allowed. The header swaps the accept controls for the
                            // delete button and gives it a fresh listener with the same
                            // confirmation as on bind. invalidateOptionsMenu then makes the
                            // activity rebuild its menu.
                            ProfileActivity.canFriendRequest = false;
                            ProfileActivity.canFriendAccept = false;
                            ProfileActivity.canFriendDecline = false;
                            ProfileActivity.canFriendDelete = true;
                            ProfileActivity.canRequestDelete = false;
                            mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                            mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
                            mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                            mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                                    ad.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));
                                    String btnOk = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                                    String btnCancel = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                                    ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteFriend();
                                        }
                                    });
                                    ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    ad.setCancelable(true);
                                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                    ad.show();
                                }
                            });
                            mActivity.invalidateOptionsMenu();
                            mActivity.showMessage(LanguagePages.getInstance().get("friend_request_accepted", mActivity.getString(R.string.friend_request_accepted)));
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            // On failure the server's messages are shown and the flags and buttons
                            // are left as they were.
                            mActivity.showMessages(errors);
                        }
                    });
        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        }
    }

    /**
     * Reflective call to Friendlist.decline. On success only a new friend request is allowed, so
     * the accept controls are hidden and the add-friend button is shown and rewired.
     */
    public void declineFriend() {
        try {
            Class.forName("com.selnorix.dpokeke.modules.friendlist.models.Friendlist")
                    .getDeclaredMethod("decline", int.class, GeneralResponseHandler.class)
                    .invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess() {
                            ProfileActivity.canFriendRequest = true;
                            ProfileActivity.canFriendAccept = false;
                            ProfileActivity.canFriendDecline = false;
                            ProfileActivity.canFriendDelete = false;
                            ProfileActivity.canRequestDelete = false;
                            mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                            mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("user_id", mUser.getId());
                                    bundle.putString("user_name", mUser.getName());
                                    Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
                                }
                            });
                            mActivity.invalidateOptionsMenu();
                            mActivity.showMessage(LanguagePages.getInstance().get("friend_request_declined", mActivity.getString(R.string.action_friend_decline)));
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            // On failure the errors are shown and the request controls remain as
                            // they were.
                            mActivity.showMessages(errors);
                        }
                    });
        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        }
    }

    /**
     * Reflective call to Friendlist.delete. On success every flag except canFriendRequest is
     * cleared, and every friendship button except add-friend is hidden.
     */
    public void deleteFriend() {
        try {
            Class.forName("com.selnorix.dpokeke.modules.friendlist.models.Friendlist")
                    .getDeclaredMethod("delete", int.class, GeneralResponseHandler.class)
                    .invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess() {
                            ProfileActivity.canFriendRequest = true;
                            ProfileActivity.canFriendAccept = false;
                            ProfileActivity.canFriendDecline = false;
                            ProfileActivity.canFriendDelete = false;
                            ProfileActivity.canRequestDelete = false;
                            mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                            mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                            mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                            mHolder.mFabDeleteRequest.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("user_id", mUser.getId());
                                    bundle.putString("user_name", mUser.getName());
                                    Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
                                }
                            });
                            mActivity.invalidateOptionsMenu();
                            mActivity.showMessage(LanguagePages.getInstance().get("friend_request_deleted", mActivity.getString(R.string.friend_request_deleted)));
                        }
                        @Override
                        public void onFailure(String[] errors) {
                            mActivity.showMessages(errors);
                        }
                    });
        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        }
    }

    /**
     * Calls the same reflected delete method as deleteFriend and applies the same state change.
     * Only the success message key differs.
     */
    public void deleteRequest() {
        try {
            Class.forName("com.selnorix.dpokeke.modules.friendlist.models.Friendlist")
                    .getDeclaredMethod("delete", int.class, GeneralResponseHandler.class)
                    .invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess() {
                            ProfileActivity.canFriendRequest = true;
                            ProfileActivity.canFriendAccept = false;
                            ProfileActivity.canFriendDecline = false;
                            ProfileActivity.canFriendDelete = false;
                            ProfileActivity.canRequestDelete = false;
                            mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                            mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                            mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                            mHolder.mFabDeleteRequest.setVisibility(View.GONE);
                            mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("user_id", mUser.getId());
                                    bundle.putString("user_name", mUser.getName());
                                    Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
                                }
                            });
                            mActivity.invalidateOptionsMenu();
                            mActivity.showMessage(LanguagePages.getInstance().get("friend_request_canceled", mActivity.getString(R.string.friend_request_canceled)));
                        }
                        @Override
                        public void onFailure(String[] errors) {
                            mActivity.showMessages(errors);
                        }
                    });
        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        }
    }

    @Override
    public int getItemCount() {
        return mUser != null ? (mEdit ? 5 : 3) + mFieldEditor.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // entries that are neither a Section nor a BaseField are per-section edit buttons
        int type = TYPE_EDIT;
        // Same two shifts as onBindViewHolder. If the two ever differ, a bind casts a holder of
        // the wrong type.
        if (!mEdit && position > 0) {
            position++;
        }
        if (!mEdit && position > 2) {
            position++;
        }

        if (position == 0) {
            type = TYPE_GENERAL;
        } else if (position == 1) {
            type = TYPE_EDIT;
        } else if (position == 2) {
            type = TYPE_MEDIA;
        } else if (position == 3) {
            type = TYPE_EDIT;
        } else if (position - 4 >= 0 && position - 4 < mFieldEditor.size()) {
            Object o = mFieldEditor.get(position - 4);
            if (o instanceof Section) {
                type = TYPE_SECTION;
            } else if (o instanceof BaseField) {
                type = TYPE_FIELD;
            }
        } else {
            // Past the end of the list comes the send-message row.
            type = TYPE_MSG_BUTTON;
        }
        return type;
    }

    /**
     * Replaces everything shown with this user and these sections. Example in edit mode: section A
     * with two fields and section B with none give A, a1, a2, [A], B, [B].
     */
    public void setData(User user, Section[] sections) {
        mUser = user;
        // The user's changes reach update(). Observable ignores an observer that is already
        // registered, so a repeated setData with the same user adds nothing.
        mUser.addObserver(this);
        // Compares the id of the signed-in user returned by AuthUser's load() with this user's id.
        mEdit = AuthUser.getInstance().load().getId() == mUser.getId();
        mFieldEditor.clear();
        for (Section section : sections) {
            mFieldEditor.add(section);
            Collections.addAll(mFieldEditor, section.getFields());
            if (mEdit) {
                mFieldEditor.add(new Section[]{section});
            }
        }
        // A full notify, because edit mode, the list and the item count may all have changed.
        notifyDataSetChanged();
    }

    /**
     * Replaces the placeholder set in the constructor. Later taps on edit buttons go to this
     * listener.
     */
    public void setOnSectionClickListener(OnSectionClickListener sectionClickListener) {
        mOnSectionClickListener = sectionClickListener;
    }

    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    /**
     * Drops the user and the list without notifying, so getItemCount returns 0 from now on and the
     * caller must notify the RecyclerView. Earlier observer registrations on the user and sliders
     * remain.
     */
    public void clearData() {
        mUser = null;
        mFieldEditor.clear();
    }
}
