/*
 * Small helpers that build strings from parts, fill a map with two entries, pass five ints to
 * Util.intToStringMaxRadix, log warnings through media3's Log.w, and throw ClassCastException for
 * any non-null argument.
 */
package app.dalnevia.tv

import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import org.json.JSONObject
import java.util.HashMap
import java.util.TreeSet

object TextHelpers {
  /**
   * Returns the whole builder's contents after appending, not just a followed by b.
   */
  fun appendTwo(sb: StringBuilder, a: String, b: String): String { sb.append(a); sb.append(b); return sb.toString() }
  /**
   * Every element must be a CharSequence; elements are joined in the set's sorted order with
   * single spaces.
   */
  fun joinTreeSet(s: TreeSet<*>): String { val sb = StringBuilder(); s.forEachIndexed { i, x -> if (i > 0) sb.append(" "); sb.append(x as CharSequence) }; return sb.toString() }
  fun appendOptInt(sb: StringBuilder, a: String, obj: JSONObject, key: String, b: String) { sb.append(a); sb.append(obj.optInt(key)); sb.append(b) }
  /**
   * map[k1] receives v and map[k2] receives v1.
   */
  fun addEntries(v: Int, map: HashMap<String, Int>, k1: String, v1: Int, k2: String) { map[k1] = v; map[k2] = v1 }

  fun intToStringMaxRadix5(
    a: Int,
    b: Int,
    c: Int,
    d: Int,
    e: Int,
  ) {
    Util.intToStringMaxRadix(a)
    Util.intToStringMaxRadix(b)
    Util.intToStringMaxRadix(c)
    Util.intToStringMaxRadix(d)
    Util.intToStringMaxRadix(e)
  }

  fun warnWithInt(value: Int, msg: String, tag: String) { Log.w(tag, msg + value) }

  fun warnConcat(first: String, second: String, tag: String) { Log.w(tag, first + second) }

  fun checkNullCast(result: Any?) { if (result != null) throw ClassCastException() }

  fun concatInt(value: Int, prefix: String): String = prefix + value

  fun concat3(first: String, second: String, third: String): String = first + second + third
}
