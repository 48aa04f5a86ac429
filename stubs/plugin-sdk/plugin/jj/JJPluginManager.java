/*
 * Stand-in for the host's plug-in SDK (the game-hall app provides the real one): it keeps the
 * host's context and one entity per plug-in package.
 */
package plugin.jj;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class JJPluginManager {

	private static JJPluginManager sInstance = null;

	private static Context sContext = null;

	private final Map<String, JJPluginEntity> mEntities = new HashMap<String, JJPluginEntity>();

	/**
	 * The host calls this with its context; plug-ins call it with null to reach the same manager.
	 */
	public static synchronized JJPluginManager getInstance(Context context) {
		if (context != null) {
			sContext = context;
		}
		if (sInstance == null) {
			sInstance = new JJPluginManager();
		}
		return sInstance;
	}

	public static Context getContext() {
		return sContext;
	}

	public synchronized JJPluginEntity getPluginEntity(String packageName) {
		JJPluginEntity entity = mEntities.get(packageName);
		if (entity == null) {
			entity = new JJPluginEntity();
			mEntities.put(packageName, entity);
		}
		return entity;
	}
}
