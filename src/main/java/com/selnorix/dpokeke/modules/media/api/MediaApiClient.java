/*
 * Lists a user's gallery media, uploads a gallery image, and deletes a media item through the
 * shared ApiClient, turning each raw response map into MediaResponseHandler callbacks. The gallery
 * overloads all funnel into the user-id-and-page variant, and the variants without a page default
 * to page 1. Response parsing is defensive: a failed cast or number parse goes to Base.crashReport
 * and falls back to an empty map, an empty list or zero. A malformed payload therefore ends as an
 * empty result or the generic API error, not an exception. On every path the handler is notified
 * before the base ApiResponseHandler callback runs.
 */
package com.selnorix.dpokeke.modules.media.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.media.R;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.media.models.GalleryImage;
import com.selnorix.dpokeke.modules.media.models.Media;
import com.selnorix.dpokeke.modules.users.models.User;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * API Client for Media data
 */
public class MediaApiClient {

    /**
     * Local Instance
     */
    private static MediaApiClient instance = null;

    /**
     * Get Local Instance
     * @return MediaApiClient
     */
    public static synchronized MediaApiClient getInstance() {
        // Lazily creates the single shared instance; the class lock keeps concurrent first calls
        // from creating two.
        if(instance == null) {
            instance = new MediaApiClient();
        }
        return instance;
    }

    /**
     * Default page
     */
    final private static int pageDefault = 1;

    /**
     * Error GID
     */
    final private static String ERROR_API_GID = "MEDIA_API";

    /**
     * Get User Gallery
     * @param user User
     * @param handler Response Handler
     */
    public void getUserGallery(User user, final MediaResponseHandler handler) {
        this.getUserGallery(user, pageDefault, handler);
    }
    /**
     * Get User Gallery
     * @param user User
     * @param page Page Number
     * @param handler Response Handler
     */
    public void getUserGallery(User user, int page, final MediaResponseHandler handler) {
        // Calls getId on user, so user must not be null.
        this.getUserGallery(user.getId(), page, handler);
    }
    /**
     * Get User Gallery
     * @param userId User Id
     * @param handler Response Handler
     */
    public void getUserGallery(int userId, final MediaResponseHandler handler) {
        this.getUserGallery(userId, pageDefault, handler);
    }
    /**
     * Get User Gallery
     * @param userId User Id
     * @param page Page Number
     * @param handler Response Handler
     */
    public void getUserGallery(int userId, int page, final MediaResponseHandler handler) {
        // Apart from user_id and page, every request sends fixed values: all media, newest first
        // by date_add, album_id 0, place user_gallery, and get_likes true.
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("page", page);
        params.put("param", "all");
        params.put("order", "date_add");
        params.put("direction", "desc");
        params.put("gallery_name", "mediagallery");
        params.put("album_id", 0);
        params.put("place", "user_gallery");
        params.put("get_likes", true);
        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, final ArrayList<ApiMessage> formErrors, ArrayList<ApiMessage> success) {
                //form errors
                if(!formErrors.isEmpty()) {
                    ArrayList<String> formErrorsArray = new ArrayList<>();
                    for(ApiMessage message : formErrors) {
                        formErrorsArray.add(message.getText());
                    }
                    // Each form error's text becomes one entry of the failure array; no onSuccess
                    // variant is called on this path.
                    handler.onFailure(formErrorsArray.toArray(new String[formErrorsArray.size()]));
                    formErrorsArray.clear();
                } else {
                    //empty data
                    if (!data.containsKey("data")) {
                        // Both onSuccess overloads are always called together, the second with the
                        // total count. A handler overriding only one still gets the result, and
                        // one overriding both is called twice.
                        handler.onSuccess(new Media[]{});
                        handler.onSuccess(new Media[]{}, 0);
                    } else {
                        //get data
                        Map<String, Object> mData = null;
                        try {
                            // If the value is not a Map, the cast throws; the exception is
                            // reported and mData stays null.
                            mData = (Map<String, Object>) data.get("data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }
                        // An empty map here makes the media_count check below fail, which reports
                        // the generic error.
                        if (mData == null) mData = new LinkedTreeMap<>();
                        //check for count records
                        if (!mData.containsKey("media_count")) {
                            // Unlike a missing "data" key, a missing media_count is treated as a
                            // failure.
                            handler.onFailure(Base.getApiError());
                        } else {
                            int count = 0;
                            try {
                                // The value goes through String.valueOf before parseInt. A text
                                // such as "12" parses, while "12.0" throws, is reported, and
                                // leaves count at 0.
                                count = Integer.parseInt(String.valueOf(mData.get("media_count")));
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                            //no media
                            if (count == 0) {
                                handler.onSuccess(new Media[]{});
                                handler.onSuccess(new Media[]{}, 0);
                            } else {
                                //media
                                ArrayList<Map<String, Object>> photos = null;
                                if (mData.containsKey("media")) {
                                    try {
                                        // If the media key is missing or the cast fails, photos
                                        // ends up as an empty list, so the handler can get an
                                        // empty array together with a nonzero count.
                                        photos = (ArrayList<Map<String, Object>>) mData.get("media");
                                    } catch (Exception e) {
                                        Base.crashReport(e, CrashLoggingLevel.API);
                                    }
                                }
                                if(photos==null) photos= new ArrayList<>();
                                //Media
                                ArrayList<Media> media = new ArrayList<>();
                                for (Map<String, Object> photo : photos) {
                                    try {
                                        // Items are loaded one by one, so an item that throws is
                                        // reported and skipped while the rest are still returned.
                                        media.add(new Media().load(photo));
                                    } catch (Exception e) {
                                        Base.crashReport(e, CrashLoggingLevel.API);
                                    }
                                }
                                // photos is the list held inside the response map, so clearing it
                                // also empties that list for the super.onSuccess call below.
                                photos.clear();
                                handler.onSuccess(media.toArray(new Media[media.size()]));
                                //with total count
                                handler.onSuccess(media.toArray(new Media[media.size()]), count);
                                media.clear();
                            }
                        }
                    }
                }
                super.onSuccess(data, formErrors, success);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> error, ArrayList<ApiMessage> formErrors) {
                // Transport or API failure; the handler gets only the generic error.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, error, formErrors);
            }
        });
    }

    /**
     * Upload Gallery Image
     * @param image Gallery Image
     * @param handler Response Handler
     */
    public void saveImage(GalleryImage image, final MediaResponseHandler handler) {
        // The bitmap passes through Media.asByteArray with PNG format, and the resulting stream
        // becomes the uploaded file part.
        ByteArrayInputStream stream = Media.asByteArray(image.getBitmap(), Bitmap.CompressFormat.PNG);

        //params
        RequestParams params = new RequestParams();
        params.put("permissions", image.getPermissions());
        params.put("description", image.getDescription());
        // Sent as a multipart file field named multiUpload, with file name multiUpload.png and
        // type image/png.
        params.put("multiUpload", stream, "multiUpload.png", "image/png");

        String method = saveImageMethod;
        // A positive id is appended to the path; for example, id 57 posts to media/save_image/57.
        // An id of 0 or less posts to the bare path.
        if(image.getId()>0) {
            method = saveImageMethod + "/" + image.getId();
        }

        //post
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, final ArrayList<ApiMessage> formErrors, ArrayList<ApiMessage> success) {
                //form errors
                if(!formErrors.isEmpty()) {
                    // A single form_error whose text parses to 0, such as "0" or "0.0", counts as
                    // success with no messages. Parsing as double and then truncating accepts both
                    // forms; a text that is no number is an error like any other.
                    if(formErrors.size()==1 && formErrors.get(0).getName().equals("form_error") && (int)NumberUtils.toDouble(formErrors.get(0).getText(), 1)==0) {
                        handler.onSuccess(new String[]{});
                    } else {
                        // Any other form errors are reported as failure with all their texts.
                        ArrayList<String> formErrorsArray = new ArrayList<>();
                        for(ApiMessage message : formErrors) {
                            formErrorsArray.add(message.getText());
                        }
                        handler.onFailure(formErrorsArray.toArray(new String[formErrorsArray.size()]));
                        formErrorsArray.clear();
                    }
                } else {
                    // With no form errors, the texts of the success messages are passed on; this
                    // array may be empty.
                    ArrayList<String> messages = new ArrayList<>();
                    for(ApiMessage message : success) {
                        messages.add(message.getText());
                    }
                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }
                super.onSuccess(data, formErrors, success);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> error, ArrayList<ApiMessage> formErrors) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, error, formErrors);
            }
        });

    }

    /**
     * Delete Image
     * @param media Gallery Media
     * @param handler Response Handler
     */
    public void deleteImage(Media media, final MediaResponseHandler handler) {
        //params
        RequestParams params = new RequestParams();
        // Only the media id is sent.
        params.put("id", media.getId());

        //post
        ApiClient.getInstance().post(deleteImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, final ArrayList<ApiMessage> formErrors, ArrayList<ApiMessage> success) {
                //form errors
                if(!formErrors.isEmpty()) {
                    ArrayList<String> formErrorsArray = new ArrayList<>();
                    for(ApiMessage message : formErrors) {
                        formErrorsArray.add(message.getText());
                    }
                    handler.onFailure(formErrorsArray.toArray(new String[formErrorsArray.size()]));
                    formErrorsArray.clear();
                } else {
                    // Unlike the gallery listing, a missing "data" key here is a failure.
                    if(!data.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> mData=null;
                        try{
                            mData=(Map<String, Object>)data.get("data");
                        }catch(Exception e){Base.crashReport(e, CrashLoggingLevel.API);}
                        if(mData==null) mData=new LinkedTreeMap<>();
                        if(!mData.containsKey("status")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            int status=0;
                            try{
                                // The value is parsed as a double and then truncated, so "1" and
                                // "1.0" both give 1. An unparseable value is reported and leaves
                                // status at 0, which leads to failure.
                                status=(int)Double.parseDouble(String.valueOf(mData.get("status")));
                            }catch(Exception e){Base.crashReport(e, CrashLoggingLevel.API);}
                            // Only a status of exactly 1 counts as a successful delete.
                            if(status==1) {
                                ArrayList<String> messages = new ArrayList<>();
                                // Server success messages are preferred; without any, the local
                                // success_delete_photo string is used, so the handler always gets
                                // at least one message.
                                if(success.size()>0) {
                                    for(ApiMessage message : success) {
                                        messages.add(message.getText());
                                    }
                                } else {
                                    messages.add(Base.getInstance().getString(R.string.success_delete_photo));
                                }
                                handler.onSuccess(messages.toArray(new String[messages.size()]));
                                messages.clear();
                            } else {
                                // Any status other than 1 reports the generic API error.
                                handler.onFailure(Base.getApiError());
                            }

                        }
                    }
                }
                super.onSuccess(data, formErrors, success);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> error, ArrayList<ApiMessage> formErrors) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, error, formErrors);
            }
        });

    }

    /**
     * Endpoint paths passed to ApiClient.post; saveImage may add "/" plus the image id to its
     * path.
     */
    private final static String saveImageMethod = "media/save_image";
    private final static String deleteImageMethod = "media/delete_media";
    private final static String getListMethod = "media/get_list";


}
