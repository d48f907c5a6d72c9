/*
 * Keeps charge images in the local database, tracks their upload state in istatus and exposes each
 * step as an RxJava Observable. Saving an image sets its status to 0 and copies its directory
 * paths onto the charge that has the same id. Handing images out for upload moves them to status
 * 1. A confirmed upload deletes the row only if it is still at 1, so a save in between keeps the
 * image queued. Deleting an image removes its row and clears the charge's image paths.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.service.ChargeImageStore;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ChargeImageRepository implements ChargeImageStore {
    Logger logger = new Logger();

    /**
     * Emits the createOrUpdate change count plus the number of charge rows updated. Example: 2
     * means the image row and one charge row were both written. SQL failures go to onError.
     */
    @Override
    public Observable<Integer> saveChargeImage(Context context, final ChargeImage createOrModifyChargeImage) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                createOrModifyChargeImage.setUpdateTime(new Date());
                // Status 0 puts the image back in line for upload, even if it had already been
                // handed out at 1.
                createOrModifyChargeImage.setStatus(0);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                int count = 0;
                try {
                    count = dbHelper.getChargeImageDao().createOrUpdate(createOrModifyChargeImage).getNumLinesChanged();
                    String url = createOrModifyChargeImage.getImageName();
                    String thumbUrl = createOrModifyChargeImage.getThumbImageName();
                    // Only the directory part of each name is kept: a name such as a/b/c.jpg gives
                    // a/b. A name without a separator makes substring throw an exception that is
                    // not an SQLException, so this catch does not handle it.
                    url = url.substring(0, url.lastIndexOf(File.separator));
                    thumbUrl = thumbUrl.substring(0, thumbUrl.lastIndexOf(File.separator));
                    // The image id doubles as the charge id, so a charge row is updated only when
                    // its ichargeid equals the image id.
                    count += dbHelper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = ?, thumburl = ? where ichargeid = ? "
                            , url, thumbUrl, createOrModifyChargeImage.getImageId());
                    subscriber.onNext(count);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("insertOrUpdateChargeImage failed");
                    subscriber.onError(e);

                }
            }
        });
    }

    /**
     * Hard-deletes the image row, sets both image paths to null on the charge with the same id,
     * and emits the sum of the two counts.
     */
    @Override
    public Observable<Integer> deleteChargeImage(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                int count = 0;
                try {
                    count = dbHelper.getChargeImageDao().deleteById(imageId);
                    count += dbHelper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = null, thumburl = null where ichargeid = ? ", imageId);
                    subscriber.onNext(count);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("deleteChargeImage failed");
                    subscriber.onError(e);

                }
            }
        });
    }

    /**
     * Moves the image to status 1 if it is not there already, marking it as handed out, then emits
     * the row. An unknown id makes queryForId return null, and the status check then throws.
     */
    @Override
    public Observable<ChargeImage> getChargeImageToUpload(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ChargeImage>() {
            @Override
            public void call(Subscriber<? super ChargeImage> subscriber) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = dbHelper.getChargeImageDao();
                    ChargeImage image = dao.queryForId(imageId);
                    if (image.getStatus() != 1) {
                        image.setStatus(1);
                        dao.update(image);
                    }
                    // The row is read again after the update, so the emitted image shows status 1.
                    subscriber.onNext(dbHelper.getChargeImageDao().queryForId(imageId));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("getChargeImageToUpload failed");
                    subscriber.onError(e);

                }
            }
        });
    }

    @Override
    public Observable<Boolean> onChargeImageUploadOk(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = dbHelper.getChargeImageDao();

                    // If the image was saved again since it was handed out, its status is back to
                    // 0, or its row is gone. Then nothing is deleted, a row at 0 is kept for
                    // another upload, and false is emitted.
                    DeleteBuilder<ChargeImage, String> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where().idEq(imageId).and().eq("istatus", 1);
                    subscriber.onNext(deleteBuilder.delete() > 0);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("onChargeImageUploadOk failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets every image row to status 1, then emits all rows. Each image saved before this call
     * thus counts as handed out, and onChargeImageUploadOk can delete it once its upload succeeds.
     */
    @Override
    public Observable<List<ChargeImage>> getAllImagesToUpload(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeImage>>() {
            @Override
            public void call(Subscriber<? super List<ChargeImage>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = dbHelper.getChargeImageDao();
                    UpdateBuilder<ChargeImage,String> builder = dao.updateBuilder();
                    builder.updateColumnValue("istatus",1);
                    builder.update();
                    subscriber.onNext(dao.queryForAll());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("getAllImagesToUpload failed");
                    subscriber.onError(e);

                }
            }
        });
    }
}
