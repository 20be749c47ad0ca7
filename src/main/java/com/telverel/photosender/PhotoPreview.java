package com.telverel.photosender;

/**
 * The photo screen of the "photo sender" and "mobishow-pro" variants. WPSClientAdapter casts the
 * photo screen to Photo, so this is the same screen.
 */
public class PhotoPreview extends Photo {
}
