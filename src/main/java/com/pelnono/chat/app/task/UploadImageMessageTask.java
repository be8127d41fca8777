/*
 * Sends one chat image to Firebase Storage. When no message is given, doInBackground creates and
 * stores one, then registers the task in uploads under the message id. It re-encodes the picture
 * as JPEG, keeps a local copy named by its MD5, and uploads the bytes. The work then runs as
 * chained callbacks: a successful main upload starts a 24x24 thumbnail upload, and a successful
 * thumbnail upload hands a SENT copy with both download URLs to MessageController.send. Failures
 * go to errorSend, and stopUpload cancels a task found through the map.
 */
package com.pelnono.chat.app.task;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppUtils;
import com.br.tallania.util.MD5;
import com.br.tallania.util.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class UploadImageMessageTask extends AsyncTask<Void, Integer, String> {

	MessageController msgController = MessageController.getInstance();
	FirebaseStorage storage = FirebaseStorage.getInstance();
	TalkChat talk;
	String path;
	MessageTypeImage msg;
	Uri file;
	String uid;
	UploadTask uploadTask;
	UploadTask uploadThumbTask;
	
	/**
	 * Keyed by message id. An entry is added in doInBackground and removed only after both uploads
	 * succeed or by stopUpload; errorSend leaves it in place.
	 */
	public static ConcurrentHashMap<Long, UploadImageMessageTask> uploads = new ConcurrentHashMap<Long, UploadImageMessageTask>();
	
	/**
	 * Calls onCancelled directly as well as cancel(true), so the storage cancel or cleanup runs
	 * even when the AsyncTask itself has already finished. An unknown id does nothing.
	 */
	public static void stopUpload(Long id) {
		Log.i("UploadImages", "stopUpload");
		synchronized (uploads) {
			if (uploads.containsKey(id)) {
				uploads.get(id).cancel(true);
				uploads.get(id).onCancelled();
				uploads.remove(id);
			}
		}
	}
	
	/**
	 * When msg is non-null, path is never read; the source image comes from msg's url.
	 */
	public UploadImageMessageTask(TalkChat talk, String path, MessageTypeImage msg) {
		this.path = path;
		this.msg = msg;
		this.talk = talk;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			//Create message in the database
			if (this.msg == null) {
				// Url and thumb url both start as the local path, so the stored message can be
				// shown before any upload finishes.
				this.msg = new MessageTypeImage("", true);
				this.msg.setType(MessageType.IMAGE);
				this.msg.setStatus(StatusType.SEND);
				this.msg.setIdProfile(this.talk.getIdProfile());
				this.msg.setDateSent(new Date());
				this.msg.setIdDeviceFrom(AppUtils.defaultRandomString());
				this.msg.setStarted(true);
				this.msg.setFinished(false);
				this.msg.setFailed(false);
				this.msg.setUrl(this.path);
				this.msg.setUrlThumb(this.path);
				long id = this.msgController.insert(this.msg, this.talk);
				this.msg.setId(id);
			}
			
			// Registered before any image work so that stopUpload can reach a task still in
			// progress; a reused id replaces the earlier entry.
			uploads.put(this.msg.getId(), this);
			
			this.msg.setStarted(true);
			this.msg.setFinished(false);
			this.msg.setFailed(false);

			this.file = Uri.parse(this.msg.getUrl());
			
			Bitmap bitmap;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(MyApplication.getAppContext().getContentResolver(), this.file);
			} catch (Exception e) {
				this.file = Uri.parse("file://"+ this.msg.getUrl());
				bitmap = MediaStore.Images.Media.getBitmap(MyApplication.getAppContext().getContentResolver(), this.file);
			}
			
			bitmap = AppUtils.resizeImage(bitmap, 640);
			
			
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytesOut);
			byte[] byteArray = bytesOut.toByteArray();
			// The size is the byte count of the quality-75 JPEG, not of the source file.
			this.msg.setSize(bytesOut.size());
			

			// The name is the MD5 of the JPEG bytes, so an identical result reuses the same local
			// file name and the same storage names. An existing local file is deleted and
			// rewritten.
			this.uid = MD5.calculateMD5(byteArray) + ".jpeg";
			File albumF = StorageUtils.getAlbumStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name));
			File imageF = new File(albumF, this.uid);

			if (imageF.exists()) {
				imageF.delete();
			}

			FileOutputStream fos = new FileOutputStream(imageF);
			// The local copy is compressed again from the bitmap, so it must be written before
			// recycle below.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.close();
			bitmap.recycle();

			// The message now points at the album copy; the copy is saved through the controller
			// and scanned so it shows as image/jpeg media.
			this.msg.setUrl(imageF.getPath());
			MessageController.getInstance().updateImageDetails(this.msg);

			MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[] {imageF.getPath()}, new String[] {"image/jpeg"}, null);

			MessageController.getInstance().notifyMessageChanged(this.msg);
			
			StorageReference messages = storage.getReference()
					.child("messages")
					.child(this.msg.getIdProfile())
					.child(this.uid);

			// Create file metadata including the content type
			StorageMetadata metadata = new StorageMetadata.Builder()
					.setContentType("image/jpg")
					.setCacheControl("max-age=31536000")
					.build();

			System.gc();
			
			// The upload runs asynchronously and listeners are attached afterwards. doInBackground
			// returns "{}" at once, so its result never reflects the upload's outcome.
			this.uploadTask = messages.putBytes(byteArray, metadata);
			
			// Final copy so that the nested listeners can delete the main object when the
			// thumbnail step fails.
			final StorageReference messages2 = messages;
	
			this.uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
					// Upload succeeded
					try {
						System.gc();
						// Called directly rather than through publishProgress, so it only sets
						// msg's progress on the callback thread.
						onProgressUpdate(90);
						
						// The thumbnail is decoded again from the source URI, not from the resized
						// copy, then center-cropped to 24x24 and compressed at quality 60.
						Bitmap bitmap = AppUtils.scaleCenterCrop(MediaStore.Images.Media.getBitmap(MyApplication.getAppContext().getContentResolver(), file), 24,24);
						ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytesOut);
						bitmap.recycle();
						final byte[] byteArray = bytesOut.toByteArray();
						
						System.gc();
						
						StorageMetadata metadata = new StorageMetadata.Builder()
								.setContentType("image/jpg")
								.setCacheControl("max-age=31536000")
								.build();
						
						final StorageReference messagesThumb = storage.getReference()
								.child("messages")
								.child(msg.getIdProfile())
								.child("thumb")
								.child(uid);
						
						uploadThumbTask = messagesThumb.putBytes(byteArray, metadata);
						uploadThumbTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(final UploadTask.TaskSnapshot taskSnapshotThumb) {
								System.gc();
								onProgressUpdate(100);
								
								// A fresh message is sent rather than msg. It carries msg's id and
								// device id, and its size comes from the uploaded object's
								// metadata.
								MessageTypeImage msgSend = new MessageTypeImage("", true);
								msgSend.setType(MessageType.IMAGE);
								msgSend.setStatus(StatusType.SENT);
								msgSend.setIdProfile(talk.getIdProfile());
								msgSend.setDateSent(new Date());
								msgSend.setId(msg.getId());
								msgSend.setIdDeviceFrom(msg.getIdDeviceFrom());
								msgSend.setStarted(false);
								msgSend.setFinished(true);
								msgSend.setFailed(false);
								msgSend.setProgress(100);
								msgSend.setSize(taskSnapshot.getMetadata().getSizeBytes());
								
								msgSend.setUrl(taskSnapshot.getDownloadUrl().toString());
								msgSend.setUrlThumb(taskSnapshotThumb.getDownloadUrl().toString());
								
								MessageController.getInstance().send(msgSend, talk);
								
								uploads.remove(msg.getId());
								
								msg.setFinished(true);
								msg.setStarted(false);
								msg.setStatus(StatusType.SENT);
							}
						});
						
						uploadThumbTask.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception exception) {
								// The already uploaded main image is removed before the failure is
								// reported.
								messages2.delete();
								errorSend(exception);
							}
						});
												
					} catch (Exception e) {
						messages2.delete();
						errorSend(e);
					}
				}
			});
	
			this.uploadTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					errorSend(exception);
				}
	
	
	
			});
	
			this.uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
					// Example: 30000 of 120000 bytes gives 25.0, which truncates to 25. The later
					// calls with 90 and 100 follow this.
					double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot
							.getTotalByteCount());
					onProgressUpdate(new Double(progress).intValue());
				}
			});
		} catch (Exception e) {
			errorSend(e);
		}
		return "{}";
	}
	
	/**
	 * Marks msg failed with progress 0, tells the listeners, and deletes any object whose upload
	 * already succeeded. The entry in uploads is kept.
	 */
	private void errorSend(Exception e) {
		//Firebase logar
		FirebaseCrash.log("Falha ao enviar image");
		FirebaseCrash.report(e);
		
		this.msg.setStarted(false);
		this.msg.setFailed(true);
		this.msg.setProgress(0);
		MessageController.getInstance().notifyMessageChanged(this.msg);
		
		// Only an upload that finished successfully has a snapshot whose reference can be deleted.
		// Uploads still running are not touched here.
		if (this.uploadTask != null && this.uploadTask.isSuccessful()) {
			try {
				this.uploadTask.getResult().getStorage().delete();
			} catch (Exception e2) {
				Log.e("UPLOAD", "Erro upload", e2);
			}
		}
		if (this.uploadThumbTask != null && this.uploadThumbTask.isSuccessful()) {
			try {
				this.uploadThumbTask.getResult().getStorage().delete();
			} catch (Exception e2) {
				Log.e("UPLOAD", "Erro upload", e2);
			}
		}		
	}
	
	@Override
	protected void onCancelled() {
		Log.i("UploadImages", "onCancelled");
		if (this.uploadTask != null) {
			if (this.uploadTask.isInProgress()) {
				this.uploadTask.cancel();
			} else {
				// getResult throws when the task failed or was cancelled; that exception is only
				// logged.
				try {
					UploadTask.TaskSnapshot im = this.uploadTask.getResult();
					im.getStorage().delete();
				} catch (Exception e2) {
					Log.e("UPLOAD", "Erro upload", e2);
				}
			}
		}
		if (this.uploadThumbTask != null) {
			if (this.uploadThumbTask.isInProgress()) {
				this.uploadThumbTask.cancel();
			} else {
				try {
					UploadTask.TaskSnapshot im = this.uploadThumbTask.getResult();
					im.getStorage().delete();
				} catch (Exception e2) {
					Log.e("UPLOAD", "Erro upload", e2);
				}
			}
		}
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only the message's progress field changes; no listener is notified here.
		this.msg.setProgress(values[0]);
	}
	
}
