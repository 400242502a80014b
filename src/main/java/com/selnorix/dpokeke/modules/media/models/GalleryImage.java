package com.selnorix.dpokeke.modules.media.models;

import android.graphics.Bitmap;

/**
 * Gallery Image Holder
 */
public class GalleryImage {

    /**
     * Image Id
     */
    private int id=0;
    /**
     * Image File
     */
    private Bitmap bitmap;
    /**
     * Description
     */
    private String description="";
    /**
     * Permissions
     */
    private int permissions=4;

    /**
     * Get Id
     * @return id
     */
    public int getId(){return id;}
    /**
     * Set Id
     * @param value Image Id
     * @return GalleryImage
     */
    public GalleryImage setId(int value){id=value;return this;}

    /**
     * Get Description
     * @return description
     */
    public String getDescription(){return description;}
    /**
     * Set Description
     * @param value Description
     * @return GalleryImage
     */
    public GalleryImage setDescription(String value){description=value;return this;}

    /**
     * Get Permissions
     * @return permissions
     */
    public int getPermissions(){return permissions;}
    /**
     * Set Permissions
     * @param value Permissions
     * @return GalleryImage
     */
    public GalleryImage setPermissions(int value){permissions=value;return this;}

    /**
     * Get Bitmap
     * @return bitmap
     */
    public Bitmap getBitmap(){return bitmap;}
    /**
     * Set Bitmap
     * @param file Bitmap file
     * @return GalleryImage
     */
    public GalleryImage setBitmap(Bitmap file){bitmap=file;return this;}

}
