/*
 * Adds edit actions to the profile screen for the signed-in user. Section clicks open
 * EditActivity, and changeAvatarDialog offers camera, gallery, edit and delete for the avatar.
 * uploadPhoto picks an image for the gallery. onActivityResult sorts the results by request code:
 * a gallery upload goes to MediaApiClient, and an avatar bitmap goes into AuthUser and is saved by
 * saveAvatar.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selnorix.application.Base;
import com.selnorix.application.dialog.Dialog;
import com.selnorix.application.dialog.DialogOption;
import com.selnorix.application.fieldeditor.Section;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.modules.media.api.MediaApiClient;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.media.models.GalleryImage;
import com.selnorix.dpokeke.modules.users.handlers.OnSectionClickListener;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

/**
 * The signed-in user's own profile, in edit mode: its Edit buttons open EditActivity (the personal
 * data, or one section), the logo opens changeAvatarDialog, and the upload button picks a photo.
 */
public class MyProfileActivity extends ProfileActivity {
    /**
     * Request codes that let onActivityResult tell the three pickers apart.
     */
    private static final int REQUEST_AVATAR_CAMERA = 11;
    private static final int REQUEST_AVATAR_GALLERY = 12;
    private static final int REQUEST_UPLOAD_PHOTO = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The section adapter can be null, so the edit listeners are only attached when it exists.
        if (adapter != null) {
            adapter.setOnSectionClickListener(new OnSectionClickListener() {
                @Override
                public void onClick() {
                    // The no-argument click edits the personal data, so no section is passed.
                    Base.getInstance().startModuleActivity("users", "EditActivity");
                }

                @Override
                public void onClick(Section section) {
                    Bundle bundle = new Bundle();
                    // The section's code and name tell EditActivity which section to edit.
                    bundle.putString("sectionCode", section.getCode());
                    bundle.putString("sectionName", section.getName());
                    Base.getInstance().startModuleActivity("users", "EditActivity", bundle);
                }
            });
        }
    }

    @Override
    protected int getProfileId() {
        // The profile shown is always the signed-in user's.
        return AuthUser.getInstance().load().getId();
    }

    @Override
    public boolean isBackNavigation() {
        // A top-level screen, so no back arrow.
        return false;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_profile;
    }

    /**
     * A new avatar from the camera or the gallery; with an avatar, also edit it (EditPhotoActivity)
     * or delete it.
     */
    public void changeAvatarDialog() {
        // Each label is read from the language pages, with the string resource as fallback.
        LanguagePages lp = LanguagePages.getInstance();
        Dialog dialog = new Dialog(this);
        dialog.setTitle(lp.get("field_logo", getString(R.string.field_logo)));
        dialog.addOption(option(lp.get("btn_camera", getString(R.string.btn_camera)), new Runnable() {
            @Override
            public void run() {
                // Without an output URI the camera returns a small bitmap in the "data" extra,
                // which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_AVATAR_CAMERA);
            }
        }));
        dialog.addOption(option(lp.get("btn_gallery", getString(R.string.btn_gallery)), new Runnable() {
            @Override
            public void run() {
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_AVATAR_GALLERY);
            }
        }));
        // Edit and delete are offered only when the user already has an avatar.
        if (AuthUser.getInstance().getIsLogo()) {
            dialog.addOption(option(lp.get("text_edit_photo", getString(R.string.text_edit_photo)), new Runnable() {
                @Override
                public void run() {
                    Base.getInstance().startActivityWithoutFinishing("users", "EditPhotoActivity", new Bundle());
                }
            }));
            dialog.addOption(option(lp.get("btn_delete", getString(R.string.btn_delete)), new Runnable() {
                @Override
                public void run() {
                    // The delete flag must be set before save; both of saveAvatar's callbacks
                    // clear it again.
                    AuthUser.getInstance().setIconDelete(true);
                    saveAvatar();
                }
            }));
        }
        dialog.show();
    }

    /**
     * Adapts a Runnable to a DialogOption with the given label.
     */
    private static DialogOption option(String text, final Runnable action) {
        DialogOption option = new DialogOption() {
            @Override
            public void onClick(DialogInterface dialog, int itemId) {
                action.run();
            }
        };
        option.setText(text);
        return option;
    }

    /**
     * Picks an image from the gallery for the user's photos.
     */
    public void uploadPhoto() {
        // The picked image is handled under REQUEST_UPLOAD_PHOTO in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_UPLOAD_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result does nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            // The upload branch never sets bitmap, so it does not reach the avatar save below.
            if (requestCode == REQUEST_UPLOAD_PHOTO) {
                // The picked image goes to the user's gallery; the profile is made again to show it.
                showProgress(true);
                MediaApiClient.getInstance().saveImage(new GalleryImage().setBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()))), new MediaResponseHandler() {
                    @Override
                    public void onSuccess(String[] messages) {
                        Messages.getInstance().set(messages);
                        // The messages are stored before recreate so the new instance can show
                        // them.
                        recreate();
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        showProgress(false);
                        showMessages(errors);
                    }
                });
            } else if (requestCode == REQUEST_AVATAR_CAMERA) {
                // The camera's small bitmap from the extras.
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == REQUEST_AVATAR_GALLERY) {
                // Decodes the picked image from its content URI.
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            }
        } catch (Exception e) {
            // A missing file or missing extras is reported; bitmap stays null, so nothing is
            // saved.
            Base.crashReport(e, 1);
        }
        if (bitmap != null) {
            AuthUser.getInstance().getIcon().setUpload(bitmap);
            // The flag tells AuthUser that the logo must be sent with the next save.
            AuthUser.getInstance().needSaveUserLogo = true;
            saveAvatar();
        }
    }

    /**
     * Saves the new or deleted avatar (users/save), then reads the user again and shows it.
     */
    private void saveAvatar() {
        // Progress stays on until populateData redraws the profile or the save fails.
        showProgress(true);
        AuthUser.getInstance().save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                // The delete request has been sent, so the flag is cleared for later saves.
                AuthUser.getInstance().setIconDelete(false);
                // The app data is loaded again, and the profile is refilled whether that succeeds
                // or fails.
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        populateData();
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        populateData();
                    }
                });
            }

            @Override
            public void onFailure(String[] errors) {
                // The flag is cleared on failure too, so a later save does not delete the avatar.
                AuthUser.getInstance().setIconDelete(false);
                showProgress(false);
                showMessages(errors);
            }
        });
    }
}
