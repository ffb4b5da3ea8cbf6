/*
 * Feeds an Android list of chat and SMS sessions and handles each row's clicks and context menu.
 * assignData copies and sorts the sessions, and getView draws each row: avatar, presence icon,
 * unread count, split name and message preview. While drawing, getView also refreshes each
 * session's presence from buddy or GenbandContact lookups. onCreateContextMenu picks menu items
 * from the account type, the genbandEnabled() setting and the session type, and saves the pressed
 * session in mImSessionForMenuOps. onMenuItemClick, the handle* methods and both callbacks read
 * that field, so a context menu must be built before any of them runs. Contact-writing actions
 * first check WRITE_CONTACTS; when it is missing, onRequestPermissionsResult resumes the same
 * handler using request codes 114 to 117.
 */
package com.lanvino.voip.ui.im.list;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance is at once the row source, the item click listener, the context-menu builder, the
 * menu-item listener, the permission callback and the add-to-existing callback, so state set in
 * one role is read in another.
 */
public class ImListAdapter extends BaseAdapter implements
        MenuItem.OnMenuItemClickListener,
        View.OnCreateContextMenuListener,
        AdapterView.OnItemClickListener, IPermissionCallback, IContactsAddToExistingCallback {

	private static final String LOG_TAG = ImListAdapter.class.getSimpleName();
	/**
	 * Menu ids used to tell items apart in onMenuItemClick's switch; each of the seven must stay
	 * unique.
	 */
	private static final int MENU_ITEM_ADD_BUDDY = 1;
	private static final int MENU_ITEM_VIEW_VCARD = 2;
	private static final int MENU_ITEM_DELETE_SESSION = 3;
	
	private static final int MENU_ITEM_CALL_BUDDY = 4;
	private static final int MENU_ITEM_CALL_NUMBER = 5;
	
	private static final int MENU_ITEM_ADD_CONTACT = 6;
	private static final int MENU_ITEM_ADD_TO_EXISTING = 7;
	
    
    /**
     * Session of the row being bound by the current getView call; it is overwritten for every row,
     * so its value only means something inside that call.
     */
    private ImSession mImSession;
    /**
     * Session whose context menu was last opened; null until onCreateContextMenu first runs, and
     * every menu action and callback works on it.
     */
    private ImSession mImSessionForMenuOps;
    private MainActivity mMainActivity;
    private IMBaseScreen mImScreen;
    private IUIController mUIController;
    private IUIBaseType.GenbandContact mGenbandController;
    private ISettingsUiCtrlActions mSettings;
    private IBuddyUICtrlEvents mBuddyEvents;
    private IImUICtrlEvents mIMController;
    private IContactsUICtrlEvents mContactCtrl;
    private IPhoneUIEvents mPhoneCtrl;
    /**
     * The adapter's own copy of the sessions; list positions index into it, and it is kept sorted
     * by assignData.
     */
    private List<ImSession> mSessionList;
    /**
     * Default avatar bitmap, read once in the constructor and shared by every row without a
     * contact photo.
     */
    private Bitmap mDefaultImageDrawable;
    
    /**
     * Gets every controller through the screen's main activity, so the screen must already return
     * a main activity with a UI controller when the adapter is built.
     */
    public ImListAdapter(IMBaseScreen aScreen) {
        super(); 
        this.mImScreen = aScreen;
        
        this.mMainActivity = mImScreen.getMainActivity();
        this.mUIController = mImScreen.getMainActivity().getUIController();
        this.mGenbandController = mUIController.getGenbandContactUICBase();
        
        mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
        mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
        mIMController = mUIController.getImUICBase().getUICtrlEvents();
        mContactCtrl = mUIController.getContactsUICBase().getUICtrlEvents();
        mPhoneCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
        
        // Created once and later refilled in place by assignData, so the field never changes
        // reference.
        mSessionList = new ArrayList<>();
        
        // save default contact image for having reference of it
        final BitmapDrawable defaultAvatar = ((BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.default_avatar));
        // The resource is cast to BitmapDrawable, so a non-bitmap default_avatar drawable would
        // throw ClassCastException here.
        mDefaultImageDrawable = defaultAvatar.getBitmap();
    }

    /**
     * Replaces the list contents with the given sessions and sorts them; it does not call
     * notifyDataSetChanged.
     */
    public void assignData(Collection<ImSession> sessionList) {
        this.mSessionList.clear();
        this.mSessionList.addAll(sessionList);
        // Dated sessions come before undated ones, two undated sessions compare equal, and two
        // dated ones sort newest first. Example: if A's date is earlier than B's, compareTo is
        // negative, times -1 gives positive, so B comes first; Collections.sort is stable, so
        // equal items keep their input order.
        Collections.sort(mSessionList, new Comparator<ImSession>() {
            public int compare(ImSession arg0, ImSession arg1) {
                int result = 0;

                if (arg0.getLastMessageDate() != null && arg1.getLastMessageDate() == null) {
                    result = -1;
                } else if (arg0.getLastMessageDate() == null && arg1.getLastMessageDate() != null) {
                    result = 1;
                } else {
                    if (arg0.getLastMessageDate() != null) {
                    	// descending rather than ascending
                        result = arg0.getLastMessageDate().compareTo(arg1.getLastMessageDate())*(-1);
                    }
                }

                return result;
            }
        });
    }

    @Override
    public int getCount() {
        return mSessionList.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside mSessionList.
        return mSessionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not session identities, so after assignData re-sorts, the same
        // id can name a different session.
        return position;
    }

    /**
     * Binds one row. Every view state is set on both branches, because a recycled row still shows
     * whatever the previous session left on it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View imSessionItem = convertView;
        // reuse old view, this speed up working with long list
        ImSessionItemWrapper imSessionItemWrapper;
        
        // A null convertView means there is no row to recycle, so one is inflated. Passing the
        // parent with false applies its layout params without attaching the row, which the list
        // does itself.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imSessionItem = inflater.inflate(R.layout.im_session_item, parent, false);
            imSessionItemWrapper = new ImSessionItemWrapper(imSessionItem);
            // The wrapper is stored as the tag, so later reuse of this row skips the view lookups.
            imSessionItem.setTag(imSessionItemWrapper);

        } else {
            imSessionItemWrapper = (ImSessionItemWrapper) imSessionItem.getTag();
        }

        mImSession = mSessionList.get(position);
        
        // set RCS indicator, if feature is enabled
        imSessionItemWrapper.getJoynIcon().setVisibility(View.GONE);
        // The RCS icon was just reset to GONE for recycled rows; only a SIP IM session whose buddy
        // is RCS-capable, with FeatureRCS on, shows it again.
        if(mImSession.getAccountType() == EAccountType.Sip){
			// For SIP sessions the buddy is cast to SipBuddy; any other Buddy subtype returned
			// here would throw ClassCastException.
			SipBuddy buddy = (SipBuddy) mBuddyEvents.getBuddy(mImSession);
			if (buddy != null) {
				// Copies the buddy's live presence onto the session, so the icon logic further
				// down reads the current status.
				mImSession.setPresence(buddy.getPresence());
				if(mSettings.getBool(ESetting.FeatureRCS) && mImSession.getSessionType() == ImSession.ESessionType.eIM){
			    	if(mBuddyEvents.isBuddyRcsCapable(buddy)){
			    		imSessionItemWrapper.getJoynIcon().setVisibility(View.VISIBLE);
			    	}
			    }
	        }else{
	        	// With no SIP buddy, a GenbandContact is looked up by remote address first and
	        	// then by user. Only the first match is used.
	        	if(mSettings.genbandEnabled()){
					List<GenbandContactDataObject> contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSession.getRemoteAddress(),mImSession.getAccountId());
					if(contactList.isEmpty()){
						contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSession.getUser(),mImSession.getAccountId());
					}
					
					 if (!contactList.isEmpty()) {
			            GenbandContactDataObject gdo = contactList.get(0);
			        	 // Attaches the contact's photo bitmap to its presence before that
			        	 // presence replaces the session's.
			        	 if (gdo.getPresence() != null){
			        		 gdo.getPresence().setImage(gdo.getPhotoBitmap(null));
			        	 }
			             mImSession.setPresence(gdo.getPresence());
			         }else{
			        	 // No contact matched: the session's existing presence is kept but marked
			        	 // eUnknown; a null presence stays null.
			        	 Log.w("There is no Genband friend with address "+ mImSession.getRemoteAddress());
			        	 Presence presence = mImSession.getPresence();
			        	 if(presence!=null){
			        		 presence.setStatus(Presence.EPresenceStatus.eUnknown);
			        	 }
			        	 mImSession.setPresence(presence);
			         }
	        	}else{
	        		// Same eUnknown fallback as above when genbandEnabled() is false.
	        		Presence presence = mImSession.getPresence();
		        	 if(presence!=null){
		        		 presence.setStatus(Presence.EPresenceStatus.eUnknown);
		        	 }
		        	 mImSession.setPresence(presence);
	        	}
	        }
        }
        
        // set contact photo
        final ImageView contactImage = (ImageView) imSessionItem.findViewById(R.id.im_session_item_ivContactImage);
        
        // Group chats (non-null MUC room) always get the group avatar, whatever contact photo the
        // session has.
        if(mImSession.getMUCRoom()!=null){
        	contactImage.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.groupchat_avatar));
        }else{
        	if(mImSession.getContactPhoto() == null){
                contactImage.setImageBitmap(mDefaultImageDrawable);
            } else {
            	contactImage.setImageBitmap(mImSession.getContactPhoto());
            }
        }

        // set unread messages
        final int unreadMessages = mImSession.getNumberOfUnreadMessages();
        // The unread badge shows only for a count above zero; otherwise it is hidden so a recycled
        // row does not keep an old count.
        if (unreadMessages > 0) {
            imSessionItemWrapper.getUnreadMessages().setText(String.valueOf(unreadMessages));
            imSessionItemWrapper.getUnreadMessages().setVisibility(View.VISIBLE);
        } else {
            imSessionItemWrapper.getUnreadMessages().setVisibility(View.GONE);
        }

        // A null drawable here leaves the presence view empty, which happens when
        // showPresenceStatus declines and the session is not a group chat.
        Drawable presenceIcon = null;
        // SMS sessions always show the SMS icon, whatever their presence.
        if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
            presenceIcon = mMainActivity.getResources().getDrawable(R.drawable.im_sms_icon);
        } else {
            Presence presence = mImSession.getPresence();
            
            	// When presence is to be shown, the icon comes from the status, falling back to
            	// the eUnknown icon if presence or its status is null.
            	if(GenbandUIUtil.showPresenceStatus(presence)){
            		int iconResId = Presence.EPresenceStatus.eUnknown.getIconResourceId();
            		if (presence != null) {
            			Presence.EPresenceStatus presenceStatus = presence.getStatus();
            			if (presenceStatus != null){
            				iconResId = presenceStatus.getIconResourceId();
            			}
            		}
            		presenceIcon = mMainActivity.getResources().getDrawable(iconResId);
            	}
            	
            // Group chats override any status icon with the active or disabled group icon,
            // depending on getMUCRoomActive.
            if(mImSession.getMUCRoom()!=null){
            	if(mImSession.getMUCRoomActive()){
            		presenceIcon   = mMainActivity.getResources().getDrawable(R.drawable.icon_group_available);
            	}else{
            		presenceIcon   = mMainActivity.getResources().getDrawable(R.drawable.icon_group_disabled);
            	}
            }
        }

        imSessionItemWrapper.getContactPresence().setImageDrawable(presenceIcon);
        
        // One-to-one sessions split the display name across two views; group chats put the short
        // participant list in the first view and hide the second.
        if(mImSession.getMUCRoom()==null){
	        // set contact name
	        String contactName = getCleanDisplayName(mImSession);
	        changeGuiForFirstLastName(imSessionItemWrapper.getContactFirstName(), imSessionItemWrapper.getContactLastName(), contactName);
        }else{
        	String participants = mImSession.getShortParticipantList();
        	imSessionItemWrapper.getContactFirstName().setVisibility(View.VISIBLE);
    	    imSessionItemWrapper.getContactFirstName().setText(participants);
    	    imSessionItemWrapper.getContactLastName().setVisibility(View.GONE);
        }

        // set contact last message
        String lastMsg = "";
        // The preview is cut to at most 50 characters: a 120-character message shows its first 50,
        // and a 30-character one shows whole. A missing message or text leaves the preview empty.
        if (mImSession.getLastMessage() != null && mImSession.getLastMessage().getMessage() != null) {
            int lengthOfLastMessagePreview = mImSession.getLastMessage().getMessage().length() > 50 ? 50 : mImSession.getLastMessage().getMessage().length();
            lastMsg = mImSession.getLastMessage().getMessage().substring(0, lengthOfLastMessagePreview);
        }

        imSessionItemWrapper.getLastMessageText().setText(lastMsg);
        imSessionItemWrapper.getLastMessageDate().setText(mImSession.getLastMessageDateString());
        // Sessions with unread messages get bold preview and date text; the normal style is set
        // explicitly in the other branch to undo a recycled bold row.
        if (unreadMessages > 0) {
            imSessionItemWrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
            imSessionItemWrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
        } else {
            imSessionItemWrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
            imSessionItemWrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
        }

        return imSessionItem;
    }

    /**
     * The first space-separated token goes in the first-name view, and the remaining tokens,
     * rejoined, go in the last-name view. Example: "Ann Marie Lee" becomes "Ann" and "Marie Lee";
     * an empty part hides its view. If any argument is null, nothing is changed and a recycled row
     * keeps its old text.
     */
    private void changeGuiForFirstLastName(TextView tvContactFirstName, TextView tvContactLastName, String contactName) {
        if (tvContactFirstName != null && tvContactLastName != null && contactName != null) {
            if (contactName.contains(" ")) {
                // Trimming before the split means a name like " Ann" yields only "Ann", so the
                // last name is hidden. A doubled space gives an empty token, which adds only
                // blanks that the later trim removes: "Ann  Lee" gives "Ann" and "Lee".
                String[] temp = contactName.trim().split(" ");
                String firstName = temp[0].trim();
                String lastName = "";

                for (int i = 1; i < temp.length; ++i) {
                    lastName += " " + temp[i];
                }

                if (firstName.trim().isEmpty()) {
                    tvContactFirstName.setVisibility(View.GONE);
                } else {
                    tvContactFirstName.setText(firstName.trim());
                    tvContactFirstName.setVisibility(View.VISIBLE);
                }

                if (lastName.trim().isEmpty()) {
                    tvContactLastName.setVisibility(View.GONE);
                } else {
                    tvContactLastName.setText(lastName.trim());
                    tvContactLastName.setVisibility(View.VISIBLE);
                }
            } else {
                // A name with no space goes entirely in the first-name view.
                tvContactLastName.setVisibility(View.GONE);
                if (contactName.trim().isEmpty()) {
                    tvContactFirstName.setVisibility(View.GONE);
                } else {
                    tvContactFirstName.setText(contactName.trim());
                    tvContactFirstName.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Starts from the session nickname. If the session has no contact id (-1 or below), a local
     * contact is looked up by remote address. A hit is written back as the session's contact id,
     * and also as its nickname when that name is non-empty, so later calls skip the lookup.
     * Sessions still without a contact get the nickname formatted as a phone number. The looked-up
     * name wins when non-empty; otherwise the formatted or raw nickname is returned.
     */
    private String getCleanDisplayName(ImSession imSession) {
        int contactId = imSession.getContactId();
        String displayName = imSession.getNickname();
        String newDisplayNameFromLookup = null;
        
        if(contactId <= -1) {
            contactId = mContactCtrl.getContactIdByNumber(imSession.getRemoteAddress());
            if (contactId > -1){
                newDisplayNameFromLookup = mContactCtrl.getDisplayName(contactId);
                imSession.setContactId(contactId);
            }
            // Set nickname with contact id only when it is not null or empty string
            if (!TextUtils.isEmpty(newDisplayNameFromLookup)) {
                imSession.setNickname(newDisplayNameFromLookup);
            }
        }

        // For ints, this test matches the earlier <= -1 test. It is rechecked because the lookup
        // above may have just set a contact id.
        if (imSession.getContactId() < 0) {
            displayName = mPhoneCtrl.getFormattedNumber(displayName, false);
        }

        return !TextUtils.isEmpty(newDisplayNameFromLookup) ? newDisplayNameFromLookup : displayName;
    }

    /**
     * Hands the tapped session to the IM controller as the last session before switching to the
     * conversation screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parentAdapterView, View selectedView, int clickedItemPositionOnList, long rowPositionInCursor) {
        Log.d(LOG_TAG, "Clicked item View:" + selectedView.getId() +
                " on position: " + clickedItemPositionOnList + " rowID: " + rowPositionInCursor);

        final ImSession selectedImSession = mSessionList.get(clickedItemPositionOnList);
        mIMController.setLastIMSession(selectedImSession);

        mImScreen.getMainActivity().getScreenManager()
                .showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
    }

    /**
     * menuInfo is cast to AdapterContextMenuInfo, so this only works when the menu comes from an
     * AdapterView. The pressed session is saved for the later item click and callbacks.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mImSessionForMenuOps = mSessionList.get(info.position);
        
        // getCleanDisplayName may also store a contact id and nickname on the session. For group
        // chats the header is then replaced with the participant names.
        String name = getCleanDisplayName(mImSessionForMenuOps);
        menu.setHeaderTitle(name);
        if(mImSessionForMenuOps.getMUCRoom()!=null){
        	menu.setHeaderTitle(mImSessionForMenuOps.getParticipantNames());
        }
        
        // XMPP one-to-one sessions offer vCard when the address is a known buddy, otherwise Add
        // Buddy. XMPP group chats get no items here beyond the delete item below.
        if (mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp) {
        	
        	if(mImSessionForMenuOps.getMUCRoom()==null){
	        	boolean isXmppBuddy = mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId()) != null;
	            if (isXmppBuddy) {
	                menu.add(Menu.NONE, MENU_ITEM_VIEW_VCARD, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
	            } else {
	                menu.add(Menu.NONE, MENU_ITEM_ADD_BUDDY, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
	            }
        	}
        	
        }else if(mSettings.genbandEnabled() && mGenbandController !=null ) { 
        	// Genband account
        	List<GenbandContactDataObject> contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
			// Same address-then-user GenbandContact lookup as in getView.
			if (contactList.isEmpty()) {
				contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
			}
			
        	// True only when a first element exists and is non-null.
        	boolean contactAddedInBria = (contactList != null && !contactList.isEmpty() && contactList.get(0) != null) ? true : false;
        	// IM session with a matched contact: view vCard and call the buddy. Without a match:
        	// add to existing contact, add buddy, or call the number.
        	if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM) {
        		//Added menu for IM session (Genband specific case)
            	if(contactAddedInBria){
	            	menu.add(Menu.NONE, MENU_ITEM_VIEW_VCARD, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
	            	menu.add(Menu.NONE, MENU_ITEM_CALL_BUDDY, Menu.NONE, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
            	} else {
            		menu.add(Menu.NONE, MENU_ITEM_ADD_TO_EXISTING, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
	            	menu.add(Menu.NONE, MENU_ITEM_ADD_BUDDY, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
	            	menu.add(Menu.NONE, MENU_ITEM_CALL_NUMBER, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
            	}
            } else if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS) {
            	//Added menu for SMS session (Genband specific case)
            	if (mImSessionForMenuOps.getContactId() <= -1 && !contactAddedInBria) {
	            	// SMS offers Add Contact and Add To Existing only when there is neither a
	            	// local contact id nor a matched contact; Call Number is always added.
	            	menu.add(Menu.NONE, MENU_ITEM_ADD_CONTACT, Menu.NONE, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
	            	menu.add(Menu.NONE, MENU_ITEM_ADD_TO_EXISTING, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
	            } else {
	            	menu.add(Menu.NONE, MENU_ITEM_VIEW_VCARD, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
	            }
            	menu.add(Menu.NONE, MENU_ITEM_CALL_NUMBER, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
            }
        } else {
        	// SIP path: an IM buddy linked to a local contact (id above 0) gets vCard and Call
        	// Buddy. Otherwise Add To Existing appears only when no local contact matches the
        	// remote address, followed by Add Buddy and Call Number.
        	if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM) {
        		SipBuddy buddy = (SipBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps);
                if (buddy != null && buddy.getContactId() > 0) {
                	menu.add(Menu.NONE, MENU_ITEM_VIEW_VCARD, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
	            	menu.add(Menu.NONE, MENU_ITEM_CALL_BUDDY, Menu.NONE, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
                } else {
                	if(mContactCtrl.getContactIdByNumber(mImSessionForMenuOps.getRemoteAddress()) == -1){
	                	menu.add(Menu.NONE, MENU_ITEM_ADD_TO_EXISTING, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                	}
                	menu.add(Menu.NONE, MENU_ITEM_ADD_BUDDY, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                	menu.add(Menu.NONE, MENU_ITEM_CALL_NUMBER, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                }
            } else if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS) {
            	// SMS sessions with a known contact id get vCard; others get Add Contact and Add
            	// To Existing. Call Number is added in both cases.
            	if (mImSessionForMenuOps.getContactId() > -1) {
            		menu.add(Menu.NONE, MENU_ITEM_VIEW_VCARD, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
            	} else {
            		menu.add(Menu.NONE, MENU_ITEM_ADD_CONTACT, Menu.NONE, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
            		menu.add(Menu.NONE, MENU_ITEM_ADD_TO_EXISTING, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
            	}
            	menu.add(Menu.NONE, MENU_ITEM_CALL_NUMBER, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
            }
        }

        
        // The delete label depends on session type. The item is added only when the
        // "DeleteSessionMenuItem" GUI key is Enabled, with order 1, which places it after the
        // items added with order Menu.NONE.
        String deleteSession = LocalString.getStr(R.string.tDeleteImSession);
        if ( mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS){
        	deleteSession	=	LocalString.getStr(R.string.tDeleteSmsSession);
        }
        if (mSettings.getGuiVisibility(mSettings.getGuiKeyMap().getGuiKeyByName("DeleteSessionMenuItem")) == EGuiVisibility.Enabled) {
        	menu.add(Menu.NONE, MENU_ITEM_DELETE_SESSION, 1, deleteSession).setOnMenuItemClickListener(this);
        }
    }

	/**
	 * Dispatches on the item id. Always returns false, so the menu system's own item handling
	 * still runs afterwards.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem arg0) {
    	if(mImSessionForMenuOps == null) {
    		Log.e(LOG_TAG, "onMenuItemClick - unexpected exception, mImSessionForMenuOps is null");
    	} else {
	        switch(arg0.getItemId()) {
	        // XMPP buddies need no permission. For SIP, handleAddSIPBuddy runs now if
	        // WRITE_CONTACTS is granted; otherwise the permission is requested with code 117 and
	        // handled in onRequestPermissionsResult.
	        case MENU_ITEM_ADD_BUDDY:
	        	if (mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp) {	
            		handleAddXMPPBuddy();	        		
	        	} else {
	        		if ( PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS) ){
	        			handleAddSIPBuddy();		        			
					} else {
						PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, 117,
								mMainActivity.getString(R.string.tPermissionContacts), this);
					}
	        	}	
	        	break;
	            // XMPP opens the vCard screen only when the buddy is found. Other accounts go
	            // through handleViewContact, gated on WRITE_CONTACTS with request code 116.
	            case MENU_ITEM_VIEW_VCARD:
	            	if (mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp) {	            		
	                    XmppBuddy xmppBuddy = (XmppBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
	                    if (xmppBuddy != null) {
	                    	this.mBuddyEvents.setBuddyForDisplay(xmppBuddy);

	                        mImScreen.getMainActivity().getScreenManager()
	                                .showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
	                    }
	            	} else {
	            		if ( PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS) ){	
	            			handleViewContact();		            			
	            		} else {
	            			PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, 116,
									mMainActivity.getString(R.string.tPermissionContacts), this);
	            		}
	            	}
	                break;
	            case MENU_ITEM_DELETE_SESSION:
	                // The controller does the deletion; notifyDataSetChanged then redraws from
	                // mSessionList, which is filled only by assignData.
	                if (mIMController.deleteImSession(mImSessionForMenuOps)) {
	                    notifyDataSetChanged();
	                }
	                break;
	            // Only SIP sessions with a remote address are called. The display name comes from
	            // the buddy, else from the first GenbandContact match, else stays empty. A failed
	            // call posts the phone controller's last error to the status bar.
	            case MENU_ITEM_CALL_BUDDY:
	            	if(mImSessionForMenuOps.getRemoteAddress() != null && mImSessionForMenuOps.getAccountType() == EAccountType.Sip) {	            				
						String displayName = "";
						Buddy buddy = mBuddyEvents.getBuddy(mImSessionForMenuOps);
						
						if (buddy != null) {
	                        displayName = buddy.getDisplayName();
	                        
	                    } else if(mSettings.genbandEnabled()) {
	                        List<GenbandContactDataObject> contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getRemoteAddress(),mImSessionForMenuOps.getAccountId());
	                        if(contactList.isEmpty()){
	                            contactList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getUser(),mImSessionForMenuOps.getAccountId());
	                        }
	                        
	                         if (!contactList.isEmpty()) {
	                            GenbandContactDataObject gdo = contactList.get(0);
	                             displayName = gdo.getDisplayName();
	                         }else{
	                             Log.w("There is no Genband firend with address "+ mImSessionForMenuOps.getRemoteAddress());
	                         }
	                    }	
						
	                    if(!mPhoneCtrl.call(mImSessionForMenuOps.getRemoteAddress(),
	                                        mImSessionForMenuOps.getNickname(),
	                                        displayName)) {
	                        BriaError lastError = mPhoneCtrl.getLastError();
	                        mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	                    }
	            	}
	                break;
	            // Dials the remote address, or an empty string when it is null. SMS addresses lose
	            // the "#SMS_SESSION#" prefix: "#SMS_SESSION#5551234" becomes "5551234". Only SIP
	            // accounts actually place the call.
	            case MENU_ITEM_CALL_NUMBER:
	            	String dialString;
	            	// Strip the SMS session prefix from the remote address.
					if(mImSessionForMenuOps.getRemoteAddress()!=null){
						dialString = mImSessionForMenuOps.getRemoteAddress();
					}else{
						dialString = "";
					}
					if ( mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS ) {
						if( dialString.startsWith("#SMS_SESSION#") ){
							dialString = dialString.substring("#SMS_SESSION#".length(), dialString.length());
						}
					}
					
					String displayNameCallNumber = (mImSessionForMenuOps.getNickname()!=null) ?  mImSessionForMenuOps.getNickname() : "";
					
	                if (mImSessionForMenuOps.getAccountType() == EAccountType.Sip) {
	                    if(!mPhoneCtrl.call(dialString, displayNameCallNumber)) {
	                        BriaError lastError = mPhoneCtrl.getLastError();
	                        mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	                    }
	                }
	                
	                break;
	            // Both contact-writing actions are gated on WRITE_CONTACTS, using request codes
	            // 114 and 115 to resume in onRequestPermissionsResult.
	            case MENU_ITEM_ADD_CONTACT:
            		if ( PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS) ){
            			handleAddContact();
            		} else {
            			PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, 114,
								mMainActivity.getString(R.string.tPermissionContacts), this);
            		}
	            	break;
	            case MENU_ITEM_ADD_TO_EXISTING:
	            	if ( PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS) ){
	            		handleUpdateContact();	            		
	            	} else {
	            		PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, 115,
								mMainActivity.getString(R.string.tPermissionContacts), this);
	            	}
	            	break;
	        }
    	}
        
        return false;
	}

	private void handleAddSIPBuddy() {		
		boolean isShowUriDomainEnabled = mSettings.getBool(ESetting.ShowUriDomain);
		String sipAddress = mImSessionForMenuOps.getRemoteAddress();
		
		if (isShowUriDomainEnabled && !sipAddress.contains("@")){
			sipAddress = sipAddress + "@" + mImSessionForMenuOps.getDomain();								
		} else if (!isShowUriDomainEnabled && sipAddress.contains("@")){
			sipAddress = sipAddress.substring(0, sipAddress.indexOf("@"));	 							
		}							
		
		// The null check below covers a lookup that finds no contact.
		int cid = mContactCtrl.getContactIdByNumber(sipAddress);
		ContactFullInfo contactData = mContactCtrl.getFullContactData(cid);

		boolean isExist = false;
		if (contactData != null) {
			for (PhoneNumber phoneNumber : contactData.getSoftphones()) {
				if (sipAddress.equals(phoneNumber.getNumber() )) {
					isExist = true;
					break;
				}
			}
		}

		if (isExist) {
			contactData.setExtension(mImSessionForMenuOps.getUser());
			contactData.setDomain(mImSessionForMenuOps.getDomain());
		} else {
			PhoneNumber newPhoneNumber = new PhoneNumber();
			newPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			// -999 is the same subtype onExistingContactSelected uses for IM sessions.
			newPhoneNumber.setSubType(-999);
			newPhoneNumber.setNumber(sipAddress);

			contactData = new ContactFullInfo();
			contactData.setExtension(mImSessionForMenuOps.getUser());
			contactData.setDomain(mImSessionForMenuOps.getDomain());
			contactData.setDisplayName(mImSessionForMenuOps.getRemoteName());
			contactData.addPhone(newPhoneNumber);
		}

		final ContactEditScreen.ContactEditScreenType contactEditScreenType = mSettings.genbandEnabled() ?
				ContactEditScreen.ContactEditScreenType.GENBAND : ContactEditScreen.ContactEditScreenType.NORMAL;
		mContactCtrl.setContactType(contactEditScreenType);
		mContactCtrl.setContactForScreens(contactData);
		final ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), contactEditScreenType);
		mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
	}

	private void handleAddXMPPBuddy() {		
		final XmppBuddy xmppBuddy = new XmppBuddy();
		String name = mImSessionForMenuOps.getRemoteAddress();	            		
		String domain = mImSessionForMenuOps.getDomain(); 	            		
		if (name.contains("@")) {
            String[] details = name.split("@");
            if (details.length == 2) {
            	name = details[0];
            	domain = details[1];	
            }
        }        	            		
		
		String accountId = mImSessionForMenuOps.getAccountId();
		Account account = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(accountId);
		// If the session's account is missing, unregistered or disabled, the first registered and
		// enabled XMPP account whose Domain matches is used, with its Nickname setting as the
		// account id. If none matches, the original id stays.
		if(account == null || !account.isRegistered() || !account.isEnabled()) {
			for(Account xmppAccount : ((IAccountsUiCtrlActions)mUIController.getAccountsUICBase().getUICtrlEvents()).getAccounts(EAccountType.Xmpp)) {	                				             
				if(xmppAccount.getStr(EAccSetting.Domain).equals(domain)){ 	                					
					if (xmppAccount.isRegistered() && xmppAccount.isEnabled()) {
						accountId = xmppAccount.getStr(EAccSetting.Nickname);
						break;	                					
					}	                				
				}	                			
			}	                		
		}	            	
		xmppBuddy.setAccount(accountId);
		xmppBuddy.setDisplayName(name);
        xmppBuddy.setImAddress(mImSessionForMenuOps.getRemoteAddress());            		
        
        // The buddy is shown only with a non-empty IM address; otherwise a toast reports the
        // failure.
        if (!TextUtils.isEmpty(xmppBuddy.getImAddress())) {
            this.mBuddyEvents.setBuddyForDisplay(xmppBuddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
        } else {
            CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Builds a new contact from the session user as its number, with subtype 2 (the SMS subtype in
	 * onExistingContactSelected) and the remote name, then opens the edit screen with the type
	 * chosen by genbandEnabled().
	 */
	private void handleAddContact() {
		PhoneNumber cnumber = new PhoneNumber();
		cnumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		cnumber.setSubType(2);
		cnumber.setNumber(mImSessionForMenuOps.getUser());
		ContactFullInfo cdo = new ContactFullInfo();
		cdo.setDisplayName(mImSessionForMenuOps.getRemoteName());
		cdo.addPhone(cnumber);
		mContactCtrl.setContactForScreens(cdo);
		final ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), mSettings.genbandEnabled() ?
				ContactEditScreen.ContactEditScreenType.GENBAND : ContactEditScreen.ContactEditScreenType.NORMAL);
		mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
	}
	
	/**
	 * Looks for a contact to show in this order. With genbandEnabled(), a local contact found by
	 * remote address comes first, then the first GenbandContact match converted to
	 * ContactFullInfo. Still null: an IM session uses its SIP buddy's contact when the buddy's id
	 * is above 0, and an SMS session uses its own contact id. With nothing found, only an error is
	 * logged.
	 */
	private void handleViewContact() {		
		ContactFullInfo contact = null;
		if (mSettings.genbandEnabled() && mGenbandController != null) {
			int contactId = mContactCtrl.getContactIdByNumber(mImSessionForMenuOps.getRemoteAddress());
			if (contactId > -1) {
				contact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
			}else{
				List<GenbandContactDataObject> gdoList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getRemoteAddress(),mImSessionForMenuOps.getAccountId());
				if(gdoList.isEmpty()){
					gdoList = ((IGenbandContactUICtrlEvents)mGenbandController.getUICtrlEvents()).getContactByNumber(mImSessionForMenuOps.getUser(),mImSessionForMenuOps.getAccountId());	
				}
				if (!gdoList.isEmpty()) {
					GenbandContactDataObject gdo = gdoList.get(0);
					contact = GenbandContactDataConversion.getFriendsContactFullInfo(gdo);
				}
			}	
		} 
		if (contact == null) {
			if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM){
				SipBuddy buddy = (SipBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps);
				contact = buddy.getContactId() > 0 ? mContactCtrl.getFullContactData(buddy.getContactId()) : contact;
			} else if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS){
				contact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
			}	
		}
		
		if (contact != null) { 
			mContactCtrl.setContactForScreens(contact);
			final ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), mSettings.genbandEnabled() ? 
					ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular);
			
			mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
		} else {
			Log.e(LOG_TAG, "Contact is NULL!!");
		}
	}
	
	/**
	 * Opens the ContactsAddToExisting dialog with this adapter as callback; the choice returns
	 * through onExistingContactSelected. API level 10 and below get the CustomDialog_v10 style,
	 * others pass 0. Any exception is logged and rethrown wrapped in RuntimeException.
	 */
	private void handleUpdateContact(){	       
		try {
        	final int contactAddApiVersionCheck = Utils.getApiLevel() <= 10 ? R.style.CustomDialog_v10 : 0;
        	final ContactsAddToExisting existingContact = new ContactsAddToExisting(mMainActivity, this, null, contactAddApiVersionCheck);
        	mUIController.getDialogUICBase().getUICtrlEvents().show(existingContact, true);
        	
        } catch (Exception e){
        	Log.e(LOG_TAG, "caught exception #01");
        	throw new RuntimeException(e);
        }
	}
	
	/**
	 * Adds the session user as a new number on the chosen contact. A null contact, or a null menu
	 * session, does nothing beyond logging. With HaveSoftphoneType off the subtype is always 2.
	 * With it on, IM sessions use -999 and also set the contact's extension and domain, while SMS
	 * uses 2. The contact then opens in the edit screen.
	 */
	@Override
    public void onExistingContactSelected(ContactFullInfo aExistingContact, String aExistingNumber) {
		if(mImSessionForMenuOps == null) {
    		Log.e(LOG_TAG, "onExistingContactSelected - unexpected exception, mImSessionForMenuOps is null");
    	} else {
	        if(aExistingContact != null){
	        	
	            PhoneNumber newPhoneNumber = new PhoneNumber();
	            newPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
	            newPhoneNumber.setNumber(mImSessionForMenuOps.getUser());
	            
	            boolean isSipIm = mSettings.getBool(ESetting.HaveSoftphoneType);
	            
	            if (!isSipIm) {
	            	newPhoneNumber.setSubType(2);
	            } else {
	                if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM){
	                    newPhoneNumber.setSubType(-999); // chat session
	                    aExistingContact.setExtension(mImSessionForMenuOps.getUser());
	                    aExistingContact.setDomain(mImSessionForMenuOps.getDomain());
	                }else{
	                    newPhoneNumber.setSubType(2); // SMS
	                }
	            }
	            

	            aExistingContact.addPhone(newPhoneNumber);

	            ContactEditScreen.ContactEditScreenType editScreenType = mSettings.genbandEnabled() ? 
	            		ContactEditScreen.ContactEditScreenType.GENBAND : ContactEditScreen.ContactEditScreenType.NORMAL;
	            
	            mContactCtrl.setContactType(editScreenType);
	            mContactCtrl.setContactForScreens(aExistingContact);
	            final ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), editScreenType);
	            mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
	        }
    	}
    }

	/**
	 * Explanation dialog results are ignored; only the final grant result resumes an action.
	 */
	@Override
	public void onExplanationDialogResult(int requestCode, boolean showRequestPerm) {}

	/**
	 * Maps each request code back to its handler. The handler runs only when the first grant
	 * result is PERMISSION_GRANTED, and it acts on whatever mImSessionForMenuOps holds when the
	 * result arrives.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,	String[] completePermissions, int[] completeGrantResult) {
		// request codes match those passed to PermissionHandler.requestPermission in onMenuItemClick
		switch (requestCode) {
		case 114:
			if (completeGrantResult[0] == PackageManager.PERMISSION_GRANTED) {
				handleAddContact();
			}
			break;
		case 115:				
			if (completeGrantResult[0] == PackageManager.PERMISSION_GRANTED) {
				handleUpdateContact();	
			}
			break;
		case 116:				
			if (completeGrantResult[0] == PackageManager.PERMISSION_GRANTED) {
				handleViewContact();
			}
			break;
			
		case 117:				
			if (completeGrantResult[0] == PackageManager.PERMISSION_GRANTED) {
				handleAddSIPBuddy();	
			}
			break;
		default:
			break;
		}
	}
}
