/*
 * Returns null for a DB-null key, otherwise an empty DeliveryTypeInfo, whatever the key.
 */
package cz.zalnevia.magent.data;

import cz.zalnevia.magent.core.Db;

public class DeliveryType {
    public static class DeliveryTypeInfo { }

	public static DeliveryTypeInfo getDeliveryTypeInfo(String key) {
		if (Db.isDBFNull(key)) return null;
		return new DeliveryTypeInfo();
	}
}
