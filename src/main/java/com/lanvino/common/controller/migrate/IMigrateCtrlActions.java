package com.lanvino.common.controller.migrate;

import java.util.List;

public interface IMigrateCtrlActions {
    
    public enum EMigrateApp {
        Bria(
            "com.lanvino.voip",
            "Bria",
            "Bria Retail",
            "com.lanvino.voip.controller.service.BriaVoipService"),
        BriaStretto(
            "com.briaccs.voip",
            "Bria Stretto",
            "Bria Stretto",
            "com.lanvino.voip.controller.service.BriaVoipService"),
        BriaTablet(
            "com.cpc.tablet",
            "Bria",
            "Bria Retail Tablet",
            "com.cpc.tablet.service.BriaService"),
        BriaStrettoTablet(
            "com.briaccs.tablet",
            "Bria Stretto",
            "Bria Stretto Tablet",
            "com.cpc.tablet.service.BriaService"),
        ;

        private String mPackageName;
        private String mAppName;
        private String mTitle;
        private String mServicePackageName;
        
        private EMigrateApp(String packageName, String appName, String title, String servicePackage) {
            mPackageName = packageName;
            mAppName = appName;
            mTitle = title;
            mServicePackageName = servicePackage;
        }
        
        public String getPackageName() {
            return mPackageName;
        }
        
        public String getAppName() {
            return mAppName;
        }
        
        public String getTitle() {
            return mTitle;
        }
        
        public String getServicePath() {
            return mServicePackageName;
        }
    }
    
    /**
     *    Asks Migration Controller to find installed applications
     *        available for migration and returns a list of
     *        EMigrateApp items
     */
    List<EMigrateApp> getInstalledApps();
    
    /**
     *    Executes migration import of all types from the application
     *    specified in the first parameter. 
     */
    void migrateImport(EMigrateApp source);

    /**
     *    Executes migration import for the specified types from the
     *    application specified in the first parameter.
     */
    public void migrateImport(EMigrateApp source, MigrateImport.EImportBlock... targets);
}
