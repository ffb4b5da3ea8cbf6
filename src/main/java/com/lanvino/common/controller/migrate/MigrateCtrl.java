/*
 * Lets callers observe migration import progress through a single callback that receives each
 * import state.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MigrateCtrl extends RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> implements IMigrateCtrlActions {

    private final static String    LOG_TAG = MigrateCtrl.class.getSimpleName();

    private IController                    mController;
    private Context                        mContext;
    private ISettingsCtrlActions        mSettingsCtrl;
    private MigrateExport                mMigrateExport = null;
    private MigrateImport                mMigrateImport = null;
    
    private SettingsCtrl.SettingsUpdateTransaction mImportSettingsTransaction;
    
    /**
     * Receives each state that `MigrateImport` reports and works on `mImportSettingsTransaction`,
     * which is whatever transaction the latest `migrateImport` call opened.
     */
    MigrateImport.IMigrateImportStateObserver mImportStateObserver = new MigrateImport.IMigrateImportStateObserver() {
        @Override
        public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
            Log.d(LOG_TAG, "onImportStateChanged - "+state);
            // Only a final state ends the transaction, so settings staged during the import are
            // kept on `ImportSuccess` and discarded on any other final state.
            if(state.isFinalState()) {
                if(state == MigrateImport.EMigrateImportState.ImportSuccess) {
                    mImportSettingsTransaction.commitUpdates();
                }
                else {
                    mImportSettingsTransaction.rollbackUpdates();
                }
            }
            // Intermediate states reach observers as well as final ones, and they arrive after the
            // commit or rollback has already been done.
            fireOnImportStateChanged(state);
        }
    };

    // ********** Lifecycle ********************************************************************************************************************

    public MigrateCtrl(Context context) {
        // Only the context is set here; `mController` and `mSettingsCtrl` remain null until
        // `onStartCtrl`.
        this.mContext = context;
        
    }

    @Override
    public IMigrateCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onStartCtrl(IController aController, Context context) {
        mContext = context;
        mController = aController;
        // Both `migrateExport` and `migrateImport` read their enable flags through this settings
        // controller.
        mSettingsCtrl = ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents());
    }

    @Override
    public void onReadyCtrl() {}

    @Override
    public void onDestroyCtrl() {}
    
    @Override
    public List<EMigrateApp> getInstalledApps() {
        // An app is kept only if it has a launch intent, its package matches an `EMigrateApp`
        // entry and it passes the version check. The enum's package names are distinct, so each
        // installed package adds at most one entry, in the package manager's order.
        List<EMigrateApp> out = new ArrayList<EMigrateApp>();
        PackageManager manager = mContext.getPackageManager();
        List<ApplicationInfo> packages = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
           if  (manager.getLaunchIntentForPackage(applicationInfo.packageName) != null){
              for(EMigrateApp migrateApp:EMigrateApp.values()){
                  if(migrateApp.getPackageName().equals(applicationInfo.packageName)){
                      if(isValidVersionCode(manager, applicationInfo.packageName)){
                          out.add(migrateApp);
                      }
                  }
              }
           }
        }
        return out;
    }
    
    /**
     * Returns true when the source app's version code is at least a minimum that depends on
     * whether this app is the tablet build, not on the source. For example, on a phone build 195
     * gives false and 196 gives true. A package that cannot be found gives false.
     */
    private boolean isValidVersionCode(PackageManager manager, String packageName) {
        int minVersionCode;
                
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            int versionCode = packageInfo.versionCode;
            
            if(Utils.isTabletApp())
            {
                minVersionCode = 162;                
            }
            else
            {
                minVersionCode = 196;
            }
            
            if(versionCode < minVersionCode)
            {
                return false;
            }
            
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Export requests are ignored when the export setting is off. One `MigrateExport` is created
     * and reused so that its session id and key survive across the separate intents of one
     * session.
     */
    public void migrateExport(Intent intent){
        if(!mSettingsCtrl.getBool(ESetting.SettingsExportEnabled)){
            Log.d(LOG_TAG, "migrateExport - settings export not enabled");
            return;
            
        }
        
        if(mMigrateExport == null){
            mMigrateExport = new MigrateExport(mContext);
        }
        
        mMigrateExport.handleRequest(mSettingsCtrl, intent, mController);
    }

    @Override
    public void migrateImport(EMigrateApp source){
        // With no explicit targets, all four import blocks are requested.
        MigrateImport.EImportBlock[] targets = {MigrateImport.EImportBlock.Settings, MigrateImport.EImportBlock.Im,
                MigrateImport.EImportBlock.Contacts, MigrateImport.EImportBlock.CallLog};
        migrateImport(source, targets);
    }

    @Override
    public void migrateImport(EMigrateApp source, MigrateImport.EImportBlock... targets) {
        if(!mSettingsCtrl.getBool(ESetting.SettingsImportEnabled)){
            Log.d(LOG_TAG, "migrateExport - settings import not enabled");
            return;
            
        }
        
        if(mMigrateImport == null){
            mMigrateImport = new MigrateImport(mContext);
        }
        
        // Each import opens a fresh transaction and replaces the field, so the observer commits or
        // rolls back the one belonging to this request.
        mImportSettingsTransaction = mSettingsCtrl.startUpdateTransaction();
        mMigrateImport.sendRequest(source, mImportSettingsTransaction, mImportStateObserver, targets);
    }
    
    public void fireOnImportStateChanged(final MigrateImport.EMigrateImportState state){
        // `state` is captured as final so the action can deliver it to each registered observer.
        notifyObserver(new INotificationAction<IMigrateCtrlObserver>(){
            @Override
            public void execute(IMigrateCtrlObserver observer) {
                observer.onImportStateChanged(state);
            }
        });
    }

}
