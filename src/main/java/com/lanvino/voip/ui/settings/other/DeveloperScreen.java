/*
 * Builds a developer options screen that lists a few hundred to about a thousand randomly
 * generated, name-sorted items in a RecyclerView, and renames the first entry so that it starts a
 * settings import. The items live in mData, which the anonymous data provider exposes to
 * IconizedListAdapter. The click, long-click, letter-drag and options-menu handlers all read or
 * reorder that same list and then notify the adapter. Tapping the first item opens a
 * non-cancelable progress dialog, registers this screen as a migration observer and requests an
 * import. onImportStateChanged then shows each state and, on a final one, detaches the observer
 * and dismisses the dialog three seconds later.
 */
package com.lanvino.voip.ui.settings.other;

import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.undo.UndoAction;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.good.gd.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DeveloperScreen extends BaseScreen implements
		IMigrateCtrlObserver {
	
	/**
	 * Each generated item name begins with one character drawn uniformly from these 26 letters.
	 */
	private static final String	    ALPHABET	= "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	// dummy data

	private List<IconizedListItem>  mData;
	
	/**
	 * Adapter-facing view over mData: getItemsCount reports 0 for a null list, getItemAt passes
	 * the index straight to the list, and clean empties the list.
	 */
	private ISimpleDataProvider<IconizedListItem> mDataProvider;
	
	/**
	 * Assigned through the Inject annotation rather than in this class; the constructor installs
	 * the drag listener on it, so it must already be set when the constructor body runs.
	 */
	@Inject(id= R.id.developer_screen_scroller)
	private IndexLettersView scroller;
	
	private RecyclerView 			mRecyclerView;
	
	private RecyclerView.LayoutManager 			mLayoutManager;
	
	private IconizedListAdapter 	mAdapter;

	
	public DeveloperScreen(MainActivity aActivity) {
		super(aActivity);
		
		// The list must exist before initData fills it and before the adapter first asks the
		// provider for items.
		mData = new LinkedList<IconizedListItem>();
		mDataProvider = new ISimpleDataProvider<IconizedListItem>() {

			@Override
			public int getItemsCount() {
				return mData != null ? mData.size() : 0;
			}
			
			@Override
			public IconizedListItem getItemAt(int pPosition) {
				return mData.get(pPosition);
			}
			
			@Override
			public void clean() {
				mData.clear();
			}
		};
		
		mRecyclerView = (RecyclerView) getScreenLayout().findViewById(R.id.developer_screen_list);
		
		// Fills and sorts mData before the provider is handed to the adapter, so the first layout
		// already sees the full list.
		initData();
		
		mRecyclerView.setHasFixedSize(true);
		
	    mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false);
	    mRecyclerView.setLayoutManager(mLayoutManager);
	    
	    mAdapter = new IconizedListAdapter(mRecyclerView);
	    mAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
			@Override
			public void onItemClick(View pView, final int pIndex) {
				// The selector is the constant 2, so every click runs the case 2 branch, and only
				// index 0, the entry initData renames to "Import Settings", starts an import.
				switch (2) {
				case 2:
					if (pIndex == 0) {
						// The dialog is shown and the observer attached before the import is
						// requested, so any state update the import sends, even an immediate one,
						// finds both in place.
						showProgressDialog();
						getMainActivity().getController().getMigrateCtrl().getObservable().attachObserver(DeveloperScreen.this);
						((IMigrateCtrlActions) getMainActivity().getController().getMigrateCtrl().getEvents()).migrateImport(IMigrateCtrlActions.EMigrateApp.Bria);
					}
					break;
				case 1:
					final IconizedListItem dataItem = mData.get(pIndex);
					// remove on click
					mData.remove(pIndex);
					mAdapter.notifyItemRemoved(pIndex);
					
					if (!getUndoAction().isHidden()) getUndoAction().hide(true);
					
					getUndoAction().setMessageText(R.string.tPlaceholderUndoAction)
					.setListener(new UndoAction.UndoActionListener() {
						@Override
						public void onUndoHidden() {
							Toast.makeText(getMainActivity(), "Item permanently deleted, index: " + pIndex, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onUndoClicked() {
							// return back
							Toast.makeText(getMainActivity(), "Reverting.. index: " + pIndex, Toast.LENGTH_SHORT).show();
							mData.add(pIndex, dataItem);
							mAdapter.notifyItemInserted(pIndex);
							mRecyclerView.invalidate();
						}
					})
					.show(1);
					
					break;
				case 0:
					// jump away on click
					mLayoutManager.smoothScrollToPosition(mRecyclerView, null, pIndex + 2);
					break;
				default:
					break;
				}
				
			}
		});
	    mAdapter.setOnItemLongClickListener(new OnRecyclerItemLongClickListener() {
			@Override
			public void onItemLongClick(View pView, int pIndex) {
				// Moves the item two places down, but only when at least three items follow it.
				// With 10 items, index 6 moves to 8 (6+3=9 ≤ 9), while index 7 stays put (10 > 9).
				final IconizedListItem item = mData.get(pIndex);
				
				// jump away
				if (pIndex + 3 <= mData.size() - 1) {
					// move the element two positions down on Long Click
					mData.remove(pIndex);
					mData.add(pIndex + 2, item);
					
					mAdapter.notifyItemMoved(pIndex, pIndex + 2);					
				}
			}
		});
	    // Opaque dark grey in ARGB.
	    mAdapter.setIconColor(0xFF323232);
	    // Colored icons and icon visibility are each chosen at random for every new screen
	    // instance.
	    mAdapter.setUseColoredIcons(Math.random() > 0.5);
	    mAdapter.setDataProvider(mDataProvider);
	    mAdapter.setShowIcons(Math.random() > 0.5);
	    mRecyclerView.setAdapter(mAdapter);
	    
	    // Maps the finger's fractional position on the letter bar to a list index. For example,
	    // 0.5 over 600 items scrolls to item 300.
	    scroller.setDragListener(new DragListener() {
			@Override
			public void onFingerDrag(float pFractionPosition) {
				mLayoutManager.scrollToPosition((int) Math.floor(mData.size() * pFractionPosition));
			}
		});
	    
	    // mToolbar is inherited from BaseScreen.
	    TextView title = (TextView)mToolbar.findViewById(R.id.screen_toolbar_title);
        title.setText(R.string.tDeveloperOptions);
	}

	/**
	 * Holds the most recent progress dialog. It stays null until the first import is started,
	 * which is why onImportStateChanged checks it before use.
	 */
	AppCompatDialog dialog;
	private void showProgressDialog() {
		// Each call creates a new dialog and replaces the reference, so only the latest dialog can
		// later be dismissed.
		dialog = new AppCompatDialog(getMainActivity());
		dialog.setOwnerActivity(getMainActivity());      
		dialog.setContentView(R.layout.dialog_shutting_down);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private void dismissProgressDialog() {
		dialog.dismiss();
	}

	private void initData() { 
		
		// Math.random is in [0,1), so the count ranges from 200 to 1199.
		int count = (int) (200 + Math.random() * 1000);
		int[] icons = new int[] { R.drawable.ic_asterisk, R.drawable.ic_action_microphone, R.drawable.ic_company_logo };
		IconizedListItem item;
		String temp;
		for (int i = 0; i < count; i++) {
			// Math.floor returns a double, so a name looks like "K) Random [17] - 4821.0".
			temp = ALPHABET.charAt((int) Math.floor(Math.random() * ALPHABET.length()))
					+ ") Random [" + i + "] - " + Math.floor(Math.random() * 30000);
			
			item = new IconizedListItem(temp, icons[(int) (Math.random() * icons.length)]);
			mData.add(item);
		}
		
		// Sorting by name groups items by their leading letter. Within a letter, String.compareTo
		// orders the rest character by character, so "[10]" sorts before "[9]".
		Collections.sort(mData, new Comparator<IconizedListItem>() {
			@Override
			public int compare(IconizedListItem pLhs, IconizedListItem pRhs) {
				return pLhs.name.compareTo(pRhs.name);
			}
		});
		
		// fix import settings
		mData.get(0).name = "Import Settings";
	}

	/**
	 * Hides the navigation screen while this screen is shown; onStop shows it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen releases adapter resources and hides any visible undo bar so it does
		// not outlive the screen.
		mAdapter.cleanup();
		if (!getUndoAction().isHidden()) getUndoAction().hide(true);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem pItem) {
		// Ids 0 and 1 are the Down and Up items added in onPrepareOptionsMenu. Id 2 toggles
		// keep-selection, and invalidateOptionsMenu makes the menu rebuild so that item's title
		// flips.
		switch (pItem.getItemId()) {
		case 0:
		case 1:
			moveLayoutManager(pItem.getItemId());
			break;
		case 2:
			mAdapter.setKeepSelection(!mAdapter.getKeepSelection());
			getMainActivity().invalidateOptionsMenu();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(pItem);
	}
	
	/**
	 * Scrolls three positions from the first attached child: Down (0) adds 3 and Up (1) subtracts
	 * 3, with the result clamped to [0, size-1]. For example, with a first child at 1, Up gives
	 * -2, which becomes 0.
	 */
	private void moveLayoutManager(int pDirection) {
		View v = mRecyclerView.getChildAt(0);
		int pos = mRecyclerView.getChildAdapterPosition(v);
		
		int newPos = -1;
		
		if (pDirection == 0) {
			newPos = pos + 3;
		} else if (pDirection == 1) {
			newPos = pos - 3;
		}
		
		if (newPos >= 0) {
			if (newPos >= mData.size()) newPos = mData.size() - 1;
		} else {
			newPos = 0;
		}
		
		// With an empty list the clamp yields 0, and the check 0 < 0 fails, so no scroll is
		// attempted.
		if (newPos >= 0 && newPos < mData.size()) {
			mLayoutManager.smoothScrollToPosition(mRecyclerView, null, newPos);
		}
		
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);
		
		// The menu is refilled on every prepare; item 2 is removed before it is re-added so only
		// one toggle entry exists, titled by the current keep-selection flag.
		pMenu.add(Menu.NONE, 0, 0, "Down").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		pMenu.add(Menu.NONE, 1, 1, "Up").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (mAdapter.getKeepSelection()) {
			pMenu.removeItem(2);
			pMenu.add(Menu.NONE, 2, 2, "Remove Selection").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			pMenu.removeItem(2);
			pMenu.add(Menu.NONE, 2, 2, "Keep Selection").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		return true;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.developer_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.DeveloperScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	/**
	 * Nothing is saved, because each construction generates a new random list anyway.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
		
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState) {
		
	}

	/**
	 * Called for each import state change, and shows the enum's name in the dialog. A final state
	 * detaches this observer and dismisses the dialog after 3000 ms.
	 */
	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState pState) {
		if (dialog != null) {
			((TextView)dialog.findViewById(R.id.progressText)).setText(pState.name());
			
			if (pState.isFinalState()) {
				getMainActivity().getController().getMigrateCtrl().getObservable().detachObserver(this);
				Threading.executeOnMainThreadDelayed(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}
				}, 3000);
			}
		}
	}
}
