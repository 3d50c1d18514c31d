/*
 * Loads each named font from assets/fonts/<name>.ttf on its first request and returns the cached
 * Typeface afterwards, with the map's lock keeping concurrent first calls from loading it twice.
 */
package mobi.calvalix.components;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

// Шрифты из assets/fonts, загружаемые один раз
public class Typefaces {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				cache.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
			}
			return cache.get(name);
		}
	}
}
