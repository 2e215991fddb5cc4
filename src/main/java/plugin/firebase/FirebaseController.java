/*
 * Gives the Lua bridge one object through which to reach analytics, remote config and storage,
 * passing each call straight to the instance obtained for that area with no checks or changes of
 * its own. LuaLoader's init calls analyticsInit with the Corona activity and then
 * remoteConfigInit, and the other calls rely on whatever those inits set up inside the managers.
 * Asynchronous results come back only through the ObjectListener passed in. The one method that
 * returns a value is getStringValueFromRemoteConfig, which returns its string directly.
 */
package plugin.firebase;

import android.content.Context;

import java.util.Hashtable;

import plugin.firebase.analytics.FirebaseAnalyticsController;
import plugin.firebase.remoteconfig.RemoteConfigManager;
import plugin.firebase.storage.StorageUtils;
import plugin.utils.listener.ObjectListener;

public class FirebaseController {
    /*
    function manage and call other managers
     */
    private final String TAG = "Firebase";
    private FirebaseAnalyticsController mAnalytics;
    StorageUtils storageUtils;
    RemoteConfigManager remoteConfig;

    /**
     * The controller holds no state beyond these three references, so a new controller, as
     * LuaLoader makes on each load, only repeats these getInstance lookups.
     */
    public FirebaseController(){
        mAnalytics = FirebaseAnalyticsController.getInstance();
        storageUtils = StorageUtils.getInstance();
        remoteConfig = RemoteConfigManager.getInstance();
    }

    public void analyticsInit(Context context){
        mAnalytics.init(context);
    }

    public void remoteConfigInit(){
        remoteConfig.init();
    }

    public void fetchConfigFromServer(ObjectListener objectListener){
        remoteConfig.fetchConfigFromServer(objectListener);
    }

    public void getValueFromRemoteConfig(Hashtable params, ObjectListener objectListener){
        remoteConfig.getValue(params,objectListener);
    }



    public void analyticsLogEvent(String event, String category, String action, String label, Double value ){
        mAnalytics.logEvent(event,category,action,label,value);
    }

    public void logEventSignUp(){
        mAnalytics.logEventSignUp();
    }

    public void logEventAppOpen(){
        mAnalytics.logEventAppOpen();
    }

    public void logEventSelectContent(String type, String id){
        mAnalytics.logEventSelectContent(type,id);
    }

    public void logEventPostScore(Hashtable params){
        mAnalytics.logEventPostScore(params);
    }

    public void logEventTutorialBegin(){
        mAnalytics.logEventTutorialBegin();
    }

    public void logEventTutorialComplete(){
        mAnalytics.logEventTutorialComplete();
    }

    public void logEvenLevelUp(Hashtable params){
        mAnalytics.logEvenLevelUp(params);
    }

    public void setUserProperty(String key, String value){
        mAnalytics.setUserProperty(key,value);
    }

    public void getFileURLByPath(String path, final ObjectListener objectListener){
        storageUtils.getFileURLByPath(path,objectListener);
    }

    /**
     * This method is package-private, like getStringValueFromRemoteConfig below, so only classes
     * in this package such as LuaLoader can reach it; the listener receives whatever StorageUtils
     * reports.
     */
    void uploadSong(final Hashtable params, final ObjectListener listener){
        storageUtils.uploadSong(params,listener);
    }

    void uploadSharingPicture(final Hashtable<Object, Object> params, final ObjectListener objectListener){
        storageUtils.uploadSharingPicture(params,objectListener);
    }

    String getStringValueFromRemoteConfig(String key){
        return remoteConfig.getStringValue(key);
    }

}
