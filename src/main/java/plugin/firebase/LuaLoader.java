/*
 * Exposes Firebase features to Corona Lua code as a library of named functions, each a small
 * wrapper that reads its arguments from the Lua stack and hands them to one FirebaseController.
 * Logging and setter calls return at once with nothing on the stack. Asynchronous calls store a
 * reference to the Lua listener; when the controller's ObjectListener fires, they queue a runtime
 * task that builds an event table, dispatches it to that listener and, in most handlers, frees the
 * reference. The controller only exists after Lua loads the library through invoke, and init is
 * the only wrapper that starts analytics and remote config.
 */
package plugin.firebase;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import plugin.utils.LuaDataHandler;
import plugin.utils.listener.ObjectListener;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String TAG = "Firebase";
	private FirebaseController mFirebaseController;
	private LuaDataHandler luaDataHandler = LuaDataHandler.getInstance();

	private interface TaskCallback{
		void callback(CoronaRuntime runtime);
	}
	/**
	 * Wrapping the callback in a CoronaRuntimeTask sends listener results to Lua through the
	 * runtime's task queue instead of touching the LuaState from whatever thread fired the
	 * listener. With no Corona activity nothing is queued, and the Lua listener never hears back.
	 */
	private void createTask(TaskCallback taskCallback){
		if(CoronaEnvironment.getCoronaActivity() != null){
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					taskCallback.callback(runtime);
				}
			};
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
		}
	}

	/**
	 * Creates a new Lua interface to this plugin.
     */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Registering here makes the runtime call the lifecycle methods below, which only log.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
        // A fresh controller on every load replaces the previous one, and all wrappers read this
        // field at call time rather than keeping their own copy.
        mFirebaseController = new FirebaseController();

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new GetValueFromRemoteConfigWrapper(),
			new FetchConfigFromServerWrapper(),
            new LogEventWrapper(),
            new LogEventSignUpWrapper(),
            new LogEventAppOpenWrapper(),
            new LogEventSelectContentWrapper(),
            new LogEventPostScoreWrapper(),
            new LogEventTutorialBeginWrapper(),
            new LogEventTutorialCompleteWrapper(),
            new LogEvenLevelUpWrapper(),
            new SetUserPropertyWrapper(),
            new GetFileURLByPathWrapper(),
            new UploadSongWrapper(),
            new UploadSharingPictureWrapper(),
            new GetValuesFromRemoteConfigWrapper(),
		};

		// Corona passes the library name as argument 1; register builds a table of these functions
		// under that name and leaves it on the stack, which returning 1 hands back to require.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		Log.d(TAG, "LuaLoader: onLoaded: ");
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		Log.d(TAG, "LuaLoader: onStarted: ");
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		Log.d(TAG, "LuaLoader: onResumed: ");
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		Log.d(TAG, "LuaLoader plugin.firebase: onExiting: ");
	}

	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: init");
			mFirebaseController.analyticsInit(CoronaEnvironment.getCoronaActivity());
			mFirebaseController.remoteConfigInit();
			return 0;
		}
	}

    private class FetchConfigFromServerWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fetchConfigFromServer";
        }

        @Override
        public int invoke(LuaState L) {
        	Log.i(TAG, "invoke: fetchConfigFromServer");
            // Argument 1 must be the listener function; the reference keeps it reachable until the
            // fetch result arrives.
            final int luaFunctionReferenceKey = CoronaLua.newRef(L,1);
            mFirebaseController.fetchConfigFromServer(new ObjectListener() {
	            @Override
	            public void callback(final Object object) {
		            createTask(new TaskCallback() {
			            @Override
			            public void callback(CoronaRuntime runtime) {
				            LuaState luaState = runtime.getLuaState();
				            try {
					            CoronaLua.newEvent(luaState,"fetchConfigFromServer");
					            // The fetch result must be a Boolean; any other object throws
					            // ClassCastException, which is caught and logged, and the event is
					            // then not dispatched.
					            luaState.pushBoolean((Boolean)object);
					            luaState.setField(-2,"isSuccess");

					            Log.d(TAG, "fetchConfigFromServer: dispatch event to lua");
					            CoronaLua.dispatchEvent(luaState,luaFunctionReferenceKey,0);
				            } catch (Exception e){
					            Log.d(TAG, "fetchConfigFromServer: catch an exception");
					            e.printStackTrace();
				            }
			            }
		            });
	            }
            });
            return 0;
        }
    }

	private class GetValueFromRemoteConfigWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getValueFromRemoteConfig";
		}

		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: getValueFromRemoteConfig");
			// Argument 1 is the request table and argument 2 the listener; params is kept by the
			// closure because pushRemoteConfigValueToLua needs it again to lay out the result.
			final Hashtable params = CoronaLua.toHashtable(L,1);
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
			mFirebaseController.getValueFromRemoteConfig(params, new ObjectListener() {
				@Override
				public void callback(final Object object) {
					createTask(new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
						LuaState luaState = runtime.getLuaState();
						try {
							CoronaLua.newEvent(luaState, "getValueFromRemoteConfig");
							luaDataHandler.pushRemoteConfigValueToLua(params,luaState,object);
							Log.d(TAG, "getValueFromRemoteConfig: dispatch event to lua");
							CoronaLua.dispatchEvent(luaState, luaFunctionReferenceKey, 0);
							// Releasing the reference after the single dispatch limits each
							// request to one delivered event.
							CoronaLua.deleteRef(luaState, luaFunctionReferenceKey);
						}
						catch (Exception e){
							Log.d(TAG, "getValueFromRemoteConfig: catch an exception");
							e.printStackTrace();
						}
						}
					});
				}
			});
			return 0;
		}
	}

	private class GetValuesFromRemoteConfigWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getValuesFromRemoteConfig";
		}

		@SuppressWarnings("unchecked")
		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: getValuesFromRemoteConfig");
			// Argument 1 must be a table with a keys field holding a table, or values() throws
			// NullPointerException before anything is pushed. Only the values of keys are read, so
			// {keys = {"a", "b"}} asks for "a" and "b".
			Hashtable keys = (Hashtable) CoronaLua.toHashtable(L,1).get("keys");

			Collection keysContent = keys.values();
			Iterator iterator = keysContent.iterator();

			HashMap<String, Object> result = new HashMap<>();
			while (iterator.hasNext()){
				String key = iterator.next().toString();
				// Values are read synchronously, and keys whose value comes back null are left out
				// of result.
				String value =  mFirebaseController.getStringValueFromRemoteConfig(key);
				Log.d(TAG, "remote: " + key + ": "+  value);
				if(value != null){
					result.put(key,value);
				}
			}
			try {
				luaDataHandler.pushMapObjectToLua(L,result);
				// Assuming pushMapObjectToLua leaves one value on top, setField(-2) stores it into
				// the slot below, the argument table when only that table was passed. Returning 1
				// then gives the caller its own table back with a results field holding the
				// key-to-string map.
				L.setField(-2,"results");
			}catch (Exception e){
				Log.d(TAG, "getValuesFromRemoteConfig: catch an exception");
				e.printStackTrace();
			}
			return 1;
		}
	}

	/**
	 * Returns false instead of raising a Lua error when argument 1 is not a string or argument 2
	 * is not a function; checkType throws on a mismatch and the catch turns that into a logged
	 * false. Only getFileURLByPath uses this check.
	 */
	private boolean checkStringAndFunctionArgs(LuaState L){
		boolean result = true;
		try {
			L.checkType(1, LuaType.STRING);
			L.checkType(2, LuaType.FUNCTION);
		}
		catch (Exception e){
			Log.e(TAG,"check type arg: 1st arg must is string, 2nd must is function");
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private class LogEventWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEvent";
		}

		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: logEvent");
			// Only the event name is required; each later argument replaces its default only when
			// it has the right Lua type. For example, logEvent("play", nil, "start") keeps
			// default_category and default_label, sets action to "start" and leaves value at 1.0.
			// A number also passes isString and is read as its string form.
			String event = L.toString(1);
			String category = "default_category";
			String action ="default_action";
			String label = "default_label";
			Double value = 1.0;

			if(L.isString(2)){
                category = L.toString(2);
            }

			if(L.isString(3)){
				action = L.toString(3);
			}

			if(L.isString(4)){
				label = L.toString(4);
			}

			if(L.isNumber(5)){
			    value = L.toNumber(5);
            }

            mFirebaseController.analyticsLogEvent(event,category,action,label,value);
			return 0;
		}
	}


	private class LogEventSignUpWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEventSignUp";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEventSignUp");
            mFirebaseController.logEventSignUp();
			return 0;
		}
	}

    private class LogEventAppOpenWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logEventAppOpen";
        }

        @Override
        public int invoke(LuaState L) {
        	Log.d(TAG, "invoke: logEventAppOpen");
            mFirebaseController.logEventAppOpen();
            return 0;
        }
    }

	private class LogEventSelectContentWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEventSelectContent";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEventSelectContent");
			// toString gives null for arguments that are neither strings nor numbers, and these
			// values go to the controller unchecked.
			String type = L.toString(1);
			String id = L.toString(2);
            mFirebaseController.logEventSelectContent(type, id);
			return 0;
		}
	}

	private class LogEventPostScoreWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEventPostScore";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEventPostScore");
			Hashtable<Object,Object> params = CoronaLua.toHashtable(L,1);
            mFirebaseController.logEventPostScore(params);
			return 0;
		}
	}

	private class LogEventTutorialBeginWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEventTutorialBegin";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEventTutorialBegin");
            mFirebaseController.logEventTutorialBegin();
			return 0;
		}
	}

	private class LogEventTutorialCompleteWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEventTutorialComplete";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEventTutorialComplete");
            mFirebaseController.logEventTutorialComplete();
			return 0;
		}
	}

	private class LogEvenLevelUpWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logEvenLevelUp";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: logEvenLevelUp");
			Hashtable<Object,Object> params = CoronaLua.toHashtable(L,1);
            mFirebaseController.logEvenLevelUp(params);
			return 0;
		}
	}

	private class SetUserPropertyWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setUserProperty";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "invoke: setUserProperty");
			String key = L.toString(1);
			String value = L.toString(2);
            mFirebaseController.setUserProperty(key, value);
			return 0;
		}
	}

	private class GetFileURLByPathWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getFileURLByPath";
		}

		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "invoke: getFileURLByPath");
			// When the check fails, no reference is taken, nothing is sent to storage and no event
			// ever reaches Lua.
			if(checkStringAndFunctionArgs(L)) {
				final String path = L.toString(1);
				final int luaFunctionReferenceKey = CoronaLua.newRef(L, 2);

				mFirebaseController.getFileURLByPath(path, new ObjectListener() {
					@Override
					public void callback(final Object url) {
						createTask(new TaskCallback() {
							@Override
							public void callback(CoronaRuntime runtime) {
							LuaState luaState = runtime.getLuaState();
							try {
								CoronaLua.newEvent(luaState,"getFileURLByPath");
								luaDataHandler.pushFileURLToLua(luaState,url);
								CoronaLua.dispatchEvent(luaState, luaFunctionReferenceKey, 0);
								CoronaLua.deleteRef(luaState, luaFunctionReferenceKey);
							}catch (Exception e){
								Log.d(TAG, "getFileURLByPath: catch an exception");
								e.printStackTrace();
							}
							}
						});
					}
				});
			}
			return 0;
		}
	}

	private class UploadSongWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "uploadSong";
		}

		@Override
		public int invoke(LuaState L) {
			// The listener reference is taken from argument 2 before argument 1 is read, and
			// neither argument's type is checked.
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
			Hashtable params = CoronaLua.toHashtable(L,1);
			mFirebaseController.uploadSong(params, new ObjectListener() {
				@Override
				public void callback(final Object object) {
					createTask(new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
							LuaState luaState = runtime.getLuaState();
						try {
							CoronaLua.newEvent(luaState, "uploadSong");
							// A null result marks failure: isError is true and storagePath is
							// absent. Otherwise isError is false and storagePath holds the
							// result's toString, so a returned path string appears unchanged.
							luaState.pushBoolean(object == null);
							luaState.setField(-2, "isError");
							if(object != null){
								luaState.pushString(object.toString());
								luaState.setField(-2,"storagePath");
							}
							Log.d(TAG, "uploadSong: dispatch event to lua");
							CoronaLua.dispatchEvent(luaState, luaFunctionReferenceKey,0);
							CoronaLua.deleteRef(luaState, luaFunctionReferenceKey);
						} catch (Exception e){
							Log.d(TAG, "uploadSong: catch an exception");
							e.printStackTrace();
						}
					}
					});
				}
			});
			return 0;
		}
	}

	private class UploadSharingPictureWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "uploadSharingPicture";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionReferenceKey = CoronaLua.newRef(L,2);
			Hashtable<Object,Object> params = CoronaLua.toHashtable(L,1);
			mFirebaseController.uploadSharingPicture(params, new ObjectListener() {
				@Override
				public void callback(final Object object) {
					createTask(new TaskCallback() {
						@Override
						public void callback(CoronaRuntime runtime) {
						LuaState luaState = runtime.getLuaState();
						try {
							CoronaLua.newEvent(luaState, "uploadSharingPicture");
							// This follows the same convention as uploadSong, but success carries
							// the result as downloadUrl.
							luaState.pushBoolean(object == null);
							luaState.setField(-2, "isError");
							if(object != null){
								luaState.pushString(object.toString());
								luaState.setField(-2,"downloadUrl");
							}
							Log.d(TAG, "uploadSharingPicture: dispatch event to lua");
							CoronaLua.dispatchEvent(luaState, luaFunctionReferenceKey,0);
							CoronaLua.deleteRef(luaState, luaFunctionReferenceKey);
						} catch (Exception e){
							Log.d(TAG, "uploadSharingPicture: catch an exception");
							e.printStackTrace();
						}
						}
					});
				}
			});
			return 0;
		}
	}
}
