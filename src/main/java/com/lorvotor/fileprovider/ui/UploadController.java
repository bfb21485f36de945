/*
 * Lets the user pick a file and uploads it into the target folder. execute2 stores the command
 * context, which the dialogs and the task need later, then asks the picker helper for a file; the
 * pick callback starts an UploadTask. The task shows a cancelable progress dialog and checks in
 * the background whether the name is taken. It then asks to replace, hands an error to the dialog
 * error handler with a retry of the same upload, or shows a success toast. Each confirmation and
 * each retry starts a fresh task.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.FilePickerHelper;
import com.lorvotor.shareplus.ui.TransferProgressDialog;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.FragmentCommand;
import com.lorvotor.shareplus.ui.model.FileModel;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;

public final class UploadController<TActivity extends Activity & ActivityResultRegistry> extends FragmentCommand implements FilePickerHelper.PickCallback {
	private final FilePickerHelper registrar;
	/**
	 * Null until execute2 runs; the task and the dialogs read it, so execute2 must come before any
	 * file is selected.
	 */
	private CommandContext commandContext;
	private final String targetId;
	private final TActivity activity;

	public UploadController(String targetId, FilePickerHelper registrar, TActivity activity) {
		this.targetId = targetId;
		this.registrar = registrar;
		this.activity = activity;
	}

	@Override
	public String getTitle(Resources resources) {
		return null;
	}

	@Override
	public CommandType getType() {
		return null;
	}

	@Override
	public void execute2(CommandContext commandContext) {
		this.commandContext = commandContext;
		register();
	}

	private void register() {
		// The picker calls onFileSelected on this controller once a file is chosen.
		registrar.pick(this);
	}

	@Override
	public void onFileSelected(FileModel file) {
		upload(file, false);
	}

	private void upload(FileModel item, boolean replace) {
		// An AsyncTask runs only once, so every attempt builds a new one.
		new UploadTask(item, replace).execute();
	}

	private void showReplaceDialog(final FileModel item) {
		CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(commandContext.getContext());
		builder.setTitleResId(R.string.turn_into_replace_title);
		builder.setMessageResId(R.string.fp_filename_in_use_replace_confirmation);
		// A null listener means No just closes the dialog, and nothing is uploaded.
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passing true skips the name check, so the upload replaces the existing item.
				upload(item, true);
			}
		});
		builder.show();
	}

	private final class UploadTask extends AsyncTask<Void, Long, Void> {
		private CancelableProgress progressReporter;

		/**
		 * Set when the name is taken and replace is false; nothing is uploaded in that case.
		 */
		private boolean unchanged;
		private FPException error;
		private final boolean replace;
		private final FileModel item;
		private TransferProgressDialog progressDialog;

		UploadTask(FileModel item, boolean replace) {
			this.item = item;
			this.replace = replace;
			// Progress is posted through publishProgress, so onProgressUpdate applies it to the
			// dialog on the UI thread.
			this.progressReporter = new CancelableProgress(new CancelSignal(), new ProgressListener() {
				@Override
				public void onProgress(long loaded, long total) {
					publishProgress(loaded, total);
				}
			});
		}

		private void cancelUpload() {
			cancel(true);
			// Cancelling the task alone does not reach the signal passed to uploadItem through
			// progressReporter, so the signal is cancelled as well.
			progressReporter.getSignal().cancel();
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		private void showProgress() {
			progressDialog = TransferProgressDialog.createUploadDialog(commandContext.getContext(), new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelUpload();
				}
			});
			progressDialog.setTitle(item.getName());
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Provider provider = FileProviderRegistry.getInstance().getProvider();
			try {
				// A true result from checkAccess is treated as the name being taken. With replace
				// set the check is skipped.
				if (!replace && provider.checkAccess(item.getName(), targetId)) {
					unchanged = true;
				} else {
					String itemId = provider.uploadItem(targetId, item.getName(), item.getPath(), replace, progressReporter);
					// After the upload, the item handler gets the new item's id and observers of
					// the target folder's item URI are told it changed.
					CoreRegistry.getInstance().getItemHandler().onMessage(itemId);
					commandContext.getContext().getContentResolver().notifyChange(FileProviderContract.ItemColumns.buildItemUri(targetId), null);
				}
			} catch (FPException e) {
				// The failure is kept for onPostExecute, which handles it on the UI thread.
				this.error = e;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			updateProgress(values);
		}

		protected void updateProgress(Long... values) {
			// Values arrive in pairs of loaded and total from the progress listener.
			long transferred = values[0], total = values[1];
			progressDialog.setProgress(transferred, total);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishUpload(result);
		}

		protected void finishUpload(Void result) {
			dismissProgress();
			// The name check result wins over an error, because only one of them can be set in a
			// run.
			if (unchanged) {
				showReplaceDialog(item);
			} else if (error != null) {
				CoreRegistry.getInstance().getDialogUi().handle(error, activity, targetId, new ErrorHandler.RetryCallback() {
					@Override
					public void onRetry() {
						// The retry keeps the same replace flag as the failed attempt.
						upload(item, replace);
					}
				});
			} else {
				Toast.makeText(commandContext.getContext(), R.string.file_uploaded, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task gets no onPostExecute, so the progress dialog is closed here and no
			// toast or error appears.
			dismissProgress();
		}

		private void dismissProgress() {
			progressDialog.dismiss();
		}

	}
}
