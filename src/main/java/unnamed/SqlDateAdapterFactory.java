/*
 * Provides a SqlDateTypeAdapter only for the raw type java.sql.Date; for any other type it returns
 * null, so Gson tries other factories.
 */
package unnamed;

import java.sql.Date;

public final class SqlDateAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson,
			TypeToken<T> type) {
		return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter()
				: null;
	}
}
