/*
 * Uploads the user's profile picture from the URI stored in config under "image_temp". The image
 * is resized, compressed to JPEG and put under profile/<user id>/<random name>; then a 100x100
 * thumbnail goes under the same folder's thumb path. When both uploads succeed, the old images are
 * deleted, the user's URLs are replaced, the config entry is cleared, user and presence are
 * updated, and an "updateME" local broadcast is sent. The static running flag, lastProgress and
 * receiver list are shared by all instances, so a screen can register at any time and receive
 * start, progress and threadCancelled calls.
 */
package com.pelnono.chat.app.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadImageProfileTask extends AsyncTask<String, Integer, String> {

	private User user;
	FirebaseStorage storage = FirebaseStorage.getInstance();
	String uid;
	/**
	 * Set true in doInBackground and set false in doUpload's success and failure callbacks.
	 * Because the uploads are asynchronous, it stays true after doInBackground returns.
	 */
	public static boolean running = false;
	private static List<NotifyProgress> receiveProgress = new ArrayList<NotifyProgress>();
	public static int lastProgress = 0;
	
	/**
	 * A receiver registered mid-upload is sent start and the last percentage at once, so it
	 * catches up.
	 */
	public static void registerReceiveProgress(NotifyProgress receiver) {
		receiveProgress.add(receiver);
		if (running) {
			receiver.start();
			receiver.onProgress(lastProgress);
		}
	}
	
	public static void unregisterReceiveProgress(NotifyProgress receiver) {
		receiveProgress.remove(receiver);
	}
	
	/**
	 * The user is captured once; its image URLs are overwritten on success and this same object is
	 * then saved.
	 */
	public UploadImageProfileTask() {
		this.user = UserController
				.getInstance().getUser();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Firebase listeners call this directly, so receivers are notified on the callback thread.
		// lastProgress is kept for receivers that register later.
		lastProgress = values[0];
		for (NotifyProgress receiver : receiveProgress) {
			receiver.onProgress(lastProgress);
		}
		super.onProgressUpdate(values);
	}

	private void doUpload() throws InterruptedException {
		try {
			// A random name means every upload creates new objects; the previous ones are deleted
			// only after both uploads succeed.
			String fileUpload = ConfigController.getInstance().getConfig("image_temp");
			this.uid = UUID.randomUUID().toString() + ".jpeg";

			final StorageReference profileImage = storage.getReference()
					.child("profile").child(user.id).child(uid);

			Uri file = Uri.parse(fileUpload);

			Bitmap bitmap = MediaStore.Images.Media.getBitmap(MyApplication
					.getAppContext().getContentResolver(), file);

			bitmap = AppUtils.resizeImage(bitmap, 640);

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytesOut);
			// Recycled straight after compression; the thumbnail step decodes the source URI
			// again.
			bitmap.recycle();
			byte[] byteArray = bytesOut.toByteArray();

			StorageMetadata metadata = new StorageMetadata.Builder()
					.setContentType("image/jpg")
					.setCacheControl("max-age=31536000").build();

			System.gc();
			
			UploadTask uploadTask = profileImage.putBytes(byteArray, metadata);

			uploadTask
					.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
							try {

								System.gc();

								// 90 marks the main upload as finished; percentages from the
								// progress listener come before it.
								onProgressUpdate(90);

								Bitmap bitmap = AppUtils.scaleCenterCrop(
										MediaStore.Images.Media.getBitmap(
												MyApplication.getAppContext()
														.getContentResolver(),
												file), 100, 100);
								ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 75,
										bytesOut);
								bitmap.recycle();
								byte[] byteArray = bytesOut.toByteArray();

								System.gc();

								StorageMetadata metadata = new StorageMetadata.Builder()
										.setContentType("image/jpg")
										.setCacheControl("max-age=31536000")
										.build();

								final StorageReference profileThumb = storage
										.getReference().child("profile")
										.child(user.id).child("thumb")
										.child(uid);

								UploadTask uploadTask = profileThumb
										.putBytes(byteArray, metadata);

								uploadTask
										.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
											@Override
											public void onSuccess(
													final UploadTask.TaskSnapshot taskSnapshot2) {

												System.gc();

												onProgressUpdate(100);

												// Old images are located from their stored download
												// URLs and deleted without waiting for the result;
												// empty or null URLs are skipped.
												if (user.userDetail.imgProfile != null
														&& !user.userDetail.imgProfile
																.isEmpty()) {
													StorageReference p = storage
															.getReferenceFromUrl(user.userDetail.imgProfile);
													p.delete();
												}
												if (user.userDetail.imgProfileThumb != null
														&& !user.userDetail.imgProfileThumb
																.isEmpty()) {
													StorageReference p = storage
															.getReferenceFromUrl(user.userDetail.imgProfileThumb);
													p.delete();
												}

												user.userDetail.imgProfile = taskSnapshot
														.getDownloadUrl()
														.toString();
												user.userDetail.imgProfileThumb = taskSnapshot2
														.getDownloadUrl()
														.toString();

												// Clearing the source entry means a finished upload
												// is not picked up again.
												ConfigController.getInstance()
														.insert("image_temp",
																"");
												UserController.getInstance()
														.update(user);
												PresenceController
														.getInstance()
														.update(
																user);

												Intent registrationComplete = new Intent(
														"updateME");

												LocalBroadcastManager
														.getInstance(
																MyApplication
																		.getAppContext())
														.sendBroadcast(
																registrationComplete);

												running = false;
											}
										});

								uploadTask
										.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(@NonNull Exception exception) {
												//Firebase logar
												FirebaseCrash.log("Falha ao enviar image perfil thumb");
												FirebaseCrash.report(exception);
												System.gc();
												// Both the main object and the thumbnail reference
												// are deleted when the thumbnail upload fails.
												profileImage.delete();
												profileThumb.delete();
												for (NotifyProgress receiver : receiveProgress) {
													receiver.threadCancelled();
												}
												running = false;
											}
										});
							} catch (Exception e) {
								//Firebase logar
								FirebaseCrash.log("Falha ao enviar image perfil thumb");
								FirebaseCrash.report(e);
								Log.e("upload", e.getMessage(), e);
								System.gc();
								// An error while building the thumbnail deletes only the main
								// object, since no thumbnail upload was started.
								profileImage.delete();
								for (NotifyProgress receiver : receiveProgress) {
									receiver.threadCancelled();
								}
								running = false;
							}
						}
					});

			uploadTask
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							//Firebase logar
							FirebaseCrash.log("Falha ao enviar image perfil");
							FirebaseCrash.report(exception);
							for (NotifyProgress receiver : receiveProgress) {
								receiver.threadCancelled();
							}
							running = false;
						}
					});

			uploadTask
					.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
						@Override
						public void onProgress(
								UploadTask.TaskSnapshot taskSnapshot) {
							// Example: 50000 of 200000 bytes gives 25.
							double progress = (100.0 * taskSnapshot
									.getBytesTransferred() / taskSnapshot
									.getTotalByteCount());
							onProgressUpdate(new Double(progress).intValue());
						}
					});
		} catch (Throwable e) {
			//Firebase logar
			FirebaseCrash.log("Falha ao enviar image perfil");
			FirebaseCrash.report(e);
			Log.e("UploadImageProfile", e.getMessage(), e);

			for (NotifyProgress receiver : receiveProgress) {
				receiver.threadCancelled();
			}
			running = false;
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Receivers are started before doUpload. doUpload only starts the upload and returns, and
		// the callbacks finish the work.
		running = true;
		try {
			for (NotifyProgress receiver : receiveProgress) {
				receiver.start();
			}
			doUpload();
		} catch (Throwable e) {
			//Firebase logar
			FirebaseCrash.log("Falha ao enviar image perfil");
			FirebaseCrash.report(e);
			Log.e("UploadImageProfile", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Callbacks for the shared upload state. The boolean returned by threadCancelled is ignored by
	 * every caller here.
	 */
	public interface NotifyProgress {
		boolean threadCancelled();
		void start();
		void onProgress(int percent);
	}
}
