package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImConversationsHistory;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.UpdateSMSListTask;
import com.lanvino.common.controller.im.rogers.UpdateSMSListTaskOld;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.sip.SipUri;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.SipInstantMessageApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiChat;
import com.rendator.sdk.XmppApiMultiUserChat;
import com.rendator.sdk.XmppChat;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Im;
import com.rendator.sdk.pb.Xmppchat;
import com.rendator.sdk.pb.Xmppmultiuserchat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IAccountsCtrlObserver,
        IBillingCtrlObserver, IContactsCtrlObserver, IImCtrlEvents, ImConversationsHistory.ICallBack, ISmsSyncCtrlObserver,
        UpdateSMSListTask.ICallBack, IMigrateCtrlObserver, IPresenceCtrlObserver,
        IProvisioningCtrlObserver, ISettingsObserver, SipInstantMessageHandler, XmppChatHandler, XmppMultiUserChatHandler {

	private final static String LOG_TAG = ImController.class.getSimpleName();

    private static ImController mInstance = null;

	private ConcurrentHashMap<String, ImSession> mSessionsMap = new ConcurrentHashMap<String, ImSession>();
    private ConcurrentHashMap<SipInstantMessage, InstantMessage> mOutgoingSipMsgs = new ConcurrentHashMap<SipInstantMessage, InstantMessage>();
    private ConcurrentHashMap<String, InstantMessage> mOutgoingXmppMsgs = new ConcurrentHashMap<String, InstantMessage>();
	private ConcurrentHashMap<String, InstantMessage> mSentXmppMsgs = new ConcurrentHashMap<String, InstantMessage>();
    private HashMap<String, XmppChat> mXmppChatSessAlt = new HashMap<String, XmppChat>();
    private ArrayList<String> mChatRoomJidList = new ArrayList<String>();
	private HashMap<String, XmppMultiUserChat> mChatRoomJid2MUChatMap = new HashMap<String, XmppMultiUserChat>();
	private HashMap<XmppMultiUserChat, ImSession> mChat2ImSessionMap = new HashMap<XmppMultiUserChat, ImSession>();
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private IController mCtrl;
	private IContactsCtrlEvents mContactsCtrl;
	private RegistrationManager mRegMngr;
	private IBuddyCtrlEvents mBuddyCtrl;
    private ISmsSyncCtrlActions mSmsSyncCtrl;
	private boolean mIMPSEnabled = false;
    private boolean mSMSEnabled = false;
	private ESessionType mSessionType;
    private int mNoOfUnreadSMS;
	private int mNoOfUnreadIM;
    private int mNoOfUnreadSmsSessions;
    private int mNoOfUnreadImSessions;
	private boolean mImportInProgress;
    private Timer mUpdateLastMessageDates;
    private boolean mFeatureProvisioning;
    private boolean mSMSSyncEnabled;
    private AsyncTask<Void, Void, Boolean> mCheckSessionsTask;
	private int mComposingSipMsgState = 0;
	private final ReentrantLock mImUpdatingLock = new ReentrantLock();
    private String mOwner = null;
    private ImDatabaseHelper mImDbHelper;

    @Override
	public void onStartCtrl(IController aIController, Context aContext) {
		mCtrl = aIController;
		mAccountsCtrl = (IAccountsCtrlActions) mCtrl.getAccountsCtrl().getEvents();
		mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		mContactsCtrl = (IContactsCtrlEvents) mCtrl.getContactsCtrl().getEvents();
		mBuddyCtrl = (IBuddyCtrlEvents) mCtrl.getBuddyCtrl().getEvents();
        mSmsSyncCtrl = (ISmsSyncCtrlActions)mCtrl.getSmsSyncCtrl().getEvents();
		mRegMngr = SipStackManager.getInstance().getRegistrationManager();

		mNoOfUnreadSmsSessions = 0;
		mNoOfUnreadImSessions = 0;
		mNoOfUnreadSMS = 0;
		mNoOfUnreadIM = 0;

		mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
        mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);
        mSMSSyncEnabled = mSettingsCtrl.getBool(ESetting.FeatureRogersSmsSync);
        mFeatureProvisioning = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);
		mSessionType = ESessionType.eIM;

		if (!mIMPSEnabled && mSMSEnabled) {
			mSessionType = ESessionType.eSMS;
		}

		mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
		mCtrl.getContactsCtrl().getObservable().attachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
		mCtrl.getPresenceCtrl().getObservable().attachObserver(this);
		mCtrl.getBillingCtrl().getObservable().attachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().attachObserver(this);
        if (mSMSSyncEnabled) {
            mCtrl.getSmsSyncCtrl().getObservable().attachObserver(this);
        }
        if (mFeatureProvisioning) {
            mCtrl.getProvisioningCtrl().getObservable().attachObserver(this);
        }

        if (!mFeatureProvisioning) {
            mImDbHelper = ImDatabaseHelper.getInstance(mCtrl, mOwner);
        }

		mInstance = this;
	}

	public static ImController getInstance() {
		return mInstance;
	}

	@Override
	public void onReadyCtrl() {
        setAutoMsgDatesUpdate();
	}

	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "shutdown()");
		mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
		mCtrl.getContactsCtrl().getObservable().detachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getPresenceCtrl().getObservable().detachObserver(this);
		mCtrl.getBillingCtrl().getObservable().detachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().detachObserver(this);
        if (mSMSSyncEnabled) {
            mCtrl.getSmsSyncCtrl().getObservable().detachObserver(this);
        }
        if (mFeatureProvisioning) {
            mCtrl.getProvisioningCtrl().getObservable().detachObserver(this);
        }
        stopSessionCheckTask();
        if (mUpdateLastMessageDates != null) {
            mUpdateLastMessageDates.cancel();
            mUpdateLastMessageDates.purge();
        }
        ImDatabaseHelper.destroyInstance(mOwner);
        mOutgoingSipMsgs.clear();
        mOutgoingXmppMsgs.clear();
		mSentXmppMsgs.clear();
        mXmppChatSessAlt.clear();
        mChatRoomJidList.clear();
        mChatRoomJid2MUChatMap.clear();
		mChat2ImSessionMap.clear();
	}

	@Override    public IImCtrlEvents getEvents() {
		return this;
	}

    @Override
    public boolean sendTypingNotification(ImSession imSession, boolean sendNotification) {
        boolean retCode = false;
        if (imSession != null) {
            Account acc = mAccountsCtrl.getAccount(imSession.getAccountId());
			final int msgStateComposing = 1;
			final int msgSateIdle = 2;
			final int timeoutComposing = 15;
			final int timeoutIdle = 30;

			if ((acc == null) || (!acc.isRegistered())
			    || !isImPresenceEnabled(acc)
			    || (imSession.getSessionType() != ESessionType.eIM)) {
				return retCode;
			}

			String remoteAddr = imSession.getRemoteAddress();
			if ((acc.getType() == EAccountType.Sip)
			    && (sendNotification == (mComposingSipMsgState != msgSateIdle))) {
				SipAccount sipAcc = mRegMngr.getSipAccount(acc.getStr(EAccSetting.Nickname));
				SipInstantMessageApi api = SipInstantMessageApi.get(sipAcc);
                remoteAddr = ImpsUtils.toSipAddress(remoteAddr);
                if (!sendNotification) {
                    mComposingSipMsgState = msgStateComposing;
                }
                retCode = api.sendComposingMessage(remoteAddr, msgStateComposing, sendNotification ? timeoutIdle : 0, sendNotification ? timeoutComposing : 0);
            } else if ((acc.getType() == EAccountType.Xmpp)) {
                if (RegistrationManager.isXmppAvailable()) {
                    XmppChat xmppChat = mXmppChatSessAlt.get(remoteAddr);
					if (xmppChat != null) {
						retCode = xmppChat.setComposingMessage(sendNotification ? timeoutIdle : 0, sendNotification ? timeoutComposing : 0);
					}
				}
			}
		}
        return retCode;
	}

	@Override    public boolean sendMessage(InstantMessage message) {
        Log.d(LOG_TAG, "sendMessage()");
        boolean result = false;
        ImSession imSession = message.getImSession();
		MessageReturn MsgRtrn = new MessageReturn();

        if (imSession == null) {
            Log.e(LOG_TAG, "sendMessage - unexpected case: unable to get session");
        } else {
            if (message.getMessageType() == EInstantMessageType.Local) {
                Log.d(LOG_TAG, "addImToSession(" + imSession.getRemoteAddress() + ", " + imSession.getAccountId() + ")");
                imSession.addImToSession(message);
                fireOnMessageReceived(message);
                result = true;
            } else {
                Account account = mAccountsCtrl.getAccount(imSession.getAccountId());
                if (account == null || !account.isEnabled()) {
                    Log.e(LOG_TAG, "sendMessage - unexpected case: account is null or disabled");
                } else {
                    mSessionsMap.putIfAbsent(ImpsUtils.getImSessionKey(imSession), imSession);
                    if (account.getType() == EAccountType.Sip) {
						if (message.getImSession().getSessionType() == ESessionType.eSMS) {
							sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS);
						}
						MsgRtrn = sendSipMessage(message, imSession.getMUCRoom());
                    } else if (account.getType() == EAccountType.Xmpp) {
                        MsgRtrn = sendXmppMessage(message, imSession.getMUCRoom());
                    }
                    collectAnalyticsData(message);
                    result = MsgRtrn.ValidSending;

				}
			}
		}
        return result;
	}

    @Override    public boolean sendGcInvite(ImSession aImSession, String aInvitee) {
        boolean result = false;
		MessageReturn MsgRtrn = new MessageReturn();
		MsgRtrn.MessageID = "";
		MsgRtrn.ValidSending = false;

        Log.d(LOG_TAG, "GroupChatLog sendInvite - " + aImSession.getMUCRoom() + " " + aInvitee);
        String accountId = aImSession.getAccountId();
		Account Acct = mAccountsCtrl.getAccount(accountId);
		if (Acct == null || !Acct.isEnabled()) {
            Log.e(LOG_TAG, "sendGcInvite - bad accout info " + accountId);
		} else {
            Log.d(LOG_TAG, "GroupChatLog sendGroupChatInvite - " + aInvitee);
			if (Acct.getType() == EAccountType.Sip) {
				MsgRtrn.ValidSending = true;
			} else if (Acct.getType() == EAccountType.Xmpp) {
                if (mRegMngr.isConnected(accountId)) {
                    String inviteMsg = LocalString.getStr(Utils.getResourceStringId("tInviteMsg"), Acct.getStr(EAccSetting.UserName));
                    XmppMultiUserChat myChat = mChatRoomJid2MUChatMap.get(aImSession.getMUCRoom());
					if (myChat != null) {
                        Log.d(LOG_TAG, "Initiate invite - " + aInvitee + " " + inviteMsg + " " + myChat.hashCode());
                        myChat.invite(aInvitee, inviteMsg);
                        Log.d(LOG_TAG, "Sent group chat invite");
						MsgRtrn.ValidSending = true;
					}
                } else {
                    Log.e(LOG_TAG, "sendGcInvite - account is not connected! " + accountId);
				}
			}
            result = MsgRtrn.ValidSending;
		}
        return result;
	}

    @Override    public boolean createMUCRoom(ImSession aImSession) {
        boolean bret = false;
		MessageReturn MsgRtrn = new MessageReturn();
		MsgRtrn.MessageID = "";
		MsgRtrn.ValidSending = false;

        Log.d(LOG_TAG, "createMUCRoom - " + aImSession.getMUCRoom());
        HashSet<String> invtBeforeCreation = aImSession.getInviteesBeforeCreation();
        if (invtBeforeCreation == null || invtBeforeCreation.size() < 1) {
            Log.d(LOG_TAG, "No invitee.");
            bret = MsgRtrn.ValidSending;
        } else {
            Account Acct = mAccountsCtrl.getAccount(aImSession.getAccountId());
            if (Acct != null && Acct.isEnabled()) {
                Log.d(LOG_TAG, "GroupChatLog sendRoomCreationRequest - ");
                if (Acct.getType() == EAccountType.Sip) {
                    MsgRtrn.ValidSending = true;
                } else if (Acct.getType() == EAccountType.Xmpp && mRegMngr.isConnected(aImSession.getAccountId())) {
                    String accountName = Acct.getStr(EAccSetting.Nickname);
                    XmppApiMultiUserChat ApiChat = XmppApiMultiUserChat.get(mRegMngr.getXmppAccount(accountName));
                    if (!ApiChat.getHandlers().contains(this)) {
                        ApiChat.addHandler(this);
                    }
                    XmppMultiUserChat xmppChat = ApiChat.newChat();
                    Log.d(LOG_TAG, "createMUCRoom xmppChat: " + xmppChat.hashCode());

					ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> histItems = new ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>();
					String roomJid = aImSession.getMUCRoom();
					String nick = Acct.getStr(EAccSetting.UserName);
					String password = "";
					String history = "message:20";
					xmppChat.join(roomJid,
									nick,
									password,
									history,
									histItems);
					Log.d(LOG_TAG, "Account is " + accountName + " "
									+ Acct.getStr(EAccSetting.Domain)
									+ " " + Acct.getStr(EAccSetting.UserName));
					mChat2ImSessionMap.put(xmppChat, aImSession);

					MsgRtrn.ValidSending = true;
				}
			} else {
                Log.e(LOG_TAG, "Bad accout info");
			}
            bret = MsgRtrn.ValidSending;
		}
        return bret;
	}

    @Override    public boolean deleteMessage(InstantMessage message) {
        if (message == null || message.getImSession() == null) {
            Log.e(LOG_TAG, "deleteMessage error message or imSession is null");
            return false;
        }
        ImSession imSession = message.getImSession();
        boolean isDeletedFromDB = mImDbHelper.deleteIm(message);

		ImSession localSess = mSessionsMap.get(ImpsUtils.getImSessionKey(imSession));
		if (localSess != null) {
			localSess.deleteImFromSession(message);
			if (localSess.getNumberOfTotalMessages() == 0) {
				mImDbHelper.deleteImConversation(localSess);
				mSessionsMap.remove(ImpsUtils.getImSessionKey(imSession));
			}
			fireOnMessageDeleted(message);
		}

        if (isDeletedFromDB) {
            remoteSyncUpdateIm(message);
        }
        return true;
    }

    @Override    public boolean deleteImSession(ImSession aImSession) {
        return deleteImSession(ImpsUtils.getImSessionKey(aImSession));
	}

	@Override
    public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType) {
        return getOrCreateImSesion(aAccountId, aRemoteAddress, null, null, null, aSessionType, false, false, null);
	}

    @Override    public ImSession startGroupChatSession(String aAccountId, String aRemoteAddress, String aRemoteAddress2, ESessionType aSessionType) {
        return getOrCreateImSesion(aAccountId, aRemoteAddress, aRemoteAddress2, null, null, aSessionType, true, true, null);
    }

    @Override
    public ImSession getOrCreateImSesion(String aAccountId, String aRemoteAddr1, String aRemoteAddr2, String aRemoteName, String aAssertedIdentity, ESessionType aSessionType, boolean shouldPersist, boolean aBroadcast, String aMucRoom) {
        Log.d(LOG_TAG, "getOrCreateImSesion acc:" + aAccountId + " remoteAddr1:" + aRemoteAddr1 + " remoteAddr2:" + aRemoteAddr2
                + " remoteName:" + aRemoteName + " sessionType:" + aSessionType + " room:" + aMucRoom);
        ImSession result = null;
        Account acc = TextUtils.isEmpty(aAccountId) ? null : mAccountsCtrl.getAccount(aAccountId);

        if (TextUtils.isEmpty(aAccountId)) {
            Log.e(LOG_TAG, "Invalid Account info");
        } else if (acc == null) {
            Log.e(LOG_TAG, "Invalid Account " + aAccountId);
        } else {
            String remoteAddr1 = aRemoteAddr1;
            remoteAddr1 = fixAddress(remoteAddr1, acc);
            String sessKey;
            if (aRemoteAddr2 == null) {
                sessKey = ImpsUtils.getImSessionKey(aAccountId, remoteAddr1, aSessionType, aMucRoom);
            } else {
                sessKey = ImpsUtils.getGroupChatSessionKey(aAccountId, remoteAddr1, aRemoteAddr2, aSessionType, aMucRoom);
            }
            result = mSessionsMap.get(sessKey);
            if (result != null) {
                Log.d(LOG_TAG, "getOrCreateImSesion - session key exists: " + sessKey + " " + result.areMessagesLoaded());
                if (!result.getRemoteAddress().equals(remoteAddr1)) {
                    result.setRemoteAddress(remoteAddr1);
                }
            } else {
                // check by Asserted Identity
                result = getImSessionByAssertedIdentity(aAccountId, aAssertedIdentity, aSessionType);
                Log.d(LOG_TAG, "create new Session - " + sessKey + " " + (result == null));
                if (result == null) {
                    result = new ImSession(acc, remoteAddr1, aSessionType);
                    result.setMessagesLoaded(true);
                    result.setRemoteName(aRemoteName);
                    result.setMUCRoom(aMucRoom);
                    if (aRemoteAddr2 != null) {
                        // it's group chat
                        String uuidStr = Utils.getDeviceId();
                        UUID uuid = null;
                        try {
                            uuid = UUID.nameUUIDFromBytes(uuidStr.getBytes("utf8"));
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error - using random uuid");
                            uuid = UUID.randomUUID();
                        }
                        String curDomain = acc.getStr(EAccSetting.Domain);
                        String grpChatServer = ImpsUtils.getGroupChatServer(curDomain);
                        String newRoom = uuid.toString().replaceAll("-", "") + System.currentTimeMillis() + "@" + grpChatServer;
                        result.setMUCRoom(newRoom);
                        // recalculate key
                        sessKey = ImpsUtils.getGroupChatSessionKey(aAccountId, remoteAddr1, aRemoteAddr2, aSessionType, newRoom);
                    } else {
                        populateImSession(result);
                    }
                    checkImSessionForContact(result);
                    if (shouldPersist || (aSessionType == ESessionType.eIM)) {
						// if it's a persisted session or an IM (session), save.
						mSessionsMap.put(sessKey, result);

						//persist added session
						mImDbHelper.createImConversation(result);
						if (aBroadcast) {
							fireOnImSessionListChanged();
						}
					}
                }
            }
        }
        return result;
    }

	@Override    public Collection<ImSession> getAllActiveSessions() {
		return getAllSessions(mSessionType);
	}

	@Override    public Collection<ImSession> getAllSessions() {
        return getAllSessions(null);
	}

    @Override    public boolean sessionExists(String aAccountId, String aRemoteAddr, ESessionType aSessionType, String aMucRoom) {
        return mSessionsMap.containsKey(ImpsUtils.getImSessionKey(aAccountId, aRemoteAddr, aSessionType, aMucRoom));

    }

    @Override
    public void loadAllSessions() {
        mSessionsMap.clear();
        ImConversationsHistory history = new ImConversationsHistory(mCtrl, mOwner, this);
        history.loadConversations(mSessionsMap);
    }

	public void disconnectedFromAccount(Account aAccount) {
		Log.d(LOG_TAG, "disconnectedFromAccount()");
		for (ImSession icf : mSessionsMap.values())
        {
            if (isSessionForAccount(aAccount, icf)) {
                Presence presence = icf.getPresence();
                if (presence != null) {
                    presence.setStatus(EPresenceStatus.eOffline);
                }
            }
        }
		fireOnImSessionListChanged();
	}

	@Override	public void setSessionType(ESessionType aSessionType) {
		if (aSessionType != mSessionType) {
			mSessionType = aSessionType;
			fireOnImSessionListChanged();
		}
	}

    @Override	public ESessionType getSessionType() {
        return mSessionType;
	}

	@Override
	public int getNoOfUnreadMsgs() {
        int noUnread = 0;
        if (mIMPSEnabled && !mSMSEnabled) {
            noUnread = mNoOfUnreadIM;
        } else if (!mIMPSEnabled && mSMSEnabled) {
            noUnread = mNoOfUnreadSMS;
        } else {
            noUnread = mNoOfUnreadIM + mNoOfUnreadSMS;
        }
        return noUnread;
	}

    @Override    public int getNoOfUnreadMsgs(ESessionType aSessionType) {
        int noUnread = 0;
        if (aSessionType == null) {
            noUnread = getNoOfUnreadMsgs();
        } else if (aSessionType == ESessionType.eIM && mIMPSEnabled) {
            noUnread = mNoOfUnreadIM;
        } else if (aSessionType == ESessionType.eSMS && mSMSEnabled) {
            noUnread = mNoOfUnreadSMS;
        }
        return noUnread;
    }

    @Override
    public int getNoOfUnreadSessions(ESessionType aSessionType) {
        int noOfSessions = 0;
        if (aSessionType == null) {
            noOfSessions = mNoOfUnreadImSessions + mNoOfUnreadSmsSessions;
        } else if (aSessionType == ESessionType.eIM && mIMPSEnabled) {
            noOfSessions = mNoOfUnreadImSessions;
        } else if (aSessionType == ESessionType.eSMS && mSMSEnabled) {
            noOfSessions = mNoOfUnreadSmsSessions;
        }
        return noOfSessions;
    }

    @Override
	public ReentrantLock getImUpdateLock() {
		return mImUpdatingLock;
	}

	@Override
    public void markInstantMessageAsUnread(InstantMessage aMessage) {
        ImSession imSession = aMessage.getImSession();
		aMessage.setRead(false);

		//update db read state
        mImDbHelper.updateImReadState(aMessage);

        // get corresponding session for this im
        if (imSession == null) {
            Log.e(LOG_TAG, "markInstantMessageAsUnread() - ImSession is null !!!");
        } else {
            ImSession localSession = mSessionsMap.get(ImpsUtils.getImSessionKey(imSession));
            if (localSession != null) {
				localSession.addUnreadMessage();
				// update unread counters with sound/vibration notification
                updateNumberOfUnreadMessages(localSession.getSessionType(), true);
                fireOnImSessionListChanged();
            }
        }
	}

	@Override
	public void markInstantMessageAsRead(InstantMessage aMessage) {
		aMessage.setRead(true);
        notifyMessageDisplayed(aMessage); // ignore result
        mImDbHelper.updateImReadState(aMessage);
		fireOnMessageRead(aMessage);
	}

	@Override
    public void markImSessionAsRead(ImSession aImSession) {
        markImSessionAsRead(aImSession, true);
    }

	@Override
    public void markImSessionAsRead(ImSession aImSession, boolean notUpdateNotification) {
		ImSession localSession = mSessionsMap.get(ImpsUtils.getImSessionKey(aImSession));
        	if (localSession != null && (localSession.getNumberOfUnreadMessages() > 0 || RemoteSyncUtil.remoteSyncEnabled(aImSession)
                && mImDbHelper.getNoOfUnreadMsgs(localSession) > 0)) {
			InstantMessage lastIncomingMessage = null;
			localSession.resetUnreadMessages();

			Iterator<InstantMessage> iterator = localSession.getInstantMessageIterator();
			while (iterator.hasNext()) {
				InstantMessage im = iterator.next();
				if (im.isRead() == false && im.getMessageType() == EInstantMessageType.Incoming) {
					im.setRead(true);
					lastIncomingMessage = im;
				}
			}
			if (lastIncomingMessage != null){
				notifyMessageDisplayed(lastIncomingMessage); // ignore result
			}
			int noUpdate = mImDbHelper.markConversationAsRead(localSession);

			if (notUpdateNotification) {
				updateNumberOfUnreadMessages(localSession.getSessionType());
				fireOnImSessionListChanged();
			}
			fireOnImSessionRead(aImSession, noUpdate);
			remoteSyncUpdateSession(aImSession);
		}
	}

	private void markOutgoingMessagesAsRead(ImSession aImSession) {
		Iterator<InstantMessage> imSessionIterator = aImSession.getInstantMessageIterator();
		while (imSessionIterator.hasNext()) {
			InstantMessage im = imSessionIterator.next();
			if (im.isRead() == false && im.getMessageType() == EInstantMessageType.Outgoing) {
				im.setRead(true);
			}
		}
		mImDbHelper.markOutgoingMessagesAsRead(aImSession);
	}

	@Override
    public String getLastUnreadMessageDisplayName(ESessionType aSessionType) {
        boolean getName = false;
		String nickname = null;

        if (aSessionType == ESessionType.eIM) {
            if (mNoOfUnreadIM == 1 || mNoOfUnreadImSessions == 1) {
                getName = true;
            }
        } else if (aSessionType == ESessionType.eSMS) {
            if (mNoOfUnreadSMS == 1 || mNoOfUnreadSmsSessions == 1) {
                getName = true;
            }
        }
        if (getName) {
            Collection<ImSession> imSessions = getAllSessions(aSessionType);
            for (ImSession imSession : imSessions) {
                if (imSession.getNumberOfUnreadMessages() > 0) {
                    nickname = imSession.getNickname();
                    break;
                }
            }
        }

        return nickname;
	}

	@Override
    public String getLastUnreadMessageBodyText(ESessionType aSessionType) {
        boolean getBody = false;
        String message = null;

        if (aSessionType == ESessionType.eIM) {
            if (mNoOfUnreadIM == 1 || mNoOfUnreadImSessions == 1) {
                getBody = true;
            }
        } else if (aSessionType == ESessionType.eSMS) {
            if (mNoOfUnreadSMS == 1 || mNoOfUnreadSmsSessions == 1) {
                getBody = true;
            }
        }
        if (getBody) {
            Collection<ImSession> imSessions = getAllSessions(aSessionType);
            for (ImSession imSession : imSessions) {
                if (imSession.getNumberOfUnreadMessages() > 0) {
                    message = imSession.getLastMessage().getMessage();
                    break;
                }
            }
        }

        return message;
    }

    @Override
    public ImSession getLastUnreadMessageSession(ESessionType aSessionType){
        boolean getSession = false;

        if (aSessionType == ESessionType.eIM) {
            if (mNoOfUnreadIM == 1 || mNoOfUnreadImSessions == 1) {
                getSession = true;
            }
        } else if (aSessionType == ESessionType.eSMS) {
            if (mNoOfUnreadSMS == 1 || mNoOfUnreadSmsSessions == 1) {
                getSession = true;
            }
        }

        if (getSession) {
            Collection<ImSession> imSessions = getAllSessions(aSessionType);
            for (ImSession imSession : imSessions) {
                if (imSession.getNumberOfUnreadMessages() > 0) {
                    return imSession;
                }
            }
        }

        return null;
    }

	@Override    public List<InstantMessage> getMessages4Session(ImSession aImSession) {
        List<InstantMessage> result = null;
		if (aImSession == null) {
			result = new ArrayList<InstantMessage>();
		} else {
			if (!aImSession.areMessagesLoaded()) {
                mImDbHelper.getAllConversationMessages(aImSession);
			}
            result = aImSession.getReadOnlyList();
		}
        return result;
	}

    @Override    public boolean resendFailedMessage(InstantMessage aMessage) {
        ImSession imSession = aMessage.getImSession();
		Log.d(LOG_TAG, "resendFailedMessage(" + imSession.getRemoteAddress() + ", " + imSession.getAccountId() + ")");
        boolean result = false;
		MessageReturn MsgRtrn = new MessageReturn();
		MsgRtrn.MessageID = "";
		MsgRtrn.ValidSending = false;

        if (aMessage.getMessageType() == EInstantMessageType.Outgoing) {
            Account Acct = mAccountsCtrl.getAccount(imSession.getAccountId());
            if (Acct != null && Acct.isEnabled()) {
                // delete message
                imSession.deleteImFromSession(aMessage);
                mImDbHelper.deleteIm(aMessage);
                mImDbHelper.updateImConversationModTime(aMessage.getImSession());
                aMessage.setId(0L);
                if (Acct.getType() == EAccountType.Sip) {
                    if (aMessage.getImSession().getSessionType() == ESessionType.eSMS) {
                        sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS);
                    }
                    MsgRtrn = sendSipMessage(aMessage, imSession.getMUCRoom());
                } else if (Acct.getType() == EAccountType.Xmpp) {
                    MsgRtrn = sendXmppMessage(aMessage, imSession.getMUCRoom());
                }
            } else {
                Log.e(LOG_TAG, "Bad accout info");
			}
            result = MsgRtrn.ValidSending;
		}
        return result;
	}

	public int getNoOfGroupChatSessions() {
        if (mSessionsMap != null) {
            Iterator<ImSession> iter = mSessionsMap.values().iterator();
            while (iter.hasNext()) {
                ImSession session = iter.next();
                if (!TextUtils.isEmpty(session.getMUCRoom())) {
                    return 1;
                }
            }
        }
        return 0;
    }

	@Override
    public void setGroupChatSessionsInactive(String aAccountId) {
        if (mSessionsMap != null) {
            Iterator<ImSession> iter = mSessionsMap.values().iterator();
            while (iter.hasNext()) {
                ImSession session = iter.next();
                if (TextUtils.equals(aAccountId, session.getAccountId())) {
                    session.setMUCRoomActive(false);
                    fireOnMUCRoomActivated(session);
                }
            }
        }
    }

	public String learningRoomStatus(String aRoomJid, int flag) {
        String retVal = null;
        if (flag == 1) {
            int n = getNoOfGroupChatSessions();
            if (n > 0) {
                retVal = "any";
            }
        } else if (aRoomJid != null) {
            Iterator<ImSession> iter = mSessionsMap.values().iterator();
            while (iter.hasNext()) {
                ImSession session = iter.next();
                if ((session.getMUCRoom() != null) && TextUtils.equals(aRoomJid, session.getMUCRoom())) {
                    session.setMUCRoomActive(true);
                    fireOnMUCRoomActivated(session);
                    long now = System.currentTimeMillis();
                    long past = 0;
                    if (session.getLastMessageDate() != null) {
                        past = session.getLastMessageDate().getTime();
                    } else {
                        past = now;
                    }
                    past = (now - past) / 1000;
    				past = past - 1;
                    if (past < 0) {
                        past = 0;
                    }
                    retVal = "seconds:" + past;
                    return retVal;
                }
            }
        } else {
            Log.d(LOG_TAG, "Update UI after learning all chat sessions");
            fireOnImSessionListChanged();
        }
        return retVal;
    }

    //
    // IPresenceCtrlObserver
    //

    @Override
	public void vCardUpdated(VCard aVCard) {
		ImSession localSess = mSessionsMap.get(ImpsUtils.getImSessionKey(aVCard.getAccount(), aVCard.getJid(), ESessionType.eIM, null));
		if (localSess != null) {
			localSess.setContactPhoto(aVCard.getAvatar());

            String nickname = aVCard.getFormattedName();
            Buddy buddy = mBuddyCtrl.getBuddy(aVCard.getJid(), aVCard.getAccount());
			if (buddy != null) {
                nickname = buddy.getDisplayName();
            }

            localSess.setNickname(nickname);

			fireOnImSessionListChanged();
		}
	}

	@Override
	public void buddiesUpdated(ArrayList<Buddy> aUpdatedBuddies, ArrayList<Buddy> aDeletedBuddies, ArrayList<Buddy> aRenamedBuddies) {
        if (aUpdatedBuddies != null && !aUpdatedBuddies.isEmpty()) {
            for (Buddy buddy : aUpdatedBuddies) {
                ImSession localSess = mSessionsMap.get(ImpsUtils.getImSessionKey(buddy));

                if (localSess != null) {
                    localSess.setContactPhoto(buddy.getAvatarIcon());

					if (localSess.getPresence() != null && buddy.getPresence() != null) {
						localSess.getPresence().setStatus(buddy.getPresence().getStatus());
						localSess.getPresence().setPresenceNote(buddy.getPresence().getRealPresenceNote());
					}
					if(buddy instanceof SipBuddy){
						localSess.setContactId(((SipBuddy) buddy).getContactId());
					}
				}
			}
		}
        if (aDeletedBuddies != null && !aDeletedBuddies.isEmpty()) {
            for (Buddy buddy : aDeletedBuddies) {
                ImSession localSess = mSessionsMap.get(ImpsUtils.getImSessionKey(buddy));

                if (localSess != null) {
                    localSess.setNickname(buddy.getImAddress());
                    localSess.setContactPhoto(null);

						if (localSess.getPresence() != null) {
							localSess.getPresence().setStatus(EPresenceStatus.eUnknown);
							localSess.getPresence().setPresenceNote("");
                        localSess.getPresence().setNickname(null);
					}
					if(buddy instanceof SipBuddy){
							localSess.setContactId(-1);
					}
				}
			}
		}
        if (aRenamedBuddies != null && !aRenamedBuddies.isEmpty()) {
            for (Buddy buddy : aRenamedBuddies) {
                ImSession localSess = mSessionsMap.get(ImpsUtils.getImSessionKey(buddy));

                if (localSess != null)
                {
                    localSess.setNickname(buddy.getDisplayName());
                    if (buddy.getPresence() != null) {
                        localSess.setContactPhoto(buddy.getAvatarIcon());
                        localSess.getPresence().setNickname(buddy.getDisplayName());
                    }
                }
            }
        }
		fireOnImSessionListChanged();
	}

    @Override
    public int updateMsgServerAndRevIds(String aExternalId, long aServerId, long aRevId) {
        int count = 0;
        if (!TextUtils.isEmpty(aExternalId)) {
            InstantMessage message = mImDbHelper.getImByExtId(aExternalId);
            boolean shouldUpdate = aServerId != message.getXmppServerId() || aRevId != message.getXmppSyncRevision();
            if (shouldUpdate) {
                message.setXmppServerId(aServerId);
                message.setXmppSyncRevision(aRevId);
                count = mImDbHelper.updateIm(message);
			}

            ImSession localSession = mSessionsMap.get(ImpsUtils.getImSessionKey(message.getImSession()));
            boolean isUpdated = count > 0 && localSession != null && localSession.areMessagesLoaded();
            if (isUpdated) {
                localSession.updateImInSession(message);
            }
        } else {
            Log.e(LOG_TAG, "updateMsgServerAndRevIds error - invalid messageId " + aExternalId);
		}
        return count;
	}

    @Override
    public int updateMessageData(String aMessageId, boolean aIsRead, boolean aIsDeleted, long aTime) {
        int count = 0;
        if (!TextUtils.isEmpty(aMessageId) && TextUtils.isDigitsOnly(aMessageId)) {
            long msgId = Long.parseLong(aMessageId);
            InstantMessage message = mImDbHelper.getImById(msgId);
            if (message != null) {
				ImSession localSession = getSessionFromMap(message.getImSession());

                boolean shouldKeepReaded = message.isRead() != aIsRead;
                boolean shouldKeepDeleted = message.isDeleted() != aIsDeleted;
                boolean needUpdateServer = setReadAndDelStatuses(message, aIsRead, aIsDeleted);
                message.setDateCreated(new Date(aTime));

                count = mImDbHelper.updateIm(message);

                boolean isUpdated = localSession != null && localSession.areMessagesLoaded() && (shouldKeepReaded || shouldKeepDeleted);
                if (isUpdated) {
                    localSession.updateImInSession(message);
                }
                if (shouldKeepReaded) {
                    ESessionType sessionType = localSession != null ? localSession.getSessionType() : ESessionType.eIM;
                    updateNumberOfUnreadMessages(sessionType);
                }
                mImDbHelper.populateSessionData(localSession, shouldKeepReaded, true);
				fireOnImSessionListChanged();
				if (needUpdateServer) {
                    remoteSyncUpdateIm(message);
				}
			}
        }
        return count;
    }

    @Override
    public void updateMessageData(InstantMessage aMessage) {
        ImSession localSession = getSessionFromMap(aMessage.getImSession());
        boolean hasReadOrDeletedMsgs = aMessage.isRead() || aMessage.isDeleted();

        updateImData(aMessage, localSession);
        if (aMessage.getMessageType() == EInstantMessageType.Incoming && !aMessage.isRead()) {
            setSessionType(localSession.getSessionType());
            fireOnMessageReceived(aMessage);
            boolean hasChangedReadOrDeletedMsgs = aMessage.isRead() || aMessage.isDeleted();
            if (hasReadOrDeletedMsgs != hasChangedReadOrDeletedMsgs) {
                remoteSyncUpdateIm(aMessage);
			}
        }
        if (localSession != null) {
            if (localSession.areMessagesLoaded()) {
                localSession.sortMessageList();
            }
            mImDbHelper.populateSessionData(localSession, true, true);
            updateNumberOfUnreadMessages(localSession.getSessionType());
        } else {
            updateNumberOfUnreadMessages(ESessionType.eIM);
        }

        fireOnImSessionListChanged();
    }

    @Override    public void updateMessagesData(final ArrayList<InstantMessage> aImList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
                HashMap<String, ImSession> sessionsForUpdated = new HashMap<String, ImSession>();

                for (InstantMessage im : aImList) {
                    ImSession localSession = getSessionFromMap(im.getImSession());
                    updateImData(im, localSession);
                    sessionsForUpdated.put(ImpsUtils.getImSessionKey(localSession), localSession);
                }

                for (ImSession session : sessionsForUpdated.values())
                {
                    mImDbHelper.populateSessionData(session, true, true);
                    if (session.areMessagesLoaded()) {
                        session.sortMessageList();
                    }
                }
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        fireOnImSyncLoadingComplete();
                        updateNumberOfUnreadMessages(ESessionType.eIM);
                    }
                });
            }
        },"updateImData").start();
    }

    @Override
    public boolean updateImSessionData(ImSession aImSession, boolean aIsRead, boolean aIsDeleted, long aTime) {
        boolean result;
        result = mImDbHelper.updateImSessionDetails(aImSession, aIsRead, aIsDeleted, aTime);
        if (!aImSession.isSessionDeleted()) {
            mImDbHelper.populateSessionData(aImSession, true, true);
        }
        fireOnImSessionListChanged();
        updateNumberOfUnreadMessages(aImSession.getSessionType());
        return result;
    }

    public int updateGroupChatConversationParticipants(ImSession aImSession) {
        return mImDbHelper.updateGroupChatConversationParticipants(aImSession);
    }

    @Override
    public void updateImSessionsData(ArrayList<InstantMessage> aImList, ArrayList<Integer> aUnreadCountList, boolean aIsFullSync) {
        String xmppAccountId = null;

        HashMap<String, ImSession> imSessionMap = new HashMap<String, ImSession>();

        if (aIsFullSync) {
            if (!aImList.isEmpty()) {
                xmppAccountId = aImList.get(0).getImSession().getAccountId();
            }
            if (xmppAccountId == null) {
                List<Account> xmppAccounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
                if (!xmppAccounts.isEmpty()) {
                    xmppAccountId = xmppAccounts.get(0).getStr(EAccSetting.Nickname);
                }
            }

            for (ImSession session : getAllSessions(ESessionType.eIM)) {
                if (!session.isGroupChat() && TextUtils.equals(xmppAccountId, session.getAccountId())) { // skip group chats
                    imSessionMap.put(ImpsUtils.getImSessionKey(session), session);
                }
            }
        }

        for (int i = 0; i < aImList.size(); i++) {
            InstantMessage message = aImList.get(i);
            ImSession imSession = message.getImSession();

            // check if we need to update Session
            boolean updateIMList = imSession.getLastMessage() == null || !ImpsUtils.imUpdateRequired(imSession.getLastMessage(), message);

            if (updateIMList) {
                imSession.removeAllInstantMessages();
                imSession.addImToSession(message);
            }

            // check if we need to update Unread Count
            int unreadCount = aUnreadCountList.get(i);
            if (imSession.getNumberOfUnreadMessages() != unreadCount) {
                imSession.setNumberOfUnreadMessages(unreadCount);
                if (unreadCount == 0) {
                    mImDbHelper.markConversationAsRead(imSession);
				}
			}

            mImDbHelper.createOrUpdateIm(message);
            if (aIsFullSync) {
                // session is present in the synced list, keep it
                imSessionMap.remove(ImpsUtils.getImSessionKey(imSession));
            }
        }
        
        if (aIsFullSync) {
            for (ImSession session : imSessionMap.values()) {
                // don't delete local group chat
                if (session.getMUCRoom() == null) {
                    mSessionsMap.remove(ImpsUtils.getImSessionKey(session));
                    mImDbHelper.deleteImConversation(session);
                }
            }
        }
        fireOnImSessionListChanged();
        updateNumberOfUnreadMessages(ESessionType.eIM);
    }

    private boolean setReadAndDelStatuses(InstantMessage message, boolean aIsRead, boolean aIsDeleted) {
        boolean isNeedUpdateOnServer = false;
        if (message.isRead() && !aIsRead) {
            isNeedUpdateOnServer = true;
        } else {
            message.setRead(aIsRead);
        }
        if (message.isDeleted() && !aIsDeleted) {
            isNeedUpdateOnServer = true;
        } else {
            message.setDeleted(aIsDeleted);
        }
        return isNeedUpdateOnServer;
    }

    private void updateImData(InstantMessage aMessage, ImSession aLocalSession) {
        InstantMessage localIm = mImDbHelper.getImByExtId(aMessage.getExternalId(), aLocalSession);
        boolean addNewToMessages = false;
        boolean canUpdateServer = true;

        if (localIm != null) {
            canUpdateServer = setReadAndDelStatuses(localIm, aMessage.isRead(), aMessage.isDeleted());
            boolean imUpdateRequired = ImpsUtils.imUpdateRequired(localIm, aMessage);
            if (imUpdateRequired) {
                addNewToMessages = aLocalSession.areMessagesLoaded();
                aMessage.setId(localIm.getId());
                aMessage.setRead(localIm.isRead()); // if r or d were not changed
                aMessage.setDeleted(localIm.isDeleted());
                mImDbHelper.updateIm(aMessage);
            }
            if (canUpdateServer) {
                localIm.setXmppServerId(aMessage.getXmppServerId());
                remoteSyncUpdateIm(localIm);
			}
        } else {
            mImDbHelper.createImMessage(aMessage);
            addNewToMessages = aLocalSession.areMessagesLoaded();
        }

        if (addNewToMessages) {
            aLocalSession.updateImInSession(aMessage, false);
        }
    }

	public boolean notifyMessageDisplayed(InstantMessage message) {
		Log.d(LOG_TAG, "DEBUG1 Notify Message Displayed. Text:" +  message.getMessage());
        boolean bret = false;
        ImSession imSession = message.getImSession();
		if (imSession == null) {
			Log.e(LOG_TAG, "notifyMessageDisplayed - unexpected case: unable to get session");
		} else {
            String remoteAddress = imSession.getRemoteAddress();
			XmppChat chat = mXmppChatSessAlt.get(remoteAddress);
			if (chat == null) {
				Log.e(LOG_TAG, "notifyMessageDisplayed - unexpected case: unable to get xmppChat");
			} else {
				if (message.getMsgHandle() != null) {
					chat.notifyMessageDisplayed(message.getMsgHandle(), 1);
					bret = true;
					Log.d(LOG_TAG, "DEBUG1 Notify Message Displayed OK");
				} else {
					Log.e(LOG_TAG, "DEBUG1 notifyMessageDisplayed - unexpected case: unable to get msghandle");
				}
				message.setRead(true);
				bret = true;
			}
		}
        return bret;
	}

	// ////////////////////////////////////////////////
	// ////////////////SIP EVENTS HANDLERS ///////////
	// 
	@Override	public void onIncomingInstantMessageEvent(SipInstantMessage aMessage, Im.ImEvents.IncomingInstantMessageEvent aEvt) {
		Log.i(LOG_TAG, "onIncomingInstantMessageEvent " + aEvt.getMessageType());
        Account acc = mRegMngr.getAccount(aMessage.getApi().getAccount());
        if (acc == null) {
            Log.e(LOG_TAG, "onIncomingInstantMessageEvent error, account is null!");
        } else {
            boolean autoAccept = false;
            String plainMessage = null;
            ESessionType sessionType = ESessionType.eIM; // default
            String remoteAddress = ImpsUtils.unSipAddress(aEvt.getFrom().getAddress());
            remoteAddress = ImpsUtils.removeExtraStrFromAddress(remoteAddress);
            String externalId = ImpsUtils.getSipMsgUniqueId(aMessage);

            if (aEvt.getMimeType().equals("text/plain") || aEvt.getMimeType().equals("text/html")) {
                boolean isImPresenceEnabled = isImPresenceEnabled(acc);
                boolean isSmsEnabled = isSmsEnabled(acc);
                if (isSmsEnabled || isImPresenceEnabled) {
                    autoAccept = true;
                    if (!isSmsEnabled) {
                        sessionType = ESessionType.eIM;
                    } else if (!isImPresenceEnabled) {
                        sessionType = ESessionType.eSMS;
                    } else {    //need to determine whether it's SMS or IM
                        String msgType = aEvt.getMessageType();
                        if (TextUtils.equals(msgType, "SMS") || TextUtils.equals(msgType, "MMS")) {
                            sessionType = ESessionType.eSMS;
                        } else if (TextUtils.equals(msgType, "IM")) {
                            sessionType = ESessionType.eIM;
                        } else if (mBuddyCtrl.getBuddy(remoteAddress, acc.getStr(EAccSetting.Nickname)) != null) {
                            // is a buddy?
                            sessionType = ESessionType.eIM;
                        }
                    }
                    if (aEvt.getMimeType().equalsIgnoreCase("text/html")) {
                        plainMessage = Html.fromHtml(aEvt.getContent()).toString();
                    } else {
                        plainMessage = aEvt.getContent();
                    }
                }
			}

            if (autoAccept) {
                aMessage.acceptIncoming();
                HashMap<String, Object> message = new HashMap<String, Object>();

                message.put("accId", acc.getStr(EAccSetting.Nickname));
                message.put("remoteAddress", remoteAddress);
                message.put("message", plainMessage);
                message.put("displayName", aEvt.getFrom().getDisplayName());
                message.put("sessionType", sessionType);
                message.put("externalId", externalId);
                messageReceived(message);
            } else {
                aMessage.rejectIncoming(488, "Not Acceptable Here");
			}
		}
	}

	@Override    public void onOutgoingInstantMessageFailureEvent(SipInstantMessage aMessage, Im.ImEvents.OutgoingInstantMessageFailureEvent aEvt) {
		Log.i(LOG_TAG, "onOutgoingInstantMessageFailureEvent code: " + aEvt.getSignalingStatusCode()
		      + " text: " + aEvt.getSignalingResponseText());
		imSendFailed(mRegMngr.getAccount(aMessage.getApi().getAccount()), aMessage,
		            aEvt.getSignalingStatusCode(), aEvt.getSignalingResponseText());
	}

	@Override    public void onOutgoingInstantMessageSuccessEvent(SipInstantMessage aMessage, Im.ImEvents.OutgoingInstantMessageSuccessEvent aEvt) {
        imSendSuccess(mRegMngr.getAccount(aMessage.getApi().getAccount()), aMessage, null, null);
    }

	@Override
	public void onIsComposingMessageEvent(SipInstantMessage aMessage, Im.ImEvents.IsComposingMessageEvent aEvt) {
		Account acc = mRegMngr.getAccount(aMessage.getApi().getAccount());
		if (!isImPresenceEnabled(acc)) {
			return;
		}

		String remoteAddress = ImpsUtils.cleanupUri(aEvt.getFrom().getAddress());
		String sessKey = ImpsUtils.getImSessionKey(acc.getStr(EAccSetting.Nickname), remoteAddress, ESessionType.eIM, null);
		ImSession localSession = mSessionsMap.get(sessKey);

		if (localSession != null && localSession.getSessionType() == ESessionType.eIM) {
			localSession.setUserTyping(aEvt.getIsComposingMessageState() == 2);
			fireOnTypingMessage(localSession);
		}
	}

	@Override	public void onIsComposingMessageFailureEvent(SipInstantMessage aMessage, Im.ImEvents.IsComposingMessageFailureEvent aEvt) {
		mComposingSipMsgState = 0;
	}

	@Override	public void onIsComposingMessageSuccessEvent(SipInstantMessage aMessage, Im.ImEvents.IsComposingMessageSuccessEvent aEvt) {
        mComposingSipMsgState = aEvt.getIsComposingMessageState();
    }

	// ////////////////////////////////////////////////
	// //////////////////XMPP EVENTS HANDLERS ////////
	// 
	@Override	public void onNewChat(XmppChat aChat, Xmppchat.XmppChatEvents.NewChatEvent aEvt) {
		Log.d(LOG_TAG, "onNewChat");
    }

    @Override
    public void onNewMessage(XmppChat aChat, Xmppchat.XmppChatEvents.NewMessageEvent aEvt) {
        Log.d(LOG_TAG, "onNewMessage - to: " + aEvt.getTo() + " from: " + aEvt.getFrom() + " s: " + aEvt.getSubject());
        Account acc = mRegMngr.getAccount(aChat.getApi().getAccount());
        if (!mXmppChatSessAlt.containsValue(aChat)) {
            mXmppChatSessAlt.put(aEvt.getFrom(), aChat);
        }

        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("accId", acc.getStr(EAccSetting.Nickname));
        message.put("remoteAddress", ImpsUtils.getRemoteAddress(aEvt.getFrom()));
        message.put("message", aEvt.getMessageContent());
        message.put("xmppThreadId", aEvt.getThreadId());
        message.put("externalId", aEvt.getMessageId());
        message.put("msgHandle", aEvt.getMessage());
        message.put("date", new Date(aEvt.getTimestamp() * 1000L));
        message.put("sessionType", ESessionType.eIM);
        messageReceived(message);
    }

	@Override	public void onChatEnded(XmppChat aChat, Xmppchat.XmppChatEvents.ChatEndedEvent aEvt) {
		Log.d(LOG_TAG, "DEBUG1 onChatEnded");
        mXmppChatSessAlt.remove(findJidInXmppSessions(aChat));
    }

    @Override
    public void onSendMessageSuccess(XmppChat aChat, Xmppchat.XmppChatEvents.SendMessageSuccessEvent aEvt) {
        Log.d(LOG_TAG, "onSendMessageSuccess");
        imSendSuccess(mRegMngr.getAccount(aChat.getApi().getAccount()), aEvt.getMessage(), aEvt.getMessageId(), aEvt.getThreadId());
    }

	@Override	public void onSendMessageFailure(XmppChat aChat, Xmppchat.XmppChatEvents.SendMessageFailureEvent aEvt) {
		Log.d(LOG_TAG, "onSendMessageFailure msg: " + aEvt.getMessage());
		imSendFailed(mRegMngr.getAccount(aChat.getApi().getAccount()), aEvt.getMessage(), -1, null);
	}

	@Override	public void onMessageDelivered(XmppChat aChat, Xmppchat.XmppChatEvents.MessageDeliveredEvent aEvt) {
		String AddrString = findJidInXmppSessions(aChat);
		Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp jid find in sessions: " + AddrString);
		AddrString = aEvt.getFrom();
		Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp jid from event: " + AddrString);
        if (mSentXmppMsgs.isEmpty()) {
            Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp - unexpected case, no any sent message");
        } else {
			String msgHandle = aEvt.getMessage();
            if (TextUtils.isEmpty(msgHandle)) {
                Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp - msghandler is null or empty");
            } else {
				InstantMessage failedIm = null;
				try {
                    failedIm = mSentXmppMsgs.get(msgHandle);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp - unexpected case, failed sent message not found");
                }
				if (failedIm != null) {
					if (aEvt.getMessageDeliveryStatus() == 1) {
						failedIm.setDelivered(true);
						Log.d(LOG_TAG, "DEBUG1  onMessageDelivered OK. Text: " + failedIm.getMessage());
						mImDbHelper.updateIm(failedIm);
						fireOnMessageDelivered(failedIm);
					}
				} else {
					Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp - unexpected case, failed sent message not found");
				}
			}
		}
	}

	@Override
	public void onMessageDeliveryError(XmppChat aChat, Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent aEvt) {
		Log.d(LOG_TAG, "onMessageDeliveryError");
	}

	@Override
	public void onMessageDisplayed(XmppChat aChat, Xmppchat.XmppChatEvents.MessageDisplayedEvent aEvt) {
		String AddrString = findJidInXmppSessions(aChat);
		Log.e(LOG_TAG, "DEBUG1 onMessageDisplayed xmpp jid find in sessions: " + AddrString);
		AddrString = aEvt.getFrom();
		Log.e(LOG_TAG, "DEBUG1 onMessageDisplayed xmpp jid from event: " + AddrString);
        if (mSentXmppMsgs.isEmpty()) {
            Log.e(LOG_TAG, "DEBUG1 onMessageDisplayed xmpp - unexpected case, no any sent message");
        } else {
			String msgHandle = aEvt.getMessage();
			Log.d(LOG_TAG, "DEBUG1  msgHandle: " + msgHandle);
            if (TextUtils.isEmpty(msgHandle)) {
                Log.e(LOG_TAG, "DEBUG1 onMessageDisplayed xmpp - msghandler is null or empty");
            } else {
				InstantMessage failedIm = null;
				try {
                    failedIm = mSentXmppMsgs.get(msgHandle);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "DEBUG1 onMessageDisplayed xmpp - unexpected case, failed sent message not found");
                }
				if (failedIm != null) {
					if (aEvt.getMessageDisplayStatus() == 1) {
						Log.d(LOG_TAG, "DEBUG1  onMessageDisplayed. Text: " + failedIm.getMessage());
						failedIm.setMsgHandle(msgHandle);
						markOutgoingMessagesAsRead(failedIm.getImSession());
						fireOnRemoteMessageDisplayed(failedIm);
						mSentXmppMsgs.remove(msgHandle);
						Log.d(LOG_TAG, "DEBUG1 onMessageDisplayed msg: " + failedIm.getMessage() + " Handle: " + failedIm.getMsgHandle());
					}
				} else {
					Log.e(LOG_TAG, "DEBUG1 onMessageDelivered xmpp - unexpected case, failed sent message not found");
				}
			}
		}
	}

	@Override	public void onIsComposingMessage(XmppChat aChat, Xmppchat.XmppChatEvents.IsComposingMessageEvent aEvt) {
        String jid = findJidInXmppSessions(aChat);
        if (TextUtils.isEmpty(jid)) {
            Log.e(LOG_TAG, "onIsComposingMessage error - jid is null or empty");
        } else {
            XmppAccount acc = aChat.getApi().getAccount();
            String sessKey = ImpsUtils.getImSessionKey(mRegMngr.getAccount(acc).getStr(EAccSetting.Nickname), ImpsUtils.getRemoteAddress(jid), ESessionType.eIM, null);
			ImSession localSess = mSessionsMap.get(sessKey);
			if (localSess != null) {
				localSess.setUserTyping(aEvt.getState() == 2);
				fireOnTypingMessage(localSess);
			}
        }
    }

	@Override	public void onError(XmppChat aChat, Xmppchat.XmppChatEvents.ErrorEvent aEvt) {
        InstantMessage failedMsg = null;
        String AddrString = findJidInXmppSessions(aChat);
        Log.d(LOG_TAG, "DEBUG1 onError xmpp - " + AddrString);
        if (TextUtils.isEmpty(AddrString)) {
            Log.e(LOG_TAG, "onError xmpp - jid is null or empty");
        } else if (mOutgoingXmppMsgs.isEmpty()) {
            Log.e(LOG_TAG, "onError xmpp - unexpected case, no any outgoing message");
        } else {
            XmppAccount acc = aChat.getApi().getAccount();
            String sessKey = ImpsUtils.getImSessionKey(mRegMngr.getAccount(acc).getStr(EAccSetting.Nickname), ImpsUtils.getRemoteAddress(AddrString), ESessionType.eIM, null);
			ImSession localSess = mSessionsMap.get(sessKey);
			if (localSess != null) {
				for (InstantMessage out : mOutgoingXmppMsgs.values()) {
					if (localSess.equals(out.getImSession())) {
						failedMsg = out;
					}
                }
                if (failedMsg != null) {
                    failedMsg.setErrorType(EImErrorType.eClientError);
                    failedMsg.setSipError(new BriaSipError(-1, aEvt.getErrorText()));
                    mImDbHelper.updateIm(failedMsg);
                    fireOnMessageDeliveryFailed(failedMsg);
                }
            } else {
                Log.e(LOG_TAG, "onError xmpp - unexpected case, failed outgoing message not found");
            }
        }
    }

    @Override
    public void onNotifyMessageDeliveredSuccess(XmppChat aChat, Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent aEvt) {
        Log.d(LOG_TAG, "DEBUG1 onNotifyMessageDeliveredSuccess");
	}

	@Override	public void onNotifyMessageDisplayedSuccess(XmppChat aChat, Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent aEvt) {
		Log.d(LOG_TAG, "DEBUG1 onNotifyMessageDisplayedSuccess");
	}

	// Start GroupChat Events
	@Override    public void onRoomListRetrieved(final XmppAccount xmppAccount, final Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent tempMsg) {
        Account acc = mRegMngr.getAccount(xmppAccount);
        Log.d(LOG_TAG, "onRoomListRetrieved() - " + acc.getStr(EAccSetting.Nickname));
        ImpsUtils.onLearnGroupChatSupport(acc.getStr(EAccSetting.Domain), null, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                processRoomList(xmppAccount, tempMsg);
            }
        }).start();
    }

    private void processRoomList(XmppAccount xmppAccount, Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent tempMsg) {
        XmppApiMultiUserChat ApiChat = XmppApiMultiUserChat.get(xmppAccount);
        List<Xmppmultiuserchat.RoomListItem> roomList = tempMsg.getRoomsList();
        boolean needUpdate = false;
        Account acc = mRegMngr.getAccount(xmppAccount);
        for (Xmppmultiuserchat.RoomListItem emt : roomList) {
            String jid = emt.getJid();
            if (!jid.isEmpty()) {
                String learningRoom = learningRoomStatus(jid, 0);
                if (learningRoom != null) {
                    Log.d(LOG_TAG, "It's my room. Join - " + jid);
                    needUpdate = true;
                    ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> histItems = new ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>();
                    XmppMultiUserChat xmppChat = ApiChat.newChat();
                    String nick = acc.getStr(EAccSetting.UserName);
                    String password = "";
                    String history = learningRoom;
                    xmppChat.join(jid, nick, password, history, histItems);
                    mChatRoomJidList.add(jid);
                    mChatRoomJid2MUChatMap.put(jid, xmppChat);
                }
            }
        }
        if (needUpdate) {
            learningRoomStatus(null, 0);
        }
    }

    private void rejoinLocalGroupChats(XmppAccount xmppAccount) {
        XmppApiMultiUserChat ApiChat = XmppApiMultiUserChat.get(xmppAccount);
        boolean needUpdate = false;
        Iterator<ImSession> iter = mSessionsMap.values().iterator();
        while (iter.hasNext()) {
            ImSession session = iter.next();
            if (session.getMUCRoom() != null && !session.getMUCRoomActive()) {
                long now = System.currentTimeMillis();
       			long past = 0;

        		if (session.getLastMessageDate() != null) {
                    past = session.getLastMessageDate().getTime();
        		} else {
                    past = now;
        		}

                past = (now - past) / 1000;
        		past = past - 1;

        		if (past < 0) {
                    past = 0;
        		}

                String learningRoom = "seconds:" + past;
                if (learningRoom != null) {
                    Log.d(LOG_TAG, "It's my room. Join - " + session.getMUCRoom());
                    needUpdate = true;
                    ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> histItems = new ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>();
                    XmppMultiUserChat xmppChat = ApiChat.newChat();

                    Account acc = mRegMngr.getAccount(xmppAccount);
                    String nick = acc.getStr(EAccSetting.UserName);
                    xmppChat.join(session.getMUCRoom(), nick, "", learningRoom, histItems);
                    mChat2ImSessionMap.put(xmppChat, session);
                }
            }
        }
        if (needUpdate) {
            learningRoomStatus(null, 0);
        }
    }

    @Override
    public void onParticipantAdded(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent aEvt) {
        Log.d(LOG_TAG, "onParticipantAdded()");

        XmppAccount xmppAccount = aChat.getApi().getAccount();
        Account acc = mRegMngr.getAccount(xmppAccount);

        String room = null;
        Iterator<String> iter = mChatRoomJidList.iterator();
        while (iter.hasNext()) {
            String roomJid = iter.next();
            if (!roomJid.isEmpty()) {
                XmppMultiUserChat curChat = mChatRoomJid2MUChatMap.get(roomJid);
                if ((curChat != null) && (curChat.equals(aChat))) {
                    room = roomJid;
                    Log.d(LOG_TAG, "Same: " + room);
                    break;
                }
            }
        }
        if (room != null) {
            participantStatusChange(acc, room, aEvt.getNickname(), "", 1);
        }
    }

    @Override
    public void onParticipantRemoved(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent aEvt) {
        Log.d(LOG_TAG, "onParticipantRemoved()");

        XmppAccount xmppAccount = aChat.getApi().getAccount();
        Account acc = mRegMngr.getAccount(xmppAccount);

        String room = null;
        Iterator<String> iter = mChatRoomJidList.iterator();
        while (iter.hasNext()) {
            String roomJid = iter.next();
            if (!TextUtils.isEmpty(roomJid)) {
                XmppMultiUserChat curChat = mChatRoomJid2MUChatMap.get(roomJid);
                if ((curChat != null) && (curChat.equals(aChat))) {
                    room = roomJid;
                    Log.d(LOG_TAG, "Same");
                    break;
                }
            }
        }
        if (room != null) {
            participantStatusChange(acc, room, aEvt.getNickname(), "", 0);
        }
    }

    @Override
    public void onParticipantUpdated(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent aEvt) {
        Log.d(LOG_TAG, "onParticipantUpdated()");
    }

    @Override
    public void onParticipantSelfUpdated(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent aEvt) {
        Log.d(LOG_TAG, "onParticipantSelfUpdated() - " + aChat.hashCode() + " " + aEvt.getReason() + " " + aEvt.getJid());
    }

    @Override
    public void onMultiUserChatReady(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent aEvt) {
        Log.d(LOG_TAG, "onMultiUserChatReady() - " + aEvt.getRoom() + " " + aChat.hashCode());
        ImSession session = mChat2ImSessionMap.get(aChat);
        if (session != null) {
            HashSet<String> invtBeforeCreation = session.getInviteesBeforeCreation();
            XmppApiMultiUserChat api = aChat.getApi();
            if (api != null) {
                XmppAccount Acc = api.getAccount();
                if (Acc != null) {
                    Account acc = mRegMngr.getAccount(Acc);
                    if (acc != null) {
                        String inviteMsg = LocalString.getStr(Utils.getResourceStringId("tInviteMsg"), acc.getStr(EAccSetting.UserName));
                        if (invtBeforeCreation != null && invtBeforeCreation.size() > 0) {
                            Iterator<String> invtIter = invtBeforeCreation.iterator();
                            while (invtIter.hasNext()) {
                                String aInvitee = invtIter.next();
                                aChat.invite(aInvitee, inviteMsg);
                            }
                        }
                        session.addInviteesBeforeCreation(null);
                        String curDomain = acc.getStr(EAccSetting.Domain);
                        String grpChatServer = ImpsUtils.getGroupChatServer(curDomain);
                        if (grpChatServer != null) {
                            session.setMUCRoom(aEvt.getRoom() + "@" + ImpsUtils.getGroupChatServer(curDomain));
                            mImDbHelper.updateGroupChatConversationMUCRoom(session, session.getMUCRoom());
                            session.setMUCRoomActive(true);
                            mChat2ImSessionMap.remove(aChat);
                            mChatRoomJidList.add(session.getMUCRoom());
                            mChatRoomJid2MUChatMap.put(session.getMUCRoom(), aChat);
                            for (String sessKey : mSessionsMap.keySet()) {
                                ImSession existSession = mSessionsMap.get(sessKey);
                                if (session.equals(existSession)) {
                                    String uppdatedSessKey = ImpsUtils.getGroupChatSessionKey(acc.getStr(EAccSetting.Nickname), "", "", ESessionType.eIM, session.getMUCRoom());
                                    mSessionsMap.remove(sessKey);
                                    mSessionsMap.put(uppdatedSessKey, session);
                                    if (session.getPendingMUCMsg() != null && !session.getPendingMUCMsg().equals("")) {
                                        InstantMessage im = new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, session.getPendingMUCMsg());
                                        session.setPendingMUCMsg(null);
                                        sendMessage(im);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMultiUserChatSubjectChanged(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent aEvt) {
        Log.d(LOG_TAG, "onMultiUserChatSubjectChanged: " + aEvt.getSubject());
    }

    @Override
    public void onMultiUserChatNewMessage(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent aEvt) {
        Log.d(LOG_TAG, "onMultiUserChatNewMessage() n: " + aEvt.getNickname() + " t:" + aEvt.getTimestamp() + " h:" + aChat.hashCode());
        XmppAccount Acc = aChat.getApi().getAccount();
        String accId = mRegMngr.getAccount(Acc).getStr(EAccSetting.Nickname);
        String roomJid = null;
        Iterator<String> iter = mChatRoomJidList.iterator();
        while (iter.hasNext()) {
            String currJid = iter.next();
            if (!currJid.isEmpty()) {
                XmppMultiUserChat curChat = mChatRoomJid2MUChatMap.get(currJid);
                if ((curChat != null) && (curChat.equals(aChat))) {
                    roomJid = currJid;
                    Log.d(LOG_TAG, "Same");
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(roomJid)) {
            Log.e(LOG_TAG, "onMultiUserChatNewMessage - mucRoom is null or empty");
        } else {
            Account account = mAccountsCtrl.getAccount(accId);
            if (account != null && !account.isEnabled()) {
                Log.e(LOG_TAG, "onMultiUserChatNewMessage - account is disabled " + accId);
            } else {
                String nick = aEvt.getNickname();
                if (account != null) {
                    String uName = account.getStr(EAccSetting.UserName);
                    String domain = account.getStr(EAccSetting.Domain);
                    if (TextUtils.equals(nick, uName) || TextUtils.equals(nick, uName + "@" + domain)) {
                        // own message echoed back by the room
                        return;
                    }
                }
                String jid = ImpsUtils.getJidForRoomFromCache(roomJid, nick);
                String remoteAddress = ImpsUtils.getRemoteAddress(jid);

                HashMap<String, Object> message = new HashMap<String, Object>();
                message.put("accId", accId);
                message.put("remoteAddress", remoteAddress);
                message.put("externalId", aEvt.getMessageId());
                message.put("msgHandle", String.valueOf(aEvt.getMessage()));
                message.put("message", aEvt.getPlain());
                message.put("date", new Date(aEvt.getTimestamp() * 1000L));
                message.put("sessionType", ESessionType.eIM);
                message.put("room", roomJid);
                messageReceived(message);
            }
        }
    }

    @Override
    public void onParticipantChatStateReceived(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent aEvt) {
        Log.d(LOG_TAG, "onParticipantChatStateReceived()");
	}

	@Override    public void onMultiUserChatInvitationReceived(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent aEvt) {
        Log.d(LOG_TAG, "onMultiUserChatInvitationReceived() Jid: - " + aEvt.getJid() + "r: " + aEvt.getReason() + " r:" + aEvt.getRoom());
        XmppAccount Acc = aChat.getApi().getAccount();
        Account acc = mRegMngr.getAccount(Acc);

        String accountName = acc.getStr(EAccSetting.Nickname);
        String l_roomName = aEvt.getRoom();
        String myUri = l_roomName;
        if (l_roomName.indexOf("@") > 0) {
            myUri = l_roomName.substring(0, l_roomName.indexOf("@"));
        }

        ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> histItems = new ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>();
        aChat.join(aEvt.getRoom(), acc.getStr(EAccSetting.UserName), "", "", histItems);

        mChatRoomJidList.add(aEvt.getRoom());
        mChatRoomJid2MUChatMap.put(aEvt.getRoom(), aChat);

        String room = aEvt.getRoom();
        String remoteAddress = ImpsUtils.removeExtraStrFromAddress(aEvt.getJid());
        String msg = aEvt.getReason();
        if (TextUtils.isEmpty(room) || TextUtils.isEmpty(remoteAddress)) {
            Log.e(LOG_TAG, "onMultiUserChatInvitationReceived error - room or jid are null/empty");
        } else {
            if (msg != null && !msg.equals("")) {        // if reason is given, then append brakets to it
                msg = "(" + msg + ")";
            }
            // create GROUP CHAT SESSION
            ImSession localSession = getOrCreateImSesion(accountName, remoteAddress, null, "", null, ESessionType.eIM, true, true, room);
			localSession.setMUCRoomActive(true);

			InstantMessage im = new InstantMessage(localSession, EInstantMessageType.Local, msg);

			localSession.addImToSession(im);
			setSessionType(localSession.getSessionType());
			fireOnMessageReceived(im);
		}
	}

	@Override	public void onMultiUserChatInvitationDeclined(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent aEvt) {
		Log.d(LOG_TAG, "onMultiUserChatInvitationDeclined()");
		XmppAccount Acc = aChat.getApi().getAccount();
		Account acc = mRegMngr.getAccount(Acc);

        String room = null;
        Iterator<String> iter = mChatRoomJidList.iterator();
        while (iter.hasNext()) {
            String roomJid = iter.next();
            if (!roomJid.isEmpty()) {
                XmppMultiUserChat curChat = mChatRoomJid2MUChatMap.get(roomJid);
                if ((curChat != null) && (curChat.equals(aChat))) {
                    room = roomJid;
                    break;
                }
            }
        }
        if (room != null) {
            participantStatusChange(acc, room, aEvt.getJid(), "", 2);
        }

    }

    @Override
    public void onMultiUserChatError(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent aEvt) {
        Log.d(LOG_TAG, "onMultiUserChatError - type: " + aEvt.getType() + " text: " + aEvt.getError());
    }

    @Override
    public void onLocalUserLeft(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent aEvt) {
        Log.d(LOG_TAG, "onLocalUserLeft()");
    }

    @Override    public void onMultiUserChatRoomStateChanged(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent aEvt) {
        String output = "\nRoom Name: " + aEvt.getState().getName();
        output += "\nCreation Info: " + aEvt.getState().getCreation();
        output += "\nDescription: " + aEvt.getState().getDescription();
        output += "\nSubject: " + aEvt.getState().getSubject();
        output += "\nIs Created By Self: " + aEvt.getState().getIsCreatedBySelf();
        output += "\nIs Moderated: " + aEvt.getState().getIsModerated();
        output += "\nIs Open: " + aEvt.getState().getIsOpen();
        output += "\nIs Persistent: " + aEvt.getState().getIsPersistent();
        output += "\nIs Public: " + aEvt.getState().getIsPublic();
        output += "\nIs Ready: " + aEvt.getState().getIsReady();
        output += "\nIs Recorded: " + aEvt.getState().getIsRecorded();
        output += "\nMax Participants: " + aEvt.getState().getMaxParticipants() + "\n";
    }

    @Override
    public void onSendMessageSuccess(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent aEvt) {
        Log.d(LOG_TAG, "onSendMessageSuccess multiUserChat");
        imSendSuccess(mRegMngr.getAccount(aChat.getApi().getAccount()), String.valueOf(aEvt.getMessage()), aEvt.getMessageId(), null);
    }

	@Override	public void onSendMessageFailure(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent aEvt) {
        Log.d(LOG_TAG, "onSendMessageFailure");
        imSendFailed(mRegMngr.getAccount(aChat.getApi().getAccount()), String.valueOf(aEvt.getMessage()), -1, null);
    }

    @Override    public void onServiceAvailability(XmppMultiUserChat aChat, Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent aEvt) {
        if (aEvt != null) {
            Log.d(LOG_TAG, "onServiceAvailability() - " + aEvt.getAvailable() + " " + aEvt.getService());
        } else {
            Log.d(LOG_TAG, "onServiceAvailability() - evt null");
        }
        if (aEvt != null && aEvt.getAvailable()) {
            if (!TextUtils.isEmpty(aEvt.getService()) && aChat != null && aChat.getApi() != null && aChat.getApi().getAccount() != null) {
                XmppAccount xmppAccount = aChat.getApi().getAccount();
                Account acc = mRegMngr.getAccount(xmppAccount);
                ImpsUtils.onLearnGroupChatSupport(acc.getStr(EAccSetting.Domain), aEvt.getService(), true);
                rejoinLocalGroupChats(xmppAccount);
            }
        }
    }

    // End GroupChat Events

	@Override
	public void onRemoteEndPresenceChanged(String aAccId, String aRemoteAddress, EPresenceStatus aStatus, String aNode) {
		String sessKey = ImpsUtils.getImSessionKey(aAccId, aRemoteAddress, ESessionType.eIM, null);
		ImSession imSession = mSessionsMap.get(sessKey);
		if (imSession != null) {
			Presence presence = imSession.getPresence();

            boolean addFake = true;
            if (mBuddyCtrl.getBuddy(aRemoteAddress, aAccId) != null) {
                addFake = false;
            }
            if (mSettingsCtrl.genbandEnabled()) {
                if (Controllers.get().genbandContact.getContactByAddress(aRemoteAddress, aAccId).size() > 0) {
                    addFake = false;
                }
            }
            if (presence == null || addFake) {
                Account account = mAccountsCtrl.getAccount(aAccId);
				presence = new Presence(aRemoteAddress, account);
			}
            if (!addFake) {
                // do not affect non-buddies
                presence.setSubscription(true);
				presence.setStatus(aStatus);
				presence.setPresenceNote(aNode);
			}
			imSession.setPresence(presence);
			fireOnImSessionListChanged();
		}
	}

	@Override	public void onPresenceUpdate(Presence aPresence) {}

	@Override	public void onSubscriptionRequest() {}

	@Override	public void onBuddyRequestNumberChanged(int unreadRequestCount, int requestCount) {}

	// 
	// IAccountCtrlObserver
	// 

	@Override    public void onAccountStatusChanged( Account anAccount) {
		 if(anAccount.getAccountStatus().isRegistered()){
			 accountConnected(anAccount);
		 }
		 else if ((anAccount.getAccountStatus() == EAccountStatus.Unregistered)
		            || (anAccount.getAccountStatus() == EAccountStatus.Disabled)
		            || (anAccount.getAccountStatus() == EAccountStatus.Deregistered)
		            || (anAccount.getAccountStatus() == EAccountStatus.RegistrationFailed)) {

			accountDisconnected(anAccount);
			removeAccountStatusChange(anAccount);
		}

		if (!anAccount.getAccountStatus().isRegistered()) {
			disconnectedFromAccount(anAccount);
		}
	}

	@Override	public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo) {
		boolean updateValues = false;
		for (Account removedAcc : aAccountsChangeInfo.getRemovedAccounts()) {
			boolean xmppAcc = removedAcc.getType() == EAccountType.Xmpp;
            boolean provisioningEnabled = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);
            boolean isLoggedIn = ((IProvisioningCtrlActions)mCtrl.getProvisioningCtrl().getEvents()).getLoginState() == EProvisioningLoginState.LoggedIn;
			if (mImDbHelper != null) {
                if (xmppAcc && (!provisioningEnabled || isLoggedIn)) {
                    deleteAllAccountSessions(removedAcc);
				}
            }
            removeAccountStatusChange(removedAcc);
		}
		boolean syncEnabled = mSettingsCtrl.getBool(ESetting.FeatureRemoteSync);
        for (Account changed : aAccountsChangeInfo.getChangedAccounts()) {
            if (syncEnabled && changed.getType() == EAccountType.Xmpp) {
				if (changed.getBool(EAccSetting.RemoteSyncEnabled) != ImpsUtils.remoteSyncEnabledForAcc(changed)) {
                    ImpsUtils.setRemoteSyncForAcc(changed);
					updateValues = true;
				}
			}
		}
		if (updateValues) {
			loadAllSessions();
		}
	}

	@Override	public void onPrimaryAccountChanged(Account aAccount) {}

	@Override	public void onAccountVMNumberChanged(VoiceMail aVM) {}

	// SMS synchronization

    @Override	public void onSmsThreadsRetrieved(SmsThreadsParsedResult smsThreadsList) {
        Log.d(LOG_TAG, "Received SMS thread list from server for synchronization noOfThreads " + smsThreadsList.count);
        smsThreadsList.reverseThreads();

        if (smsThreadsList.apiVersion == 2) {
            UpdateSMSListTask updateSMSListTask = new UpdateSMSListTask(this, mCtrl, smsThreadsList, mSessionsMap, mImDbHelper);
            updateSMSListTask.execute();
        } else {
            UpdateSMSListTaskOld updateSMSListTaskOld = new UpdateSMSListTaskOld(mCtrl);
            updateSMSListTaskOld.threadListReceivedFromWebService(smsThreadsList.getThreads(), mSessionsMap);
        }
    }

    @Override	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason) {}

    @Override	public void onSmsSyncSucceeded() {}

	@Override	public void onSmsSyncPaused() {}

	@Override	public void onSmsSyncResumed() {}

	@Override
	public void onSettingsChanged(Set<ESetting> aUpdatedSettings) {
		refreshIMPSStuff(aUpdatedSettings, false);
	}

	private void refreshIMPSStuff(Set<ESetting> updatedSettings, boolean aForceRefresh) {
        if (!aForceRefresh && updatedSettings == null) {
            return;
        }

		boolean shouldUpdate = false;

        if (aForceRefresh || updatedSettings.contains(ESetting.ImPresence)) {
			mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
			updateNumberOfUnreadMessages(ESessionType.eIM);
			shouldUpdate = true;
		}

        if (aForceRefresh || updatedSettings.contains(ESetting.Sms)) {
			mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);
			updateNumberOfUnreadMessages(ESessionType.eSMS);
			shouldUpdate = true;
		}

		if (mIMPSEnabled && !mSMSEnabled) {
			setSessionType(ESessionType.eIM);
		} else if (!mIMPSEnabled && mSMSEnabled) {
			setSessionType(ESessionType.eSMS);
		}

		Log.v(LOG_TAG, "Fire UI event if needed - " + shouldUpdate);
		if (shouldUpdate) {
			fireOnImSessionListChanged();
		}
	}

	@Override
    public void onContactListChanged() {
        checkSessionsForContacts();
    }
    @Override
    public void onPhoneNumberListUpdated() {
        checkSessionsForContacts();
    }

	@Override
	public void onContactDeleted() {
	}

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
        if (aState == EProvisioningLoginState.LoggedIn) {
            String prevOwner = mOwner != null ? mOwner : null;
            mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
            mImDbHelper = ImDatabaseHelper.getInstance(mCtrl, mOwner);
            if (!TextUtils.equals(prevOwner, mOwner)) {
                loadAllSessions();
            } else if (mSMSSyncEnabled) {
                mSmsSyncCtrl.startSmsSync();
            }
        } else if (aState == EProvisioningLoginState.LoggedOut) {
            if (mSMSSyncEnabled) {
                mSmsSyncCtrl.pauseSmsSync();
            }
            ImDatabaseHelper.destroyInstance(mOwner);
        }
    }

    @Override    public void onProvisioningError(ProvisioningError aError) {}

    @Override
    public void onLoadedSomeSessionsFromDB() {
        fireOnImSessionListChanged();
    }

    @Override
    public void onAllSessionsLoadedFromDB() {
        mNoOfUnreadSmsSessions = 0;
        mNoOfUnreadImSessions = 0;
        mNoOfUnreadSMS = 0;
        mNoOfUnreadIM = 0;

        if (mIMPSEnabled) {
            mNoOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
            mNoOfUnreadImSessions = mImDbHelper.getNoOfUnreadSessions(ESessionType.eIM);
        }
        if (mSMSEnabled) {
            mNoOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);
            mNoOfUnreadSmsSessions = mImDbHelper.getNoOfUnreadSessions(ESessionType.eSMS);
        }

        fireOnImSessionListChanged();
        fireOnUnreadMessageNumberUpdated(mNoOfUnreadIM, mNoOfUnreadImSessions, ESessionType.eIM, false);
        fireOnUnreadMessageNumberUpdated(mNoOfUnreadSMS, mNoOfUnreadSmsSessions, ESessionType.eSMS, false);
        checkSessionsForContacts();

        if (mSMSSyncEnabled) {
            mSmsSyncCtrl.startSmsSync();
        }
    }

	@Override
    public void onFinishUpdateSmsListTask() {
        updateNumberOfUnreadMessages(ESessionType.eSMS);
		fireOnImSessionListChanged();
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem aItem, boolean aIsPurchased) {
		try {
			Log.v(LOG_TAG, "onItemPurchasedStateChange");
			if (aItem == EBillingItem.IMPSFeature) {
				Log.v(LOG_TAG, "IMPS");
				refreshIMPSStuff(null, true);
			}
		} catch (Exception e) {
			Log.v(LOG_TAG, "e: " + e);
		}
	}

	@Override
	public void onBillingNotificationPending() {
	}

	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState aState) {
		if (aState == MigrateImport.EMigrateImportState.ImportSuccess) {
			mImportInProgress = false;
			loadAllSessions();
		} else {
			mImportInProgress = true;
		}
	}

	private void accountConnected(Account anAccount) {
		if (anAccount == null)
			return;
		String accName = anAccount.getStr(EAccSetting.Nickname);
		Log.i(LOG_TAG, "accountConnected " + accName);
		if (!anAccount.isEnabled()) {
            Log.e(LOG_TAG, "Unexpected case - acount is disabled - " + accName);
        } else if (anAccount.getType() == EAccountType.Sip) {
            SipAccount Acc = mRegMngr.getSipAccount(anAccount);

			if (Acc != null) {
                SipInstantMessageApi api = SipInstantMessageApi.get(Acc);
				if (api != null) {
					api.addHandler(this);
					// i am interested in getting notified each time new instant text message arrives
					api.acceptMimeType(1);
					api.acceptMimeType(2);
					api.acceptMimeType("application/im-iscomposing+xml");
				}
			}
		} else if (anAccount.getType() == EAccountType.Xmpp) {
            mChatRoomJidList.clear();
            mChatRoomJid2MUChatMap.clear();
            mXmppChatSessAlt.clear();
			mChat2ImSessionMap.clear();
			XmppAccount xmppAcc = mRegMngr.getXmppAccount(anAccount);
			if (xmppAcc != null) {
				// chat and group chat events of the account come here
				XmppApiChat.get(xmppAcc).addHandler(this);
				XmppApiMultiUserChat.get(xmppAcc).addHandler(this);
			}
		}
	}

	private void accountDisconnected(Account anAccount) {
		if (anAccount == null)
			return;

		Log.i(LOG_TAG, "accountDisconnected " + anAccount.getStr(EAccSetting.Nickname));
		if (anAccount.getType() == EAccountType.Sip) {
            SipAccount Acc = mRegMngr.getSipAccount(anAccount);
			if (Acc != null && SipInstantMessageApi.get(Acc) != null) {
                SipInstantMessageApi api = SipInstantMessageApi.get(Acc);
				api.removeHandler(this);
			}
		} else if (anAccount.getType() == EAccountType.Xmpp) {
                mXmppChatSessAlt.clear();
                XmppAccount xmppAcc = mRegMngr.getXmppAccount(anAccount);
                if (xmppAcc != null) {
                    XmppApiChat.get(xmppAcc).removeHandler(this);
                    XmppApiMultiUserChat.get(xmppAcc).removeHandler(this);
                }
            }
    }

    private boolean isImPresenceEnabled(Account account) {
        return mSettingsCtrl.getBool(ESetting.ImPresence) && account.getBool(EAccSetting.IsIMPresence);
    }

    private boolean isSmsEnabled(Account account) {
        return mSettingsCtrl.getBool(ESetting.Sms) && account.getBool(EAccSetting.IsSMS);
    }

    // counting unread messages of all available types (if some are not enabled in settings,
    // they will not be counted)
    private void updateNumberOfUnreadMessages(ESessionType aSessionType) {
        updateNumberOfUnreadMessages(aSessionType, false);
    }

    private void updateNumberOfUnreadMessages(ESessionType aSessionType, boolean soundVibrNotification) {
        mNoOfUnreadSmsSessions = 0;
        mNoOfUnreadImSessions = 0;
        mNoOfUnreadSMS = 0;
        mNoOfUnreadIM = 0;

        for (ImSession sess : mSessionsMap.values()) {
            if (mIMPSEnabled && sess.getSessionType() == ESessionType.eIM) {
                mNoOfUnreadIM += sess.getNumberOfUnreadMessages();
                if (sess.getNumberOfUnreadMessages() > 0) {
                    mNoOfUnreadImSessions++;
                }
            } else if (mSMSEnabled && sess.getSessionType() == ESessionType.eSMS) {
                mNoOfUnreadSMS += sess.getNumberOfUnreadMessages();
                if (sess.getNumberOfUnreadMessages() > 0) {
                    mNoOfUnreadSmsSessions++;
                }
            }
        }

        // SMS counts are reported for the SMS type, IM counts otherwise
        int unreadMessageCount = mNoOfUnreadIM;
        int unreadSessionCount = mNoOfUnreadImSessions;
        if (aSessionType == ESessionType.eSMS) {
            unreadMessageCount = mNoOfUnreadSMS;
            unreadSessionCount = mNoOfUnreadSmsSessions;
        }
		fireOnUnreadMessageNumberUpdated(unreadMessageCount, unreadSessionCount, aSessionType, soundVibrNotification);
	}

    private void messageReceived(HashMap<String, Object> aData) {
        String accId = (String) aData.get("accId");
        String remoteAddress = (String) aData.get("remoteAddress");
        String displayName = (String) aData.get("displayName");
        String message = (String) aData.get("message");
        String externalId = (String) aData.get("externalId");
        String room = (String) aData.get("room");
        String xmppThreadId = (String) aData.get("xmppThreadId");
        ESessionType sessionType = (ESessionType) aData.get("sessionType");
        Date time = (Date) aData.get("date");
        String msgHandle = (String) aData.get("msgHandle");
		
        if (externalId == null) {
            externalId = "";
        }
        boolean isBroadcastMsg = TextUtils.equals(externalId, "admin");
        if (isBroadcastMsg) {
            externalId = ImpsUtils.getBroadcastUniqueId(externalId, msgHandle);
        }

        if (displayName == null) {
            displayName = "";
        }

        ImSession localSession = getOrCreateImSesion(accId, remoteAddress, null, displayName, null, sessionType, true, true, room);
        if (!localSession.areMessagesLoaded()) {
            mImDbHelper.getAllConversationMessages(localSession);
        }

        InstantMessage im = new InstantMessage(localSession, InstantMessage.EInstantMessageType.Incoming, message, time, time);
        im.setExternalId(externalId);
        im.setXmppThreadId(xmppThreadId);
        im.setMsgHandle(msgHandle);

        remoteAddress = fixAddress(remoteAddress, localSession.getAccount());
        im.setRemoteAddress(remoteAddress);

        localSession.addImToSession(im);

        mImDbHelper.createImConversation(localSession);
        mImDbHelper.createImMessage(im);

        mImDbHelper.updateImConversationModTime(localSession);

		collectAnalyticsData(im);
        setSessionType(localSession.getSessionType());
        fireOnMessageReceived(im);
        remoteSyncNewIm(im);
    }

	private MessageReturn sendSipMessage(InstantMessage message, String aRoom) {
		MessageReturn MsgRtrn = new MessageReturn();
		Account Acct = mAccountsCtrl.getAccount(message.getImSession().getAccountId());
		if (Acct == null) {
			// fall back to the active SIP account
			Acct = mRegMngr.getAccount(mRegMngr.getActiveSipAccount());
		}
		if (Acct == null) {
			Log.e(LOG_TAG, "SendMessage called with null account");
		} else {
			String msgText = message.getMessage();
			String remoteAddr = ImpsUtils.toSipAddress(message.getImSession().getRemoteAddress());
			ESessionType sessionType = message.getImSession().getSessionType();

			Log.i(LOG_TAG, "SendMessage account=" + Acct.getStr(EAccSetting.Nickname)
			      + " to=" + remoteAddr
			      + " message='" + ((msgText.length() < 10) ? msgText : msgText.substring(0, 9) + "...")
			      + "': ");

			boolean oneShot = true;
			if ((sessionType == ESessionType.eSMS && Acct.getBool(EAccSetting.SplitSMS) && msgText.length() > 160)) {
				oneShot = false;
				String lIdString = "";
				String mText = msgText;

				int break_number = ((mText.length() - 1) / 160) + 1;

				String txt;
				for (int i = 0; i < break_number; i++) {
					txt = "";

					if (mText.length() >= 160) {
						txt = mText.substring(0, 160);
						mText = mText.substring(160);
					} else {
						txt = mText;
					}
					lIdString = sendPlainIM(Acct, remoteAddr, txt, sessionType, message);

					if (MsgRtrn.MessageID.length() > 0)
						MsgRtrn.MessageID = MsgRtrn.MessageID + "," + lIdString;
					else
						MsgRtrn.MessageID = lIdString;
				}
			}

			if (oneShot) {
				MsgRtrn.MessageID = sendPlainIM(Acct, remoteAddr, msgText, sessionType, message);
			}

			MsgRtrn.ValidSending = !TextUtils.isEmpty(MsgRtrn.MessageID);
		}
		return MsgRtrn;
	}

    private String sendPlainIM(Account anAccount, String aRemoteAddr, String aBody, ESessionType aSessionType, InstantMessage message) {
        String uniqueId = null;
        SipAccount Acc = mRegMngr.getSipAccount(anAccount);
		SipInstantMessageApi api = SipInstantMessageApi.get(Acc);

        if (api != null) {
			SipInstantMessage imessage = null;
            if (aSessionType == ESessionType.eIM || aSessionType == ESessionType.eSMS) {
                String sessionType = (aSessionType == ESessionType.eSMS ? "SMS" : "IM");
                imessage = api.sendMessage(aRemoteAddr, aBody, 1, sessionType);
            } else {
                imessage = api.sendMessage(aRemoteAddr, aBody, 1);
            }
            uniqueId = ImpsUtils.getSipMsgUniqueId(imessage);
            message.setExternalId(uniqueId);
            mOutgoingSipMsgs.put(imessage, message);
        } else {
            Log.e(LOG_TAG, "Unexpected case - Instant message API is null");
        }

        return uniqueId;
    }

    private MessageReturn sendXmppMessage(InstantMessage message, String aRoom) {
        MessageReturn MsgRtrn = new MessageReturn();
        String accId = message.getImSession().getAccountId();
        String remoteAddress = message.getImSession().getRemoteAddress();
        String msgText = message.getMessage();

        if (mRegMngr.isConnected(accId)) {
			if (!TextUtils.isEmpty(aRoom)) { // group chat
                Iterator<String> iter = mChatRoomJidList.iterator();
                while (iter.hasNext()) {
                    String roomJid = iter.next();
                    Log.d(LOG_TAG, "sendXmppMessage - Loop a room - r:" + roomJid);
                    if (!roomJid.isEmpty() && aRoom.equals(roomJid)) {
                        XmppMultiUserChat my_Chat = mChatRoomJid2MUChatMap.get(roomJid);
                        if (my_Chat != null) {
                            Log.d(LOG_TAG, "sendXmppMessage - Found the MU chat session. Send it");
                            int messageId = my_Chat.sendMessage(msgText, "");
                            if (messageId > 0) {
                                MsgRtrn.MessageID = String.valueOf(messageId);
                            }
                            break;
                        }
                    }
                }
            } else {
                if (mXmppChatSessAlt.containsKey(remoteAddress)) {
                    // send message to existing session
                    XmppChat xmppChat = mXmppChatSessAlt.get(remoteAddress);
                    Log.i(LOG_TAG, "DEBUG1 sendXmppMessage - send message to existing session");
                    MsgRtrn.MessageID = xmppChat.sendMessage(msgText);
                    Log.d(LOG_TAG, "DEBUG1 Message sent MessageID: " + MsgRtrn.MessageID);
                } else {
                    Log.i(LOG_TAG, "sendXmppMessage - send message to new session");
                    // create new session and add it to map
                    XmppApiChat ApiChat = XmppApiChat.get(mRegMngr.getXmppAccount(accId));
                    XmppChat xmppChat = ApiChat.newChat();
                    xmppChat.addParticipant(remoteAddress);
                    xmppChat.start();
                    mXmppChatSessAlt.put(remoteAddress, xmppChat);
                    MsgRtrn.MessageID = xmppChat.sendMessage(msgText);
                    Log.d(LOG_TAG, "DEBUG1 Message sent MessageID: " + MsgRtrn.MessageID);
                }
            }
            if (!TextUtils.isEmpty(MsgRtrn.MessageID)) {
                MsgRtrn.ValidSending = true;
                mOutgoingXmppMsgs.put(MsgRtrn.MessageID, message);
                mSentXmppMsgs.put(MsgRtrn.MessageID, message);
            }
        } else {
            Log.e(LOG_TAG, "sendXmppMessage error: Account is not connected!");
		}
        return MsgRtrn;
	}

    private void imSendSuccess(Account acc, Object msgKey, String externalId, String threadId) {
        if (acc == null || msgKey == null) {
            Log.e(LOG_TAG, "imSendSuccess error - no account or no msgKey");
        } else if (acc.getType() == EAccountType.Sip && !isSmsEnabled(acc) && !isImPresenceEnabled(acc)) {
            Log.e(LOG_TAG, "imSendSuccess error - account does not support im nor sms, accId = " + acc.getStr(EAccSetting.Nickname));
        } else {
            InstantMessage failedMsg = null;
            if (acc.getType() == EAccountType.Sip && (msgKey instanceof SipInstantMessage)) {
            failedMsg = mOutgoingSipMsgs.remove(msgKey);
        } else if (acc.getType() == EAccountType.Xmpp && (msgKey instanceof String)) {
                failedMsg = mOutgoingXmppMsgs.remove(msgKey);
            }
            if (failedMsg != null) {
                if (!TextUtils.isEmpty(externalId)) {
					failedMsg.setExternalId(externalId);
				}
                if (!TextUtils.isEmpty(threadId)) {
					failedMsg.setXmppThreadId(threadId);
				}
                ImSession imSession = getSessionFromMap(failedMsg.getImSession());

                //persist session-message
                imSession.addImToSession(failedMsg);
                mImDbHelper.createImConversation(imSession);
                mImDbHelper.createImMessage(failedMsg);

                mImDbHelper.updateImConversationModTime(imSession);

                fireOnMessageQueued(failedMsg);
                remoteSyncNewIm(failedMsg);
            } else {
                Log.e(LOG_TAG, "imSendSuccess - error, unexpected case, no message!");
            }
        }
    }

    private void imSendFailed(Account acc, Object msgKey, int code, String text) {
        InstantMessage failedMsg = null;
        BriaSipError error = null;
        EImErrorType errorType = null;

        if (acc == null || msgKey == null) {
            Log.e(LOG_TAG, "imSendFailed error - no account or no msgKey");
        } else if (acc.getType() == EAccountType.Sip && !isSmsEnabled(acc) && !isImPresenceEnabled(acc)) {
            Log.e(LOG_TAG, "imSendSuccess error - account does not support im nor sms, accId = " + acc.getStr(EAccSetting.Nickname));
        } else {
            if (acc.getType() == EAccountType.Sip && (msgKey instanceof SipInstantMessage)) {
            failedMsg = mOutgoingSipMsgs.remove(msgKey);
        } else if (acc.getType() == EAccountType.Xmpp && (msgKey instanceof String)) {
                failedMsg = mOutgoingXmppMsgs.remove(msgKey);
                mSentXmppMsgs.remove(msgKey);
            }
            if (failedMsg != null) {
                ImSession imSession = getSessionFromMap(failedMsg.getImSession());
                if (imSession != null) {
                    if (acc.getType() == EAccountType.Sip) {
                        errorType = ImpsUtils.getSipImErrorType(code);
                        if (text == null) {
                            text = "";
                        }
                        error = new BriaSipError(code, text);
                    imSession.updateImFromResponse(failedMsg, errorType, error);
                } else if (acc.getType() == EAccountType.Xmpp) {
                        if (msgKey instanceof String) {
                            failedMsg.setExternalId((String) msgKey);
						}
                        errorType = EImErrorType.eClientError;
                        error = new BriaSipError(-1, Utils.getResourceString("tMessageDeliveryFailed"));
					}
                    failedMsg.setErrorType(errorType);
                    failedMsg.setSipError(error);
                    failedMsg.setDelivered(false);
                    mImDbHelper.createImConversation(imSession);
                    mImDbHelper.createImMessage(failedMsg);
                    mImDbHelper.updateImConversationModTime(imSession);
                    imSession.addImToSession(failedMsg);

                    fireOnMessageDeliveryFailed(failedMsg);
                } else {
                    Log.e(LOG_TAG, "onSendMessageFailure - error, unexpected case, session is null!");
                }
            } else {
                Log.e(LOG_TAG, "onSendMessageFailure - error, unexpected case, no message!");
            }
        }
    }

    private String fixAddress(String aRemoteAddress, Account anAccount) {
        if (!aRemoteAddress.contains("@")) {
            aRemoteAddress = ImpsUtils.getAddressWithDomain(aRemoteAddress, anAccount.getStr(EAccSetting.Domain));
        } else {
            int index = aRemoteAddress.indexOf("@");
            if (index > -1) {
                String domain = aRemoteAddress.substring(index + 1); // except @
                String realDomain = anAccount.getStr(EAccSetting.Domain);
                if (domain.matches("[0-9.:]+$") && !realDomain.matches("[0-9.:]+$")) {
                    Log.d(LOG_TAG, "replace domain with " + realDomain);
                    String usernoame = aRemoteAddress.substring(0, index);
                    aRemoteAddress = ImpsUtils.getAddressWithDomain(usernoame, realDomain);
                }
            }
        }
        return aRemoteAddress;
    }

    private ImSession getImSessionByAssertedIdentity(String acc, String assertedIdentity, ESessionType aSessType) {
        ImSession session = null;
        if (!TextUtils.isEmpty(assertedIdentity)) {
            SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(assertedIdentity);
            String[] domainInfos = parsedInfo.domain.split(";");
            String sessKey = ImpsUtils.getImSessionKey(acc, parsedInfo.userName + "@" + domainInfos[0], aSessType, null);
            session = mSessionsMap.get(sessKey);
            if (session != null) {
                Log.d(LOG_TAG, "Session key exists by asserted identity");
            }
        }
        return session;
    }

    private void populateImSession(ImSession result) {
        if (result.getAccount().getType() == EAccountType.Xmpp) {
            XmppBuddy buddy = (XmppBuddy) mBuddyCtrl.getBuddy(result.getRemoteAddress(), result.getAccountId());
            if (buddy != null) {
                result.setPresence(buddy.getPresence());
                result.setNickname(buddy.getDisplayName());

                VCard vCard = buddy.getVCard();
                if (vCard != null) {
                    result.setContactPhoto((vCard.getAvatar()));
                }
            } else {
                result.getPresence().setStatus(EPresenceStatus.eOffline);
                result.getPresence().setPresenceNote("");
            }
        } else {
			SipBuddy buddy = (SipBuddy) mBuddyCtrl.getBuddy(result.getRemoteAddress(), result.getAccountId());
            if (buddy != null) {
                result.setPresence(buddy.getPresence());
				result.setContactId(buddy.getContactId());
			} else {
                result.setNickname(result.getRemoteName());
			}
		}
	}

    private boolean deleteImSession(String key) {
        boolean bret = false;
		ImSession localSession = mSessionsMap.get(key);
		if (localSession != null) {
            bret = true;
			mSessionsMap.remove(key);
            localSession.setDeleted(true);
            localSession.removeAllInstantMessages();

			if (localSession.getMUCRoomActive()
			      && !TextUtils.isEmpty(localSession.getMUCRoom())) {
				Account Acct = mAccountsCtrl.getAccount(localSession.getAccountId());
				if (Acct != null && Acct.isEnabled()) {
					Log.d(LOG_TAG, "deleteImSession leaveRoomUponDeletion - " + localSession.getAccountId() + " " + localSession.getMUCRoom());

					if (Acct.getType() == EAccountType.Xmpp
					    && mRegMngr.isConnected(Acct.getStr(EAccSetting.Nickname))) {
                        XmppMultiUserChat xmppChat = mChatRoomJid2MUChatMap.get(localSession.getMUCRoom());
						if (xmppChat != null) {
							Log.i(LOG_TAG, "deleteImSession: Initiate leave - " + xmppChat.hashCode());
							xmppChat.leave("");
						}
					}
				}
			}

			fireOnImSessionListChanged();

			//remove also from db
			AsyncTask<ImSession, Void, Boolean> task = new AsyncTask<ImSession, Void, Boolean>() {
                private ImSession imSession;

                @Override
                protected Boolean doInBackground(ImSession... params) {
                    imSession = params[0];
                    return mImDbHelper.deleteImConversation(imSession) > 0;
                }

                @Override
                protected void onPostExecute(Boolean aDone) {
                    super.onPostExecute(aDone);
                    updateNumberOfUnreadMessages(mSessionType);
                    fireOnImSessionDeleted(imSession);
                    remoteSyncUpdateSession(imSession);
                }
            };
            task.execute(localSession);
        }
        return bret;
    }

    private boolean deleteAllAccountSessions(Account anAccount) {
        boolean bret = false;
        if (anAccount == null) {
            return bret;
        }

        Iterator<ImSession> iter = mSessionsMap.values().iterator();
        while (iter.hasNext()) {
            ImSession session = iter.next();
            if (isSessionForAccount(anAccount, session)) {
                iter.remove();
            }
        }
        AsyncTask<Account, Void, Boolean> task = new AsyncTask<Account, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Account... accounts) {
                Account acc = accounts[0];
                return mImDbHelper.deleteAccountConversations(acc) > 0;
            }

            @Override
            protected void onPostExecute(Boolean aDone) {
                super.onPostExecute(aDone);
                updateNumberOfUnreadMessages(mSessionType);
                fireOnImSessionListChanged();
            }
        };
        task.execute(anAccount);

        return true;
    }

    private void setAutoMsgDatesUpdate() {
        Date dailyDate = null;

        // starts at next midnight
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);
        dailyDate = calendar.getTime();

        // skip if invalid date is got
        if (dailyDate.getTime() < 0) {
            Log.e(LOG_TAG, "setAutoMsgDatesUpdate error, invalid date: " + dailyDate);
        } else {
            mUpdateLastMessageDates = new Timer();
            mUpdateLastMessageDates.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (ImSession session : mSessionsMap.values()) {
                        session.updateLastMsgInfo();
                    }
                    fireOnImSessionListChanged();
                }
            }, dailyDate, 24*60*60*1000); //24h
        }
    }

    private void checkSessionsForContacts() {
        stopSessionCheckTask();

        mCheckSessionsTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                long start = System.currentTimeMillis();
                Log.d(LOG_TAG, "Matching IM sessions with contacts start");
                for (ImSession session : mSessionsMap.values()) {
                    checkImSessionForContact(session);
                }
                long finish = System.currentTimeMillis();
                Log.d(LOG_TAG, "Finished matching IM sessions with contacts - time(ms):" + (finish - start));
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBool) {
                fireOnImSessionListChanged();
            }
        };
        mCheckSessionsTask.execute();
    }

    private void stopSessionCheckTask() {
        if (mCheckSessionsTask != null && mCheckSessionsTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCheckSessionsTask.cancel(true);
        }
    }

    private boolean isSessionForAccount(Account anAccount, ImSession session) {
        return TextUtils.equals(anAccount.getStr(EAccSetting.Nickname), session.getAccountId());
    }

	private void checkImSessionForContact(ImSession imSession) {
        if (imSession.getAccountType() == EAccountType.Sip) {
            if (mSettingsCtrl.genbandEnabled() && imSession.getContactId() <= 0) {
				IGenbandContactCtrlEvents genbandContactCtrlEvents = (IGenbandContactCtrlEvents) mCtrl.getGenbandContactCtrl().getEvents();
                String remoteAddress = imSession.getRemoteAddress();
                List<GenbandContactDataObject> dataObjects = genbandContactCtrlEvents
                        .getContactByAddressAndPhone(remoteAddress, imSession.getAccountId());
                if (dataObjects.isEmpty() && remoteAddress.contains("@")) {
                    int apos = remoteAddress.indexOf("@");
                    dataObjects = genbandContactCtrlEvents.
                            getContactByAddressAndPhone(remoteAddress.substring(0, apos), imSession.getAccountId());
                }
				if (!dataObjects.isEmpty()) {
					GenbandContactDataObject genbandContactDataObject = dataObjects.get(0);
					imSession.setNickname(genbandContactDataObject.getDisplayName());
					imSession.setContactPhoto(genbandContactDataObject.getPhotoBitmap(null));
					imSession.setPresence(genbandContactDataObject.getPresence());
					return;
				}
			}
			// no Genband entry, look in local DB
			ContactDataBase ci = null;
            if (imSession.getUser().startsWith("+")) {
                ci = mContactsCtrl.getBaseContactDataForNumber(imSession.getUser().substring(1));
				if (ci == null) {
                    ci = mContactsCtrl.getBaseContactDataForNumber(imSession.getUser());
				}
            } else {
                ci = mContactsCtrl.getBaseContactDataForNumber(imSession.getUser());
			}

			if (ci == null && imSession.getContactId() >= -1) {
				ci = mContactsCtrl.getBaseContactById(mContactsCtrl.getContactID(imSession.getRemoteAddress()));
			}

			if (ci != null) {
                imSession.setContactId(ci.getId());
                imSession.setNickname(ci.getDisplayName());
                imSession.setContactPhoto(ci.getPhoto());
            } else {
                imSession.setContactId(-1);
                imSession.setNickname(null);
                imSession.setContactPhoto(null);

				// if not in contacts, maybe it's xmpp buddy?
                Buddy buddy = mBuddyCtrl.getXmppBuddyByPhoneNumber(imSession.getUser());

				if (buddy != null) {
                    imSession.setNickname((buddy.getDisplayName()));
					imSession.setContactPhoto(buddy.getPresence().getImage());
				}
			}

            if (imSession.getPresence() != null && imSession.getSessionType() != ESessionType.eSMS && mBuddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId()) == null) {
                imSession.getPresence().setPresenceNote("");
                imSession.getPresence().setStatus(EPresenceStatus.eUnknown);
            }
        } else if (imSession.getAccountType() == EAccountType.Xmpp) {
            // reset contact id
            imSession.setContactId(-1);
			Buddy buddy = mBuddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
            if (buddy != null) {
                imSession.setNickname(buddy.getDisplayName());
                imSession.setContactPhoto(buddy.getAvatarIcon());
            } else {
                imSession.setNickname(null);
                imSession.setContactPhoto(null);
				imSession.getPresence().setPresenceNote("");
				imSession.getPresence().setStatus(EPresenceStatus.eUnknown);
			}
		}
	}

	private void removeAccountStatusChange(Account anAccount) {
		if (anAccount.getType() == EAccountType.Sip) {
			boolean shouldUpdate = false;
			Iterator<ImSession> iter = mSessionsMap.values().iterator();
			while (iter.hasNext()) {
				ImSession session = iter.next();
				if (isSessionForAccount(anAccount, session)) {
					Presence presence = session.getPresence();
					if (presence != null) {
						presence.setStatus(EPresenceStatus.eUnknown);
            shouldUpdate = true;
        }
				}
			}
			if (shouldUpdate) {
			fireOnImSessionListChanged();
			}
		}
	}

	private Collection<ImSession> getAllSessions(ESessionType sessionType) {
		List<ImSession> retVal = new ArrayList<ImSession>();

		Iterator<ImSession> iter = mSessionsMap.values().iterator();
		while (iter.hasNext()) {
			ImSession session = iter.next();

			if (session.isSessionDeleted()) {
				iter.remove();
				continue;
			}

			if (sessionType == null || (session.getSessionType() == sessionType)) {
				if (session.getLastMessage() != null) {
					retVal.add(session);
				}
			}
		}
		Collections.sort(retVal);

		return retVal;
	}

    private void participantStatusChange(Account anAccount, String room, String jid, String nick, int status) {
		String jidToCheck = anAccount.getStr(EAccSetting.UserName) + "@" + anAccount.getStr(EAccSetting.Domain);
        if (TextUtils.equals(jid, jidToCheck)) {
            Log.d(LOG_TAG, "participantStatusChange - notification from myself. Ignore");
            return;
        }

        String accName = anAccount.getStr(EAccSetting.Nickname);
        ImpsUtils.cacheParticipant(room, jid, nick);

        Account acc = mAccountsCtrl.getAccount(accName);
        if (acc != null) {
            Log.d(LOG_TAG, "Account is " + acc.getStr(EAccSetting.AccountName) + " " + acc.getStr(EAccSetting.Domain) + " " + acc.getStr(EAccSetting.UserName));
            if (jid.equals(acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain))) {
                Log.d(LOG_TAG, "Notification from myself. Ignore");
                return;
            }
        }

        String participant = jid;
		if (jid != null) {
			int breaker = jid.indexOf('@');
			if (breaker > -1) {
                participant = jid.substring(0, breaker);
			}
		}

        ImSession localSession = getOrCreateImSesion(accName, participant, null, null, null, ESessionType.eIM, true, true, room);

        String sipMsg = null;
        // 00 leave, 01 added, 02 declined by invitee
        if (status == 0) {
            if (localSession.addRemoveParticipant(participant, false, true, false)) {
                sipMsg = LocalString.getStr(Utils.getResourceStringId("tParticipantLeft"), participant);
            }
        } else if (status == 1) {
            if (localSession.addRemoveParticipant(participant, true, true, false)) {
                sipMsg = LocalString.getStr(Utils.getResourceStringId("tParticipantJoined"), participant);
            }
        } else if (status == 2) {
            sipMsg = LocalString.getStr(Utils.getResourceStringId("tParticipantDeclined"), participant);
        }
        if (sipMsg != null) {
            InstantMessage im = new InstantMessage(localSession, InstantMessage.EInstantMessageType.Local, "(" + sipMsg + ")");
            im.setExternalId("");
            // add new im to the in-memory session
            localSession.addImToSession(im);
            fireOnMessageReceived(im);
        }
    }

	private ImSession getSessionFromMap(ImSession aImSession) {
		String key = ImpsUtils.getImSessionKey(aImSession);
		ImSession result = mSessionsMap.get(key);
		if (result == null) {
            result = startImSession(aImSession.getAccountId(), aImSession.getRemoteAddress(), aImSession.getSessionType());
			mSessionsMap.put(key, result);
		}
		return result;
	}

	private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents aEvent) {
		boolean analyticsFeatEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics);
        if (analyticsFeatEnabled) {
            ((IAnalyticsCtrlActions) mCtrl.getAnalyticsCtrl().getEvents())
                    .collectAnalyticsData(aEvent);
		}
	}

	private void collectAnalyticsData(InstantMessage aIm) {
		AnalyticsData analyticsData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_NewIM);
		analyticsData.setParam("instantMessage", aIm);
		((IAnalyticsCtrlActions) mCtrl.getAnalyticsCtrl().getEvents()).collectAnalyticsData(analyticsData);
	}

    private void remoteSyncNewIm(InstantMessage aIm) {
        if (isImValid4Sync(aIm)) {
            Controllers.get().remoteSync.syncNewMessage(mImDbHelper.getImById(aIm));
		}
	}

    private void remoteSyncUpdateIm(InstantMessage aIm) {
        if (isImValid4Sync(aIm)) {
            Controllers.get().remoteSync.updateMessage(mImDbHelper.getImById(aIm));
		}
	}

	private void remoteSyncUpdateSession(ImSession aSession) {
		Controllers.get().remoteSync.updateImConversation(aSession);
	}

    private boolean isImValid4Sync(InstantMessage aIm) {
        return (aIm != null) && (aIm.getId() > 0)
                && ((aIm.getMessageType() == EInstantMessageType.Incoming) || (aIm.getMessageType() == EInstantMessageType.Outgoing))
            && RemoteSyncUtil.remoteSyncEnabled(aIm);
    }

	// Helper methods for fire event

    private void fireOnTypingMessage(final ImSession aImSession) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onUserTyping(aImSession);
            }
        });
    }

	private int mNoOfImSessionRefreshOnHold = 0;
	private void fireOnImSessionListChanged() {
		mNoOfImSessionRefreshOnHold++;

		Threading.executeOnMainThreadDelayed(mRefreshImSessionListRunnable, 100);
	}

	private Runnable mRefreshImSessionListRunnable = new Runnable() {
		@Override
		public void run() {
			if (mNoOfImSessionRefreshOnHold != 1 && mNoOfImSessionRefreshOnHold < 30) {
				//just postpone the refresh. Decrement the number of waiting refreshes
				mNoOfImSessionRefreshOnHold--;
			} else {
				//I've reached the bottom, so actually execute a refresh
				mNoOfImSessionRefreshOnHold = 0;
				Threading.removeCallbacks(this);
				notifyObserver(new INotificationAction<IImCtrlObserver>() {
					@Override
					public void execute(IImCtrlObserver aObserver) {
						aObserver.onImSessionListChanged();
					}
				});
			}

		}
	};

    private void fireOnMUCRoomActivated(final ImSession aImSession) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onMUCRoomActivated(aImSession);
            }
        });
    }

    private void fireOnImSessionDeleted(final ImSession aImSession) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onImSessionDeleted(aImSession);
            }
        });
    }

    private void fireOnMessageQueued(final InstantMessage aImMessage) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onMessageQueued(aImMessage);
            }
        });
    }

    private void fireOnMessageDeliveryFailed(final InstantMessage aImMessage) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onMessageDeliveryFailed(aImMessage);
            }
        });
    }

    private void fireOnMessageReceived(final InstantMessage aImMessage) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
            @Override
            public void execute(IImCtrlObserver aObserver) {
                aObserver.onMessageReceived(aImMessage);
            }
        });
    }

    private void fireOnUnreadMessageNumberUpdated(final int aMessageCount, final int sessionCount,
            final ESessionType aSessionType, final boolean soundVibrNotification) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override			public void execute(IImCtrlObserver aObserver) {
                aObserver.onUnreadMessageNumberUpdated(aMessageCount, sessionCount, aSessionType, soundVibrNotification);
            }
        });
    }

    private void fireOnMessageDelivered(final InstantMessage im) {
        notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.OnMessageDelivered(im);
            }
        });
    }

	private void fireOnMessageRead(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageRead(aMessage);
			}
		});
    }

	private void fireOnRemoteMessageDisplayed(final InstantMessage im) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.OnRemoteMessageDisplayed(im);
			}
		});
    }

	private void fireOnMessageDeleted(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageDeleted(aMessage);
			}
		});
    }

	private void fireOnImSessionRead(final ImSession aImSession, final int noOfMsgs) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionRead(aImSession, noOfMsgs);
            }
        });
    }

    private void fireOnImSyncLoadingComplete() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSyncLoadingComplete();
            }
        });
    }

	private String findJidInXmppSessions(XmppChat aXmppChat) {
        String retVal = null;
        for (Map.Entry<String, XmppChat> entry : mXmppChatSessAlt.entrySet()) {
            if (entry.getValue().handle() == aXmppChat.handle()) {
                retVal = entry.getKey();
                break;
            }
        }
        return retVal;
    }
}
