/*
 * Supplies configuration by returning an already-completed future that holds an empty map,
 * whatever context and keys are requested.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

@CachedConfig
public final class ConfigProvider implements ConfigSource {

	@Override
	public final ResultFuture<Map<String, String>> loadConfig(Context ctx,
			Set<String> keys) {
		return ResultFutures.immediate(Collections.EMPTY_MAP);
	}

}
