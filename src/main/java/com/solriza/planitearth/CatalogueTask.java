/*
 * Installs device tables from JSON rows passed in a Flutter method call into shared static
 * registries. Mode 0 fills ParameterProgramRegistry's bundled programs and ProfileParser.cache;
 * other modes record built-in devices to ignore, set override programs and rebuild
 * CatalogueTables.byDevice from the same rows. Each row parses on its own, so one bad row is
 * logged or dropped without stopping the rest, while errors outside that per-row handling leave
 * invoke through rethrow.
 */
package com.solriza.planitearth;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Mode 0 installs the bundled parameter programs and device profiles; any other mode
// installs the downloaded catalogue and returns how many entries are installed.
public final class CatalogueTask implements Function0 {
  public final MethodCall call;
  public final int mode;

  @Override
  public final Object invoke() {
    try {
      switch (this.mode) {
        default: {
          List emptyList = CollectionsKt.emptyList();
          // A missing payloads argument acts as an empty list; byDevice is then still cleared
          // below.
          List<String> tables = (List<String>) this.call.argument("payloads");
          if (tables == null) {
            tables = emptyList;
          }

          List<String> ignore = (List<String>) this.call.argument("ignoreBuiltIn");
          if (ignore == null) {
            ignore = emptyList;
          }
          ArrayList<Pair> ignored = new ArrayList<>();
          // An entry without a colon or with a non-hex part throws inside the try, becomes a
          // failure and is dropped without a log; parts after the second are ignored.
          for (String entry : ignore) {
            // Each entry is "vendor:product" in hex.
            List parts = StringsKt.split(StringsKt.trim((CharSequence) entry).toString(), new String[] {":"}, false, 0);
            Object parsed;
            try {
              String vendorHex = (String) parts.get(0);
              Integer vendor = Integer.parseInt(vendorHex, 16);
              String productHex = (String) parts.get(1);
              Integer product = Integer.parseInt(productHex, 16);
              parsed = new Pair(vendor, product);
            } catch (Throwable exception) {
              parsed = ResultKt.createFailure(exception);
            }
            if (parsed instanceof Result.Failure) {
              parsed = null;
            }
            Pair pair = (Pair) parsed;
            if (pair != null) {
              ignored.add(pair);
            }
          }
          // The ignore list is replaced on every call, so an empty argument clears any earlier
          // one.
          CatalogueTables.ignoredBuiltIns = (List) CollectionsKt.toList((Iterable) ignored);
          if (!((Collection) CatalogueTables.ignoredBuiltIns).isEmpty()) {
            Log.w("PlanItASI", "catalogue: pretending not to have built-in tables for "
                + CollectionsKt.joinToString((Iterable) CatalogueTables.ignoredBuiltIns, ", ", "", "", -1, "...",
                    new com.mapbox.maps.mapbox_maps.d_2(24)));
          }

          // Every row goes to the program parser, and the size of the resulting override map
          // counts toward the returned total.
          ParameterProgramRegistry.INSTANCE.setOverridePrograms(ParameterProgramRegistry.parseParameterPrograms(tables));
          int installedPrograms = ((Map) ParameterProgramRegistry.INSTANCE.getOverridePrograms()).size();

          // Cleared before refilling, so a device absent from this call's rows loses any table an
          // earlier call installed.
          CatalogueTables.byDevice.clear();
          for (String row : tables) {
            Object jsonObject;
            try {
              jsonObject = new JSONObject(row);
            } catch (Throwable exception) {
              jsonObject = ResultKt.createFailure(exception);
            }
            if (jsonObject instanceof Result.Failure) {
              jsonObject = null;
            }
            JSONObject json = (JSONObject) jsonObject;
            if (json == null) {
              Log.w("PlanItASI", "catalogue: a row would not parse; ignored");
            } else {
              int schema = json.optInt("schema");
              // Schema 5 rows are skipped here without a log; the same rows were passed to
              // parseParameterPrograms above.
              if (schema != 5) {
                int declared = json.optInt("schema", 0);
                // With default 0, a row lacking a schema field lands in the warning branch;
                // schemas 1 to 4 are stored, schema 4 only when ProfileParser.isSupported accepts
                // it.
                if (1 <= declared && declared < 5) {
                  if ((json.optInt("schema") == 4) && (!ProfileParser.isSupported(json))) {
                  } else {
                    Map byDevice = CatalogueTables.byDevice;
                    Integer vendor = json.optInt("vendor");
                    Integer product = json.optInt("product");
                    // Missing vendor or product fields read as 0, and a later row for the same
                    // pair replaces an earlier one.
                    byDevice.put(new Pair(vendor, product), json);
                  }
                } else {
                  Log.w("PlanItASI", "catalogue: " + json.optString("model") + " is schema " + json.optInt("schema", 0) + ", which this build does not read");
                }
              }
            }
          }
          // Example: three stored profiles plus two override programs return installed = 5.
          Integer totalModels = CatalogueTables.byDevice.size() + installedPrograms;
          return MapsKt.mapOf(new Pair("installed", totalModels));
        }
        case 0: {
          List<String> rows = (List<String>) this.call.argument("parameters");
          if (rows != null) {
            Map parsed = ParameterProgramRegistry.parseParameterPrograms(rows);
            // An empty or fully unparseable list keeps the bundled programs installed before.
            if (!parsed.isEmpty()) {
              ParameterProgramRegistry.INSTANCE.setBundledPrograms(parsed);
            }
          }
          List<String> profiles = (List<String>) this.call.argument("protocols");
          if (profiles != null) {
            ArrayList<JSONObject> accepted = new ArrayList<>();
            for (String row : profiles) {
              Object table;
              try {
                table = new JSONObject(row);
              } catch (Throwable exception) {
                table = ResultKt.createFailure(exception);
              }
              if (table instanceof Result.Failure) {
                table = null;
              }
              JSONObject json = (JSONObject) table;
              // Rows that do not parse or that ProfileParser.isSupported rejects are dropped
              // silently.
              if (json == null || !ProfileParser.isSupported(json)) {
                json = null;
              }
              if (json != null) {
                accepted.add(json);
              }
            }
            // Group by (vendor, product); a device listed more than once is dropped.
            LinkedHashMap<Pair, List<JSONObject>> grouped = new LinkedHashMap<>();
            for (JSONObject json : accepted) {
              // getInt throws JSONException when vendor or product is missing; it escapes invoke
              // through rethrow and aborts the whole profile install.
              Integer vendor = json.getInt("vendor");
              Integer product = json.getInt("product");
              Pair key = new Pair(vendor, product);
              List<JSONObject> group = grouped.get(key);
              if (group == null) {
                group = new ArrayList<>();
                grouped.put(key, group);
              }
              group.add(json);
            }
            LinkedHashMap<Pair, List<JSONObject>> unique = new LinkedHashMap<>();
            for (Map.Entry<Pair, List<JSONObject>> entry : grouped.entrySet()) {
              // Example: two rows naming the same pair form a group of two and neither is kept, so
              // that device gets no profile from this call.
              if (entry.getValue().size() == 1) {
                unique.put(entry.getKey(), entry.getValue());
              }
            }
            Map<Pair, JSONObject> picked = new LinkedHashMap<>(MapsKt.mapCapacity(unique.size()));
            for (Map.Entry<Pair, List<JSONObject>> entry : unique.entrySet()) {
              picked.put(entry.getKey(), (JSONObject) CollectionsKt.single(entry.getValue()));
            }
            // The cache is replaced whole, and only when at least one profile survives; otherwise
            // the old cache stays.
            if (!picked.isEmpty()) {
              ProfileParser.cache = (Map) picked;
            }
          }
          return null;
        }
      }
    } catch (Throwable thrown) {
      // Written as a throw so the compiler sees that invoke cannot fall through without a return.
      throw rethrow(thrown);
    }
  }

  // Lets checked exceptions such as JSONException pass through unchanged.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
    // without wrapping.
    throw (T) thrown;
  }

  public CatalogueTask(MethodCall call, int mode) {
    this.mode = mode;
    this.call = call;
  }
}
