package cn.velbelia.service;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.keysanitation.DefaultKeySanitizer;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;

/**
 * RoboSpice service of the app: String results are cached in files.
 */
public class VelbeliaSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		InFileStringObjectPersister persister = new InFileStringObjectPersister(application);
		// The keys are page URLs: sanitized, each is one plain file that removeAllDataFromCache deletes.
		persister.setKeySanitizer(new DefaultKeySanitizer());
		cacheManager.addPersister(persister);
		return cacheManager;
	}
}
