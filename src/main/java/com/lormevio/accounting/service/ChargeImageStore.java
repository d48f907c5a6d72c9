/*
 * Declares the Rx contract for charge image rows. It covers saving a new or changed image; by
 * image id, deleting an image, loading it for upload and reporting its upload as done; and listing
 * every image pending upload.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import java.util.List;

import rx.Observable;

/**
 * Charge images. Implemented by sync2/ChargeImageRepository.
 */
public interface ChargeImageStore {

    Observable<Integer> saveChargeImage(Context context, ChargeImage createOrModifyChargeImage);

    Observable<Integer> deleteChargeImage(Context context, String imageId);

    Observable<ChargeImage> getChargeImageToUpload(Context context, String imageId);

    Observable<Boolean> onChargeImageUploadOk(Context context, String imageId);

    Observable<List<ChargeImage>> getAllImagesToUpload(Context context);
}
