/*
 * Sends and receives files over RCS through each registered SIP account's SDK file-transfer API.
 * sendFile copies the content uri and starts an SDK send, while onIncomingFileTransferEvent
 * accepts every offer for a known account into a free file name. Both record a
 * FileTransferDataObject in mTransfers, keyed by the SDK transfer. onFileTransferEndedEvent
 * removes that record and writes a file-transfer message into the partner's IM session. Handlers
 * are added when a SIP account registers and again on each send.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferDataObject.FileTransferType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.SipFileTransferApi;
import com.rendator.sdk.handler.SipFileTransferHandler;
import com.rendator.sdk.pb.Filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * RCS file transfer through the SDK's file transfer module of each registered SIP account. A file
 * to send is copied into the app's SentFiles folder, from which the SDK reads it; a file offered
 * is taken at once into the ReceivedFiles folder. A transfer that ends shows in its chat as a file
 * transfer message that holds the file's path.
 */
public class FileTransferController extends RCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions>
		implements IFileTransferCtrlActions, IAccountsCtrlObserver, SipFileTransferHandler {

	private static final String TAG = FileTransferController.class.getSimpleName();

	private IController mController;
	private Context mContext;
	private IImCtrlEvents mImCtrl;
	private RegistrationManager mRegMngr;
	/**
	 * Transfers not yet ended; the end event removes each entry, and unusedFile treats their paths
	 * as taken.
	 */
	private final Map<SipFileTransfer, FileTransferDataObject> mTransfers = new HashMap<SipFileTransfer, FileTransferDataObject>();

	@Override
	public IFileTransferCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mContext = aContext;
		mImCtrl = (IImCtrlEvents) aController.getImCtrl().getEvents();
		mRegMngr = SipStackManager.getInstance().getRegistrationManager();
		aController.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void sendFile(ImSession aSession, Uri aFileUri) {
		// With no session, or no SDK account for its account id, nothing is copied and nothing is
		// sent.
		SipAccount sipAccount = aSession == null ? null : mRegMngr.getSipAccount(aSession.getAccountId());
		File file = sipAccount == null ? null : copy(aFileUri);
		if (file == null) {
			Log.e(TAG, "sendFile: " + aFileUri + " not sent");
			return;
		}
		FileTransferDataObject transfer = new FileTransferDataObject(aSession.getAccountId(), aSession.getRemoteAddress(), file.getPath(), FileTransferType.Outgoing);
		transfer.fileSize = file.length();
		// The handler is added on every send, so this transfer's end reaches
		// onFileTransferEndedEvent.
		SipFileTransferApi.get(sipAccount).addHandler(this);
		SipFileTransfer sdkTransfer = SipFileTransferApi.get(sipAccount).sendFile(transfer.address, transfer.filePath);
		// The SDK handle later forms the end message's external id, and the map key lets the end
		// event find this record.
		transfer.handle = sdkTransfer.handle();
		mTransfers.put(sdkTransfer, transfer);
	}

	/** The folder of that name in the app's folder on the external storage. */
	private static File folder(String aName) {
		// e.g. SentFiles resolves to a folder of that name inside the application name's folder on
		// external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), Utils.getApplicationName() + "/" + aName);
		// The result is ignored: an existing folder also gives false, and a failed create shows up
		// when the file is written.
		folder.mkdirs();
		return folder;
	}

	/** Copies the file that the uri names into SentFiles, under its display name; null when it can't be read. */
	private File copy(Uri aFileUri) {
		ContentResolver resolver = mContext.getContentResolver();
		// Fallback name when the provider reports no display name.
		String name = aFileUri.getLastPathSegment();
		Cursor cursor = resolver.query(aFileUri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}
		// Only the name's last path element is kept, so the copy lands directly in SentFiles; an
		// existing file of that name is overwritten.
		File file = new File(folder("SentFiles"), new File(name).getName());
		try {
			InputStream in = resolver.openInputStream(aFileUri);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KiB blocks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			// Any read or write failure, runtime errors included, abandons the send; a partly
			// written copy stays in SentFiles.
			Log.e(TAG, "copy: " + aFileUri + " can't be read", e);
			return null;
		}
		return file;
	}

	@Override
	public void onIncomingFileTransferEvent(SipFileTransfer aTransfer, Filetransfer.FileTransferEvents.IncomingFileTransferEvent aEvent) {
		// Offers for an SDK account with no matching app account are rejected; all others are
		// accepted without asking the user.
		Account account = mRegMngr.getAccount(aTransfer.getApi().getAccount());
		if (account == null) {
			aTransfer.reject();
			return;
		}
		File file = unusedFile(folder("ReceivedFiles"), new File(aEvent.getFileName()).getName());
		FileTransferDataObject transfer = new FileTransferDataObject(account.getStr(EAccSetting.Nickname), aEvent.getFrom(), file.getPath(),
				aEvent.getFileSize(), FileTransferType.Incoming, aTransfer.handle(), 0);
		mTransfers.put(aTransfer, transfer);
		// The record is put into mTransfers before accepting, so a further offer of the same name
		// picks another path.
		aTransfer.accept(transfer.filePath);
	}

	/** A file of that name in the folder that neither exists nor is being received, numbered when the name is taken. */
	private File unusedFile(File aFolder, String aName) {
		// Splits at the last dot unless that dot is the first character: a.txt gives a and .txt,
		// while .profile stays whole as the base.
		int dot = aName.lastIndexOf('.');
		String base = dot > 0 ? aName.substring(0, dot) : aName;
		String ext = dot > 0 ? aName.substring(dot) : "";
		File file = new File(aFolder, aName);
		// Tries the name, then base (1)ext, base (2)ext and so on: with a.txt and a (1).txt
		// present, a (2).txt is returned.
		for (int i = 1; ; i++) {
			boolean taken = file.exists();
			for (FileTransferDataObject transfer : mTransfers.values())
				taken |= file.getPath().equals(transfer.filePath);
			if (!taken)
				return file;
			file = new File(aFolder, base + " (" + i + ")" + ext);
		}
	}

	/** The chat of the transfer's partner gets the file as a completed (or, when it failed, canceled) transfer. */
	@Override
	public void onFileTransferEndedEvent(SipFileTransfer aTransfer, Filetransfer.FileTransferEvents.FileTransferEndedEvent aEvent) {
		// Ends of transfers that are not recorded here are ignored.
		FileTransferDataObject transfer = mTransfers.remove(aTransfer);
		if (transfer == null)
			return;
		// Only status 200 counts as completed; any other code gives a Canceled message with the
		// progress as last recorded.
		boolean completed = aEvent.getStatusCode() == 200;
		Log.d(TAG, "transfer " + transfer.handle + " of " + transfer.filePath + " ended: " + aEvent.getStatusCode());
		if (completed)
			transfer.progress = 100;
		// The message goes into the session that startImSession returns for the record's account
		// and the partner address.
		ImSession session = mImCtrl.startImSession(transfer.accountId, ImpsUtils.unSipAddress(transfer.address), ImSession.ESessionType.eIM);
		InstantMessage message = new InstantMessage(session, transfer.type == FileTransferType.Incoming
				? InstantMessage.EInstantMessageType.IncomingFileTransfer : InstantMessage.EInstantMessageType.OutgoingFileTransfer, "");
		message.setFilePath(transfer.filePath);
		message.setFileSize(transfer.fileSize);
		message.setFileTransferHandle(transfer.handle);
		message.setFileProgress(transfer.progress);
		message.setFileTransferState(completed ? InstantMessage.EFileTransferState.Completed : InstantMessage.EFileTransferState.Canceled);
		// The handle and the creation time form the external id; e.g. handle 7 created at 1000 ms
		// gives ft:7:1000.
		message.setExternalId("ft:" + transfer.handle + ":" + message.getDateCreated().getTime());
		mImCtrl.updateMessageData(message);
	}

	/** A registered SIP account can be offered files. */
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Only registered SIP accounts get the handler; unregistering removes nothing here.
		SipAccount sipAccount = aAccount.getType() == EAccountType.Sip && aAccount.isRegistered() ? mRegMngr.getSipAccount(aAccount) : null;
		if (sipAccount != null)
			SipFileTransferApi.get(sipAccount).addHandler(this);
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}
}
